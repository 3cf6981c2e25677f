package beldalio;

import java.net.InetAddress;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * Keeps one DmxUniverse per universe, protocol, system or priority, address and port being
 * received, in order, feeds it with each packet and drops it when it goes quiet.
 */
public class UniverseTracker
{
	private static final double kTimeoutPeriod = 3.0;	// seconds a universe may stay quiet

	public static final ObservableList<DmxUniverse> sUniverseList = FXCollections.observableArrayList();

	public UniverseTracker()
	{
		// The Timeline runs its handler on the FX thread, where the list is shown. One tick clears
		// the flags and the next removes the universes not set again, so a universe goes 3 to 6 s
		// after its last packet.
		Timeline timeoutTimer = new Timeline(new KeyFrame(Duration.seconds(kTimeoutPeriod),
			event -> removeQuietUniverses()));
		timeoutTimer.setCycleCount(Animation.INDEFINITE);
		timeoutTimer.play();
	}

	public void newDmxMessage(DmxMessage iMsg, InetAddress iAddr)
	{
		DmxUniverse theUniverse = findUniverse(iMsg, iAddr);
		if (theUniverse == null)
		{
			// The first packet's slot count sizes the new universe.
			theUniverse = new DmxUniverse(iMsg.getSlotCount(), iMsg.getUniverse(), iMsg.getSystemOrPriority(),
					iAddr, iMsg.getPhysicalOrPort(), iMsg.getProtocol());
			// insert in order, after the universes that sort the same
			int idx = 0;
			// Stopping at the first greater entry keeps the list sorted and puts a new universe
			// after its equals, so existing rows keep their places.
			while (idx < sUniverseList.size() && sUniverseList.get(idx).compareTo(theUniverse) <= 0)
			{
				idx++;
			}
			sUniverseList.add(idx, theUniverse);
		}
		theUniverse.newData(iMsg);
		theUniverse.refreshTimeout();
	}

	private DmxUniverse findUniverse(DmxMessage iMsg, InetAddress iAddr)
	{
		for (DmxUniverse univ : sUniverseList)
		{
			// All five must match: one sender may send the same universe at two priorities or on
			// two ports, and each gets its own entry.
			if (univ.mUniverse == iMsg.getUniverse() && univ.mProtocol == iMsg.getProtocol()
					&& univ.mSystemOrPriority == iMsg.getSystemOrPriority() && univ.mIPAddr.equals(iAddr)
					&& univ.mPhysicalOrPort == iMsg.getPhysicalOrPort())
			{
				return univ;
			}
		}
		return null;
	}

	/** a universe with no data since the last check is removed, the others are marked for the next */
	private void removeQuietUniverses()
	{
		// Removal must come before clearing, or every universe would be dropped at this tick.
		sUniverseList.removeIf(univ -> !univ.mUniverseIsActive);
		for (DmxUniverse univ : sUniverseList)
		{
			univ.mUniverseIsActive = false;
		}
	}

	public void setUniverseDisplayTypeAlpha(boolean iAlpha)
	{
		for (DmxUniverse univ : sUniverseList)
		{
			if (iAlpha)
			{
				univ.setLabelAlpha();
			}
			else
			{
				univ.setLabelNumeric();
			}
		}
	}
}
