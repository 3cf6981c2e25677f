package beldalio;

import beldalio.BeldaLio.LogType;

import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

/**
 * The System Log window: every log entry of this run, each styled by its type.
 */
public class LogWindow extends Stage
{
	public Scene myScene;
	//entries may arrive before initialize, so the text holder exists from the start
	final TextFlow mEntries = new TextFlow();
	private final ScrollPane mScroll = new ScrollPane(mEntries);

	void initialize()
	{
		setTitle("System Log");
		mScroll.setFitToWidth(true);
		//keep the newest entry in view
		mEntries.heightProperty().addListener((observable, oldValue, newValue) -> mScroll.setVvalue(1.0));
		myScene = new Scene(mScroll, 700, 500);
		myScene.getStylesheets().add(BeldaLio.myCss);
		setScene(myScene);
	}

	public void addEntry(LogType iType, String iEntry)
	{
		// Text nodes flow inline, so an entry without its own line break runs into the next one.
		Text entry = new Text(iEntry);
		entry.setId(styleId(iType));
		// Once the window is showing, JavaFX requires this call on the FX thread.
		mEntries.getChildren().add(entry);
	}

	//the style id for each type of entry: errors red, online green, offline and RDM blue
	static String styleId(LogType iType)
	{
		// A type not listed here, including any new one, gets the default style.
		switch (iType)
		{
			case kLogTypeError:
				return "logtextred";
			case kLogTypeOnline:
				return "logtextgreen";
			case kLogTypeOffline:
			case kLogTypeRDM:
			case kLogTypeRDMStsMsg:
				return "logtextblue";
			default:
				return "logtextdefault";
		}
	}
}
