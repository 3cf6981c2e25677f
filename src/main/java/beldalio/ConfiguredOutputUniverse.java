package beldalio;

/**
 * An output universe configured on a device, with its RDM active state; equal and ordered by
 * universe.
 */
public class ConfiguredOutputUniverse implements Comparable<ConfiguredOutputUniverse>
{
	public final int mUniverse;
	/**
	 * Not part of equals or hashCode, so changing it leaves set and map membership unchanged.
	 */
	public boolean mIsRDMActive;

	public ConfiguredOutputUniverse(int iUniverse)
	{
		mUniverse = iUniverse;
		mIsRDMActive = false;
	}

	public void setRDMActive(boolean iIsActive)
	{
		mIsRDMActive = iIsActive;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by universe only, so a collection holds one entry per universe whatever its
		// RDM state.
		return (o instanceof ConfiguredOutputUniverse) && ((ConfiguredOutputUniverse) o).mUniverse == mUniverse;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: equal universes give equal hashes.
		return mUniverse;
	}

	@Override
	public int compareTo(ConfiguredOutputUniverse o)
	{
		return Integer.compare(mUniverse, o.mUniverse);
	}

	@Override
	public String toString()
	{
		return DmxUniverse.toLabel(mUniverse);
	}
}
