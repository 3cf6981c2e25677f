package beldalio;

import java.util.Date;
import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import rdm.RDMDevice;
import rdm.RDMFixtureTracker;

/**
 * The RDM Fixtures window: the fixtures discovery found, Identify on the selected one, and the
 * fixtures' status messages (all, or the selected fixture's), with Clear.
 */
public class RDMFixtureTableWindow extends Stage
{
	public Scene myScene;

	/** one status message with its severity, for the status list */
	public static class StatusEntry
	{
		public final byte mSeverity;
		public final String mText;
		public final String mFilterId;

		StatusEntry(byte iSeverity, String iText, String iFilterId)
		{
			mSeverity = iSeverity;
			mText = iText;
			mFilterId = iFilterId;
		}

		@Override
		public String toString()
		{
			// E1.20 status types: advisory, warning, error, and the same cleared
			String[] kinds = {"", "", "Advisory", "Warning", "Error"};
			// Low nibble is the type and bit 0x10 marks cleared. Example: 0x14 gives "[Error
			// cleared]"; types 0 and 1 give an empty kind, and 5 and up give "Status n".
			int type = mSeverity & 0x0F;
			String kind = (type < kinds.length) ? kinds[type] : "Status " + type;
			return mText + "  [" + kind + (((mSeverity & 0x10) != 0) ? " cleared]" : "]");
		}
	}

	/** all status messages received; entries may arrive before initialize */
	public final ObservableList<StatusEntry> mStatusEntries = FXCollections.observableArrayList();
	/**
	 * The table views the tracker's list directly, so fixtures added or removed there show here.
	 */
	private final TableView<RDMDevice> mTable = new TableView<>(RDMFixtureTracker.sDeviceList);

	void initialize()
	{
		setTitle("RDM Fixtures");
		addColumn("UID", RDMDevice::uidTextProperty);
		addColumn("Universe", RDMDevice::univTextProperty);
		addColumn("Label", RDMDevice::labelProperty);
		addColumn("Manufacturer", RDMDevice::manufacturerProperty);
		addColumn("Model", RDMDevice::modelProperty);
		addColumn("Address", RDMDevice::addressProperty);
		addColumn("Footprint", RDMDevice::footprintProperty);
		addColumn("Personality", RDMDevice::personalityProperty);
		mTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		// the status list shows the selected fixture's messages, or all when none is selected
		FilteredList<StatusEntry> shown = new FilteredList<>(mStatusEntries);
		// Each selection change replaces the predicate; a null selection shows all entries,
		// otherwise entries are matched by UID text.
		mTable.getSelectionModel().selectedItemProperty().addListener((obs, oldDev, newDev) ->
				shown.setPredicate(entry -> (newDev == null) || entry.mFilterId.equals(newDev.getUidText())));
		ListView<StatusEntry> statusList = new ListView<>(shown);

		Button identify = new Button("Identify");
		identify.setOnAction(event -> {
			// With nothing selected, Identify does nothing.
			RDMDevice dev = mTable.getSelectionModel().getSelectedItem();
			if (dev != null)
				BeldaLio.identifyRDMFixture(dev);
		});
		Button stop = new Button("Stop Identify");
		stop.setOnAction(event -> BeldaLio.stopRDMIdentifying());
		Button clear = new Button("Clear");
		clear.setOnAction(event -> BeldaLio.clearAllRDMStatusMsgs());
		Button all = new Button("Show All");
		// Clearing the selection fires the listener with null, which shows every entry.
		all.setOnAction(event -> mTable.getSelectionModel().clearSelection());

		VBox root = new VBox(5, mTable, new HBox(10, identify, stop), new Label("Status messages"), statusList, new HBox(10, clear, all));
		root.setPadding(new Insets(10));
		myScene = new Scene(root, 900, 600);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);
	}

	private void addColumn(String iTitle, Function<RDMDevice, ObservableValue<String>> iProperty)
	{
		TableColumn<RDMDevice, String> column = new TableColumn<>(iTitle);
		// The cell is bound to the device's property, so it updates whenever that property
		// changes.
		column.setCellValueFactory(cell -> iProperty.apply(cell.getValue()));
		mTable.getColumns().add(column);
	}

	/**
	 * iDate is not kept.
	 */
	public void addEntry(byte iSeverity, String iText, Date iDate, String iFilterId)
	{
		mStatusEntries.add(new StatusEntry(iSeverity, iText, iFilterId));
	}

	/** empties the status list (Clear) */
	public void clearEntries()
	{
		// Empties only this list; the Clear button goes through BeldaLio.clearAllRDMStatusMsgs
		// instead.
		mStatusEntries.clear();
	}

	/** universes shown as numbers or letters, as the preference now says */
	public void refreshUniverseDisplay()
	{
		for (RDMDevice dev : RDMFixtureTracker.sDeviceList)
			dev.refreshUniverse();
	}
}
