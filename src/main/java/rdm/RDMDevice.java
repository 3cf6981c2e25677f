package rdm;

import artnet.ArtnetRDMMessage;
import beldalio.DmxUniverse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One RDM fixture found by discovery: its UID and universe, and what its GET replies told
 * (DEVICE_INFO, labels, personalities), with the properties shown in the fixture table.
 * The setters are called on the FX thread.
 */
public class RDMDevice
{
	// DEVICE_INFO parameter data offsets (E1.20)
	static final int kInfoModelIdx = 2;
	static final int kInfoCategoryIdx = 4;
	static final int kInfoFootprintIdx = 10;
	static final int kInfoPersonalityIdx = 12;
	static final int kInfoPersonalityCountIdx = 13;
	static final int kInfoAddressIdx = 14;
	/**
	 * 19 bytes in all. The fields read here are big-endian 16 bit values, except personality and
	 * count, which are one byte each.
	 */
	static final int kInfoSize = 19;

	public final long mUid;
	public final int mUniverse;
	/**
	 * -1 until DEVICE_INFO is answered; RDMCategoryTracker saves only models with a known id.
	 */
	int mModelId = -1;
	int mCategory;
	int mPersonality;
	int mPersonalityCount;
	final List<RDMDmxPersonality> mPersonalities = new ArrayList<>();
	boolean mStatusPending;			// a STATUS_MESSAGES request is still queued or awaiting its reply

	private final StringProperty mUidText;
	private final StringProperty mUnivText = new SimpleStringProperty();
	private final StringProperty mLabel = new SimpleStringProperty("");
	private final StringProperty mManufacturer = new SimpleStringProperty("");
	private final StringProperty mModel = new SimpleStringProperty("");
	private final StringProperty mAddress = new SimpleStringProperty("");
	private final StringProperty mFootprint = new SimpleStringProperty("");
	private final StringProperty mPersonalityText = new SimpleStringProperty("");

	public RDMDevice(long iUid, int iUniverse)
	{
		mUid = iUid;
		mUniverse = iUniverse;
		mUidText = new SimpleStringProperty(uidText(iUid));
		refreshUniverse();
	}

	/** shows the universe as a number or as letters, as the preference says */
	public void refreshUniverse()
	{
		mUnivText.set(DmxUniverse.toLabel(mUniverse));
	}

	void setDeviceInfo(ArtnetRDMMessage iMsg)
	{
		byte[] info = iMsg.getParamDataBytes(kInfoSize);
		// High byte first, e.g. 0x01 0x2C gives 300.
		mModelId = ((info[kInfoModelIdx] & 0xFF) << 8) | (info[kInfoModelIdx + 1] & 0xFF);
		mCategory = ((info[kInfoCategoryIdx] & 0xFF) << 8) | (info[kInfoCategoryIdx + 1] & 0xFF);
		mFootprint.set(Integer.toString(((info[kInfoFootprintIdx] & 0xFF) << 8) | (info[kInfoFootprintIdx + 1] & 0xFF)));
		mPersonality = info[kInfoPersonalityIdx] & 0xFF;
		mPersonalityCount = info[kInfoPersonalityCountIdx] & 0xFF;
		mAddress.set(Integer.toString(((info[kInfoAddressIdx] & 0xFF) << 8) | (info[kInfoAddressIdx + 1] & 0xFF)));
		showPersonality();
	}

	void addPersonality(RDMDmxPersonality iPersonality)
	{
		mPersonalities.add(iPersonality);
		// Kept sorted so the order does not depend on which reply came first.
		Collections.sort(mPersonalities);
		showPersonality();
	}

	// the current personality, by its description once that is known
	private void showPersonality()
	{
		// Reads e.g. "2 of 5" until the matching description arrives. DEVICE_INFO and each
		// description both call this, since either may come first.
		String text = mPersonality + " of " + mPersonalityCount;
		for (RDMDmxPersonality pers : mPersonalities)
		{
			if (pers.GetPersonalityNumber() == mPersonality)
				text = mPersonality + ": " + pers.getDescription();
		}
		mPersonalityText.set(text);
	}

	void setLabel(String iText) { mLabel.set(iText); }
	void setManufacturer(String iText) { mManufacturer.set(iText); }
	void setModel(String iText) { mModel.set(iText); }

	/** a UID as manufacturer:device */
	static String uidText(long iUid)
	{
		// Upper 16 bits manufacturer, lower 32 device, e.g. 0x12340000ABCD gives "1234:0000ABCD".
		return String.format("%04X:%08X", iUid >> 32, iUid & 0xFFFFFFFFL);
	}

	public String getUidText() { return mUidText.get(); }
	public String getLabel() { return mLabel.get(); }
	public String getModel() { return mModel.get(); }
	/**
	 * The list itself is returned, not a copy.
	 */
	public List<RDMDmxPersonality> getPersonalities() { return mPersonalities; }

	public StringProperty uidTextProperty() { return mUidText; }
	public StringProperty univTextProperty() { return mUnivText; }
	public StringProperty labelProperty() { return mLabel; }
	public StringProperty manufacturerProperty() { return mManufacturer; }
	public StringProperty modelProperty() { return mModel; }
	public StringProperty addressProperty() { return mAddress; }
	public StringProperty footprintProperty() { return mFootprint; }
	public StringProperty personalityProperty() { return mPersonalityText; }
}
