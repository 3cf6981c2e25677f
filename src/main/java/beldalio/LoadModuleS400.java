package beldalio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An S400 (RI, FOH, breakout) update: a Motorola S-record image. The S0 header comes first and
 * its data is the 8 version bytes; the S1/S2/S3 data records give the image sent, in file order;
 * an S7/S8/S9 record ends it. Every record's type, length and checksum must be right.
 */
public class LoadModuleS400 extends LoadModule
{
	//	address bytes per record type S0..S9 (S4 is not defined)
	private static final int[] kAddressSize = { 2, 2, 3, 4, -1, 2, 3, 4, 3, 2 };

	public LoadModuleS400(int iType, String iName, String iFile)
	{
		super(iType, iName, iFile);
		mStartTimer = 50;
		mBlockTimer = 20;
	}

	@Override
	protected boolean readImage(byte[] iFile)
	{
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		boolean header = false;
		boolean ended = false;

		// Lines may end in LF or CRLF; blank lines are skipped.
		for (String line : new String(iFile, StandardCharsets.US_ASCII).split("\r?\n"))
		{
			if (line.isEmpty())
			{
				continue;
			}
			byte[] record = parseRecord(line);
			// Any record after the end record fails the whole file.
			if (record == null || ended)
			{
				return false;
			}
			// parseRecord has already checked this digit is 0 to 9 and a defined type.
			int type = line.charAt(1) - '0';
			// Data follows the count byte and the address; the final byte is the checksum.
			// Example: S1 with count 0x13 gives 20 bytes, dataStart 3, dataLength 20 - 3 - 1 = 16.
			int dataStart = 1 + kAddressSize[type];
			int dataLength = record.length - dataStart - 1;

			if (!header)
			{
				// The first record must be an S0 carrying exactly the 8 version bytes.
				if (type != 0 || dataLength != kVersionSize)
				{
					return false;
				}
				System.arraycopy(record, dataStart, mVersion, 0, kVersionSize);
				header = true;
			}
			else if (type >= 1 && type <= 3)
			{
				// Record addresses are ignored; data is joined in file order.
				image.write(record, dataStart, dataLength);
			}
			else if (type >= 7)
			{
				ended = true;
			}
			else if (type == 0)
			{
				// S5 and S6 records fall through and are ignored; a second S0 fails.
				return false;
			}
		}
		mImage = image.toByteArray();
		// Without an end record the file fails, even though mImage was set.
		return ended;
	}

	/**
	 * @return the record's bytes (count, address, data, checksum), or null when the line is not a
	 * well formed record
	 */
	private static byte[] parseRecord(String iLine)
	{
		// After "S" and the type digit the rest must be whole hex pairs.
		if (iLine.length() < 4 || iLine.length() % 2 != 0 || iLine.charAt(0) != 'S' ||
			iLine.charAt(1) < '0' || iLine.charAt(1) > '9' || kAddressSize[iLine.charAt(1) - '0'] < 0)
		{
			return null;
		}
		byte[] record = new byte[(iLine.length() - 2) / 2];
		int sum = 0;
		for (int i = 0; i < record.length; i++)
		{
			int hi = Character.digit(iLine.charAt(2 + 2 * i), 16);
			int lo = Character.digit(iLine.charAt(3 + 2 * i), 16);
			if (hi < 0 || lo < 0)
			{
				return null;
			}
			record[i] = (byte) (hi * 16 + lo);
			sum += record[i] & 0xFF;
		}
		int count = record[0] & 0xFF;
		// the count covers address, data and checksum; the checksum makes the sum end in FF
		if (count != record.length - 1 || count < kAddressSize[iLine.charAt(1) - '0'] + 1 ||
			(sum & 0xFF) != 0xFF)
		{
			return null;
		}
		return record;
	}
}
