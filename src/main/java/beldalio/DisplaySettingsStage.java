package beldalio;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Preferences window: a check box for each boolean preference, written straight to the prefs
 * store, whose listener in BeldaLio applies the change.
 */
public class DisplaySettingsStage extends Stage
{
	private final VBox mBoxes = new VBox(6);

	DisplaySettingsStage()
	{
		setTitle("Preferences");
		mBoxes.setPadding(new Insets(10, 20, 10, 20));
		// Boxes appear in the order of these calls.
		addPref("Dark theme", BeldaLio.kPrefDarkTheme, BeldaLio.kPrefDarkThemeDefault);
		addPref("Show System", BeldaLio.kPrefSystemEn, BeldaLio.kPrefSystemEnDefault);
		addPref("Show Sources", BeldaLio.kPrefSourcesEn, BeldaLio.kPrefSourcesEnDefault);
		addPref("Show Universes", BeldaLio.kPrefUnivsEn, BeldaLio.kPrefUnivsEnDefault);
		addPref("Show RDM", BeldaLio.kPrefRDMDashEn, BeldaLio.kPrefRDMDashEnDefault);
		addPref("Show Log", BeldaLio.kPrefLogEn, BeldaLio.kPrefLogEnDefault);
		addPref("Universes as letters", BeldaLio.kPrefUnivFormatAlpha, BeldaLio.kPrefUnivFormatAlphaDefault);
		addPref("Status coloring", BeldaLio.kPrefStatusColoring, BeldaLio.kPrefStatusColoringDefault);
		addPref("Configuration: IP", BeldaLio.kPrefConfigIP, BeldaLio.kPrefConfigIPDefault);
		addPref("Configuration: type", BeldaLio.kPrefConfigType, BeldaLio.kPrefConfigTypeDefault);
		addPref("Configuration: breakouts", BeldaLio.kPrefConfigBreakouts, BeldaLio.kPrefConfigBreakoutsDefault);
		addPref("Configuration: versions", BeldaLio.kPrefConfigVersion, BeldaLio.kPrefConfigVersionDefault);
		addPref("Configuration: rack inputs", BeldaLio.kPrefConfigRackInputs, BeldaLio.kPrefConfigRackInputsDefault);
		addPref("Configuration: direction", BeldaLio.kPrefConfigDirection, BeldaLio.kPrefConfigDirectionDefault);
		addPref("Configuration: source", BeldaLio.kPrefConfigSource, BeldaLio.kPrefConfigSourceDefault);
		addPref("Prompt on exit", BeldaLio.kPrefAskOnExit, BeldaLio.kPrefAskOnExitDefault);

		Scene scene = new Scene(mBoxes);
		scene.getStylesheets().add(BeldaLio.myCss);
		setScene(scene);
		setResizable(false);

		//this window is not among BeldaLio's themed scenes, so it follows the theme itself;
		//the listener runs on the prefs thread
		BeldaLio.mPrefs.addPreferenceChangeListener(e -> {
			if (e.getKey().equals(BeldaLio.kPrefDarkTheme))
			{
				// Looked up beside this class, so the dark sheet must sit in the same package.
				String css = getClass().getResource(Boolean.parseBoolean(e.getNewValue())
						? "S400ToolsDark.css" : BeldaLio.kDefaultCssName).toExternalForm();
				// setAll replaces the current sheet rather than stacking a second theme on top.
				Platform.runLater(() -> scene.getStylesheets().setAll(css));
			}
		});
	}

	/**
	 * Each box shows the stored value when built and again every time the window is shown.
	 */
	private void addPref(String iLabel, String iKey, boolean iDefault)
	{
		CheckBox box = new CheckBox(iLabel);
		box.setSelected(BeldaLio.mPrefs.getBoolean(iKey, iDefault));
		// Every click writes the preference at once; there is no OK or Cancel step.
		box.setOnAction(event -> BeldaLio.mPrefs.putBoolean(iKey, box.isSelected()));
		//show the stored value each time, as the quit dialog also writes the exit prompt
		addEventHandler(WindowEvent.WINDOW_SHOWING, event -> box.setSelected(BeldaLio.mPrefs.getBoolean(iKey, iDefault)));
		mBoxes.getChildren().add(box);
	}
}
