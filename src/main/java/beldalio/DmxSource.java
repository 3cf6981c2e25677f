/*
 * Tracks one DMX sending host by its IP address and exposes its address, display name, group and
 * universe count as JavaFX string properties for display. The constructor and newData look the
 * host up in DeviceTracker to pick up a device name and the "S400" group. setSourceString derives
 * a node name from certain address ranges. newData marks the source active and resets a miss
 * counter, while periodic updateStatus calls count misses until the source goes inactive. Group
 * membership is mirrored into SourceTracker only between trackGroupChanges(true) and
 * trackGroupChanges(false).
 */
package beldalio;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Observable;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

public class DmxSource extends Observable implements Serializable, Comparable<DmxSource> {

    public static final short kNodeThumbBase = 7000;
    public static final short kNodeThumbRange = 1000;

    /**
     * Number of updateStatus calls without data that are tolerated; the source goes inactive on
     * the second consecutive miss.
     */
    private static final int kStatusTimeout = 1;
    public InetAddress mIPAddr;
    private final transient SimpleStringProperty myIp;

    private transient SimpleStringProperty mySource;
    
    private transient SimpleStringProperty myLabel;
    private final transient SimpleStringProperty myGroup;
    private transient ChangeListener<String> mGroupListener;
    private final transient SimpleStringProperty myUnivCount;
    /**
     * Integer behind myUnivCount; incrementUnivCount and decrementUnivCount update both together.
     */
    private int myUnivCountNumber;
    
    /**
     * Consecutive updateStatus calls since the last newData; newData resets it to zero.
     */
    private int mStatusInactive;
    protected boolean mSourceIsActive = true;
    private boolean mIsSaved;
    private boolean mGroupSetManual;
    /**
     * Plain copy of the group, kept alongside the transient myGroup property by getGroup and
     * setGroup.
     */
    private String mGroup;

    public DmxSource(InetAddress iIPAddr) {
        mIPAddr = iIPAddr;
        // Starts inactive, overriding the field initializer, so the first newData call flips it to
        // active and fires a state change.
        mSourceIsActive = false;
        mIsSaved = false;
        mStatusInactive = 0;
        mGroupSetManual = false;
        mGroup = "";
        
        myIp = new SimpleStringProperty(iIPAddr.toString().substring(1));
        // myGroup and myLabel are set before setSourceString because it may override the group
        // with "Vx76" and falls back to the label for the source name.
        myGroup = new SimpleStringProperty("Console");
        // LOOKUP LABEL AND GROUP
        S400Device theDevice = DeviceTracker.findDeviceByIpAddr(iIPAddr);
        if (theDevice != null) {
            String theName = theDevice.getMyNameString();
            // An empty device name leaves myLabel null, so newData retries the lookup on later
            // packets.
            if (theName.length() > 0) {
                myLabel = new SimpleStringProperty(theDevice.getMyNameString());
            }
            myGroup.setValue("S400");
        }
  
        setSourceString();
        myUnivCountNumber = 0;
        myUnivCount = new SimpleStringProperty("0");
    }
    
    public String getGroup() {
        if (myGroup != null) {
            // The Java serialization mechanism skips transient properties, so refreshing mGroup
            // here keeps a plain value that is not transient.
            mGroup = myGroup.getValue();
        }
        return mGroup;
    }
    
    public void setGroup(String s) {
        // Marking the group as manual stops newData from replacing it with "S400" once a device
        // name appears.
        mGroupSetManual = true;
        mGroup = s;
        if (myGroup != null) {
            myGroup.setValue(s);
        }
    }

    /**
     * Keeps SourceTracker's group membership in step with this source: true registers the current
     * group and installs a listener that moves membership on every change, false unregisters the
     * current group and removes that listener, so calls are meant to alternate, starting with
     * true.
     */
    public void trackGroupChanges(boolean tracking) {
        if (tracking) {
            SourceTracker.addToGroup(myGroup.getValue());
            mGroupListener = (observable, oldGroup, newGroup) -> {
                SourceTracker.removeFromGroup(oldGroup);
                SourceTracker.addToGroup(newGroup);
                
            };
            myGroup.addListener(mGroupListener);
        } else {
            SourceTracker.removeFromGroup(myGroup.getValue());
            myGroup.removeListener(mGroupListener);
        }
    }
    
    public void setSaved() {
        mIsSaved = true;
        indicateStateChange();
    }
    
    public void setUnsaved() {
        mIsSaved = false;
        indicateStateChange();
    }
    
     public boolean isSaved() {
         return mIsSaved;
     }
    
