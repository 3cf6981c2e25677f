/*
 * Builds the Configuration stage as an editable table over the shared device list, with one
 * grouped column per port. Cell edits call S400Device setters, and edited redraws the table when a
 * setter returns false. initialize must run before showColumns or the window is shown, since it
 * creates the columns that showColumns toggles. A preferences listener re-applies column
 * visibility on the FX thread, and the source and setup replies update the merge label.
 */
package beldalio;

import artnet.ArtnetSetupMessage;
import artnet.ArtnetSourceMessage;

import java.io.File;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

/**
 * The Configuration window: the S400 devices as a table whose edits go to the devices, the merge
 * setting, and the CSV import and export.
 */
public class ConfigWindow extends Stage
{
	public Scene myScene;
	/**
	 * Backed directly by the tracker's list, so devices added or removed there appear as rows
	 * without further calls.
	 */
	final TableView<S400Device> mTable = new TableView<>(DeviceTracker.sDeviceList);
	private final Label mMergeSetting = new Label("");
	private TableColumn<S400Device, String> mIPCol, mTypeCol, mBreakoutsCol, mVersionsCol;
	/**
	 * Indexed by port minus one; kept so showColumns can switch the direction and source columns
	 * of every port.
	 */
	private final TableColumn<S400Device, String>[] mDirCols = new TableColumn[S400Device.kMaxPorts];
	private final TableColumn<S400Device, String>[] mSrcCols = new TableColumn[S400Device.kMaxPorts];
	/**
	 * Every row state class, so all can be removed before one is added.
	 */
	private static final String[] kRowStates = {"devlive", "devoffline", "devsaved", "devswinvalid"};

	void initialize()
	{
		setTitle("Configuration");
		mTable.setEditable(true);

		//the name cell is redrawn on every device state change (S400Device.indicateStateChange),
		//so it also sets its row's state style
		TableColumn<S400Device, String> nameCol = column("Name", S400Device::getMyName, 130);
		nameCol.setCellFactory(c -> new TextFieldTableCell<>(new DefaultStringConverter())
		{
			@Override
			public void updateItem(String iItem, boolean iEmpty)
			{
				super.updateItem(iItem, iEmpty);
				if (getTableRow() != null)
				{
					// Rows are reused for other devices and for empty space, so old state classes
					// are cleared first; with coloring off or an empty row none is added back.
					getTableRow().getStyleClass().removeAll(kRowStates);
					S400Device dev = getTableRow().getItem();
					if (!iEmpty && dev != null && BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefStatusColoring, BeldaLio.kPrefStatusColoringDefault))
					{
						// Precedence is offline, then invalid software, then saved, then live: a
						// live device with invalid software that is also saved shows devswinvalid.
						getTableRow().getStyleClass().add(!dev.isLive() ? "devoffline" : !dev.getSwValid() ? "devswinvalid"
								: dev.isSaved() ? "devsaved" : "devlive");
					}
				}
			}
		});
		nameCol.setEditable(true);
		nameCol.setOnEditCommit(e -> e.getRowValue().setMyName(e.getNewValue()));
		mIPCol = column("IP", S400Device::myIPProperty, 100);
		mTypeCol = column("Type", S400Device::myTypeProperty, 60);

		mBreakoutsCol = new TableColumn<>("Breakouts");
		TableColumn<S400Device, String> bo1Col = editColumn("1", S400Device::getMyBreakout1Name, 90);
		// The setters return whether the device took the value; a false return makes edited redraw
		// the cell.
		bo1Col.setOnEditCommit(e -> edited(e.getRowValue().setMyBreakout1Name(e.getNewValue())));
		TableColumn<S400Device, String> bo2Col = editColumn("2", S400Device::getMyBreakout2Name, 90);
		bo2Col.setOnEditCommit(e -> edited(e.getRowValue().setMyBreakout2Name(e.getNewValue())));
		mBreakoutsCol.getColumns().addAll(bo1Col, bo2Col);

		mVersionsCol = new TableColumn<>("Versions");
		mVersionsCol.getColumns().addAll(column("Main", S400Device::getMyVersion, 120),
				column("BO 1", S400Device::getMyVersionB1, 120), column("BO 2", S400Device::getMyVersionB2, 120));
		mTable.getColumns().addAll(nameCol, mIPCol, mTypeCol, mBreakoutsCol, mVersionsCol);

