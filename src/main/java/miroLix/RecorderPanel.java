/*
 * A JavaFX panel that shows all 512 DMX slot levels of one universe in a 26-row grid, and can
 * record, replay, save and load the stream of universe packets. Live packets arrive through
 * processData, which updates the level array and, while recording, appends a timestamped
 * DmxRecordItem to mRecordedData. A four-value RecorderState drives the controls: setState
 * reconfigures the buttons, and in the playing state it builds a Timeline whose key frames move
 * the scroll bar. The scroll bar's value listener redraws the grid from the selected record
 * through showDataAt. CreatePanel pairs construction with Initialize, which attaches the child
 * nodes, and layoutChildren rescales the fonts to the current size.
 */
package miroLix;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import beldalio.DimmerWindow;
import beldalio.DmxUniverse;
import beldalio.BeldaLio;

/**
 * Children are layered in the order Initialize adds them: the faint universe number at the back,
 * then the pane holding the outline, controls and grid, then the no-data label on top.
 */
public class RecorderPanel extends StackPane implements DmxPanel
{
	
	// panel constants

	private static final int 	kLevelCount		= 512;
	/**
	 * 26 rows of 20 make 520 cells, 8 more than the 512 slots, so the last row (label 501) holds
	 * only slots 501 to 512 and the build loop breaks early there.
	 */
	private static final int 	kRows			= 26;		// number of rows in the layout
	private static final int	kCols			= 20;		// number of values per row

	/**
	 * With the constructor's 315-pixel table height this gives a font of about 8.5 points.
	 */
	private static final double	kFontScale		= .027; 	// multiply by panel height to get font scale

	private static final int	kDefaultWidth	= 580; 		// default panel size
	private static final int	kDefaultHeight	= 400;
	
	private static final double	kDefaultAspect	= (double)kDefaultWidth / kDefaultHeight;
	
	private static final String	kDataFont	= "Courier New";

	
	// member variables
	
	private final int[]			mLevel		= new int[kLevelCount];
	/**
	 * One Text node per slot; index 0 is DMX channel 1, matching the ch tooltips and the 1-based
	 * row labels.
	 */
	private final Text[]		mLevelText 	= new Text[kLevelCount];
	private final Text[]		mRowLabel	= new Text[kRows];		// labels for first slot of each row
	
	private final Tooltip[]		tips			= new Tooltip[kLevelCount];
	
	private final Rectangle		myOutline;
	
	private final Pane			myPane = new Pane();
	
	private final Text			myNumberLabel;
	private final Text			myNoDataLabel;
	
	private boolean				showNumber;		// show the universe number graphic
	private boolean				showPercent;	// show dimmer percentages

	private int 				myUniverse;
	
	private long				mRecordStartTime;		// timestamp of record beginning
	
	///// recorder components
	
    // icons
    
	private final static int		kIconSize 	= 20;
	private final static int		kButtonSize	= 100;

	/**
	 * Each icon is loaded once per class from resources beside BeldaLio and scaled to 20 pixels,
	 * keeping its aspect ratio and smoothing.
	 */
	private final static Image 		kPlayIcon = new Image(BeldaLio.class.getResourceAsStream("resources/playIcon.png"), kIconSize, kIconSize, true, true);
	private final static Image 		kPauseIcon = new Image(BeldaLio.class.getResourceAsStream("resources/pauseIcon.png"), kIconSize, kIconSize, true, true);
	private final static Image 		kRecordIcon = new Image(BeldaLio.class.getResourceAsStream("resources/recordIcon.png"), kIconSize, kIconSize, true, true);
	private final static Image 		kStopIcon = new Image(BeldaLio.class.getResourceAsStream("resources/stopIcon.png"), kIconSize, kIconSize, true, true);

	
	/**
	 * After construction this is changed only through setState, which also reconfigures the
	 * buttons and stops playback.
	 */
	private RecorderState		myState;
	
	ToggleButton				recordButton;
	ToggleButton				playButton;
	
	Tooltip						recordTip;
	Tooltip						playTip;

	Button						loadButton;
	Button						saveButton;
	Button						clearButton;
	
	Label						myStatus;

