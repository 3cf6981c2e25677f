package beldalio;

import java.util.Arrays;

/**
 * A Node/SuperNode update: a raw binary image whose first 8 bytes are its version; the whole file
 * is sent.
 */
public class LoadModuleVirtuoso extends LoadModule
{
	public LoadModuleVirtuoso(int iType, String iName, String iFile)
	{
		super(iType, iName, iFile);
		mStartTimer = 30;
		mBlockTimer = 10;
	}

	@Override
	protected boolean readImage(byte[] iFile)
	{
		if (iFile.length < kVersionSize)
		{
			return false;
		}
		// Replaces the mVersion array rather than filling the existing one.
		mVersion = Arrays.copyOf(iFile, kVersionSize);
		// The image is the file array itself, version bytes included, so a file of exactly 8 bytes
		// is valid.
		mImage = iFile;
		return true;
	}
}
