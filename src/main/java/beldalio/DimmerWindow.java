/*
 * Keeps a static list of dimmer checks that the window's fields add to and its buttons remove from
 * or clear. initialize must run before use, since it builds the controls, binds the list view and
 * starts the resend timer. Adding a check and each timer tick both rebuild every frame from the
 * whole list, so a removed check is left out of the next send.
 */
package beldalio;

import java.util.TreeMap;

import artnet.ArtnetOpMessage;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

// The Dimmer Check window: holds fixed levels on ranges of slots and sends them as Art-Net DMX
// once a second, one frame per checked universe, until the check is removed or the window closes.
public class DimmerWindow extends Stage
{
	/**
	 * One check as entered. Slot and thru form an inclusive 1-based range, and value is the level
	 * put on each slot in it.
	 */
	public static class DimmerCheckItem
	{
		public int universe;
		public int slot;
		public int thru;
		public int value;

		@Override
		public String toString()
		{
			return "Universe " + universe + ": " + slot + " thru " + thru + " at " + value;
		}
	}

	public static final ObservableList<DimmerCheckItem> sChecks = FXCollections.observableArrayList();

	public Scene myScene;

	private TextField mUnivField;
	private TextField mSlotField;
	private TextField mThruField;
	private TextField mValueField;
	private Timeline mDmxTimer;

	void initialize()
	{
		setTitle("Dimmer Check");

		mUnivField = new TextField();
		mSlotField = new TextField();
		mThruField = new TextField();
		mValueField = new TextField();
		mUnivField.setPrefWidth(60);
		mSlotField.setPrefWidth(60);
		mThruField.setPrefWidth(60);
		mValueField.setPrefWidth(60);

		Button setButton = new Button("Set");
		setButton.setOnAction(event -> addCheck());

		ListView<DimmerCheckItem> checkList = new ListView<>(sChecks);
		checkList.setPrefHeight(150);

		Button removeButton = new Button("Remove");
		// With nothing selected, the remove is given null and matches no entry, so the list stays
		// unchanged.
		removeButton.setOnAction(event -> sChecks.remove(checkList.getSelectionModel().getSelectedItem()));

		Button clearButton = new Button("Clear All");
		clearButton.setOnAction(event -> sChecks.clear());

		HBox fields = new HBox(new Label("Universe"), mUnivField, new Label("Slot"), mSlotField,
				new Label("Thru"), mThruField, new Label("Value"), mValueField, setButton);
		fields.setSpacing(8);
		fields.setAlignment(Pos.CENTER_LEFT);
		fields.setPadding(new Insets(10));

		HBox buttons = new HBox(removeButton, clearButton);
		buttons.setSpacing(10);
		buttons.setPadding(new Insets(0, 10, 10, 10));

		VBox root = new VBox(fields, checkList, buttons);

		// resends every check each second so the outputs keep the levels
		mDmxTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> sendChecks()));
		mDmxTimer.setCycleCount(Timeline.INDEFINITE);
		mDmxTimer.play();

		myScene = new Scene(root);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);

		// Closing the window empties the list, so later ticks find no checks and send no frames,
		// though the timer keeps running.
		setOnHidden(event -> sChecks.clear());
	}

	private void addCheck()
	{
		DimmerCheckItem item = new DimmerCheckItem();
		try
		{
			// Any field that is empty or not an integer lands in the catch, which shows the error
			// and adds nothing.
			item.universe = Integer.parseInt(mUnivField.getText().trim());
			item.slot = Integer.parseInt(mSlotField.getText().trim());
			item.thru = Integer.parseInt(mThruField.getText().trim());
			item.value = Integer.parseInt(mValueField.getText().trim());
		}
		catch (NumberFormatException ex)
		{
			showError("Universe, slot, thru and value must all be numbers");
			return;
		}
		// Example: universe 0, slot 1, thru 10, value 300 fails on the value. A slot above thru
		// passes and gives a check that sets no slots.
		if (item.universe < 0 || item.slot < 1 || item.thru > DmxUniverse.kMaxSlots || item.value < 0 || item.value > 255)
		{
			showError("Slot and thru must be 1 to 512, value 0 to 255");
			return;
		}
		sChecks.add(item);
		// Sends at once instead of waiting up to a second for the timer.
		sendChecks();
	}

	private void showError(String iText)
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Dimmer Check");
		alert.setHeaderText("Check not set");
		alert.setContentText(iText);
		alert.getDialogPane().getStylesheets().add(BeldaLio.myCss);
		alert.showAndWait();
	}

	// one 512-slot frame per checked universe, unchecked slots at zero
	private void sendChecks()
	{
		TreeMap<Integer, ArtnetOpMessage> frames = new TreeMap<>();
		for (DimmerCheckItem item : sChecks)
		{
			// The TreeMap gives one frame per universe, shared by every check on it and sent in
			// ascending universe order.
			ArtnetOpMessage msg = frames.computeIfAbsent(item.universe, u -> new ArtnetOpMessage(u, 0, DmxUniverse.kMaxSlots));
			for (int s = item.slot; s <= item.thru; s++)
			{
				// Slots are 1-based and channel indexes 0-based. Where checks overlap, the later
				// one in the list wins: 1 thru 10 at 255 followed by 5 thru 6 at 0 leaves slots 5
				// and 6 at 0.
				msg.setDMXChannel(s - 1, item.value);
			}
		}
		for (ArtnetOpMessage msg : frames.values())
		{
			msg.send(BeldaLio.mSocket, BeldaLio.mBroadcastAddress);
		}
	}
}