	private final Label			mCurrentTime;
	private final Label			mTotalTime;
	
	/**
	 * The scroll bar's value is a record index into mRecordedData, not a time; its max becomes the
	 * last index when a capture is reviewed.
	 */
	private final ScrollBar		mTimeline;
	private Timeline			mPlayer;		// steps mTimeline through the capture while playing
	
	/**
	 * Holds DmxRecordItem objects in capture order, stamped in milliseconds from the first
	 * recorded packet; each get is cast to DmxRecordItem, so nothing else may be added.
	 */
	private ArrayList			mRecordedData;
	
    /**
     * toString gives the lower-case label instead of the constant name.
     */
    public enum RecorderState
    {
    	kMonitor("monitor"),
    	kRecording("recording"),
    	kHaveData("haveData"),
    	kPlaying("playing");
    	
    	private final String label;
    	
    	private RecorderState(String label) { this.label = label; }
    	
    	@Override
    	public String toString() { return label; }
    };

	
	private int 				myWidth = kDefaultWidth;
	private int 				myHeight = kDefaultHeight;
	
	/**
	 * Callers get a panel whose children are already attached, because Initialize runs right after
	 * the constructor.
	 */
	public static RecorderPanel CreatePanel(Integer iOffset,
											boolean iShowNumber,
											boolean iShowPercent)
	{
		RecorderPanel thePanel = new RecorderPanel(iOffset, iShowNumber, iShowPercent);
		thePanel.Initialize();
		return thePanel;		
	}
	
