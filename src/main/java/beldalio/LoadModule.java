package beldalio;

import artnet.ArtnetMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One firmware image of the Software Update window: reads and checks its file (a resource beside
 * the beldalio classes), knows the version the image carries and sends it to the broadcast address
 * as a start message followed by numbered blocks of at most kMaxBlockSize bytes.
 */
public abstract class LoadModule
{
	//	constants
	public static final int kStartOpcode = 0x700D;
	public static final int kBlockOpcode = 0x710D;
	public static final int kMaxBlockSize = 512;
	public static final int kVersionSize = 8;
	private static final int kStartMsgSize = 20;
	private static final int kBlockHeaderSize = 18;

	//	data members
	public boolean mIsSelected = false;
	public boolean mIsValid = false;
	public int mDevType;
	public String mFileName;
	public int mMessageCount;		// blocks to send after the start message
	public int mStartTimer;			// ms to wait after the start message
	public int mBlockTimer;			// ms to wait after each block
	public byte[] mVersion = new byte[kVersionSize];
	public int mVersionLength;
	protected byte[] mImage;		// the data the blocks carry, set by readImage
	private final String mDevName;
	private int mNextBlock;
	private int mSequence;

	protected LoadModule(int iType, String iName, String iFile)
	{
		mDevType = iType;
		mDevName = iName;
		mFileName = iFile;
	}

	/**
	 * Reads the whole file; when it is well formed sets mImage and mVersion and returns true.
	 */
	protected abstract boolean readImage(byte[] iFile);

	public void validateFile()
	{
		mIsValid = false;
		// Looked up beside the BeldaLio class; a missing resource gives a null stream and leaves
		// the module invalid. mIsValid is reset first, so a failed re-check clears an earlier
		// pass.
		try (InputStream in = BeldaLio.class.getResourceAsStream(mFileName))
		{
			// readImage runs before mImage is read, and an empty image counts as invalid.
			if (in != null && readImage(in.readAllBytes()) && mImage.length > 0)
			{
				mVersionLength = kVersionSize;
				// Rounds up: a 1300-byte image needs (1300 + 511) / 512 = 3 blocks, of 512, 512
				// and 276 bytes.
				mMessageCount = (mImage.length + kMaxBlockSize - 1) / kMaxBlockSize;
				mIsValid = true;
			}
		}
		catch (IOException ex)
		{
			System.err.println("LoadModule " + mFileName + ": " + ex);
		}
	}

	//	start message: sequence, device type, image size (32 bit) and block count, low bytes first
	public void startDownload(DatagramSocket iSocket)
	{
		// Only valid after validateFile passed, or mImage may be null. The reset makes a repeated
		// download start again at block 0.
		mNextBlock = 0;
		ArtnetMessage msg = new ArtnetMessage(kStartOpcode, kStartMsgSize);
		msg.setByte(13, mDevType);
		msg.setShortLE(14, mImage.length);
		// The high half goes at 16, so 70000 (0x11170) is carried as 0x1170 then 0x0001.
		msg.setShortLE(16, mImage.length >> 16);
		msg.setShortLE(18, mMessageCount);
		send(iSocket, msg);
	}

	//	sends the next block; true once the last one is sent
	public boolean sendNextBlock(DatagramSocket iSocket)
	{
		int offset = mNextBlock * kMaxBlockSize;
		// Only the last block may be shorter than kMaxBlockSize.
		int length = Math.min(kMaxBlockSize, mImage.length - offset);
		ArtnetMessage msg = new ArtnetMessage(kBlockOpcode, kBlockHeaderSize + length);
		msg.setByte(13, mDevType);
		msg.setShortLE(14, mNextBlock);
		msg.setShortLE(16, length);
		System.arraycopy(mImage, offset, msg.getData(), kBlockHeaderSize, length);
		send(iSocket, msg);
		mNextBlock++;
		// Callers stop at true; past the last block the offset runs beyond the image.
		return mNextBlock >= mMessageCount;
	}

	private void send(DatagramSocket iSocket, ArtnetMessage iMsg)
	{
		// Cycles 1 to 255: after 255 comes (255 % 255) + 1 = 1.
		mSequence = (mSequence % 255) + 1;		// 0 means no sequence in Art-Net
		iMsg.setByte(ArtnetMessage.kSequenceIdx, mSequence);
		try
		{
			// An unresolved address drops this message, but the sequence number has already
			// advanced.
			iMsg.send(iSocket, iMsg.mMsgSize, InetAddress.getByName(BeldaLio.mBroadcastAddress));
		}
		catch (UnknownHostException ex)
		{
			System.err.println("LoadModule unknown host " + BeldaLio.mBroadcastAddress);
		}
	}

	//	table properties
	public String getDevName()
	{	return mDevName;	}

	public String getVersionText()
	{	return mIsValid ? UpdateWindow.versionString(mVersion) : "invalid file";	}
}
