/*
 * Builds a JavaFX window that lists firmware update files, lets the user tick which ones to send,
 * and sends the ticked, valid ones over a shared DatagramSocket on a background thread. initialize
 * must run first: it stores the socket, builds the module list with initModules and builds the
 * table with createTable. Ticking a box writes the module's mIsSelected and calls
 * updateDownloadDependencies, which forces RI and BOB on when FOH is ticked and BOB on when RI is
 * ticked. The checkbox cells disable the boxes that are being forced. The module list and socket
 * are static, so isVersionValid and versionString work from whatever the last initialize set up.
 */
package beldalio;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class UpdateWindow extends Stage
{
    public Scene   myScene;
    private static DatagramSocket mSocket;
    /**
     * Static so isVersionValid can check versions against it; it is null until initialize has run,
     * so an earlier call to isVersionValid throws NullPointerException.
     */
    private static ArrayList<LoadModule> mModules;
    private ProgressBar mProgressBar;
    private Label       mProgressBarStatus; 
    /**
     * Sum of mMessageCount over the selected, valid modules, recomputed at each start; it is the
     * denominator of the progress bar.
     */
    private int         mTotalBlocks;
    private int         mBlocksSent;
    /**
     * Blocks a second Start press while a send is running; the sending thread clears it when it
     * finishes.
     */
    private boolean     mDownloadInProgress = false;
    
    // these are the indexes into the mModules array.
    // if you move things around or add more modules,
    // these will also have to be changed.
    //
    private static final int kRI_Index  = 0;
    private static final int kFOH_Index = 1;
    private static final int kBOB_Index = 2;
	
	void initialize(DatagramSocket iSocket)
    {
        this.setTitle("Software Update");
        mSocket = iSocket;
        
        initModules();
        
        TableView<LoadModule> table = createTable();

        Button buttonAll = new Button("Select All");
        // Sets every flag directly; refresh then rebuilds the cell properties from the new values.
        buttonAll.setOnAction((ActionEvent event) -> { 
        	for (LoadModule m : mModules)
        		m.mIsSelected = true;
        	table.refresh();
        });
        
        Button buttonNone = new Button("Select None");
        buttonNone.setOnAction((ActionEvent event) -> {
        	for(LoadModule m : mModules)
        		m.mIsSelected = false;
        	table.refresh();
        });
        
        Button buttonStart = new Button("Start Download(s)");
        // Ignored while a send is running, so one press starts at most one sending thread.
        buttonStart.setOnAction((ActionEvent event) -> {
        	if (!mDownloadInProgress)
        	{
            	mDownloadInProgress = true;
        		performDownloads();
        	}
        });
        
        mProgressBar = new ProgressBar(0);
        mProgressBar.setMinWidth(175);
        
        mProgressBarStatus = new Label();
        mProgressBarStatus.setText("Working...");
        mProgressBarStatus.setVisible(false);
        
        ToolBar controls = new ToolBar();
        controls.getItems().addAll(buttonAll,buttonNone,buttonStart,
        					mProgressBar,mProgressBarStatus);
        
        VBox root = new VBox();
        root.getChildren().addAll(controls,table);
        
        this.setHeight(220);
        this.setResizable(false);
        
        myScene = new Scene(root);
        myScene.getStylesheets().add(BeldaLio.myCss);
        this.setScene(myScene);
    }
	
	void initModules()
	{
		// first added element (kRI_Index) is RI
		// second added element (kFOH_Index) is FOH
		// third added is BOB
		mModules = new ArrayList<LoadModule>();
		
		// isVersionValid matches the first constructor argument against the device type; 51 and 47
		// are the types that skip three version bytes there.
		mModules.add(new LoadModuleS400(0, "Rack Int Module (also BOB)","resources/RackInterface.elf.S19"));
		mModules.add(new LoadModuleS400(3, "FOH Input (also RI, BOB)","resources/FohInput.elf.S19"));
		mModules.add(new LoadModuleS400(1, "Break Out Box","resources/BreakOut.elf.S19"));
		mModules.add(new LoadModuleVirtuoso(51, "Node/Node+","resources/Node.srec.bin"));
		mModules.add(new LoadModuleVirtuoso(47,"Super Node","resources/SuperNodeDmx.elf.bin"));
		
		// validate each update file
		//
		for (LoadModule m : mModules)
		{
			// Runs once per module when the window is built; only modules with mIsValid set are
			// sent or matched by isVersionValid.
			m.validateFile();
		}
	}
	
	TableView<LoadModule> createTable()
	{
		TableView<LoadModule> theTable = new TableView<LoadModule>();
		theTable.setEditable(true);
		
		TableColumn<LoadModule, Boolean> selectedColumn=
				new TableColumn<LoadModule, Boolean>("Selected");
		
		// Each call wraps the current flag in a new property. Its listener writes a toggle back to
		// the module, applies the dependency rule, and refreshes the table so the forced boxes and
		// disabled states are redrawn.
		selectedColumn.setCellValueFactory(param -> {
			LoadModule module = param.getValue();
			SimpleBooleanProperty booleanProp =
				new SimpleBooleanProperty(module.mIsSelected);
			booleanProp.addListener((observable, oldValue, newValue) -> {
				module.mIsSelected = newValue;
				updateDownloadDependencies();
				theTable.refresh();
			});
				
			return booleanProp;
		});
		
		selectedColumn.setCellFactory(column -> {
			return new CheckBoxTableCell<LoadModule,Boolean>() {	
				@Override public void updateItem(Boolean item, boolean empty)
				{
					super.updateItem(item, empty);
					// Disables the RI and BOB rows while FOH is ticked, and the BOB row while only
					// RI is ticked; a row is re-enabled only in the last branch, when neither is
					// ticked.
					setAlignment(Pos.CENTER);
					
					// if FOH is checked, disallow RI & BOB checkboxes
					// (because they'll always be checked for FOH)
					if (mModules.get(kFOH_Index).mIsSelected)
					{
						if (this.getIndex() == kRI_Index ||
							this.getIndex() == kBOB_Index)
						{
							this.setDisable(true);
						}
					}
					// else if RI is checked, disallow BOB checkbox
					// (because BOB is always checked if RI is checked)
					//
					else if (mModules.get(kRI_Index).mIsSelected)
					{
						if (this.getIndex() == kBOB_Index)
						{
							this.setDisable(true);
						}
					}
					else
					{
						this.setDisable(false);
					}
				}
			};
		});
		
		
		selectedColumn.setMinWidth(100);
		
		TableColumn<LoadModule, String> nameColumn =
				new TableColumn<LoadModule, String>("Device Type");
		nameColumn.setCellValueFactory(
				new PropertyValueFactory<>("devName"));
		nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		nameColumn.setMinWidth(250);
		nameColumn.setEditable(false);

		TableColumn<LoadModule, String> versionColumn =
				new TableColumn<LoadModule, String>("Version");
		versionColumn.setCellValueFactory(
				new PropertyValueFactory<>("versionText"));
		versionColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		versionColumn.setMinWidth(250);
		versionColumn.setEditable(false);
		
		// The table views the same list, so table row k is mModules index k; the index constants
		// and the getIndex checks rely on this.
		theTable.setItems(FXCollections.observableList(mModules));    
		theTable.getColumns().addAll(selectedColumn, nameColumn, versionColumn);
		
		return theTable;
	}
	
	// if FOH is checked, force RI & BOB checked;
    // else if RI is checked, force BOB checked
    void updateDownloadDependencies()
    {
    	// Example: ticking FOH sets RI and BOB; unticking FOH later leaves them ticked, since this
    	// method only ever sets flags.
    	if (mModules.get(kFOH_Index).mIsSelected)
    	{
    		mModules.get(kRI_Index).mIsSelected = true;
    		mModules.get(kBOB_Index).mIsSelected = true;
    	}
    	else if (mModules.get(kRI_Index).mIsSelected)
    	{
    		mModules.get(kBOB_Index).mIsSelected = true;
    	}
    }
	
	void performDownloads()
	{
			// update progress bar
			// scale it from 0 to the number of blocks
			// for all selected, valid entries (it doesn't scale
			// to how long each block will actually take to handle)
			//
			mTotalBlocks = 0;
			// Example: two selected, valid modules with 400 and 100 messages give mTotalBlocks =
			// 500.
			for (LoadModule m : mModules)
			{
				if (m.mIsSelected && m.mIsValid)
				{
					mTotalBlocks = mTotalBlocks + m.mMessageCount;
				}
			}
			
			mProgressBar.setProgress(0);
			mProgressBarStatus.setText("Working...");
			mProgressBarStatus.setVisible(true);
			
			new Thread()
			{
				public void run()
				{
					// Counted per send run; each startDownload call and each sendNextBlock call
					// adds one.
					mBlocksSent = 0;
					
					for (LoadModule m : mModules)
					{
						if (m.mIsSelected && m.mIsValid)
						{
							BeldaLio.addLogEntry(
								BeldaLio.LogType.kLogTypeDefault,
								"Start Sending: " + m.mFileName);
							
							m.startDownload(mSocket);
							updateProgress();

							// Waits for the module's mStartTimer, in milliseconds, after the start
							// message and before the first block.
							sleepThread(m.mStartTimer);
							
							boolean done = false;
							while (!done)
							{
								// Loops until the module reports that its last block is sent,
								// pausing mBlockTimer ms after each block.
								done = m.sendNextBlock(mSocket);
								updateProgress();
								sleepThread(m.mBlockTimer);
							}
							BeldaLio.addLogEntry(
								BeldaLio.LogType.kLogTypeDefault,
								"Finished Sending: " + m.mFileName);
						}
					}
					BeldaLio.addLogEntry(
						BeldaLio.LogType.kLogTypeDefault,
						"All Updates Complete");
					
					mDownloadInProgress = false;
					// UI changes go through runLater because this code runs off the JavaFX thread.
					Platform.runLater(() ->
						mProgressBarStatus.setText("Done"));
				}
			}.start();
	}
	
	// scale up so we don't try to display a tiny number
	//
	void updateProgress()
	{
		mBlocksSent++;
		// The numerator is never below 150: with 500 total blocks, the bar shows 150 / 500 = 0.3
		// until more than 150 updates have been counted.
		int progress = (mBlocksSent > 150 ? mBlocksSent : 150);
		
		Platform.runLater(() ->
			mProgressBar.setProgress((float)progress / mTotalBlocks));
	}
	
	void sleepThread(int iTime)
	{
		try
		{
			Thread.sleep(iTime);
		} catch (InterruptedException ex)
		{
			// An interrupted sleep is logged and sending continues with the next step.
			Logger.getLogger(UpdateWindow.class.getName())
				.log(Level.SEVERE, null, ex);
		}
	}
	
	//////////////////////////
	// static methods
	//////////////////////////

	public static boolean isVersionValid(int iType, byte[] iVersion)
	{
		for (LoadModule m : mModules)
		{
			if (m.mIsValid && m.mDevType == iType)
			{
				int start = 0;
				
				// for Virtuoso devices, skip the first 3 bytes
				//
				if (iType == 51 || iType == 47)
				{
					// Types 51 and 47 are compared from byte 3, so their first three bytes never
					// cause a mismatch.
					start = 3;
				}
				
				for (int i = start; i < m.mVersionLength; i++)
				{
					// 0 in version is wildcard meaning accept
					// any version
					//
					if (iVersion[i] != m.mVersion[i] && iVersion[i] != 0)
					{
						return false;
					}
				}
				
				// Only the first valid module of the given type is consulted.
				return true;
			}
		}
		
		// no valid module of this type is stored in mModules
		//
		System.err.printf("isVersionValid: "
				+ "type %d no stored module for type\n\r",iType);
		
		return false;
	}
	
	static String versionString(byte[] iVersion)
	{
		// Renders the first eight bytes as sixteen hex digits, so a byte of -1 prints as ff; an
		// array shorter than eight bytes throws.
		return String.format("%02x%02x%02x%02x%02x%02x%02x%02x",
				iVersion[0],iVersion[1],iVersion[2],iVersion[3],
				iVersion[4],iVersion[5],iVersion[6],iVersion[7]);
	}
}
