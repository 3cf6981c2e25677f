package beldalio;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.Duration;

/**
 * Keeps one DmxSource per address sending DMX (Art-Net or sACN), the count of sources per group
 * and the universes each source sends; quiet sources go offline and are dropped unless saved.
 */
public class SourceTracker
{
	private static final double kStatusPeriod = 3.0;	// seconds between status checks
	/**
	 * Each check moves a universe's count from 0 to 1 and drops it at the next one; a frame resets
	 * it to 0. So a universe goes after two checks without frames, 3 to 6 seconds after the last.
	 */
	private static final int kUniverseTimeout = 1;		// quiet checks before a universe is dropped

	public static final ObservableList<DmxSource> sSourceList = FXCollections.observableArrayList();
	/** number of sources in each group, by group name */
	public static final ObservableMap<String, Integer> sGroupCounts = FXCollections.observableMap(new TreeMap<>());
	/** per source (by identity), the quiet checks of each universe it sends */
	private static final Map<DmxSource, Map<String, Integer>> sSourceUniverses = new HashMap<>();

	public SourceTracker()
	{
		Timeline statusTimer = new Timeline(new KeyFrame(Duration.seconds(kStatusPeriod),
			event -> updateStatus()));
		statusTimer.setCycleCount(Animation.INDEFINITE);
		statusTimer.play();
	}

	/** forgets the saved state of every source; the offline ones go at the next status check */
	public static void removeConfig()
	{
		for (DmxSource src : sSourceList)
		{
			src.setUnsaved();
		}
	}

	/** a source read from a configuration file: its transient parts are null, so a fresh one is built */
	public static void loadConfigSource(DmxSource iSource)
	{
		// A source already known at that address is reused, so loading never duplicates an
		// address.
		DmxSource theSource = findSource(iSource.mIPAddr);
		if (theSource == null)
		{
			theSource = new DmxSource(iSource.mIPAddr);
			theSource.trackGroupChanges(true);
			addSource(theSource);
			BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "Loaded source: " + theSource);
		}
		String group = iSource.getGroup();
		// An empty group in the file keeps the current group.
		if (!group.isEmpty() && !group.equals(theSource.getGroup()))
		{
			theSource.setGroup(group);
		}
		// Marked saved, so this source is kept even while it is offline.
		theSource.setSaved();
	}

	/** writes every source and marks it saved; returns the count */
	public static int saveConfig(ObjectOutputStream iOut) throws IOException
	{
		int srcCount = 0;
		for (DmxSource src : sSourceList)
		{
			// getGroup copies the shown group into the serialized field
			src.getGroup();
			src.setSaved();
			iOut.writeObject(src);
			srcCount++;
		}
		iOut.flush();
		return srcCount;
	}

	public static void addToGroup(String iGroup)
	{
		// Starts a new group at 1 or adds 1 to an existing one.
		sGroupCounts.merge(iGroup, 1, Integer::sum);
	}

	public static void removeFromGroup(String iGroup)
	{
		// An unknown group is ignored, and the last member removes the key, so the panel never
		// shows a zero count.
		Integer count = sGroupCounts.get(iGroup);
		if (count != null)
		{
			if (count > 1)
			{
				sGroupCounts.put(iGroup, count - 1);
			}
			else
			{
				sGroupCounts.remove(iGroup);
			}
		}
	}

	public void newDmxMessage(DmxMessage iMsg, InetAddress iAddr)
	{
		DmxSource theSource = findSource(iAddr);
		if (theSource == null)
		{
			theSource = new DmxSource(iAddr);
			theSource.trackGroupChanges(true);
			addSource(theSource);
			BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeOnline, "New source: " + theSource);
		}
		theSource.newData(iMsg);
		// Protocol is part of the key, so one universe on both Art-Net and sACN counts twice.
		String univKey = iMsg.getProtocol() + " " + iMsg.getUniverse();
		// addSource always makes this map, so the lookup is never null. put returns null only for
		// a new key, so each universe is counted once.
		if (sSourceUniverses.get(theSource).put(univKey, 0) == null)
		{
			theSource.incrementUnivCount();
		}
	}

	private static DmxSource findSource(InetAddress iAddr)
	{
		for (DmxSource src : sSourceList)
		{
			if (src.mIPAddr.equals(iAddr))
			{
				return src;
			}
		}
		return null;
	}

	private static void addSource(DmxSource iSource)
	{
		// Both collections change together, so every listed source has a universe map.
		sSourceUniverses.put(iSource, new HashMap<>());
		sSourceList.add(iSource);
	}

	/** drops the universes a source stopped sending, then the inactive sources that are not saved */
	private void updateStatus()
	{
		// Removals are gathered and done after the loop, because removing from sSourceList while
		// iterating it would throw.
		List<DmxSource> removeList = new ArrayList<>();
		for (DmxSource src : sSourceList)
		{
			Iterator<Map.Entry<String, Integer>> univs = sSourceUniverses.get(src).entrySet().iterator();
			while (univs.hasNext())
			{
				Map.Entry<String, Integer> univ = univs.next();
				if (univ.getValue() >= kUniverseTimeout)
				{
					univs.remove();
					src.decrementUnivCount();
				}
				else
				{
					univ.setValue(univ.getValue() + 1);
				}
			}
			// Sources marked saved stay listed however long they stay quiet.
			if (src.updateStatus() && !src.isSaved())
			{
				removeList.add(src);
			}
		}
		for (DmxSource src : removeList)
		{
			BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeOffline, "Source removed: " + src);
			src.trackGroupChanges(false);
			// Removed from both collections so they stay aligned.
			sSourceUniverses.remove(src);
			sSourceList.remove(src);
		}
	}
}