	private RecorderPanel(Integer iOffset,
							boolean iShowNumber,
							boolean iShowPercent)
	{
		myUniverse = iOffset;
		
		myOutline = new Rectangle(0, 0, myWidth, myHeight);
		myOutline.setStroke(Color.GRAY);
		myOutline.setFill(null);		// an outline only, so the universe number behind it shows
		
		myPane.getChildren().add(myOutline);
		
		showNumber = iShowNumber;
		showPercent = iShowPercent;
		
		myState = RecorderState.kMonitor;			// default state
		
		mRecordedData = new ArrayList(400);		// startup space for ten seconds (40 pkt/sec)
		
		// 400 less 45 and 40 leaves 315 pixels as the height the data fonts are scaled from, until
		// the first layout pass recomputes it.
		int panelHeight = (myHeight - 45) - 40; 		// scale for header and footer
	
		// add button bar at the top (fixed height)
		
		recordButton = new ToggleButton("Rec", new ImageView(kRecordIcon));
		recordButton.setPrefWidth(kButtonSize);
    	recordTip = new Tooltip("Start Recording");
    	Tooltip.install(recordButton, recordTip);
    	
    	// Deselecting the record button ends the capture; with at least one packet stored the
    	// panel moves to review, otherwise back to live monitoring.
    	recordButton.setOnAction(event ->
    	{
    		if(recordButton.isSelected())
    			setState(RecorderState.kRecording);
    		else
    		{
    			if(mRecordedData.size() > 0)
    				setState(RecorderState.kHaveData);
    			else
    				setState(RecorderState.kMonitor);
    		}
    	});
    	
		playButton = new ToggleButton("Play", new ImageView(kPlayIcon));
		playButton.setPrefWidth(kButtonSize);
    	playTip = new Tooltip("Start Playback");
    	Tooltip.install(playButton, playTip);

    	// Unselecting pauses, but kHaveData also resets the scroll bar to record 0.
    	playButton.setOnAction(event ->
    	{
    		if(playButton.isSelected())
    			setState(RecorderState.kPlaying);
    		else
    			setState(RecorderState.kHaveData);
    	});
    	
    	saveButton = new Button("Save");
    	Tooltip saveTip = new Tooltip("Save the capture");
    	Tooltip.install(saveButton, saveTip);
    	saveButton.setOnAction(event -> saveCaptureFile());
     	
    	loadButton = new Button("Load");
    	Tooltip loadTip = new Tooltip("Load a saved capture");
    	Tooltip.install(loadButton, loadTip);
    	loadButton.setOnAction(event -> loadCaptureFile());
    	
    	clearButton = new Button("Clear");
    	Tooltip clearTip = new Tooltip("Clear current capture");
    	Tooltip.install(clearButton, clearTip);
    	// The list must be cleared here, because setState(kMonitor) leaves it untouched and the
    	// record button later decides its next state from its size.
    	clearButton.setOnAction(event -> { mRecordedData.clear(); setState(RecorderState.kMonitor); });

    	myStatus = new Label("Monitor");
    	myStatus.setPadding(new Insets(5, 0, 0, 0));
    	
        Region region1 = new Region();
        HBox.setHgrow(region1, Priority.ALWAYS);
          
        HBox theControls = new HBox();
        theControls.setSpacing(10);
        theControls.setPadding(new Insets(5, 5, 0, 5));
        theControls.getChildren().addAll(recordButton, playButton, saveButton, loadButton, clearButton, region1, myStatus);

	    // add timeline
        
		HBox theTimeline = new HBox();
		theTimeline.setSpacing(10);
		theTimeline.setPadding(new Insets(5, 5, 0, 5));

		mCurrentTime = new Label("00:00.000");
		mTotalTime = new Label("00:00.000");
		
		mTimeline = new ScrollBar();
		mTimeline.setOrientation(Orientation.HORIZONTAL);
		mTimeline.setMin(0);
		mTimeline.setMax(1000);		// for now
		mTimeline.setValue(0);
		mTimeline.setPrefWidth(400);
		
		// Every value change, from dragging or from the playback key frames, redraws the grid;
		// intValue truncates the double position to a record index.
		mTimeline.valueProperty().addListener(
				(ov, old_val, new_val) -> { showDataAt(new_val.intValue()); }
				);
		
		theTimeline.getChildren().addAll(mCurrentTime, mTimeline, mTotalTime);
		
		// Runs before the grid is built; kMonitor touches only the buttons and the status label,
		// which already exist.
		setState(RecorderState.kMonitor); 	// default
    	
		// add data table
		
    	int index = 0;
    	
    	VBox theTable = new VBox();
    	theTable.setPadding(new Insets(5, 5, 0, 5));

    	for (int row = 0; row < kRows; row++)
    	{
    		HBox theRow = new HBox();
    		
    		// create object for row label so we can adjust the text if necessary 
    		mRowLabel[row] = new Text(String.format("%03d: ", (row * kCols) + 1));
    		// Each label gives the first slot of its row, e.g. row 2 shows 041: since 2 * 20 + 1 =
    		// 41.
    		mRowLabel[row].setId("numbers-text");
    		mRowLabel[row].setFont(Font.font(kDataFont, (panelHeight * kFontScale)));
    	
    		theRow.getChildren().add(mRowLabel[row]);
    		
    		for (int col = 0; col < kCols; col++, index++)
    		{
    			// Stops the last row after slot 512 (index 511), leaving it with 12 cells.
    			if (index >= kLevelCount) 
    				break;
	    		
    			mLevel[index] = 0;
    			mLevelText[index] = new Text("");
    			mLevelText[index].setId("numbers-text");
    			mLevelText[index].setFont(Font.font(kDataFont, (panelHeight * kFontScale)));

    			tips[index] = new Tooltip("ch" + (index + 1));
    			Text node = mLevelText[index];
    			Tooltip tip = tips[index];
    			
    			// position tool tip relative to specific cell
    			node.setOnMouseEntered(event ->
    			{
    				// The tooltip is placed at the cell's bottom-right corner in screen
    				// coordinates, so it sits beside that exact value; leaving the cell hides it
    				// again.
    				Point2D p = node.localToScreen(node.getLayoutBounds().getMaxX(), node.getLayoutBounds().getMaxY());
    				tip.show(node, p.getX(), p.getY());
    			});
    			
    			node.setOnMouseExited(event -> tip.hide() );
    			
    			theRow.getChildren().add(mLevelText[index]);
    		}
    		
    		theTable.getChildren().add(theRow);
    	}

		VBox thePanel = new VBox();
		thePanel.getChildren().addAll(theControls, theTimeline, theTable);
		
		myPane.getChildren().add(thePanel);
		
		myNumberLabel = new Text(iOffset.toString());
		
		myNumberLabel.setFill(Color.WHITE);
		myNumberLabel.setOpacity(0.3);
		myNumberLabel.setTextAlignment(TextAlignment.CENTER);
		setAlignment(myNumberLabel, Pos.CENTER);
		
		// The number fills about 70% of the height, 280 points at the default 400, and is centered
		// by subtracting half its measured width from the middle.
		myNumberLabel.setFont(Font.font(null, (myHeight * 0.7)));
		
		double width = myNumberLabel.getBoundsInLocal().getWidth();
	
		myNumberLabel.setX((myWidth / 2) - (width / 2)); 
		myNumberLabel.setY((myHeight * 0.75));
		
		myNumberLabel.setVisible(showNumber);
		
		// Made visible by resetData and hidden again by the next live packet in processData.
		myNoDataLabel = new Text("no data");
		
		myNoDataLabel.setFont(Font.font(null, 12));
		myNoDataLabel.setFill(Color.WHITE);
		myNoDataLabel.setOpacity(0.3);
		myNoDataLabel.setTextAlignment(TextAlignment.CENTER);
	}
	
