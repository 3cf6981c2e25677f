package beldalio;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetStatusMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * Track the devices on the current S400 network
 *
 */
public class DeviceTracker
{
    private final ArtnetMessage mReqStatusMsg;
    private final ArtnetInfoMessage mReqInfoMsg;
    public static DatagramSocket mSocket;
    private static final List<S400Device> myDeviceList = new ArrayList<>();
    public static final ObservableList<S400Device> sDeviceList
            = FXCollections.observableList(myDeviceList);

    boolean conflictFlag = false;
    // return codes for addInfoMessage
    public static final int kNoChange = 0;
    public static final int kNewEntry = 1;
    public static final int kRevisedEntry = 2;

    static int fohCount;
    static int rackCount;
    static int nodeCount;

    private static final String kIPLabel = "ip";
    private static final String kNameLabel = "name";
    private static final String kTypeLabel = "type";
    private static final String kDirectionLabel = "dir";
    private static final String kUniverseLabel = "univ";
    private static final String kSourceLabel = "src";

    private static enum ColumnType
    {
        kColumnIP,
        kColumnName,
        kColumnType,
        kColumnUniverse,
        kColumnDirection,
        kColumnSource

    };

    /**
     * Configured output universes, each with its RDM active state.
     */
    private static final List<ConfiguredOutputUniverse> mConfiguredUnivList = new ArrayList<>();

    public static final ObservableList<ConfiguredOutputUniverse> sConfigUnivList
            = FXCollections.observableList(mConfiguredUnivList);

    public DeviceTracker(DatagramSocket iSocket)
    {
        // create message objects
        this.mReqStatusMsg = new ArtnetStatusMessage(ArtnetStatusMessage.kOpStatusRequest);
        this.mReqInfoMsg = new ArtnetInfoMessage();
        mSocket = iSocket;

         // set up timers to request Status
        Timeline statusTimer = new Timeline(new KeyFrame(Duration.seconds(1.0),
            event -> requestStatus()));
        statusTimer.setCycleCount(Animation.INDEFINITE);
        statusTimer.play();

        // set up timer to check status & clean up dead devices
        Timeline updateTimer = new Timeline(new KeyFrame(Duration.seconds(3.0),
            event -> updateStatus()));
        updateTimer.setCycleCount(Animation.INDEFINITE);
        updateTimer.play();
        
        // periodically broadcast a request for device info
        Timeline infoTimer = new Timeline(new KeyFrame(Duration.seconds(3.0),
            event -> requestInfo()));
        infoTimer.setCycleCount(Animation.INDEFINITE);
        infoTimer.play();
    }

    /***
     * Reset the S400 network, forgetting about existing devices
     */
    public void reset()
    {
        sDeviceList.clear();
        sConfigUnivList.clear();
        requestInfo();
    }

    //---------------------------------------------------------------------------
    // Device network discovery and data tracking
    //---------------------------------------------------------------------------

