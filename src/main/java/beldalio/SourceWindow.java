/*
 * Builds the Sources window as a Stage whose table is bound to SourceTracker.sSourceList, so rows
 * appear and disappear as that shared list changes. Most columns read a DmxSource property
 * directly. The label and state columns are computed bindings that are re-evaluated whenever the
 * row's source property changes. Only the group column can be edited, and a committed edit is
 * written back through setGroup. initialize must run before the window is shown, because it
 * creates the scene.
 */
package beldalio;

import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Tools > Sources: the DMX sources SourceTracker holds, with address, label, group (editable),
 * universe count and state.
 */
public class SourceWindow extends Stage
{
	public Scene myScene;
	private TableView<DmxSource> mTable;

	public void initialize()
	{
		setTitle("Sources");

		// The table wraps the shared list itself rather than a snapshot of it, so SourceTracker's
		// additions and removals show up without a refresh.
		mTable = new TableView<>(SourceTracker.sSourceList);
		// Editing must be enabled on the table for any column to be edited, but only the group
		// column gets an editing cell factory, so the others stay read-only.
		mTable.setEditable(true);

		TableColumn<DmxSource, String> sourceColumn = new TableColumn<>("Source");
		sourceColumn.setCellValueFactory(param -> param.getValue().mySourceProperty());
		sourceColumn.setPrefWidth(130);

		TableColumn<DmxSource, String> ipColumn = new TableColumn<>("Address");
		ipColumn.setCellValueFactory(param -> param.getValue().myIpProperty());
		ipColumn.setPrefWidth(110);

		// the label property is made only when a device name is found, and mySource changes then,
		// so the label and state are read again whenever mySource changes
		TableColumn<DmxSource, String> labelColumn = new TableColumn<>("Label");
		labelColumn.setCellValueFactory(param -> {
			DmxSource src = param.getValue();
			return Bindings.createStringBinding(() ->
				src.myLabelProperty() == null ? "" : src.myLabelProperty().getValue(), src.mySourceProperty());
		});
		labelColumn.setPrefWidth(130);

		TableColumn<DmxSource, String> groupColumn = new TableColumn<>("Group");
		groupColumn.setCellValueFactory(param -> param.getValue().myGroupProperty());
		groupColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		// The committed text is handed to the row's DmxSource through setGroup.
		groupColumn.setOnEditCommit(event -> event.getRowValue().setGroup(event.getNewValue()));
		groupColumn.setPrefWidth(100);

		TableColumn<DmxSource, String> univColumn = new TableColumn<>("Universes");
		univColumn.setCellValueFactory(param -> param.getValue().myUnivCountProperty());
		univColumn.setPrefWidth(80);

		TableColumn<DmxSource, String> stateColumn = new TableColumn<>("State");
		stateColumn.setCellValueFactory(param -> {
			DmxSource src = param.getValue();
			// Whether the source is offline, saved or online is decided by getState and read again
			// on each source change.
			return Bindings.createStringBinding(() -> getState(src), src.mySourceProperty());
		});
		stateColumn.setPrefWidth(80);

		mTable.getColumns().addAll(sourceColumn, ipColumn, labelColumn, groupColumn, univColumn, stateColumn);

		VBox root = new VBox(mTable);
		// Lets the table take all the window height the VBox does not need.
		VBox.setVgrow(mTable, Priority.ALWAYS);
		myScene = new Scene(root, 660, 300);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);
	}

	/**
	 * Inactivity is checked first, so it wins over being saved: an inactive saved source shows
	 * "offline", an active saved one "saved", and an active unsaved one "online".
	 */
	static String getState(DmxSource iSource)
	{
		if (!iSource.mSourceIsActive)
		{
			return "offline";
		}
		return iSource.isSaved() ? "saved" : "online";
	}
}
