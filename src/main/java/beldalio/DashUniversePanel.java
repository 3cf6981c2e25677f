/*
 * Lists each universe stream being received as a label, ordered by universe. processData adds or
 * relabels a label for each frame and stamps its arrival time, and a one-second timer removes
 * streams gone quiet. mLabels and mLastSeen use the same keys and are kept in step on both paths.
 */
package beldalio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.util.Duration;

/**
 * Dashboard panel showing the universes being received, in order, one label each with its
 * Art-Net system letter or its sACN priority; a universe quiet for a few seconds is dropped.
 */
public class DashUniversePanel extends DashboardPanel
{
	private static final long kQuietMs = 3000;

	private final FlowPane mFlow = new FlowPane(12, 2);
	private static final String[] kSystemLetters = {"a", "b", "c", "*", "?"};

	/** labels keyed by universe, protocol and system or priority, so they sort by universe */
	private final TreeMap<Integer, Label> mLabels = new TreeMap<>();
	private final Map<Integer, Long> mLastSeen = new HashMap<>();

	DashUniversePanel()
	{
		super("Universes");

		ScrollPane scroll = new ScrollPane(mFlow);
		scroll.setFitToWidth(true);
		scroll.setPrefViewportHeight(50);
		addContent(scroll);
		getStyleClass().add("titled-address");
		setPrefHeight(85);

		Timeline quietTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> dropQuiet()));
		quietTimer.setCycleCount(Animation.INDEFINITE);
		quietTimer.play();
	}

	public void processData(DmxMessage iMsg)
	{
		boolean isArtnet = iMsg.getProtocol() == DmxMessage.Protocol.kArtnet;
		// Packs universe, protocol and system or priority into one sortable key. Universe 3
		// Art-Net system 1 gives 3*1024+0+1 = 3073, and universe 3 sACN priority 100 gives
		// 3*1024+512+100 = 3684. While the last part stays under 512, Art-Net sorts before sACN
		// within a universe.
		int key = iMsg.getUniverse() * 1024 + (isArtnet ? 0 : 512) + iMsg.getSystemOrPriority();
		String text = DmxUniverse.toLabel(iMsg.getUniverse());
		if (isArtnet)
		{
			// Codes 0 to 3 show as a, b, c and *, while 4 and anything larger all show ?.
			text += " " + kSystemLetters[Math.min(iMsg.getSystemOrPriority(), 4)];
		}
		else
		{
			text += " sACN:" + iMsg.getSystemOrPriority();
		}
		Label label = mLabels.get(key);
		if (label == null)
		{
			label = new Label(text);
			label.setId("numbers-text");
			mLabels.put(key, label);
			// Only a new key changes which labels exist, so only then is the flow refilled, in
			// ascending key order.
			mFlow.getChildren().setAll(mLabels.values());
		}
		else if (!label.getText().equals(text))
		{
			label.setText(text);
		}
		mLastSeen.put(key, System.currentTimeMillis());
	}

	private void dropQuiet()
	{
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<Integer, Long>> seen = mLastSeen.entrySet().iterator();
		boolean dropped = false;
		while (seen.hasNext())
		{
			Map.Entry<Integer, Long> entry = seen.next();
			// With the one-second tick, a stream drops between three and four seconds after its
			// last frame.
			if (now - entry.getValue() > kQuietMs)
			{
				mLabels.remove(entry.getKey());
				seen.remove();
				dropped = true;
			}
		}
		if (dropped)
		{
			mFlow.getChildren().setAll(mLabels.values());
		}
	}
}