    /***
     * Broadcast request for device information
     */
    public void requestInfo()
    {
        try {
            InetAddress ipAddr = InetAddress.getByName(BeldaLio.mBroadcastAddress);
            mReqInfoMsg.incrementSequenceNumber();
            mReqInfoMsg.send(mSocket, mReqInfoMsg.mMsgSize, ipAddr);
        }
        catch (UnknownHostException ex) {
            Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /***
     * Broadcast request for device Status message
     */
    private void requestStatus()
    {
        try
        {
            InetAddress addr = InetAddress.getByName( BeldaLio.mBroadcastAddress );
            mReqStatusMsg.incrementSequenceNumber();
            mReqStatusMsg.send(mSocket, mReqStatusMsg.mMsgSize, addr);
        }
        catch ( UnknownHostException ex )
        {
            Logger.getLogger( DeviceTracker.class.getName() ).log( Level.SEVERE, null, ex );
        }
    }

    /***
     * Add info about a device to the tracker, or update info about an existing
     * device.
     * @param iAddr
     * @param iInfoMsg
     * @return action code - kNoChange, kNewEntry, kRevisedEntry
     */
    public int addInfoMessage(InetAddress iAddr, ArtnetInfoMessage iInfoMsg)
    {
        // if this device already in list, update; else create new entry
        S400Device dev = findDeviceByIpAddr(iAddr);
        int result = kNoChange;

        if (dev == null)
        {
            S400Device newDev = new S400Device(iAddr, iInfoMsg);
            myDeviceList.add(newDev);
            addConfiguredUniverses(newDev.getOutputUniverses());        
            // The list is kept sorted after every insertion so the observable view shows devices
            // in order; S400Device must be Comparable for this call.
            FXCollections.sort(sDeviceList);
            BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeOnline, "New device: " + newDev);
            // A new device gets a status request sent straight to its own address rather than
            // waiting for the next one-second broadcast.
            mReqStatusMsg.send(mSocket, mReqStatusMsg.mMsgSize, iAddr);
            result = kNewEntry;
        }
        // else this is a message from a device we already know about
        else if (!iInfoMsg.isEqual(dev.getOriginalInfoMsg()))
        {
            // if message differs, device status changed
            dev.setModifiedInfoMsg(iInfoMsg);
            dev.setOriginalInfoMsg(iInfoMsg);
            result = kRevisedEntry;
        }
        return result;
    }

    /***
     * Register one or more new configured output universes and update observable device list
     * @param iUnivs - array of universes to be added
     */
    private static void addConfiguredUniverses(int[] iUnivs)
    {
        for (int i = 0; i < iUnivs.length; i++)
        {
            addConfiguredUniverse(iUnivs[i]);
        }
    }
    
    /***
     * Register a new configured output universe and update observable device list
     * @param iUniv - universe to be added
     */
    public static void addConfiguredUniverse(int iUniv)
    {
        // -1 marks a port with no universe and is never registered.
        if (iUniv != S400Device.kPortNumUnassigned) // make sure universe is meaningful
        {
            // make sure not already registered
            ConfiguredOutputUniverse findUniv = findConfiguredUniv(iUniv);
            if (findUniv == null)
            {
                ConfiguredOutputUniverse thisUniv = new ConfiguredOutputUniverse(iUniv);
                // Adding and re-sorting happen together under the lock on the observable list so
                // no other holder of that lock sees it unsorted.
                synchronized (sConfigUnivList)
                {
                    mConfiguredUnivList.add(thisUniv);
                    FXCollections.sort(sConfigUnivList);
                }
            }
        }
    }

    /***
     * Unregister changed configured universe, registering the new universe
     * @param iOldUniv
     * @param iNewUniv
     */
    public static void configuredUniverseChanged(int iOldUniv, int iNewUniv)
    {
        removeConfiguredUniverse(iOldUniv);
        addConfiguredUniverse(iNewUniv);
    }

    /***
     * Unregister all universes from a removed device, if not used by other devices
     * @param iOldUnivs
     */
    public static void removeConfiguredUniverses(int[] iOldUnivs)
    {
        for (int i = 0; i < iOldUnivs.length; i++)
        {
            removeConfiguredUniverse(iOldUnivs[i]);
        }
    }

    /***
     * Unregister a removed universe, if not used by other devices
     * @param iOldUniv
     */
    public static void removeConfiguredUniverse(int iOldUniv)
    {
        // With no configured universes there is nothing to remove, so the device scan is skipped.
        if (!mConfiguredUnivList.isEmpty())
        {
            // see if anyone is using iOldUniv
            boolean removeUniv = true;
            if (!myDeviceList.isEmpty())
            {
                // A universe still used as an output by any tracked device stays registered;
                // removal only happens when no device lists it.
                for (S400Device dev : myDeviceList)
                {
                    int[] outUnivs = dev.getOutputUniverses();
                    // The index is a byte, so this assumes a device has fewer than 128 output
                    // universes.
                    for (byte i = 0; i < outUnivs.length; i++)
                    {
                        if (outUnivs[i] == iOldUniv)
                        {
                            removeUniv = false;
                            // The break only leaves the inner loop; the outer scan keeps running,
                            // which does not change the result once removeUniv is false.
                            break;
                        }
                    }
                }
            }
            // if not, remove it from config univ list
            if (removeUniv)
            {
                // A throwaway object is built only to compare by equals, so
                // ConfiguredOutputUniverse equality must rest on the universe number.
                ConfiguredOutputUniverse oldUniv = new ConfiguredOutputUniverse(iOldUniv);
                for (ConfiguredOutputUniverse listUniv : mConfiguredUnivList)
                {
                    if (listUniv.equals(oldUniv))
                    {
                        synchronized (sConfigUnivList)
                        {
                            mConfiguredUnivList.remove(listUniv);
                            FXCollections.sort(sConfigUnivList);
                        }
                        // Breaking right after remove keeps the for-each loop from touching the
                        // modified list and throwing ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }

    /***
     * Find universe in configured list
     * @param iUnivNum
     * @return Configured universe object or null
     */
    private static ConfiguredOutputUniverse findConfiguredUniv(int iUnivNum)
    {
        if (!mConfiguredUnivList.isEmpty())
        {
            ConfiguredOutputUniverse inUniv = new ConfiguredOutputUniverse(iUnivNum);
            for (ConfiguredOutputUniverse listUniv : mConfiguredUnivList)
            {
                if (inUniv.equals(listUniv))
                {
                    return listUniv;
                }
            }
        }
        return null;
    }

    /***
     * Return number of RDM active universes
     * @return number of active universes
     */
    public static int getNumActiveRDMUnivs()
    {
        int numActiveUnivs = 0;
        for (ConfiguredOutputUniverse thisUniv : mConfiguredUnivList)
        {
            if (thisUniv.mIsRDMActive)
            {
                numActiveUnivs++;
            }
        }
        return numActiveUnivs;
    }

    /***
     * Set RDM active flag for universe
     * @param iUniv: desired universe
     * @param iIsActive: true to activate, false to deactivate
     */
    static public void setConfiguredUniverseActive(int iUniv, boolean iIsActive)
    {
        ConfiguredOutputUniverse newUniv = new ConfiguredOutputUniverse(iUniv);
        for (ConfiguredOutputUniverse thisUniv : mConfiguredUnivList)
        {
            if (thisUniv.equals(newUniv))
            {
                thisUniv.setRDMActive(iIsActive);
                break;
            }
        }
    }
    
    /**
     * Check if universe is active
     * @param iUniv
     * @return true if active
     */
    static public boolean isConfiguredUniverseActive(int iUniv)
    {
        ConfiguredOutputUniverse newUniv = new ConfiguredOutputUniverse(iUniv);
        for (ConfiguredOutputUniverse thisUniv : mConfiguredUnivList)
        {
            if (thisUniv.equals(newUniv))
            {
                return thisUniv.mIsRDMActive;
            }
        }
        return false;
    }

    /***
     * Check status of devices, remove from list if missing too long
     * @return true if device(s) removed
     */
    public boolean updateStatus()
    {
        boolean anyRemoved = false;
        // Devices are collected first and removed afterwards, since removing inside the for-each
        // would throw ConcurrentModificationException.
        List<S400Device> removeList = new ArrayList<>();
        
        // find out how long it's been since reply received
        // if too long, remove from list
        for (S400Device dev : myDeviceList)
        {
            // A device marked saved is kept in the list even when it has stopped answering.
            if (dev.updateStatus() && !dev.isSaved())
            {
                removeList.add(dev);
                anyRemoved = true;
            }
        }
        if (anyRemoved)
        {
            for (S400Device dev : removeList)
            {
                // The universes are read before removal so removeConfiguredUniverses no longer
                // sees this device as a user of them.
                int[] outUnivs = dev.getOutputUniverses();
                sDeviceList.remove(dev);
                // This runs after the device leaves the list; in the other order its own universes
                // would keep them registered.
                removeConfiguredUniverses(outUnivs);
            }
        }
        return anyRemoved;
    }
    
    /***
     * Find device based on its IP address
     * @param iAddr
     * @return S400Device or null
     */
    static S400Device findDeviceByIpAddr(InetAddress iAddr)
    {
        for (S400Device dev : myDeviceList)
        {
            // Calling equals on iAddr means a null address throws rather than matching nothing.
            if (iAddr.equals(dev.getIpAddr() ) )
            {
                return dev;
            }
        }
        return null;
    }
    
    /**
     * Find a device by name
     * @param iName
     * @return S400Device or null
     */
    static S400Device findDeviceByName(String iName)
    {
        for (S400Device dev : myDeviceList)
        {
            // The name match is exact and case-sensitive; the first matching device wins.
            if (iName.equals(dev.getMyNameString()))
            {
                return dev;
            }
        }
        return null;
    }
    
    /***
     * Get assigned S400 device name based on its IP address
     * If not found, may be a dumb Node; display last two octets
     * @param iAddr
     * @return name string
     */
    public String getNameByIpAddr(InetAddress iAddr)
    {
        for (S400Device dev : myDeviceList)
        {
            if (iAddr.equals(dev.getIpAddr() ) )
            {
                return dev.toString();
            }
        }
        // The last two octets form a 16-bit number, e.g. x.x.27.90 gives 256*27+90 = 7002, shown
        // as "Node 2"; masking with 0xFF keeps octets above 127 from going negative.
        int thumbwheel = 256 * (iAddr.getAddress()[2] & 0xFF) + (iAddr.getAddress()[3] & 0xFF);
        // Only 7001..7999 is read as a node number; any other unknown address falls back to its
        // InetAddress text.
        if (thumbwheel >= 7001 && thumbwheel <= 7999)
        {
            return "Node " + (thumbwheel - 7000);
        }
        else
        {
            return iAddr.toString();
        }
    }

    /***
     * Return the count of currently discovered RI(s)
     * @return count
     */
    static public int getCountRI()
    {
        int count = 0;
        for (S400Device dev : myDeviceList)
        {
            if (dev.isRI())
            {
                count++;
            }
        }
        return count;
    }
    
    /***
     * Return the count of currently discovered FOH(s)
     * @return count
     */
    static public int getCountFOH()
    {
        int count = 0;
        for (S400Device dev : myDeviceList)
        {
            if (dev.isFOH())
            {
                count++;
            }
        }
        return count;
    }
    
    /***
     * Return the count of currently discovered Node(s)/Node+(s)
     * @return count
     */
    static public int getCountNode()
    {
        int count = 0;
        for (S400Device dev : myDeviceList)
        {
            if (dev.isNodeOrPlus())
            {
                count++;
            }
        }
        return count;
    }
    
    /***
     * Return the count of currently discovered N3(s)
     * @return count
     */
    static public int getCountSNode()
    {
        int count = 0;
        for (S400Device dev : myDeviceList)
        {
            if (dev.isSuperNode())
            {
                count++;
            }
        }
        return count;
    }
    
    /***
     * Return the count of currently discovered BO(s)
     * @return count
     */
    static public int getCountBO()
    {
        int count = 0;
        for (S400Device dev : myDeviceList)
        {
            // Every device is counted here regardless of type, each adding its own breakout count.
            count += dev.numBreakouts();
        }
        return count;
    }
        
    /***
     * Return the count of currently discovered RI(s)
     * @return count
     */
    static public DeviceCounter getCounterRI()
    {
        DeviceCounter d = new DeviceCounter();
        for (S400Device dev : myDeviceList)
        {
            if (dev.isRI())
            {
                if (dev.isLive())
                {
                    d.onlineCount++;
                }
                d.totalCount++;
            }
        }
        return d;
    }
    
    /***
     * Return the count of currently discovered FOH(s)
     * @return count
     */
    static public DeviceCounter getCounterFOH()
    {
        DeviceCounter d = new DeviceCounter();
        for (S400Device dev : myDeviceList)
        {
            if (dev.isFOH())
            {
                if (dev.isLive())
                {
                    d.onlineCount++;
                }
                d.totalCount++;
            }
        }
        return d;
    }
    
    /***
     * Return the count of currently discovered Node(s)/Node+(s)
     * @return count
     */
    static public DeviceCounter getCounterNode()
    {
        DeviceCounter d = new DeviceCounter();
        for (S400Device dev : myDeviceList)
        {
            if (dev.isNodeOrPlus())
            {
                if (dev.isLive())
                {
                    d.onlineCount++;
                }
                d.totalCount++;
            }
        }
        return d;
    }
    
    /***
     * Return the count of currently discovered N3(s)
     * @return count
     */
    static public DeviceCounter getCounterSNode()
    {
        DeviceCounter d = new DeviceCounter();
        for (S400Device dev : myDeviceList)
        {
            if (dev.isSuperNode())
            {
                if (dev.isLive())
                {
                    d.onlineCount++;
                }
                d.totalCount++;
            }
        }
        return d;
    }
    
    /***
     * Return the count of currently discovered BO(s)
     * @return count
     */
    static public DeviceCounter getCounterBO()
    {
        DeviceCounter d = new DeviceCounter();
        for (S400Device dev : myDeviceList)
        {
            // Breakouts count as online only when their parent device is live.
            if (dev.isLive())
            {
                d.onlineCount += dev.numBreakouts();
            }
            d.totalCount += dev.numBreakouts();
        }
        return d;
    }
    
    /***
     * Set flag indicating whether S400 received SW version is valid
     * @param iAddr
     * @param iSwValid
     */
    public void setSwValid(InetAddress iAddr, boolean iSwValid)
    {
        S400Device dev = findDeviceByIpAddr(iAddr);
        if (dev != null)
        {
            dev.setSwValid(iSwValid);
        }
    }

    /*
     * Add a Status Message received from a known device
     * Return true if
     *  - status message received from an unknown device,
     *  - status data valid, e.g. SW version seen before, matches
     *    expected device type
     * Return false if status data seen before, or invalid status data
     */
    public boolean addStatus(InetAddress iAddr, ArtnetMessage iMsg)
    {
        S400Device dev = findDeviceByIpAddr(iAddr);
        if (dev != null)
        {
            return dev.setStatusMsg(iMsg);
        }
        else
        {
            // Status from a device not yet known through an info message is let through so
            // processing can go on until the info arrives.
            return true; // proceed with Status until device known
        }
    }

    /*
     * Find an S400 by IP Address and return isSuperNode status
     */
    public boolean isSuperNode(InetAddress iAddr)
    {
        S400Device dev = findDeviceByIpAddr(iAddr);
        if (dev != null)
        {
            return dev.isSuperNode();
        }
        else
        {
            return false;
        }
    }
    
    /*
     * Restore the info message of every tracked device.
     */
    public void restoreInfoMsg()
    {
        for (S400Device dev : myDeviceList)
        {
            dev.restoreInfoMsg();
        }
    }
    
    /**
     * Check if specified device is online
     * @param device
     * @return true if device found on network
     */
    public boolean isLive(S400Device device)
    {
        for (S400Device dev : myDeviceList)
        {
            // Only membership by IP address is checked, not whether the device is replying.
            if (dev.getIpAddr().equals(device.getIpAddr()))
            {
                return true;
            }
        }
        return false;
    }
    
    /***
     * Shop test: set all device(s) of specified type to alternating values
     * @param iType - device type: Node, Node Plus, BO
     */
    public static void shopTestSetAllOutputs(int iType)
    {
        // Type codes 2, 3 and 7 select BO (RI and FOH hosts), Node/Node Plus and SuperNode; any
        // other value does nothing and logs nothing.
        switch (iType)
        {
            case S400Device.kDeviceRI:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: set all BO outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isRI() || dev.isFOH())
                    {
                        dev.shopTestSetAllOutputs();
                    }
                }
                break;
            case S400Device.kDeviceNode:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: set all Node outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isNodeOrPlus())
                    {
                        dev.shopTestSetAllOutputs();
                    }
                }
                break;
            case S400Device.kDeviceSuperNode:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: set all SuperNode outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isSuperNode())
                    {
                        dev.shopTestSetAllOutputs();
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /***
     * Shop test: clear all device(s) of specified type
     * @param iType - device type: Node, Node Plus, BO
     */
    public static void shopTestClearAllOutputs(int iType)
    {
        // The type codes match shopTestSetAllOutputs; unknown codes are ignored silently.
        switch (iType)
        {
            case S400Device.kDeviceRI:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: unassign all BO outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isRI() || dev.isFOH())
                    {
                        dev.shopTestClearAllOutputs();
                    }
                }
                break;
            case S400Device.kDeviceNode:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: unassign all Node outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isNodeOrPlus())
                    {
                        dev.shopTestClearAllOutputs();
                    }
                }
                break;
            case S400Device.kDeviceSuperNode:
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "SHOP TEST: unassign all SuperNode outputs");
                for (S400Device dev : myDeviceList)
                {
                    if (dev.isSuperNode())
                    {
                        dev.shopTestClearAllOutputs();
                    }
                }
                break;
            default:
                break;
        }
    }

    /***
     * Recalculate each device list entry's universe alpha for display in table
     */
    public static void refreshAlpha()
    {
        for (S400Device dev : myDeviceList)
        {
            dev.refreshAlpha();
        }
    }
    
    /***
     * Write data for configured devices to file
     * @param out: output stream
     * @return number of devices written
     */
    static public int saveConfig(ObjectOutputStream out) throws IOException
    {
        int devCount = 0;
        
        try
        {
            for (S400Device dev: myDeviceList)
            {
                // Every written device is marked saved, which keeps it from being removed by
                // updateStatus when it goes quiet.
                dev.setSaved();
                devCount++;
                out.writeObject(dev);
            }
            // Flushing only happens when at least one device was written; an empty list leaves the
            // stream untouched.
            if (devCount > 0)
            {
                out.flush();
            }
        }
        catch (IOException ex)
        {
            // An IOException ends writing early and is passed on, so the caller reports no save.
            System.out.println ("IOException in DeviceTracker.saveConfig");  //NOI18N
            throw ex;
        }
        
        return devCount;
    }
    
    /***
     * Load a device from configuration file and update the
     * observable network device list.
     * @param inDevice: loaded device
     */
    public static void loadConfigDevice(S400Device inDevice)
    {
        int newItems = 0;
        S400Device myDevice = null;
        for (S400Device dev: myDeviceList)
        {
            // Matching depends on S400Device.equals; a device already in the list is only marked
            // saved and not replaced by the loaded copy.
            if (dev.equals(inDevice))
            {
                myDevice = dev;
                break;
            }
        }
        if (myDevice != null)
        {
            // if device found, mark it as saved
            System.out.println("update existing device " + myDevice); //NOI18N
            myDevice.setSaved();
        }
        else //otherwise add device to list
        {
            // A loaded device is refreshed before it is added, so it is in a usable state when the
            // list and universes see it.
            inDevice.refreshAfterLoad();
            myDeviceList.add(inDevice);
            addConfiguredUniverses(inDevice.getOutputUniverses());
            BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "Loaded device: " + inDevice); //NOI18N
            newItems++;
        }
        if (newItems > 0)
        {
            FXCollections.sort(sDeviceList);
        }
    }
    
    /***
     * Export table of devices to CSV file
     * IP address, name, type,
     *  for each available port: direction, universe, source
     * @param iFile - output file
     */
    static public void exportCSV(File iFile)
    {
        System.out.println("export csv to " + iFile);
        try (FileWriter out = new FileWriter(iFile))
        {
            // write header row
            out.append(kIPLabel).append(",").append(kNameLabel).append(",").append(kTypeLabel); //NOI18N
            // Ports 1 through 17 are written for every device; importCSV reads the port number
            // back from these header names.
            for (int p = 1; p <= 17; p++)
            {
                out.append(",").append(kDirectionLabel).append(Integer.toString(p)).append(",")
                    .append(kUniverseLabel).append(Integer.toString(p)).append(",")
                    .append(kSourceLabel).append(Integer.toString(p));
            }
            out.append("\n");
            // write rows for each device
            for (S400Device dev : myDeviceList)
            {
                // ip, name, type, port direction/univ/src
                out.append(dev.getIpAddr().toString().substring(1));
                out.append(","+dev.getMyNameString());
                out.append(","+dev.getMyType());
                for (int p = 1; p <= 17; p++)
                {
                    out.append(","+dev.getPortDirectionString(p));
                    out.append(","+dev.getPortUniverseNumber(p));
                    out.append(","+dev.getPortSourceString(p));
                }
                out.append("\n");
            }
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /***
     * Import data into device table from CSV file
     * See exportCSV for format
     * @param iFile - input file
     */
    static public void importCSV(File iFile)
    {
        try (BufferedReader in = new BufferedReader(new FileReader(iFile)))
        {
            // read header row
            String header = in.readLine();
            // Header matching is case-insensitive; a file with no lines makes header null and this
            // call throws.
            header = header.toLowerCase();
            // split(",") does no quote handling, so a comma inside a field shifts every later
            // column.
            String[] columns = header.split(","); //NOI18N
            int ipIndex = -1;
            int nameIndex = -1;
            ColumnType [] columnType = new ColumnType[columns.length];
            int [] columnPort = new int[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                if (columns[i].equals(kIPLabel))
                {
                    //ip column
                    columnType[i] = ColumnType.kColumnIP;
                    ipIndex = i;
                }
                else if (columns[i].equals(kNameLabel))
                {
                    //name column
                    columnType[i] = ColumnType.kColumnName;
                    nameIndex = i;
                }
                else if (columns[i].equals(kTypeLabel))
                {
                    //type column
                    columnType[i] = ColumnType.kColumnType;
                }
                else if (columns[i].startsWith(kUniverseLabel))
                {
                    //universe column
                    columnType[i] = ColumnType.kColumnUniverse;
                    // The port number is whatever digits remain in the header, e.g. "univ12" gives
                    // 12; a header with no digits makes parseInt throw.
                    int portNumber = Integer.parseInt(columns[i].replaceAll("[^0-9]",""));
                    columnPort[i] = portNumber;
                }
                else if (columns[i].startsWith(kDirectionLabel))
                {
                    //direction column
                    columnType[i] = ColumnType.kColumnDirection;
                    int portNumber = Integer.parseInt(columns[i].replaceAll("[^0-9]",""));
                    columnPort[i] = portNumber;
                }
                else if (columns[i].startsWith(kSourceLabel))
                {
                    //source column
                    columnType[i] = ColumnType.kColumnSource;
                    int portNumber = Integer.parseInt(columns[i].replaceAll("[^0-9]",""));
                    columnPort[i] = portNumber;
                }
            }
            // Rows can only be matched to devices by IP or name, so without either column no rows
            // are read.
            if (ipIndex == -1 && nameIndex == -1)
            {
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeError, iFile.getName() + ": No IP or Name fields found in CSV import header row");
            }
            else // process remaining lines
            {
                BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault, "Loading CSV file: " + iFile.getName());
                String deviceLine;
                while ( (deviceLine = in.readLine()) != null)
                {
                    // split drops trailing empty fields, so a row may have fewer columns than the
                    // header; the length checks below guard the IP and name lookups.
                    String[] devColumn = deviceLine.split(",");
                    S400Device dev = null;
                    if (ipIndex >= 0)
                    {
                        //FIXME if ip address bad, getByName throws exception
                        if (devColumn.length > ipIndex)
                        {
                            if (devColumn[ipIndex].length() > 0)
                            {
                                InetAddress addr = InetAddress.getByName(devColumn[ipIndex]);
                                dev = findDeviceByIpAddr(addr);
                            }
                        }
                    }
                    // Name is tried only when the IP column gave no match or was empty.
                    if (dev == null && nameIndex >= 0)
                    {
                        if (devColumn.length > nameIndex)
                        {
                            if (devColumn[nameIndex].length() > 0)
                            {
                                dev = findDeviceByName(devColumn[nameIndex]);
                            }
                        }
                    }
                    if (dev == null)
                    {
                        String logMsg = "Import CSV: no matching device found with";
                        if (ipIndex >= 0 && devColumn.length > ipIndex)
                        {
                            // A short row without the IP or name column leaves it out of the message.
                            logMsg = logMsg.concat(" ip " + devColumn[ipIndex]);
                        }
                        if (nameIndex >= 0 && devColumn.length > nameIndex)
                        {
                            logMsg = logMsg.concat(" name " + devColumn[nameIndex]);
                        }
                        BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeError, logMsg);
                        // stop importing at the first unmatched device
                        break;
                    }
                    else
                    {
                        // Columns are walked by the row's length, up to the header's; fields past the
                        // header have no type.
                        for (int i = 0; i < devColumn.length && i < columnType.length; i++)
                        {
                            // if we have some data
                            if (columnType[i] != null
                                    && devColumn[i].length() > 0)
                            {
                                switch (columnType[i])
                                {
                                    case kColumnIP:
                                        break;
                                    case kColumnUniverse:
                                        // The universe is passed as text with the port number as a
                                        // string; a true result means the device changed and the
                                        // change is logged.
                                        if (dev.setPortUniverse(Integer.toString(columnPort[i]), devColumn[i], true))
                                        {
                                            BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault,
                                                    "change " + dev + " port " + columnPort[i] + " universe to " + devColumn[i]);
                                        }
                                        break;
                                    case kColumnDirection:
                                        // A non-numeric direction value throws
                                        // NumberFormatException, which the catch blocks below do
                                        // not handle.
                                        int value = Integer.parseInt(devColumn[i]);
                                        if (dev.setPortDirection(columnPort[i], value))
                                        {
                                            BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault,
                                                    "change " + dev + " port " + columnPort[i] + " direction to " + value);
                                        }
                                        break;
                                    case kColumnSource:
                                        if (dev.setPortSource(Integer.toString(columnPort[i]), devColumn[i]))
                                        {
                                            BeldaLio.addLogEntry(BeldaLio.LogType.kLogTypeDefault,
                                                    "change " + dev + " port " + columnPort[i] + " source to " + devColumn[i]);
                                        }
                                        break;
                                    case kColumnName:
                                        break;
                                    case kColumnType:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /***
     * Object to hold counts of online and total discovered devices
     */
    public static class DeviceCounter
    {
        /**
         * Fields are package-private so the counting methods in this class can increment them
         * directly.
         */
        int onlineCount = 0;
        int totalCount = 0;
        
        @Override
        public String toString()
        {
            return "Online: " + onlineCount + " Total: " + totalCount; //NOI18N
        }
        
    }

    public void removeUpdatedDevice(S400Device iDevice)
    {
        boolean removed = sDeviceList.remove(iDevice);
        if (!removed)
        {
            System.out.println("device " + iDevice + " not found");
        }
    }
    
    public void addUpdatedDevice(S400Device iDevice)
    {
        // The list's add always returns true, so the universes of the added device are always
        // registered.
        boolean newItem = sDeviceList.add(iDevice);
        if (!newItem)
        {
            System.out.println("device " + iDevice + " not new");
        }
        else
        {
            FXCollections.sort(sDeviceList);
            addConfiguredUniverses(iDevice.getOutputUniverses());  
        }
    }
    
    /***
     * @return InetAddress of first RI found
     */
    public static InetAddress getRackAddress()
    {
        for (S400Device dev : myDeviceList)
        {
            if (dev.isRI())
            {
                return dev.getIpAddr();
            }
        }
        return null;
    }
    
    /***
     * Get labels for message sources
     * @param iAddr
     * @return name of source (Rack, Break 1/2, N1, etc.) or unknown
     */
    public static String getSourceName(InetAddress iAddr)
    {
        for (S400Device dev : myDeviceList)
        {
            // first look for Rack RI or node IP addr
            // if breakout, look for BO IP
            if (iAddr.equals(dev.getIpAddr()))
            {
                return dev.getMyNameString();
            }
            try
            {
                // check the device's breakouts
                if (dev.breakoutActive(0))
                {
                    // The breakout address text is resolved on every call; a failure is logged and
                    // the loop moves on to the next device.
                    InetAddress addr = InetAddress.getByName(dev.getMyBreakout1Ip().getValue());
                    if (iAddr.equals(addr))
                    {
                        // Breakout sources are named as "device/breakout".
                        return String.format("%s/%s", dev.getMyName().getValue(), dev.getMyBreakout1Name().getValue());
                    }
                }
                if (dev.breakoutActive(1))
                {
                    InetAddress addr = InetAddress.getByName(dev.getMyBreakout2Ip().getValue());
                    if (iAddr.equals(addr))
                    {
                        return String.format("%s/%s", dev.getMyName().getValue(), dev.getMyBreakout2Name().getValue());
                    }
                }
            }
            catch (UnknownHostException ex)
            {
                Logger.getLogger(DeviceTracker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Returned when no device or active breakout has the given address.
        return "unknown";
    }
}
