/*
 * Holds one DMX personality of an RDM device: its number, its slot count and a description kept in
 * a JavaFX string property for binding. Values come from constructor arguments or from fill, which
 * parses a received ArtnetRDMMessage. Because the property is transient, the description is also
 * kept in a plain String for serialization. After loading, refreshAfterLoad must rebuild the
 * property before anything reads it.
 */
package rdm;

import artnet.ArtnetRDMMessage;

import java.io.Serializable;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RDMDmxPersonality implements Serializable, Comparable<RDMDmxPersonality>
{
	private static final long serialVersionUID = -4074774899299767462L;

	public static final int kMaxDataSize = 35;

	public static final byte kNumBytesSlotNumber	= 2;
	public static final byte kPersonalityNumIdx 	= 0;
	public static final byte kSlotCountIdx 			= 1;
	/**
	 * Parameter data layout read by fill: byte 0 is the number, bytes 1 and 2 are the slot count
	 * with the high byte first, and the description starts at byte 3.
	 */
	public static final byte kDescriptionIdx		= kNumBytesSlotNumber + 1;

	private byte						mPersonalityNumber;
	private short						mDmxSlotCount;
	private transient SimpleStringProperty	myPers;

	// persistence variables - these are saved/loaded when using serialization
	private String mPersString;

	public RDMDmxPersonality(byte iNumber)
	{
		mPersonalityNumber = iNumber;
		mDmxSlotCount = 0;

		myPers = new SimpleStringProperty("");
		mPersString = myPers.getValue();
	}

	public RDMDmxPersonality(byte iNumber, String iDescr)
	{
		mPersonalityNumber = iNumber;
		mDmxSlotCount = 0;

		myPers = new SimpleStringProperty(iDescr);
		mPersString = myPers.getValue();
	}

	public RDMDmxPersonality(ArtnetRDMMessage iMsg)
	{
		myPers = new SimpleStringProperty("");
		fill(iMsg);
	}

	public void fill(ArtnetRDMMessage iMsg)
	{ 
		mPersonalityNumber = iMsg.getParamDataByte();

		byte[] persData = iMsg.getParamDataBytes(kMaxDataSize);
		// Example: bytes 0x01 and 0x20 give (1 << 8) + 32 = 288 slots. The low byte is masked so
		// that values above 127 are not sign-extended.
		mDmxSlotCount = (short)((persData[kSlotCountIdx] << 8) + (persData[kSlotCountIdx + kNumBytesSlotNumber - 1] & 0xFF));

		RDMPersonalityDescrMessage pMsg = new RDMPersonalityDescrMessage();
		pMsg.copy(iMsg);

		myPers.setValue(pMsg.GetPersonalityDescription());
		mPersString = myPers.getValue();
	}

	public byte GetPersonalityNumber()
	{
		return(mPersonalityNumber); 
	}

	public short GetSlotCount()
	{
		return(mDmxSlotCount);
	}

	public String getDescription()
	{
		return(myPers.getValue());
	}

	public StringProperty myPersProperty() 
	{
		return myPers;
	}

	/**
	 * Must be called after deserialization. The transient property is null at that point, and
	 * getDescription, equals and compareTo all read it.
	 */
	public void refreshAfterLoad()
	{
		createProperties();
	}    

	private void createProperties()
	{
		myPers = new SimpleStringProperty(mPersString);
	}

	/**
	 * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
	 * static type is RDMDmxPersonality.
	 */
	public boolean equals(RDMDmxPersonality iPersonality)
	{
		return ((iPersonality.GetPersonalityNumber() == GetPersonalityNumber()) &&
				(iPersonality.GetSlotCount() == GetSlotCount()) &&
				(iPersonality.myPersProperty().getValue().equals(myPers.getValue()) ));
	}

	/**
	 * For sorting personalities in order of number, then slot count, then description - see Comparable for more info
	 *
	 * returns -1 if this object is less than, 1 if greater than, or 0 if equal
	 */
	@Override
	public int compareTo(RDMDmxPersonality iPersonality)
	{
		// Example: if this is number 2 and the other is 3, the result is -1 and this sorts first.
		// Equal numbers and slot counts fall back to String order of the descriptions.
		if (iPersonality.GetPersonalityNumber() == GetPersonalityNumber())
		{
			if (iPersonality.GetSlotCount() == GetSlotCount())
			{
				if (iPersonality.myPersProperty().getValue().compareTo(myPers.getValue()) < 0)
				{
					return(1);
				}
				else if (iPersonality.myPersProperty().getValue().compareTo(myPers.getValue()) > 0)
				{
					return(-1);
				}
				else return(0);
			}
			else
			{
				if (iPersonality.GetSlotCount() > GetSlotCount())
				{
					return(-1);
				}
				else return(1);
			}
		}
		else if (iPersonality.GetPersonalityNumber() > GetPersonalityNumber())
		{
			return(-1);
		}
		else return(1);
	}
}