	// set panel state

	private void setState(RecorderState iState)
	{
		myState = iState;
		// A running playback is stopped first, so its key frames cannot keep moving the scroll bar
		// after the mode has changed.
		if (mPlayer != null)
			mPlayer.stop();
		
		switch(myState)
		{
		case kMonitor:
			
			myStatus.setText("Monitor");
			myStatus.setId("logtextdefault");
			
			recordButton.setGraphic(new ImageView(kRecordIcon));
			recordButton.setText("Rec");
	    	recordTip.setText("Start Recording");
	    	
			playButton.setDisable(true);
			saveButton.setDisable(true);
			clearButton.setDisable(true);
			
			break;
			
		case kHaveData:
			
			// Needs a non-empty capture, since it reads the last record; every path into kHaveData
			// either checks for data first or comes from playback, which needs data.
			updateTimelineWithRecordData();
			
			myStatus.setText("Review");
			myStatus.setId("logtextblue");
			
			playButton.setGraphic(new ImageView(kPlayIcon));
			playButton.setText("Play");
	    	playTip.setText("Start Playback");

			recordButton.setText("Rec");
			recordButton.setGraphic(new ImageView(kRecordIcon));
	    	recordTip.setText("Start Recording");
	    	
			playButton.setDisable(false);
			saveButton.setDisable(false);
			clearButton.setDisable(false);
			
			break;
			
		case kRecording:
			
			myStatus.setText("Recording");
			myStatus.setId("logtextred");
			
			// Clearing here makes recordData see an empty list on the first packet, so the
			// capture's timestamps start at 0.
			mRecordedData.clear();
			
			recordButton.setGraphic(new ImageView(kStopIcon));
			recordButton.setText("Stop");
	    	recordTip.setText("Stop Recording");
	    	
			playButton.setDisable(true);
	    	
			break;
			
		case kPlaying:
			
			myStatus.setText("Playing");
			myStatus.setId("logtextgreen");
			myStatus.setId("scdeviceonline");
			
			playButton.setGraphic(new ImageView(kPauseIcon));
			playButton.setText("Pause");
	    	playTip.setText("Pause Replay");

			// one key frame per record from the shown one on, at its recorded time
			mPlayer = new Timeline();
			// Playback resumes from the scroll bar position, with frames offset from that record's
			// stamp; e.g. a start stamp of 2000 and a next record at 2025 give a frame at 25 ms
			// that moves the scroll bar to that record's index, and the value listener redraws it.
			int start = (int) mTimeline.getValue();
			long startTime = ((DmxRecordItem) mRecordedData.get(start)).mTimestamp;
			showDataAt(start);
			for (int i = start + 1; i < mRecordedData.size(); i++)
			{
				// A per-iteration copy is needed because the lambda can capture only an
				// effectively final variable.
				int index = i;
				mPlayer.getKeyFrames().add(new KeyFrame(Duration.millis(((DmxRecordItem) mRecordedData.get(i)).mTimestamp - startTime), event -> mTimeline.setValue(index)));
			}
			// After the last frame the panel returns to review; the button is unselected in code
			// because this change does not come from a click.
			mPlayer.setOnFinished(event -> { playButton.setSelected(false); setState(RecorderState.kHaveData); });
			mPlayer.play();

			break;
		}
	}

