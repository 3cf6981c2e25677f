package beldalio;

import beldalio.BeldaLio.LogType;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Dashboard panel showing the most recent log entries, each styled by its type.
 */
public class DashLogPanel extends DashboardPanel
{
	private static final int kMaxEntries = 5;
	private final VBox mEntries = new VBox();

	DashLogPanel()
	{
		super("Log");
		// 20 pixels per entry, 100 in all.
		mEntries.setPrefHeight(kMaxEntries * 20);
		mEntries.setMinHeight(kMaxEntries * 20);
		addContent(mEntries);
		getStyleClass().add("titled-address");
		setPrefHeight(prefHeight(600));
	}

	public void addEntry(LogType iType, String iEntry)
	{
		//entries after the first start with a line feed, which a line of its own does not need
		Label entry = new Label(iEntry.strip());
		entry.setId(LogWindow.styleId(iType));
		mEntries.getChildren().add(entry);
		// Once a sixth entry arrives the oldest is removed, so five remain.
		if (mEntries.getChildren().size() > kMaxEntries)
		{
			mEntries.getChildren().remove(0);
		}
	}
}
