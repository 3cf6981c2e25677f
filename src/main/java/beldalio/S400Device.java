/*
 * Tracks one networked device from the info and status messages of the artnet package, and keeps
 * three kinds of state: its last received configuration, a copy of the configuration before that,
 * and JavaFX string properties a UI can bind to. The constructor and setOriginalInfoMsg pass each
 * info message to processInfoMessage. That method classifies the device by type code and opcode,
 * then refills the per-port direction, source and universe properties. setStatusMsg and
 * updateStatus work as a pair for liveness: each status message resets an inactivity counter, and
 * each updateStatus call advances it. The name, universe, source and direction setters edit the
 * stored info message and send it back to the device as a config message. The properties are
 * transient, so a deserialized instance needs refreshAfterLoad before any property is read.
 */
package beldalio;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetStatusMessage;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class S400Device implements Serializable, Comparable<S400Device>
{
 static final long serialVersionUID = 0xa002;

	//	constants
	public static final int kPortNumUnassigned = -1;
	/**
	 * Number of updateStatus calls without a status message that are tolerated: after a reset the
	 * counter reaches 4 on the fourth call, and since 4 > 3 the device goes offline then.
	 */
	private static final int kStatusTimeout = 3;

//	data members
	private final InetAddress mIpAddr;
	private boolean mSwValid;
	/**
	 * Holds the info message that was current before the latest setOriginalInfoMsg.
	 * processInfoMessage compares port statuses against it to decide when to blank a universe
	 * label.
	 */
	private final ArtnetInfoMessage mSavedInfoMsg;
	private final ArtnetInfoMessage mOriginalInfoMsg;
	/**
	 * Separate copy that other code edits through getModifiedInfoMsg and setModifiedInfoMsg, and
	 * that restoreInfoMsg resets from the original; updateConfig never sends this copy.
	 */
	private final ArtnetInfoMessage mModifiedInfoMsg;
	private final ArtnetStatusMessage mStatusMsg;
	/**
	 * Count of updateStatus calls since the last status message; setStatusMsg resets it to 0.
	 */
	private int mStatusInactive;
	private boolean mInitialStatus, mIsSaved, mIsLive;
	/**
	 * Stops the SuperNode name listener from being added twice to the same myName.
	 * createProperties resets it because it builds a fresh myName that has no listeners.
	 */
	private boolean myNameListenerEnabled;

	//	constants
	public final static int kDeviceFOH = 1;
	public final static int kDeviceRI = 2;
	public final static int kDeviceNode = 3;
	public final static int kDeviceSuperNode = 7;
	public final static int kDeviceMask = 3;

//	This is an artifact of properties not being serializable
	private int mInternalType;

	//	Properties
	private transient SimpleStringProperty myIP;
	/**
	 * myNameFull is bound to myName followed by myNameAux, so it cannot be set directly and
	 * follows changes to either part.
	 */
	private transient SimpleStringProperty myName, myNameAux, myNameFull;
	private transient SimpleStringProperty myType;
	private transient SimpleStringProperty myBreakout1Name, myBreakout2Name;
	private transient SimpleStringProperty myBreakout1Ip, myBreakout2Ip;
	private transient SimpleStringProperty myVersion, myVersionB1, myVersionB2;
	/**
	 * Indexed from 0 by displayed port, so port 1 is index 0. Direction values are the strings "1"
	 * (input), "2" (output) and "0" (none).
	 */
	private transient SimpleStringProperty[] mPortDirection, mPortSource, mPortUniverse;
	/**
	 * Number of ports the current device type uses. It is 0 until classification and stays 0 for
	 * unknown devices, which makes every per-port loop and lookup empty.
	 */
	private int myMaxPorts = 0;

	//	port counts per device type
	public static final int kMaxPortsFOH = 12;
	public static final int kMaxPortsRI = 6;
	public static final int kRIInputCount = 2;
	/**
	 * On RI devices the displayed ports from index 2 upward are stored in the message at index
	 * plus 8, so displayed indices 2..5 read message ports 10..13.
	 */
	public static final int kRIOutputOffset = 8;
	public static final int kMaxPortsNode = 6;
	public static final int kMaxPortsSuperNode = 17;
	/**
	 * Sizes the property arrays. It equals the largest per-type count, so every type fits.
	 */
	public static final int kMaxPorts = 17;


	//	constructor
	public S400Device(InetAddress iAddr, ArtnetInfoMessage iMsg)
	{
		mIpAddr			= iAddr;
		mSwValid			= false;
		mOriginalInfoMsg	= iMsg;
		// Both copies start equal to the received message, so the first processInfoMessage sees no
		// port-status difference and blanks no labels.
		mSavedInfoMsg	= new ArtnetInfoMessage(mOriginalInfoMsg);
		mModifiedInfoMsg	= new ArtnetInfoMessage(mOriginalInfoMsg);
		mStatusMsg		= new ArtnetStatusMessage( ArtnetStatusMessage.kOpStatusReply );
		mStatusInactive	= 0;
		mInitialStatus	= true;
		mIsSaved			= false;
		// Starts live so that the first setStatusMsg does not log an online transition.
		mIsLive			= true;

		// Properties must exist before processInfoMessage writes into them.
		createProperties();
		processInfoMessage();
	}

	// Create JavaFX properties.  They are transient (cannot be serialized)
	private void createProperties()
	{
		mPortDirection	= new SimpleStringProperty[kMaxPorts];
		mPortUniverse	= new SimpleStringProperty[kMaxPorts];
		mPortSource		= new SimpleStringProperty[kMaxPorts];
		// All 17 slots are filled whatever the device type, so property getters for any port from
		// 1 to 17 return an object rather than null.
		for ( int p=0; p<kMaxPorts; p++ )
		{
			mPortDirection[p] = new SimpleStringProperty("");
			mPortUniverse[p] = new SimpleStringProperty("");
			mPortSource[p] = new SimpleStringProperty("");
		}
		myIP			= new ReadOnlyStringWrapper( mIpAddr.getHostAddress() );
		myType		= new SimpleStringProperty("");
		myName		= new SimpleStringProperty("");
		myNameAux 	= new SimpleStringProperty("");
		myNameFull	= new SimpleStringProperty("");
		myNameFull.bind( myName.concat( myNameAux ) );

		myBreakout1Name	= new SimpleStringProperty("");
		myBreakout2Name	= new SimpleStringProperty("");
		myBreakout1Ip	= new SimpleStringProperty("");
		myBreakout2Ip	= new SimpleStringProperty("");
		myVersion		= new SimpleStringProperty("");
		myVersionB1		= new SimpleStringProperty("");
		myVersionB2		= new SimpleStringProperty("");

		// Reset because the new myName carries no listener; the SuperNode branch may then attach
		// one again.
		myNameListenerEnabled = false;
	}

	// after deserializing, update Properties and set saved state
	public void refreshAfterLoad()
	{
		// The order matters: properties are rebuilt first, processInfoMessage fills them from the
		// restored messages, and setSaved then marks the device saved and fires the refresh
		// events.
		createProperties();
		processInfoMessage();
		setSaved();
	}

	// update class after setting myOriginalInfoMsg (easier than updating all these values every frame)
	private void processInfoMessage()
	{
		// isRI and isFOH need device type 0, while the node checks need 10, 11 or 12, so at most
		// one branch below matches.
		myName.setValue( mOriginalInfoMsg.getDeviceName() );

		if ( isRI() )
		{
			mInternalType = kDeviceRI;
			myType.setValue( "Mod" );
			myMaxPorts = kMaxPortsRI;
			myBreakout1Ip.setValue( mOriginalInfoMsg.getBreakout1Ip() );
			myBreakout2Ip.setValue( mOriginalInfoMsg.getBreakout2Ip() );

			// RI layout: ports 1-2 are inputs and ports 3-6 outputs.
			setPorts( kRIInputCount, kMaxPortsRI-kRIInputCount );
		}
		else if ( isFOH() )
		{
			mInternalType = kDeviceFOH;
			myType.setValue( "FOH" );
			myMaxPorts = kMaxPortsFOH;
			myBreakout1Ip.setValue( mOriginalInfoMsg.getBreakout1Ip() );
			myBreakout2Ip.setValue( mOriginalInfoMsg.getBreakout2Ip() );

			// FOH layout: ports 1-10 are inputs and ports 11-12 outputs.
			setPorts( kMaxPortsFOH-2, 2 );
		}
		else if ( isNodeOrPlus() )
		{
			mInternalType = kDeviceNode;
			myType.setValue( "Node+" );
			myMaxPorts = kMaxPortsNode;
			// Node layout: all six ports are outputs.
			setPorts( 0, kMaxPortsNode );
		}
		else if ( isSuperNode() )
		{
			mInternalType = kDeviceSuperNode;
			myType.setValue( "SNode" );
			myMaxPorts = kMaxPortsSuperNode;
			// port In/Out set by user

			// add listener for dynamic name updates
			if (!myNameListenerEnabled)
			{
				// Rebuilds the suffix each time the name changes. It takes a three-digit number
				// from the last two octets and shows it in parentheses unless the name already
				// ends with it. Example: for an address ending .81.5 the number is 256*(81-80)+5 =
				// 261, giving "261". A name "Stage 261" then clears the suffix, while "Stage" gets
				// " (261)".
				myName.addListener((observable, oldValue, newValue) ->
				{
					byte[] ipArray = mIpAddr.getAddress();
					// change signed bytes to unsigned
					int[] ipArrayU = new int[ipArray.length];
					for (int i=0; i<ipArrayU.length; i++)
					{
						// Java bytes are signed, so masking turns, for example, -56 back into 200
						// before the arithmetic.
						ipArrayU[i] = ipArray[i] & 0xff;
					}
					String addr = String.format("%03d", (256 * (ipArrayU[2]-80)) + ipArrayU[3] );
					String nameAddr = myName.get();
					// Names shorter than three characters are compared whole against the
					// three-digit number.
					if ( nameAddr.length() >= 3 )
					{
						nameAddr = nameAddr.substring( nameAddr.length() - 3 );
					}

					if ( !nameAddr.equals( addr ) )
					{
						myNameAux.set( String.format( " (%s)", addr ) );
					}
					else
					{
						myNameAux.set("");
					}
				});

				myNameListenerEnabled = true;
			}
		}
		else
		{
			// Unknown type: with myMaxPorts at 0 the loops below do nothing, and the port
			// properties keep their earlier values.
			mInternalType = 0;
			myType.setValue( "unk" );
			myMaxPorts = 0;
		}

		if ( mInternalType == kDeviceRI )
		{
			for ( byte u=0; u<myMaxPorts; u++ )
			{
				// have to adjust port ref for RI.  The first 2 ports (inputs) map as is.  The outputs
				// map to 10-13
				byte thePort = u;
				if ( u < kRIInputCount )
				{
					// Only the two RI inputs get a source string, read with the displayed index u.
					mPortSource[u].setValue( getSourceString( u ) );
				}
				else
				{
					thePort = (byte)( u + kRIOutputOffset );
				}

				// if port state has changed (online or offline, erase univ name, renamed later
				if ( mOriginalInfoMsg.getPortStatus( thePort ) != mSavedInfoMsg.getPortStatus( thePort ) )
				{
System.out.println( this + " port " + thePort + ", new status " + mOriginalInfoMsg.getPortStatus( thePort ) );
					mPortUniverse[u].setValue( "" );
				}

				// This always rewrites the label from the message. A blank written just above is
				// replaced at once, so a changed port status yields two change events on the label
				// even when the universe stays the same.
				setPortUniverseProperty( u, getUniverse( thePort ) );
			}
		}
		// other 'regular' port devices
		else
		{
			// For non-RI types the displayed index and the message port index are the same.
			for ( byte u=0; u<myMaxPorts; u++ )
			{
				if ( mInternalType == kDeviceFOH && u < 10 )
				{
					mPortSource[u].setValue( getSourceString( u ) );
				}

				if ( mInternalType == kDeviceSuperNode )
				{
					// set port direction from the message.  Will cause notify for valid Super Node ports.
					if ( mOriginalInfoMsg.isPortInput( u ) )
					{
						// The SuperNode direction comes from the message rather than from
						// setPorts: input gives "1", anything else gives "2".
						mPortDirection[u].setValue( String.format("%d",1) );
					}
					else
					{
						mPortDirection[u].setValue( String.format("%d",2) );
					}

					mPortSource[u].setValue( getSourceString( u ) );
				}

				// if port state has changed (online or offline, erase univ name, renamed later
				if ( mOriginalInfoMsg.getPortStatus( u ) != mSavedInfoMsg.getPortStatus( u ) )
				{
					mPortUniverse[u].setValue( "" );
				}

				setPortUniverseProperty( u, getUniverse( u ) );
			}
		}
	}

	// Set the proper directions for the various ports (1 = input, 2 = output, 0 = none)
	private void setPorts( int inPorts, int outPorts )
	{
		// Fills directions in order. For example, setPorts(2, 4) yields "1","1","2","2","2","2",
		// then "0" for slots 7 to 17. inPorts plus outPorts must not exceed kMaxPorts, or the
		// array index runs past its end.
		int index = 0;
		for ( int i=0; i<inPorts; i++ )
		{
			mPortDirection[index++].setValue( String.format("%d",1) );
		}
		for ( int i=0; i<outPorts; i++ )
		{
			mPortDirection[index++].setValue( String.format("%d",2) );
		}
		for ( int i=index; i<kMaxPorts; i++ )
		{
			mPortDirection[i].setValue( String.format("%d",0) );
		}
	}

	//	send altered info message to device
	private void updateConfig()
	{
		// send as config message, then set msg type back to info
		int opcode = mOriginalInfoMsg.getOpcode();
		// The opcode must be restored afterwards because isFOH and isRI test it. Leaving kOpConfig
		// in place would change how the device is classified.
		mOriginalInfoMsg.setOpcode( ArtnetInfoMessage.kOpConfig );
		// The original message is what gets sent, so every setter changes mOriginalInfoMsg before
		// calling updateConfig.
		mOriginalInfoMsg.send( DeviceTracker.mSocket, mOriginalInfoMsg.mMsgSize, mIpAddr );
		mOriginalInfoMsg.setOpcode( opcode );
	}

	//	returns message originally received
	public ArtnetInfoMessage getOriginalInfoMsg()
	{	return mOriginalInfoMsg;	}
	/**
	 * The current original is copied into the saved message first, so the saved copy holds the
	 * previous state. In the reverse order both would be equal and no port-status change would be
	 * detected.
	 */
	public void setOriginalInfoMsg( ArtnetInfoMessage iMsg )
	{
		mSavedInfoMsg.copy( mOriginalInfoMsg );
		mOriginalInfoMsg.copy( iMsg );
		processInfoMessage();
	}

	//	returns message, modified by this app
	public ArtnetInfoMessage getModifiedInfoMsg()
	{	return mModifiedInfoMsg;	}
	public void setModifiedInfoMsg( ArtnetInfoMessage iMsg )
	{	mModifiedInfoMsg.copy( iMsg );	}
	public void restoreInfoMsg()
	{
		mModifiedInfoMsg.copy( mOriginalInfoMsg );
	}

	public ArtnetStatusMessage getStatusMsg()
	{	return mStatusMsg;	}
	/**
	 * Handles one status message and returns whether the software versions are currently judged
	 * valid.
	 */
	public boolean setStatusMsg( ArtnetMessage iMsg )
	{
		mStatusMsg.copy( iMsg );
		// Any status message counts as a sign of life, so the inactivity counter restarts at 0.
		mStatusInactive = 0;
		if ( !mIsLive )
		{
			mIsLive = true;

			BeldaLio.addLogEntry( BeldaLio.LogType.kLogTypeOnline, "add device " + this );
			indicateStateChange();
		}

		// first status message from device
		if ( mInitialStatus )
		{
			// The first status message always triggers validation, whatever the version strings
			// hold.
			mSwValid = validateSwVersions( mStatusMsg );
			mInitialStatus = false;
		}

		// Collects the reasons for a refresh so that indicateStateChange runs at most once per
		// message.
		boolean stateChange = false;

		// validate software versions
		if ( !myVersion.getValue().equals( mStatusMsg.getFullVersion(0) ) )
		{
			mSwValid = validateSwVersions( mStatusMsg );
			myVersion.setValue( mStatusMsg.getFullVersion(0) );
			stateChange = true;
		}
		else if ( !mSwValid )
		{
			// While the versions are invalid, each message re-validates them, so a later pass can
			// switch back to valid and announce it. While they are valid and the version string is
			// unchanged, no re-check happens here.
			mSwValid = validateSwVersions( mStatusMsg );
			if (mSwValid)
			{
				stateChange = true;
			}
		}

		// update breakout info - only FOH and RI have breakouts
		if ( isRI() || isFOH() )
		{
			// The breakout name is copied from the info message on every status message.
			// breakoutActive(0) checks status sub-device 1.
			myBreakout1Name.setValue( mOriginalInfoMsg.getBreakout1Name() );
			if ( breakoutActive( 0 ) )
			{
			 	if ( !myVersionB1.getValue().equals( mStatusMsg.getFullVersion(1) ) )
				{
					mSwValid = validateSwVersions( mStatusMsg );
					myVersionB1.setValue( mStatusMsg.getFullVersion(1) );
					stateChange = true;
				}
			}
			else
			{
				// name not cleared by broadcasts
				if ( isFOH() )
				{
					// Only FOH clears the stored name when its breakout is inactive; RI keeps the
					// last name.
					myBreakout1Name.setValue( "" );
				}
				if ( !myVersionB1.getValue().isEmpty() )
				{
					myVersionB1.setValue( "" );
					stateChange = true;
				}
			}

			myBreakout2Name.setValue( mOriginalInfoMsg.getBreakout2Name() );
			if ( breakoutActive( 1 ) )
			{
				if ( !myVersionB2.getValue().equals( mStatusMsg.getFullVersion(2) ) )
				{
					mSwValid = validateSwVersions( mStatusMsg );
					myVersionB2.setValue( mStatusMsg.getFullVersion(2) );
					stateChange = true;
				}
			}
			else
			{
				if ( isFOH() )
				{
					myBreakout2Name.setValue( "" );
				}
				if ( !myVersionB2.getValue().isEmpty() )
				{
					myVersionB2.setValue( "" );
					stateChange = true;
				}
			}
		}

		if ( stateChange )
		{
			indicateStateChange();
		}

		return mSwValid;
	}

	public InetAddress getIpAddr()
	{	return mIpAddr;	}

	public boolean isFake()
	{
		byte[] aRaw = mIpAddr.getAddress();
		return ( aRaw[0] == 99 && aRaw[1] == 99 );
	}

	// A live device is currently communicating with the host.  One that transitioned to not live
	// is no longer communication (disconnected or took too long an interval between broadcasts).
	public boolean isLive()
	{   return mIsLive;    }

	public void setSaved()
	{
		mIsSaved = true;
		indicateStateChange();
	}

	// a device state change (rename, saved, etc) causes properties to change (two master characteristics in eyes
	// of JavaFX.  Updating the name (even to the same value), updates registered listeners.
	private void indicateStateChange()
	{
		// Blanking and then restoring the name guarantees a change event even when the name is the
		// same. It also resets myName to the message's device name and makes the SuperNode
		// listener recompute the suffix.
		myName.setValue( "" );
		myName.setValue( mOriginalInfoMsg.getDeviceName() );
		if ( isRI() || isFOH() )
		{
			String savedValue;
			savedValue = myBreakout1Name.getValue();
			myBreakout1Name.setValue( "" );
			myBreakout1Name.setValue( savedValue );

			savedValue = myBreakout2Name.getValue();
			myBreakout2Name.setValue( "" );
			myBreakout2Name.setValue( savedValue );
		}
	}

	public boolean isSaved()
	{    return mIsSaved;   }

	public boolean getSwValid()
	{	return mSwValid;	}

	public void setSwValid( boolean iValid )
	{	mSwValid = iValid;	}

	//	update death counter for devices on master list
	//	return true if device needs to be removed because of disconnect
	public boolean updateStatus()
	{
		// Example: after a status message sets the counter to 0, calls one to three leave the
		// device live and the fourth marks it offline. Every later call keeps returning true until
		// setStatusMsg revives the device.
		mStatusInactive++;
		if ( mStatusInactive > kStatusTimeout && mIsLive )
		{
			mIsLive = false;

			BeldaLio.addLogEntry( BeldaLio.LogType.kLogTypeOffline, "remove device " + this );
			indicateStateChange();
		}
		return !mIsLive;
	}

	public final int getModuleType()
	{	return mInternalType;	}

	public int numBreakouts()
	{
		if ( !isRI() )
		{
			return 0;
		}

		int count = 0;
		// Only sub-device type 1 is counted here, whereas breakoutActive accepts types 1 and 3.
		if ( mStatusMsg.getDeviceType(1) == 1 )
		{
			count++;
		}
		if ( mStatusMsg.getDeviceType(2) == 1 )
		{
			count++;
		}
		return count;
	}

	public boolean isBreakout( int iPort )
	{
		// Port numbers are 1-based: breakout ports are 3-6 on RI and 11-12 on FOH.
		if (isRI() && iPort > kRIInputCount && iPort <= myMaxPorts)
		{	return true;	}

		if (isFOH() && iPort > (kMaxPortsFOH-2) && iPort <= myMaxPorts)
		{	return true;	}

		return false;
	}

	//	NB	status msg uses 1-based indexing, breakout uses 0-based, hence the +1's here
	public boolean breakoutActive( int iPort )
	{
		if (!isRI() && !isFOH())
		{	return false;	}

		// Example: iPort 0 reads status sub-device 1 and iPort 1 reads sub-device 2.
		return mStatusMsg.getDeviceType( iPort+1 ) == 1 ||
				mStatusMsg.getDeviceType( iPort+1 ) == 3;
	}
	/**
	 * FOH and RI differ only in the opcode of the info message; both report device type 0.
	 */
	public boolean isFOH()
	{	return ( mOriginalInfoMsg.getDeviceType() == 0 &&
				mOriginalInfoMsg.getOpcode() == ArtnetInfoMessage.kOpInfoReplyFOH );		}

	public boolean isRI()
	{	return ( mOriginalInfoMsg.getDeviceType() == 0 &&
				mOriginalInfoMsg.getOpcode() == ArtnetInfoMessage.kOpInfoReply );	}

	public boolean isAnyNode()
	{	return (mOriginalInfoMsg.getDeviceType() == 10 ||
				mOriginalInfoMsg.getDeviceType() == 11 ||
				mOriginalInfoMsg.getDeviceType() == 12);    }

	public boolean isNodeOrPlus()
	{	return ( mOriginalInfoMsg.getDeviceType() == 10 ||
				mOriginalInfoMsg.getDeviceType() == 11 );	}

	public boolean isStandardNode()
	{	return ( mOriginalInfoMsg.getDeviceType() == 10 );		}

	public boolean isSuperNode()
	{	return ( mOriginalInfoMsg.getDeviceType() == 12 );	}

	//	port number 1-based
	public boolean isInputPort( int iPortNum )
	{
		if ( isFOH() )
		{
			return iPortNum <= kMaxPortsFOH - 2;
		}
		else if ( isRI() )
		{
			return iPortNum <= kRIInputCount;
		}
		else if (isNodeOrPlus())
		{
			return false;
		}
		else if (isSuperNode())
		{
			// SuperNode direction is read back from the property text, so a property holding
			// something other than a number makes Integer.valueOf throw.
			int portIndex = iPortNum-1;
			int value = Integer.valueOf( mPortDirection[portIndex].getValue() );
			return value == 1;
		}

		return false;
	}

	//	software version valid for reported version of device?
	private boolean validateSwVersions( ArtnetStatusMessage iStatusMsg )
	{
		// only main device for SuperNode
		if ( isSuperNode() )
		{
			// SuperNode and Node types are checked with fixed type codes against the main device
			// version only, not with the type the device reports.
			return UpdateWindow.isVersionValid( 47, iStatusMsg.getVersionInfo(0) );
		}
		// only main device for NodePlus
		else if ( isNodeOrPlus() )
		{
			return UpdateWindow.isVersionValid( 51, iStatusMsg.getVersionInfo(0) );
		}
		else
		{
			// go through main device and all sub-devices
			for ( int i=0; i<=3; i++ )
			{
				// Checks the main device (index 0) and sub-devices 1 to 3. Out-of-range types are
				// skipped, any failing check returns false at once, and a message with nothing
				// checkable counts as valid.
				int type = iStatusMsg.getDeviceType(i);
				if (type>=0 && type<ArtnetStatusMessage.kNoDevice)	// skip unknown (FFFF) and invalid types
				{
					if ( !UpdateWindow.isVersionValid( type, iStatusMsg.getVersionInfo(i) ) )
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public int[] getOutputUniverses()
	{
		// Collects the universes of output ports, skipping ports whose status is 3 and ports with
		// no universe assigned. For types other than Node, a device that is not live gives an
		// empty array, because getPortStatus then reports 3 for each port.
		int[] outUnivs = new int[myMaxPorts];
		byte arrayIdx = 0;

		for ( byte i=0; i<myMaxPorts; i++ )
		{
			if (	Integer.valueOf( mPortDirection[i].getValue() ) == 2 &&
				getPortStatus( i ) != 3 )
			{
				int univNum = getPortUniverseNumber(i + 1);
				if ( univNum != kPortNumUnassigned )
				{
					outUnivs[arrayIdx++] = univNum;
				}
			}
		}

		// The oversized buffer is trimmed to the number of entries actually found.
		int[] returnArray = new int[arrayIdx];
		System.arraycopy(outUnivs, 0, returnArray, 0, arrayIdx );
		return returnArray;
	}

	public int getUniverse(int iPortIndex)
	{	return mOriginalInfoMsg.getUniverse(iPortIndex);	}

	public int getSource(int iPortIndex)
	{	return mOriginalInfoMsg.getSystem(iPortIndex);	}

	public String getSourceString( int iPortIndex )
	{
		// Maps the source codes 0-3 to the labels a, b, c and *, and any other code to an empty
		// string. setPortSource parses the same labels back.
		switch ( getSource(iPortIndex) )
		{
			case 0:
				return "a";
			case 1:
				return "b";
			case 2:
				return "c";
			case 3:
			 	return "*";
			default:
				return "";
		}
	}

	//	for changes in universe display format - easier to just regenerate the Strings than recreate the properties
	public void refreshAlpha()
	{
		// Runs the full processInfoMessage again, so every port property is rewritten, not just
		// the universe labels.
		processInfoMessage();
	}

	public int getPortStatus( byte iPortIndex )
	{
		// Ports past myMaxPorts and Node-type devices report 0 before liveness is checked. Other
		// devices report 3 once they are no longer live.
		if (iPortIndex >= myMaxPorts || mInternalType == S400Device.kDeviceNode)
		{	return 0;	}

		if ( !isLive() )    // disconnected, direction unknown, so show as offline...
		{	return 3;	}

		byte thePortIndex = iPortIndex;
		// Same RI remapping as processInfoMessage: display index 2 reads message port 10.
		if ( mInternalType == S400Device.kDeviceRI && iPortIndex >= kRIInputCount )
		{	thePortIndex += kRIOutputOffset;	}

		return mOriginalInfoMsg.getPortStatus(thePortIndex);
	}

	// this matches device by IP address, do is appropriate for most lookups
	public boolean equals( S400Device o )
	{
		if ( o == null )
		{
			return false;
		}
		// The device name is ignored, so two devices at the same address are equal even after a
		// rename.
		return o.getIpAddr().equals(mIpAddr);
	}

	@Override
	public int compareTo( S400Device o )
	{
		//	primary sort by device type
		if ( mInternalType != o.mInternalType )
		{
			// Types are small constants (0, 1, 2, 3 or 7), so the subtraction cannot overflow. An
			// FOH (1) sorts before an RI (2), and unknown devices (0) sort first.
			return mInternalType - o.mInternalType;
		}

		int c = mOriginalInfoMsg.getDeviceName().compareTo( o.getOriginalInfoMsg().getDeviceName() );
		boolean sameIp = o.getIpAddr().equals( mIpAddr );

		//	same name but different IP address: never report as equal, order by address
		if ( c==0 && !sameIp )
		{
			// Compares bytes as unsigned values, so an address ending .200 sorts after one ending
			// .20. A signed comparison would read 200 as -56.
			return Arrays.compareUnsigned( mIpAddr.getAddress(), o.getIpAddr().getAddress() );
		}

		return c;
	}

	@Override
	public String toString()
	{
		// InetAddress.toString returns "hostname/address", and substring(1) drops the first
		// character; with an empty host part that is the slash.
		return myType.getValue() + " \"" + mOriginalInfoMsg.getDeviceName() +
				"\" at ip " + mIpAddr.toString().substring(1);
	}

	public StringProperty myIPProperty() {     return myIP;   }
	public StringProperty myTypeProperty() {     return myType;   }
	public String getMyType() {   return myType.get(); }
	public StringProperty getMyVersion()
	{ return myVersion; }
	public StringProperty getMyVersionB1()
	{ return myVersionB1; }
	public StringProperty getMyVersionB2()
	{ return myVersionB2; }
	public StringProperty getMyName()
	{ return myName; }
	public StringProperty getMyNameAux()
	{ return myNameAux; }
	public StringProperty getMyNameFull()
	{ return myNameFull; }
	public String getMyNameString() {   return myName.get(); }
	/**
	 * Returns false without sending when the name is unchanged. A null iName throws at equals.
	 */
	public boolean setMyName( String iName ) {
		if (iName.equals(myName.get()))
		{
			return false;
		}

		myName.set(iName);
		// The message must hold the new name before updateConfig sends it. Otherwise the next
		// indicateStateChange would restore the old name.
		mOriginalInfoMsg.setDeviceName(iName);
		updateConfig();
		return true;
	}

	public StringProperty getMyBreakout1Ip() { return myBreakout1Ip; }
	public StringProperty getMyBreakout2Ip() { return myBreakout2Ip; }
	public StringProperty getMyBreakout1Name() { return myBreakout1Name; }
	public boolean setMyBreakout1Name( String iName )
	{
		if ( iName.equals( myBreakout1Name.get() ) )
		{
			return false;
		}
		myBreakout1Name.set(iName);
		mOriginalInfoMsg.setBreakout1Name(iName);
		updateConfig();
		return true;
	}
	public StringProperty getMyBreakout2Name() { return myBreakout2Name; }
	public boolean setMyBreakout2Name( String iName )
	{
		if ( iName.equals( myBreakout2Name.get() ) )
		{
			return false;
		}
		myBreakout2Name.set(iName);
		mOriginalInfoMsg.setBreakout2Name(iName);
		updateConfig();
		return true;
	}

	public StringProperty getPortDirection( int iPort )
	{
		int portIndex = iPort-1;
		return mPortDirection[portIndex];
	}

	public String getPortDirectionString( int iPort )
	{
		int portIndex = iPort-1;
		if ( portIndex < myMaxPorts && mPortDirection[portIndex] != null )
		{
			return mPortDirection[portIndex].getValue();
		}
		return "";
	}

	public void togglePortDirection( int iPort )
	{
		int portIndex = iPort-1;
		// Only "1" and "2" toggle; "0" is left as is. setPortDirection acts only on SuperNode
		// devices.
		int value = Integer.valueOf( mPortDirection[portIndex].getValue() );
		if ( value == 1 )
		{
			setPortDirection( iPort, 2 );
		}
		else if (value == 2)
		{
			setPortDirection( iPort, 1 );
		}
	}

	//	port number 1-based
	public boolean setPortDirection( int iPort, int iDirection )
	{
		// iPort is 1-based. The change is skipped when the message already holds iDirection.
		if ( isSuperNode() && iPort <= myMaxPorts )
		{
			int portIndex = iPort-1;
			if (portIndex < myMaxPorts && mOriginalInfoMsg.getPortDirection(portIndex) != iDirection)
			{
				System.out.println( "set port " + iPort + " direction to "+ iDirection );
				mPortDirection[portIndex].setValue( String.format("%d", iDirection) );

				mOriginalInfoMsg.setPortDirection(portIndex, iDirection);
				// isInputPort reads the direction property set just above, so the property must be
				// updated before this test.
				if ( isInputPort( iPort ) )
				{
						DeviceTracker.removeConfiguredUniverse(mOriginalInfoMsg.getUniverse(portIndex));
				}
				else
				{
					DeviceTracker.addConfiguredUniverse(mOriginalInfoMsg.getUniverse(portIndex));
				}

				updateConfig();
				return true;
			}
		}

		return false;
	}

	public int getPortUniverseNumber( int iPort )
	{
		// Ports past myMaxPorts give kPortNumUnassigned. RI output ports are remapped to their
		// message index, as in getPortStatus.
		if (iPort > myMaxPorts)
		{	return kPortNumUnassigned;	}
		int portIndex = iPort - 1;

		// hack for RI board
		if ( mInternalType == S400Device.kDeviceRI && portIndex >= kRIInputCount )
		{	portIndex += kRIOutputOffset;	}

		return mOriginalInfoMsg.getUniverse(portIndex);
	}

	public StringProperty getPortUniverse( int iPort )
	{
		int portIndex = iPort-1;
		return mPortUniverse[portIndex];
	}

	// set universe names for whole rack at once, convenience for TestRackConfig window
	// parameters are 1-based
	private void shopSetPortRange( int iStart, int iEnd, String iValue )
	{
		// Each port is set with iUpdate false so the device gets a single config send at the end
		// rather than one per port.
		for (int i=iStart ; i<=iEnd ; i++)
		{
			setPortUniverse( Integer.toString(i), iValue, false );
		}

		updateConfig();
	}

	private void shopDoDevice( String iValue )
	{
		if ( isRI()  )
		{
			// RI sets its output ports 3-6. SuperNode sets ports 1 to 8, because 17/2 is 8 in
			// integer division.
			shopSetPortRange( kRIInputCount+1, kMaxPortsRI, iValue );
		}
		else if ( isNodeOrPlus() )
		{
			shopSetPortRange( 1, kMaxPortsNode, iValue );
		}
		else if (isSuperNode())
		{
			shopSetPortRange( 1, kMaxPortsSuperNode / 2, iValue );
		}
	}

	//	change universe config for all ports of a device, convenience for TestRackConfig window
	public void shopTestSetAllOutputs()
	{	shopDoDevice("0");    	}
	/**
	 * "x" is the text setPortUniverse also uses for an empty entry.
	 */
	public void shopTestClearAllOutputs()
	{	shopDoDevice("x");    	}

	// port number 1-based
	public boolean setPortUniverse( String iPort, String iUniverse, boolean iUpdate)
	{
		// Sets a port's universe, returning false when the port is out of range or the message
		// already holds that universe. The input is trimmed, and empty text becomes "x".
		iUniverse = iUniverse.trim();
		System.out.println( "set port " + iPort + " univ to "+ iUniverse );
		int portIndex = Integer.valueOf(iPort) - 1;

		if ( portIndex >= myMaxPorts )
		{	return false;	}
		if ( iUniverse.length() == 0 )
		{	iUniverse = "x";	}

		// The previous universe is parsed back from the displayed label, not read from the
		// message, so DeviceTracker learns the old and new values.
		int prevUniv = DmxUniverse.toNumber(mPortUniverse[portIndex].getValue());
		int universe = DmxUniverse.toNumber(iUniverse);
		//	hack for RI board
		int msgPortIndex = portIndex;
		if ( mInternalType == S400Device.kDeviceRI && portIndex >= kRIInputCount )
		{
			msgPortIndex += kRIOutputOffset;
		}
		// The comparison uses the remapped message index, so an RI output port is checked against
		// message ports 10-13.
		if ( mOriginalInfoMsg.getUniverse(msgPortIndex) == universe )
		{
			return false;
		}

		setPortUniverseProperty( portIndex, universe );
		mOriginalInfoMsg.setUniverse(msgPortIndex, universe);

		//	if output port, update output devices with new port data
		if ( !isInputPort( portIndex+1 ) )
		{
			// Only output ports notify DeviceTracker of the changed universe.
			DeviceTracker.configuredUniverseChanged( prevUniv, universe );
		}

		if ( iUpdate )
		{	updateConfig();	}

		return true;
	}

	public void setPortUniverseProperty( int iIndex, int iUniverse )
	{
		// Alphabetic format example: 0 gives "A" and 25 gives "Z". For 26, upper = 0 and lower =
		// 0, giving "AA"; 27 gives "AB", and 52 gives upper = 1 and lower = 0, "BA".
		if ( iUniverse == kPortNumUnassigned )
		{
			mPortUniverse[iIndex].setValue("-x-");
		}
		else if ( BeldaLio.mPrefs.getBoolean( BeldaLio.kPrefUnivFormatAlpha, BeldaLio.kPrefUnivFormatAlphaDefault ) )
		{
			if ( iUniverse < 26 )
			{
				mPortUniverse[iIndex].setValue( String.format("%c", (char)(65+iUniverse)) );
			}
			else
			{
				int upper = (iUniverse/26) - 1;
				int lower = iUniverse%26;
				mPortUniverse[iIndex].setValue( String.format("%c%c", (char)(65+upper), (char)(65+lower)) );
			}
		}
		else
		{
			mPortUniverse[iIndex].setValue( String.format("%d", iUniverse) );
		}
	}

	public StringProperty getPortSource( int iPort )
	{
		int portIndex = iPort-1;
		return mPortSource[portIndex];
	}

	public String getPortSourceString( int iPort )
	{
		int portIndex = iPort-1;
		if ( portIndex < myMaxPorts && mPortSource[portIndex] != null )
		{
			return mPortSource[portIndex].getValue();
		}

		return "";
	}

	// port number 1-based
	public boolean setPortSource( String iPort, String iSource)
	{
		System.out.println( "set port " + iPort + " source to "+ iSource );
		int portIndex = Integer.valueOf(iPort) - 1;


		if (portIndex >= myMaxPorts)
		{	return false;	}

		//	convert localized text to constant value - 0 if text invalid
		byte source = 0;
		// Only the first character counts. Empty text or an unrecognized character leaves the
		// source at 0, the same as "a".
		if ( iSource.length() > 0 )
		{
			switch (iSource.charAt(0))
			{
				case '0':
				case 'a':
					source = 0;
					break;
				case '1':
				case 'b':
					source = 1;
					break;
				case '2':
				case 'c':
					source = 2;
					break;
				case '3':
				case '*':
					source = 3;
					break;
			}
		}

		// Nothing is sent when the message already holds that source.
		if ( source == mOriginalInfoMsg.getSystem(portIndex) )
		{	return false;	}

		mOriginalInfoMsg.setSystem( portIndex, source );
		// The config is sent before the label is refreshed, and the label is rebuilt from the
		// message through getSourceString.
		updateConfig();
		mPortSource[portIndex].setValue( getSourceString(portIndex) );
		return true;
	}

	// find which Breakout this subdevice is, return true if needs attention
	public boolean breakoutOffline( String iBreakoutName, String iBreakoutType )
	{
		// Returns true only when the name matches the stored breakout name of that slot and the
		// breakout is inactive. An unknown type or a name mismatch returns false.
		if ( iBreakoutType == null )
		{
			return false;
		}

		if ( iBreakoutType.equals( "Breakout1" ) )
		{
			if ( iBreakoutName.equals( myBreakout1Name.get() ) )
			{
				return !breakoutActive(0);
			}
		}
		else if ( iBreakoutType.equals( "Breakout2" ) )
		{
			if ( iBreakoutName.equals( myBreakout2Name.get() ) )
			{
				return !breakoutActive(1);
			}
		}

		return false;
	}
}