		//per port: universe, direction and source letter, port numbers 1-based
		for (int p = 1; p <= S400Device.kMaxPorts; p++)
		{
			final int port = p;
			TableColumn<S400Device, String> portCol = new TableColumn<>(Integer.toString(port));
			// A null value leaves the cell blank for rack input ports that are hidden; port is a
			// final copy so each lambda keeps its own port number.
			TableColumn<S400Device, String> univCol = editColumn("univ", d -> rackInputHidden(d, port) ? null : d.getPortUniverse(port), 45);
			univCol.setOnEditCommit(e -> edited(e.getRowValue().setPortUniverse(Integer.toString(port), e.getNewValue(), true)));
			// Direction code 1 shows as in, 2 as out, anything else (including 0) as blank.
			mDirCols[p - 1] = column("dir", d -> d.getPortDirection(port).map(v -> v.equals("1") ? "in" : v.equals("2") ? "out" : ""), 50);
			mDirCols[p - 1].setCellFactory(ChoiceBoxTableCell.forTableColumn("in", "out"));
			mDirCols[p - 1].setEditable(true);
			// The choice box offers only in and out, so any value other than in writes 2.
			mDirCols[p - 1].setOnEditCommit(e -> edited(e.getRowValue().setPortDirection(port, e.getNewValue().equals("in") ? 1 : 2)));
			mSrcCols[p - 1] = editColumn("src", d -> d.getPortSource(port), 35);
			mSrcCols[p - 1].setOnEditCommit(e -> edited(e.getRowValue().setPortSource(Integer.toString(port), e.getNewValue())));
			portCol.getColumns().addAll(univCol, mDirCols[p - 1], mSrcCols[p - 1]);
			mTable.getColumns().add(portCol);
		}
		// Applies the stored visibility once all columns exist.
		showColumns();

		//the prefs listener runs on the prefs thread
		BeldaLio.mPrefs.addPreferenceChangeListener(e -> {
			if (e.getKey().equals(BeldaLio.kPrefUnivFormatAlpha))
			{
				Platform.runLater(DeviceTracker::refreshAlpha);
			}
			Platform.runLater(this::showColumns);
		});

		HBox mergeBox = new HBox(new Label("merge:  "), mMergeSetting);
		mergeBox.setPadding(new Insets(5, 10, 5, 10));
		VBox root = new VBox(mergeBox, mTable);
		VBox.setVgrow(mTable, Priority.ALWAYS);
		myScene = new Scene(root, 1000, 400);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);
	}

	private static TableColumn<S400Device, String> column(String iTitle, Function<S400Device, ObservableValue<String>> iValue, double iWidth)
	{
		// Every column starts read-only and unsortable, so rows keep the order of the device list.
		TableColumn<S400Device, String> col = new TableColumn<>(iTitle);
		col.setCellValueFactory(c -> iValue.apply(c.getValue()));
		col.setPrefWidth(iWidth);
		col.setEditable(false);
		col.setSortable(false);
		return col;
	}

	private static TableColumn<S400Device, String> editColumn(String iTitle, Function<S400Device, ObservableValue<String>> iValue, double iWidth)
	{
		TableColumn<S400Device, String> col = column(iTitle, iValue, iWidth);
		col.setCellFactory(TextFieldTableCell.forTableColumn());
		col.setEditable(true);
		return col;
	}

	//an edit the device refused leaves the cell showing the typed text, so redraw from the device
	private void edited(boolean iChanged)
	{
		if (!iChanged)
		{
			mTable.refresh();
		}
	}

	//the Mod's input ports show only while rack inputs are on
	private static boolean rackInputHidden(S400Device iDev, int iPort)
	{
		// Hidden only when all three hold: the device is RI, the port is one of the first
		// kRIInputCount, and the rack inputs preference is off.
		return iDev.isRI() && iPort <= S400Device.kRIInputCount
				&& !BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigRackInputs, BeldaLio.kPrefConfigRackInputsDefault);
	}

	private void showColumns()
	{
		mIPCol.setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigIP, BeldaLio.kPrefConfigIPDefault));
		mTypeCol.setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigType, BeldaLio.kPrefConfigTypeDefault));
		mBreakoutsCol.setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigBreakouts, BeldaLio.kPrefConfigBreakoutsDefault));
		mVersionsCol.setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigVersion, BeldaLio.kPrefConfigVersionDefault));
		for (int p = 0; p < S400Device.kMaxPorts; p++)
		{
			mDirCols[p].setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigDirection, BeldaLio.kPrefConfigDirectionDefault));
			mSrcCols[p].setVisible(BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefConfigSource, BeldaLio.kPrefConfigSourceDefault));
		}
		//rack inputs and status coloring are drawn by the cells
		mTable.refresh();
	}

	public void importCSV()
	{
		// The dialog is owned by the dashboard window rather than this stage; a cancelled dialog
		// returns null and nothing is imported.
		File file = chooser("Import CSV").showOpenDialog(BeldaLio.mDashboardScene.getWindow());
		if (file != null)
		{
			DeviceTracker.importCSV(file);
		}
	}

	public void exportCSV()
	{
		File file = chooser("Export CSV").showSaveDialog(BeldaLio.mDashboardScene.getWindow());
		if (file != null)
		{
			DeviceTracker.exportCSV(file);
		}
	}

	private static FileChooser chooser(String iTitle)
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(iTitle);
		fileChooser.getExtensionFilters().add(new ExtensionFilter("CSV", "*.csv"));
		return fileChooser;
	}

	/**
	 * Source and setup replies both carry the merge setting, so either one updates the same label.
	 */
	public void processSourceMsg(ArtnetSourceMessage iMsg)
	{
		mMergeSetting.setText(iMsg.getMergeSettingString());
	}

	public void processSetupMsg(ArtnetSetupMessage iMsg)
	{
		mMergeSetting.setText(iMsg.getMergeSettingString());
	}
}
