package miroLix;

import java.io.Serializable;

import beldalio.DmxUniverse;

// One recorded DMX frame: the time since the recording began and a copy of the levels.
public class DmxRecordItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final long mTimestamp;
	private final byte[] mLevels;

	public DmxRecordItem(long iTimestamp, DmxUniverse iUniv)
	{
		mTimestamp = iTimestamp;
		// A copy, so later frames of the universe leave the recording unchanged.
		mLevels = new byte[DmxUniverse.kMaxSlots];
		for (int i = 0; i < DmxUniverse.kMaxSlots; i++)
		{
			mLevels[i] = (byte) iUniv.getDmxChannel(i);
		}
	}

	public int dmxValueForSlot(int iSlot)
	{
		// Levels are stored as signed bytes; the mask restores 0 to 255, e.g. a stored -56 reads
		// 200.
		return mLevels[iSlot] & 0xFF;
	}
}