	// update timestamps and scroll label from the data in the timeline
	
	private void updateTimelineWithRecordData()
	{
		// With one record lastEntry is 0, so the scroll bar range collapses to 0..0.
		int lastEntry = mRecordedData.size() - 1;
		
		mTimeline.setMax(lastEntry);
		// Setting the value fires the listener, which shows record 0 when the value actually
		// changes.
		mTimeline.setValue(0); 		// reset to beginning of capture

		mCurrentTime.setText(textForTime(0));
		
		DmxRecordItem lastItem = (DmxRecordItem)mRecordedData.get(lastEntry);
		
		mTotalTime.setText(textForTime(lastItem.mTimestamp));
	}
	
	// format milliseconds time as string
	
	private String textForTime(long iTime)
	{
		// E.g. 75123 ms gives 123 ms, 15 s and 1 min, formatted as 01:15.123; minutes wrap at 60,
		// so hours are dropped.
		long millisec = iTime % 1000;
		long seconds = (iTime / 1000) % 60;
		long minutes = (iTime / 60000) % 60;
		
		return String.format("%02d:%02d.%03d", minutes, seconds, millisec);
	}
	
	// save capture to disk in a serialized object format
	
	private void saveCaptureFile()
	{
        FileChooser chooseFile = new FileChooser();
        chooseFile.getExtensionFilters().add(new FileChooser.ExtensionFilter("s400cap", "*.s400cap"));
        chooseFile.setTitle("Save Capture File");
        
		File theFile = chooseFile.showSaveDialog(BeldaLio.mDmxWindow);
        
        if(theFile != null)
        {
        	// Records are written one object after another with no count or header, and
        	// loadCaptureFile reads until end of file to match.
        	try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(theFile)))
            {
        		int count = mRecordedData.size();
        		
        		for (Object item : mRecordedData)
                {
               		out.writeObject(item);
                }
        		
        		out.close();
        		
        		BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "Saved capture: " + theFile.getName() + ", records: " + count);
        		
            }
            catch (FileNotFoundException ex)
            {
            	System.out.println("FileNotFoundException (saveCaptureFile): " + ex);
            }
        	catch (IOException ex)
            {
            	System.out.println("IOException (saveCaptureFile): " + ex);
            }
        }
	}
	
	// load capture from disk serialized object format

	private void loadCaptureFile()
	{
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("s400cap", "*.s400cap"));
        
        File theFile = fileChooser.showOpenDialog(BeldaLio.mDmxWindow);
        
        if(theFile != null)
        {
        	// The current capture is dropped before reading, so a failed or partial load leaves
        	// only the records read before the error.
        	mRecordedData.clear();
        	
        	try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(theFile)))
            {
        		// only the program's own record classes and core java types may be read
        		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
        				"miroLix.*;beldalio.*;java.lang.*;java.util.*;!*"));
        		
        		Object item;
        		
        		// readObject returns null only for a written null, so the loop normally ends with
        		// the EOFException caught below.
        		while ((item = in.readObject()) != null)
        		{
        			// Other objects that pass the filter are skipped, so the list keeps only
        			// records.
        			if (item instanceof DmxRecordItem)
        				mRecordedData.add(item);
        		}
            }
        	catch (EOFException e)
        	{
        		// end of file
        	}
        	catch (ClassNotFoundException ex)
            {
            	BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeError, "Load capture " + theFile.getName() + ": " + ex);
            }
        	catch (FileNotFoundException ex)
            {
            	System.out.println("File not found Exception (loadConfigData): " + ex);
            }
        	catch (IOException ex)
            {
            	BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeError, "Load capture " + theFile.getName() + ": " + ex);
            }
        	
        	int count = mRecordedData.size();
        	
    		BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "Loaded capture: " + theFile.getName() + ", records: " + count);

    		// While recording, an empty load leaves the state as it is; recordData then sees an
    		// empty list and restarts its timestamp base.
    		if (count > 0)
    			setState(RecorderState.kHaveData);
    		else if (myState != RecorderState.kRecording)
    			setState(RecorderState.kMonitor);	// the earlier capture is gone, nothing to review
        }
	}
	
	// finish initialization of the panel
	
	private void Initialize()
	{
		// The preferred size is four times the default, 2320 by 1600 pixels.
		setPrefSize(myWidth * 4, myHeight * 4);

		// Later children draw on top, so the faint number sits behind the grid and the no-data
		// label above it.
		getChildren().addAll(myNumberLabel, myPane, myNoDataLabel);
	}

	@Override
	public int getPanelWidth()
	{
		return myWidth;
	}

	@Override
	public int getPanelHeight()
	{
		return myHeight;
	}
	
	@Override
	public void setShowNumber(boolean iShow)
	{
		showNumber = iShow;
		myNumberLabel.setVisible(showNumber);
	}
	
	@Override
	public void setShowPercent(boolean iShow)
	{
		showPercent = iShow;
		updateValues();
	}
	
	@Override
	public void setBaseChannel(int iChannel)
	{
		// the recorder shows all 512 channels always - ignore
	}

	// changing universe to show - update text and reset in preparation for new universe data
		
	@Override
	public void setUniverse(Integer iUniverse)
	{
		// Comparing an Integer with an int unboxes it, so values are compared; a real change
		// returns to live monitoring, which stops playback but keeps the stored capture.
		if (iUniverse != myUniverse)
		{
			myUniverse = iUniverse;
			myNumberLabel.setText(iUniverse.toString());
			setState(RecorderState.kMonitor);
		}
	}
	
	// moving scrollbar to a position in the data list - redraw based on that data

	private void showDataAt(int index)
	{
		// nothing captured yet - nothing to show
		if (mRecordedData.isEmpty())
			return;
		
		// An index past the end, such as a scroll value beyond the list, is clamped to the last
		// record.
		if (index >= mRecordedData.size())
		{
			index = mRecordedData.size() - 1;
		}
		
		DmxRecordItem theItem = (DmxRecordItem) mRecordedData.get(index);
	
		mCurrentTime.setText(textForTime(theItem.mTimestamp));
		
		for (int i = 0; i < kLevelCount; i++)
		{
			// Recorded levels overwrite the live ones in mLevel, so a later updateValues, e.g.
			// from toggling percent, reformats the record being shown.
			mLevel[i] = theItem.dmxValueForSlot(i);
			mLevelText[i].setId("numbers-text");

			// Percent mode rounds to nearest: level 128 gives (12800 + 127) / 255 = 50, level 1
			// gives 00, and 255 shows as FF rather than 100.
			if (showPercent)
			{
				if (mLevel[i] == 255)
					// format as "FF" for full-on
					mLevelText[i].setText("  FF");
				else
					mLevelText[i].setText(String.format("  %02d", (mLevel[i] * 100 + 127)/255 ));
			}
			else
				mLevelText[i].setText(String.format(" %03d", mLevel[i]));
		}
	}
	
	// local method to update text values of the table - handles dimmer override highlighting
	
	private void updateValues()
	{
		for (int i = 0; i < kLevelCount; i++)
		{
			// Each cell's id is reset first, so a highlight left by an override that no longer
			// applies is cleared before the override pass.
			mLevelText[i].setId("numbers-text");
				
			if (showPercent)
			{
				if (mLevel[i] == 255)
					// format as "FF" for full-on
					mLevelText[i].setText("  FF");
				else
					mLevelText[i].setText(String.format("  %02d", (mLevel[i] * 100 + 127)/255 ));
			}
			else
				mLevelText[i].setText(String.format(" %03d", mLevel[i]));
		}
		
		// update dimmer overrides
		
		for (DimmerWindow.DimmerCheckItem i : DimmerWindow.sChecks)
		{
			// Overrides for this universe replace the live text for slots slot through thru
			// inclusive; slots are 1-based, hence c - 1.
			if (i.universe == myUniverse)
			{
				for (int c = i.slot; c <= i.thru; c++)
				{
					int theIndex = c - 1;
					
					mLevelText[theIndex].setId("numbers-override");
					
					if (showPercent)
					{
						if (i.value == 255)
							// format as "FF" for full-on
							mLevelText[theIndex].setText("  FF");
						else
							mLevelText[theIndex].setText(String.format("  %02d", (i.value * 100 + 127)/255 ));
					}
					else
						mLevelText[theIndex].setText(String.format(" %03d", i.value));
				}
			}
		}
	}
	
	// process updated data - playback states show the stored capture instead
	
	@Override
	public void processData(DmxUniverse iUniv)
	{
		// The packet's universe number is taken directly, without going through setUniverse, so
		// this never resets the recorder state.
		myNumberLabel.setText(String.valueOf(iUniv.mUniverse));
		myUniverse = iUniv.mUniverse;
		      
		// In the review and playing states live packets are ignored, so the grid keeps showing the
		// captured record.
		if(myState == RecorderState.kMonitor || myState == RecorderState.kRecording)
		{
			int deltas = 0;
			
			for (int i = 0; i < kLevelCount; i++)
			{
				if(mLevel[i] != iUniv.getDmxChannel(i))
				{
					mLevel[i] = iUniv.getDmxChannel(i);
					deltas++;
				}
			}
			
			// Each packet received while recording adds one record, after mLevel has been brought
			// up to date.
			if(myState == RecorderState.kRecording)
				recordData(deltas, iUniv);
			
			updateValues();
			myNoDataLabel.setVisible(false);
		}
	}
	
	// add a universe to the data record set

	private void recordData(int iDeltas, DmxUniverse iUniv)
	{
		// Wall-clock milliseconds; the first record of a capture sets the base, so its stamp is 0
		// and later ones count from it.
		long currentTime = System.currentTimeMillis();
		
		if(mRecordedData.isEmpty())
			mRecordStartTime = currentTime;
		
		long timeStamp = currentTime - mRecordStartTime;
	
		mRecordedData.add(new DmxRecordItem(timeStamp, iUniv));
	}
	
	@Override
	public void resetData()
	{
		// Blanks every cell and the number and shows the no-data label; mRecordedData and the
		// state are left as they are.
		for (int i = 0; i < kLevelCount; i++)
		{
			mLevel[i] = 0;
			mLevelText[i].setText("");
		}
		
		myNumberLabel.setText("");
		myNoDataLabel.setVisible(true);
	}
	
	// layout (resize) the panel
	
	@Override
	protected void layoutChildren()
	{
		int w = (int) getWidth();
		int h = (int) getHeight();
		
		myNumberLabel.setFont(Font.font(null, (h * 0.7)));
		
		double width = myNumberLabel.getBoundsInLocal().getWidth();

		myNumberLabel.setX((w / 2) - (width / 2));
		myNumberLabel.setY((h * 0.75));

		myOutline.setWidth(w);
		myOutline.setHeight(h);
		
		// The no-data label is 7% of the height and sits 90% of the way down, centered in the same
		// way as the number.
		myNoDataLabel.setFont(Font.font(null, (h * 0.07)));
		
		width = myNoDataLabel.getBoundsInLocal().getWidth();
		myNoDataLabel.setX((w / 2) - (width / 2));
		myNoDataLabel.setY((h * 0.9));
		
		myWidth = w;
		myHeight = h;
		
		// At 580 by 400 this gives 375, a font of about 10.1 points.
		int panelHeight = myHeight - 25;					// scale for footer
		
		// Narrow panels scale from the width instead; the factor is 1/1.45, so e.g. 435 wide by
		// 400 high (below 580) gives about 300 instead of 375.
		if(myWidth < (myHeight * 1.45))			// scale to fit 20 nunbers in width
			panelHeight = (int)(.6896551724137931 * myWidth);
		
		for (int i = 0; i < kRows; i++)
		{
			mRowLabel[i].setFont(Font.font(kDataFont, (panelHeight * kFontScale)));
		}

		// Every cell gets the same font as the row labels, so the columns stay aligned in the
		// fixed-width face.
		for (int i = 0; i < kLevelCount; i++)
		{
			mLevelText[i].setFont(Font.font(kDataFont, (panelHeight * kFontScale)));
		}
	}
	}
