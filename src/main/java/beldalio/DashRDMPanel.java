/*
 * Builds the RDM dashboard panel: controls forward their choices to BeldaLio, a once-a-second
 * timer pulls the active universe and fixture counts, and showActivity flashes a light per
 * received packet. The option row is bound to the Enable box, so it is disabled whenever RDM is
 * off, while the counts and Fixtures button stay usable.
 */
package beldalio;

import java.util.ArrayList;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * Dashboard panel for RDM: enable, the active universes, discovery and status monitoring
 * options, the Discover button, counts of active universes and fixtures, and an activity light.
 */
public class DashRDMPanel extends DashboardPanel
{
	private final Label mUnivCount = new Label("0");
	private final Label mFixtureCount = new Label("0");
	private final Circle mActivity = new Circle(6, Color.GRAY);
	private final PauseTransition mActivityOff = new PauseTransition(Duration.millis(200));

	DashRDMPanel()
	{
		super("RDM");

		CheckBox enable = new CheckBox("Enable");
		// The box starts from the current setting, so the panel reflects RDM state at
		// construction.
		enable.setSelected(BeldaLio.isRDMEnabled());
		enable.setOnAction(event -> BeldaLio.setRDMEnabled(enable.isSelected()));

		// the universes menu is built afresh from the configured output universes each time it opens
		MenuButton univs = new MenuButton("Universes");
		// Iterates over a copy of the configured universe list, so the menu is built from a
		// snapshot taken when it opens.
		univs.setOnShowing(event -> {
			CheckMenuItem all = new CheckMenuItem("All");
			// All is rebuilt unchecked on each opening; choosing it applies its state to every
			// universe in a fresh copy of the list.
			all.setOnAction(e -> BeldaLio.setRDMActiveUnivs(new ArrayList<>(DeviceTracker.sConfigUnivList), all.isSelected()));
			univs.getItems().setAll(all);
			for (ConfiguredOutputUniverse univ : new ArrayList<>(DeviceTracker.sConfigUnivList))
			{
				CheckMenuItem item = new CheckMenuItem(univ.toString());
				item.setSelected(univ.mIsRDMActive);
				// Each item captures its own universe, so toggling it changes only that universe's
				// RDM state.
				item.setOnAction(e -> BeldaLio.setRDMActiveUniv(univ.mUniverse, item.isSelected()));
				univs.getItems().add(item);
			}
		});

		CheckBox incremental = new CheckBox("Incremental");
		incremental.setOnAction(event -> BeldaLio.setIncrementalDiscEnabled(incremental.isSelected()));
		CheckBox monitor = new CheckBox("Status monitoring");
		monitor.setOnAction(event -> BeldaLio.setRDMStatusMonitoringEnabled(monitor.isSelected()));

		Button discover = new Button("Discover");
		discover.setOnAction(event -> BeldaLio.startRDMDiscovery());
		Button fixtures = new Button("Fixtures...");
		fixtures.setOnAction(event -> {
			BeldaLio.mRDMFixtureWindow.show();
			BeldaLio.mRDMFixtureWindow.toFront();
		});

		mUnivCount.setId("highlight-text");
		mFixtureCount.setId("highlight-text");
		HBox options = new HBox(10, univs, incremental, monitor, discover);
		options.setAlignment(Pos.CENTER_LEFT);
		// Binding keeps options disabled exactly while Enable is unchecked, with no extra
		// listener.
		options.disableProperty().bind(enable.selectedProperty().not());
		HBox top = new HBox(10, enable, options);
		top.setAlignment(Pos.CENTER_LEFT);
		HBox counts = new HBox(10, new Label("Active universes:"), mUnivCount, new Label("Fixtures:"), mFixtureCount, mActivity, fixtures);
		counts.setAlignment(Pos.CENTER_LEFT);
		addContent(top);
		addContent(counts);
		getStyleClass().add("titled-address");
		setPrefHeight(90);
		setMinHeight(Region.USE_PREF_SIZE);

		mActivityOff.setOnFinished(event -> mActivity.setFill(Color.GRAY));
		// Counts are polled each second rather than pushed, so the labels can lag a change by up
		// to a second.
		Timeline countTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
			mUnivCount.setText(Integer.toString(BeldaLio.getNumActiveRDMUnivs()));
			mFixtureCount.setText(Integer.toString(BeldaLio.getNumRDMFixtures()));
		}));
		countTimer.setCycleCount(Animation.INDEFINITE);
		countTimer.play();
	}

	/** lights the activity light briefly; called on the FX thread for each RDM packet received */
	public void showActivity()
	{
		mActivity.setFill(Color.LIMEGREEN);
		// Restarting the pause on each packet keeps the light green during a burst and turns it
		// gray 200 ms after the last packet.
		mActivityOff.playFromStart();
	}
}