    /**
     * Setting the same value again would not notify change listeners, so the source string is
     * blanked and restored to force observers such as table cells to redraw with the new saved or
     * active state.
     */
    private void indicateStateChange() {
        String _mySource = mySource.getValue();
        mySource.setValue("");
        mySource.setValue(_mySource);
    }
    
    /*  RETURNS TRUE IF "INACTIVE" */
    public boolean updateStatus() {
        // Trace: newData sets the counter to 0; the first call raises it to 1 and the source stays
        // active, the second raises it to 2, which exceeds kStatusTimeout, and the source goes
        // inactive. Returns true while inactive.
        mStatusInactive++;
        if (mStatusInactive > kStatusTimeout) {
            if (mSourceIsActive == true) {
                mSourceIsActive = false;
                // Only saved sources get an offline log entry; the redraw happens either way.
                if (mIsSaved) {
                    BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeOffline, "Source lost: " + this);
                }
                indicateStateChange();
            }
        }
        return !mSourceIsActive;
    }
    
     private void setSourceString() {
        byte[] ipArray = mIPAddr.getAddress();
        int thumbwheel = (((ipArray[2] & 0xFF) << 8) | (ipArray[3] & 0xFF));
        if (ipArray[0] == (byte) 10 && ipArray[1] == (byte) 66 && (ipArray[2] >= 64) && (ipArray[2] <= 67)) {
            // SNode
            thumbwheel = (((ipArray[2]-64) & 0xFF) << 8) | (ipArray[3] & 0xFF);
            mySource = new SimpleStringProperty(String.format("SNode %03d", thumbwheel));
            myGroup.setValue("Vx76");
        } else if (ipArray[0] == (byte) 10 && ipArray[1] == (byte) 67 && (thumbwheel > kNodeThumbBase) && (thumbwheel < (kNodeThumbBase + kNodeThumbRange))) {
                mySource = new SimpleStringProperty(String.format("Node+ %03d", thumbwheel - kNodeThumbBase));
            myGroup.setValue("Vx76");
        } else if (myLabel != null) {
            mySource = new SimpleStringProperty(myLabel.getValue());
        } else {
            mySource = new SimpleStringProperty(mIPAddr.getHostAddress());
        }
    }
    
    public void refreshTimeout() {
        mSourceIsActive = true;
    }
    
    public StringProperty myIpProperty() {
        return myIp;
    }
            
    public StringProperty myGroupProperty() {
        return myGroup;
    }
    
    public StringProperty myLabelProperty() {
        return myLabel;
    }
        
    public StringProperty mySourceProperty() {
        return mySource;
    }
        
    public StringProperty myUnivCountProperty() {
        return myUnivCount;
    }
    
    public void incrementUnivCount() {
        myUnivCountNumber++;
        myUnivCount.setValue(String.format("%d", myUnivCountNumber));
    }
        
    public void decrementUnivCount() {
        myUnivCountNumber--;
        myUnivCount.setValue(String.format("%d", myUnivCountNumber));
    }
      
    public void newData(DmxMessage iMsg) {
        // Detect new source
        if (!mSourceIsActive) {
            // Update State
            if (mStatusInactive != 0) {
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeOnline, "Source Online: " + this);
            }
            mSourceIsActive = true;
            indicateStateChange();
        }   
        mStatusInactive = 0;
        // Pick up the device name once the device is known
        if (myLabel == null) {
            S400Device theDevice = DeviceTracker.findDeviceByIpAddr(mIPAddr);
            // As in the constructor, an empty device name leaves the label for a later packet.
            if (theDevice != null && theDevice.getMyNameString().length() > 0) {
                myLabel = new SimpleStringProperty(theDevice.getMyNameString());
                // Source name and group are set in place on the existing properties, so bound
                // views update; a manually set group is kept.
                mySource.setValue(myLabel.getValue());
                if (mGroupSetManual == false) {
                    myGroup.setValue("S400");
                }
                System.out.println("Source name update: " + toString());
            }
        }
    }
    
    @Override
    public String toString() {
        String str;
        if (myLabel == null) {
            str = mySource.getValue();
        } else {
            str = myLabel.getValue() + " (" + mIPAddr.toString() + ")";
        }
        return str;
    }
    
    public boolean equals(DmxSource o) {
        if (o == null) {
            return false;
        }
        // Sources match by address only; label, group and state are ignored.
        return (mIPAddr.equals(o.mIPAddr));
    }
    
    @Override
    public int compareTo(DmxSource o) {
        if (!mIPAddr.equals(o.mIPAddr)) return Arrays.compareUnsigned(mIPAddr.getAddress(), o.mIPAddr.getAddress());
        return 0;
    }
    
}
