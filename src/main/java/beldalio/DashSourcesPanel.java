/*
 * Shows how many DMX sources each group holds, as a row of name-over-count columns beside a button
 * that raises the Sources window. The row is rebuilt from SourceTracker's shared group counts
 * whenever that map changes.
 */
package beldalio;

import java.util.Map;

import javafx.collections.MapChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Dashboard panel showing the count of DMX sources in each group, with a button to the Sources
 * window.
 */
public class DashSourcesPanel extends DashboardPanel
{
	private static final int kGroupWidth = 80;

	private final HBox mGroupBox = new HBox();

	DashSourcesPanel()
	{
		super("Sources");

		mGroupBox.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(mGroupBox, Priority.ALWAYS);

		Button btnSources = new Button("Sources");
		btnSources.setMinWidth(120);
		btnSources.setOnAction(event ->
		{
			BeldaLio.mSourceWindow.show();
			BeldaLio.mSourceWindow.toFront();
		});

		HBox lowerPanel = new HBox(mGroupBox, btnSources);
		lowerPanel.setAlignment(Pos.CENTER_RIGHT);
		lowerPanel.setPrefHeight(45);
		addContent(lowerPanel);
		getStyleClass().add("titled-address");
		setPrefHeight(75);

		// Every put or remove on the counts triggers a full rebuild. The direct call after it
		// fills the row with counts that already existed before this panel was built.
		SourceTracker.sGroupCounts.addListener((MapChangeListener<String, Integer>) change -> showGroups());
		showGroups();
	}

	private void showGroups()
	{
		mGroupBox.getChildren().clear();
		// An empty map leaves the loop with nothing to add, so a single placeholder keeps the row
		// from being blank.
		if (SourceTracker.sGroupCounts.isEmpty())
		{
			mGroupBox.getChildren().add(new Label("none"));
		}
		// The counts map is backed by a TreeMap, so the columns come out in group-name order.
		for (Map.Entry<String, Integer> group : SourceTracker.sGroupCounts.entrySet())
		{
			Label count = new Label(group.getValue().toString());
			count.setId("highlight-text");
			VBox groupBox = new VBox(new Label(group.getKey()), count);
			groupBox.setPrefWidth(kGroupWidth);
			mGroupBox.getChildren().add(groupBox);
		}
	}
}
