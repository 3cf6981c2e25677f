/*
 * Represents one DMX universe as received from one sender. It holds the Art-Net or sACN protocol,
 * a universe number, an Art-Net system code or sACN priority, the sending address, a physical or
 * port number and a 512-slot buffer. The constructor turns these into JavaFX string properties for
 * table display. newData copies incoming slot values and notifies Observable observers only when
 * something changed. Static helpers convert universe numbers to and from letter labels, and
 * compareTo orders universes for sorted lists.
 */
package beldalio;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Observable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DmxUniverse extends Observable implements Comparable<DmxUniverse>, Serializable {
    static final long serialVersionUID = 53249L;
    
    // AVAILABLE SLOTS
    public static final short kMaxSlots = 512;
    // AVAILABLE UNIVERSES
    public static final short kMaxUniverse = 702;
    
    // SYSTEM SOURCE
    public static final short kSystemSourceA = 0;
    public static final short kSystemSourceB = 1;
    public static final short kSystemSourceC = 2;
    public static final short kSystemSourceAny = 3;
    public static final short kSystemSourceNone = 4;
    // SYSTEM PRIORITY
    public static final short kPriorityNone = 0;
    public static final short kPriorityA = 90;
    public static final short kPriorityB = 80;
    public static final short kPriorityC = 70;
    public static final short kPriorityAny = 100;
    public static final short kPriorityCurrent = 110;
    
    // NODE THUMBWHEEL RANGE
    public static final short kNodeThumbBase = 7000;
    public static final short kNodeThumbRange = 1000;
    
    /**
     * Number of valid slots in mSlot, capped at kMaxSlots by newData; getDmxChannel and the copy
     * constructor use only this many.
     */
    public int mLength;
    public int mUniverse;
    /**
     * Art-Net system code (the kSystemSource constants) or sACN priority, depending on mProtocol.
     */
    public int mSystemOrPriority;
    /**
     * Slot values as raw signed bytes; getDmxChannel masks with 0xFF to give 0 to 255.
     */
    public byte[] mSlot = new byte[kMaxSlots];
    public InetAddress mIPAddr;
    public int mPhysicalOrPort;
    public DmxMessage.Protocol mProtocol;
    private IntegerProperty myUniverseLabel;
    private SimpleStringProperty myLabel;
    private SimpleStringProperty mySource;
    private SimpleStringProperty myProtocol;
    private SimpleStringProperty mySysOrPriority;
    
    protected boolean mUniverseIsActive = true;

    public DmxUniverse(int iLength, int iUniverse, int iSystemOrPriority, InetAddress iIPAddr, int iPhysicalOrPort, DmxMessage.Protocol iProtocol) {
        mLength = iLength;
        mUniverse = iUniverse;
        mSystemOrPriority = iSystemOrPriority;
        mIPAddr = iIPAddr;
        mPhysicalOrPort = iPhysicalOrPort;
        mUniverseIsActive = true;
        mProtocol = iProtocol;
        // Initialize observable properties
        myUniverseLabel = new SimpleIntegerProperty(mUniverse);
        
        // CUSTOM LABEL -- MUST BE STRING
        if (BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefUnivFormatAlpha, BeldaLio.kPrefUnivFormatAlphaDefault)) {
            setLabelAlpha();
        } else {
            // Numeric labels get two trailing spaces, like single-letter alphabetic labels.
            myLabel = new SimpleStringProperty(String.format("%d  ", mUniverse));
        }
        
        // PROTOCOL STRING AND CONVERT SYSTEM/PRIORITY TO STRING
        if (mProtocol == DmxMessage.Protocol.kArtnet) {
            myProtocol = new SimpleStringProperty("ArtNet");
            // Art-Net system codes 0 to 3 display as a, b, c and *; code 4 (none) and any other
            // value show ?.
            switch(mSystemOrPriority) {
                case kSystemSourceA: mySysOrPriority = new SimpleStringProperty("a");
                    break;
                case kSystemSourceB: mySysOrPriority = new SimpleStringProperty("b");
                    break;
                case kSystemSourceC: mySysOrPriority = new SimpleStringProperty("c");
                    break;
                case kSystemSourceAny: mySysOrPriority = new SimpleStringProperty("*");
                    break;
                default: mySysOrPriority = new SimpleStringProperty("?");
            }
        } else {
            myProtocol = new SimpleStringProperty("sACN");
            // sACN shows the priority number as is, e.g. "100".
            mySysOrPriority = new SimpleStringProperty(String.format("%d", mSystemOrPriority));
        }
        // DETERMINE SOURCE STRING
        setSourceString();
    }
    
    /**
     * Copies the identity fields and the first mLength slot bytes; the display properties are not
     * created here.
     */
    public DmxUniverse(DmxUniverse iCopy) {
        mLength = iCopy.mLength;
        mUniverse = iCopy.mUniverse;
        mSystemOrPriority = iCopy.mSystemOrPriority;
        mIPAddr = iCopy.mIPAddr;
        mPhysicalOrPort = iCopy.mPhysicalOrPort;
        mProtocol = iCopy.mProtocol;
        System.arraycopy(iCopy.mSlot, 0, mSlot, 0, mLength);
    }
    
    /* ARTNET PRIORITY CODES
        0 = A
        1 = B
        2 = C
        3 = ANY
        4 = NONE
    */
    
    private void setSourceString() {
        byte[] ipArray = this.mIPAddr.getAddress();
        int thumbwheel = ((ipArray[2] & 0xFF) * 256) + (ipArray[3] & 0xFF);
        if (ipArray[0] == (byte) 10 && ipArray[1] == (byte) 66 && ipArray[2] == (byte) 64) {
            mySource = new SimpleStringProperty(String.format("SNode %d: p%d  ", ipArray[3] & 0xFF, mPhysicalOrPort));
        } else if (ipArray[0] == (byte) 10 && ipArray[1] == (byte) 67 && (thumbwheel > kNodeThumbBase) && (thumbwheel < (kNodeThumbBase + kNodeThumbRange))) {
                mySource = new SimpleStringProperty(String.format("Node+ %d: p%d  ", thumbwheel - kNodeThumbBase, mPhysicalOrPort));
        } else {
            mySource = new SimpleStringProperty(mIPAddr.getHostAddress());
        }
    }

    public void refreshTimeout() {
        mUniverseIsActive = true;
    }

    public void setLabelAlpha() {
        // Creates a new property object, so callers re-read myLabelProperty to see the new label.
        myLabel = new SimpleStringProperty(numToAlpha(mUniverse));
    }
    
    public void setLabelNumeric() {
        myLabel = new SimpleStringProperty(String.format("%d  ", mUniverse));
    }
    
    public IntegerProperty myUniverseLabelProperty() {
        return myUniverseLabel;
    }
    
    public StringProperty myLabelProperty() {
        return myLabel;
    }
    
    public StringProperty mySourceProperty() {
        return mySource;
    }
    
    public StringProperty myProtocolProperty() {
        return myProtocol;
    }
    
    public StringProperty mySysOrPriorityProperty() {
        return mySysOrPriority;
    }
    
    public boolean isArtnet() {
        return (mProtocol == DmxMessage.Protocol.kArtnet);
    }
    
    /* ALGORITHM TO ONLY SIGNAL CHANGE IF CHANGE OCCURS */
    
    public void newData(DmxMessage iMsg) {
            mUniverseIsActive = true;
            // Length follows each message, so a shorter packet lowers mLength and getDmxChannel
            // stops reporting the later slots, though their old bytes stay in mSlot.
            mLength = iMsg.getSlotCount();
            if (mLength > DmxUniverse.kMaxSlots) {
                mLength = DmxUniverse.kMaxSlots;
            }
            // kMaxSlots marks "nothing changed" because no slot index reaches it.
            int firstUpdate = DmxUniverse.kMaxSlots;
            for (int slot = 0; slot < mLength; slot++) {
                byte newData = iMsg.getDmxByte(slot);
                if (mSlot[slot] != newData) {
                    mSlot[slot] = newData;
                    // Only the lowest changed index is kept; e.g. if slots 10 and 40 change,
                    // observers receive 10.
                    if (firstUpdate == DmxUniverse.kMaxSlots) {
                        firstUpdate = slot;
                    }
                }
            }
            // notifyObservers does nothing unless setChanged came first; a packet identical to the
            // last one raises no notification.
            if (firstUpdate < kMaxSlots) {
                setChanged();
                notifyObservers(firstUpdate);
            }
    }
    
    /**
     * Notifies with a null argument, unlike newData, which passes the first changed slot.
     */
    public void notifyChange() {
        setChanged();
        notifyObservers();
    }
   
    // Uses Array Idx (channel position - 1)
    public int getDmxChannel(int iIdx) {
        int lData = 0;
        // Negative indexes and those at or past the current length read as 0; the mask turns a
        // signed byte such as -1 into 255.
        if ((iIdx >= 0) && iIdx < mLength) lData = (0xFF & mSlot[iIdx]); 
        return lData;
    }
    
    
    public static int toNumber(String iUniverse) {
        // These spellings for no universe map to -1, the value toString shows as "n/a".
        if (iUniverse.equals("-x-") || iUniverse.equals("-") || iUniverse.equals("x") || iUniverse.equals("-1"))
            return -1;
        if (iUniverse.matches("[0-9]+")) return Integer.valueOf(iUniverse);
        String uFiltered = iUniverse.toUpperCase();
        // Any other text that is not all letters, e.g. "A1", also yields -1.
        if (!uFiltered.matches("[A-Z]+")) return -1;
        if (uFiltered.length() == 1) {
            // One letter maps 'A' to 'Z' onto 0 to 25.
            return uFiltered.charAt(0) - 'A';
        }
        // Two letters invert numToAlpha: "AB" gives 26*(0+1)+1 = 27, and numToAlpha(27) gives "AB
        // ".
        return (26 * (uFiltered.charAt(0) - 'A' + 1)) + uFiltered.charAt(1) - 'A';
    }
    
    /** the universe as a number, or as letters while the preference asks for them */
    public static String toLabel(int iUniverse) {
        // trim drops numToAlpha's padding, so 2 becomes "C" rather than "C  ".
        return BeldaLio.mPrefs.getBoolean(BeldaLio.kPrefUnivFormatAlpha, BeldaLio.kPrefUnivFormatAlphaDefault)
                ? numToAlpha(iUniverse).trim() : Integer.toString(iUniverse);
    }

    public static String numToAlpha(int iUniverseNum) {
        // Universes 0 to 25 are one letter padded to three characters; from 26 on, the first
        // letter is the quotient minus one, e.g. 26 gives "AA ", 51 gives "AZ " and 52 gives "BA
        // ".
        if (iUniverseNum < 26) {
            return String.format("%c  ", (char) (iUniverseNum + 'A'));
        } else {
            int upper = (iUniverseNum / 26) - 1;
            int lower = iUniverseNum % 26;
            return String.format("%c%c ", (char) (upper + 'A'), (char) (lower + 'A'));
        }
    }

    @Override
    public String toString() {
        String str;
        if (mUniverse == -1) {
            str = "n/a";
        } else {
        
            if (BeldaLio.IsDisplayAlpha()) {
                if (mUniverse < 26) {
                    str = String.format("%c  ", (char) (mUniverse + 'A'));
                } else {
                    int upper = (mUniverse / 26) - 1;
                    int lower = mUniverse % 26;
                    str = String.format("%c%c ", (char) (upper + 'A'), (char) (lower + 'A'));
                }
            } else {
                str = String.format("%03d  ", mUniverse);
            }
        
            if (mProtocol == DmxMessage.Protocol.kArtnet) {
                switch(mSystemOrPriority) {
                    case kSystemSourceA: str += " a";
                        break;
                    case kSystemSourceB: str += " b";
                        break;
                    case kSystemSourceC: str += " c";
                        break;
                    case kSystemSourceAny: str += " *";
                        break;
                    default: str += " ?";
                }
            } else {
                str += " " + mSystemOrPriority;
            }
            str += " (" + mySource.getValue() + ")";
        }
        return str;
    }

    public boolean equals(DmxUniverse o) {
        if (o == null) {
            return false;
        }
        // Slot data and length are not part of identity; two universes match on number, code or
        // priority, address, port and protocol.
        return (o.mUniverse == mUniverse) && (o.mSystemOrPriority == mSystemOrPriority) &&
                o.mIPAddr.equals(mIPAddr) && (o.mPhysicalOrPort == mPhysicalOrPort) && (o.mProtocol == mProtocol);
    }

    @Override
    public int compareTo(DmxUniverse o) {
        // Sort order is universe number, then Art-Net before sACN, then system code or priority
        // ascending, then address bytes unsigned, then port; the result is zero only when all five
        // match, in line with equals.
        if (mUniverse < o.mUniverse) return -1;
        if (mUniverse > o.mUniverse) return 1;
        if (mProtocol != o.mProtocol) {
            return (mProtocol == DmxMessage.Protocol.kArtnet ? -1 : 1);
        }
        if (mSystemOrPriority < o.mSystemOrPriority) return -1;
        if (mSystemOrPriority > o.mSystemOrPriority) return 1;
        // Different addresses sort by their bytes.
        if (!mIPAddr.equals(o.mIPAddr)) return Arrays.compareUnsigned(mIPAddr.getAddress(), o.mIPAddr.getAddress());
        if (mPhysicalOrPort < o.mPhysicalOrPort) return -1;
        if (mPhysicalOrPort > o.mPhysicalOrPort) return 1;
        return 0;
    }

}
