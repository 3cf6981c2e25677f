/*
 * Shows the DMX Monitor, in which a combo box over UniverseTracker.sUniverseList picks the
 * universe that feeds a RecorderPanel. When the selection changes, the previous universe's
 * observer is removed and the panel is reset. The new universe's number and current levels are
 * then pushed to the panel, and the observer is attached so later changes stream in. Two check
 * boxes switch the panel's percent and universe-number display. refreshUniverseDisplay installs a
 * new cell factory so the list and button text are rebuilt.
 */
package miroLix;

import java.util.Observer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import beldalio.BeldaLio;
import beldalio.DmxUniverse;
import beldalio.UniverseTracker;

// The DMX Monitor window: choose one of the received universes and watch, record and replay its
// levels in a RecorderPanel.
public class MiroLixWindow extends Stage
{
	public Scene myScene;

	private ComboBox<DmxUniverse> mUnivChoice;
	private RecorderPanel mPanel;

	// feeds the panel with every change of the chosen universe (called on the FX thread)
	private final Observer mObserver = (iUniv, iFirstSlot) -> mPanel.processData((DmxUniverse) iUniv);

	public void initialize()
	{
		setTitle("DMX Monitor");

		mPanel = RecorderPanel.CreatePanel(0, true, false);
		mPanel.resetData();
		mPanel.getStyleClass().add("dmx-monitor");

		mUnivChoice = new ComboBox<>(UniverseTracker.sUniverseList);
		mUnivChoice.setPromptText("Choose a universe");
		setUniverseCells();
		mUnivChoice.valueProperty().addListener((ov, iOld, iNew) -> {
			if (iOld != null)
			{
				// The same mObserver instance that was added is removed here, which is why it is
				// kept in a field rather than created as a new lambda each time.
				iOld.deleteObserver(mObserver);
			}
			// Clearing before switching keeps the old universe's levels off the panel, and a
			// cleared selection leaves the panel empty.
			mPanel.resetData();
			if (iNew != null)
			{
				mPanel.setUniverse(iNew.mUniverse);
				// This first push shows the current levels at once, instead of waiting for the
				// universe's next change notification.
				mPanel.processData(iNew);
				iNew.addObserver(mObserver);
			}
		});

		CheckBox percentBox = new CheckBox("Percent");
		// Each click passes the box's new state to the panel.
		percentBox.setOnAction(event -> mPanel.setShowPercent(percentBox.isSelected()));

		CheckBox numberBox = new CheckBox("Universe Number");
		numberBox.setSelected(true);
		numberBox.setOnAction(event -> mPanel.setShowNumber(numberBox.isSelected()));

		HBox controls = new HBox(new Label("Universe"), mUnivChoice, percentBox, numberBox);
		controls.setSpacing(10);
		controls.setAlignment(Pos.CENTER_LEFT);
		controls.setPadding(new Insets(5));

		VBox.setVgrow(mPanel, Priority.ALWAYS);
		VBox root = new VBox(controls, mPanel);

		myScene = new Scene(root, 700, 560);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);
	}

	// new cells read the universe labels again, numbers or letters as set by the preference
	public void refreshUniverseDisplay()
	{
		setUniverseCells();
	}

	private void setUniverseCells()
	{
		mUnivChoice.setCellFactory(iList -> new ListCell<DmxUniverse>()
		{
			@Override
			protected void updateItem(DmxUniverse iUniv, boolean iEmpty)
			{
				super.updateItem(iUniv, iEmpty);
				// An empty cell gets no text; otherwise the text is the label, then the system or
				// priority, then the source in parentheses.
				setText(iEmpty || iUniv == null ? null : iUniv.myLabelProperty().get() + " " + iUniv.mySysOrPriorityProperty().get()
						+ " (" + iUniv.mySourceProperty().get() + ")");
			}
		});
		// The button cell is a separate property that a new cell factory does not replace, so it
		// is rebuilt from the same factory to keep the closed combo box in the same format.
		mUnivChoice.setButtonCell(mUnivChoice.getCellFactory().call(null));
	}
}
