package rdm;

import artnet.ArtnetRDMMessage;
import artnet.ArtnetRDMTODData;
import beldalio.BeldaLio;
import beldalio.BeldaLio.LogType;
import beldalio.ConfiguredOutputUniverse;
import beldalio.DeviceTracker;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * Discovers the RDM fixtures on the active universes and asks each new one what it is; identifies
 * a fixture, clears and (while monitoring is on) polls their status messages. It is the handler of
 * all the RDM requests it sends; replies come on the universe's comm thread.
 */
public class RDMFixtureTracker implements RDMMsgHandler, RDMTODDataHandler
{
	// E1.20 parameter ids
	public static final int kPidStatusMessages = 0x0030;
	public static final int kPidClearStatusId = 0x0032;
	public static final int kPidDeviceModelDescription = 0x0080;
	public static final int kPidManufacturerLabel = 0x0081;
	public static final int kPidDeviceLabel = 0x0082;
	public static final int kPidDeviceInfo = 0x0060;
	public static final int kPidPersonalityDescription = 0x00E1;
	public static final int kPidIdentifyDevice = 0x1000;

	public static final byte kStatusAdvisory = 2;			// status type asked for: advisories and worse
	static final int kStatusMsgSize = 9;					// sub-device, type, message id, two data values
	static final int kMaxRetries = 2;						// resends after a time-out or NACK
	static final int kStatusPollInterval = 500;				// ms between fixtures

	/** the fixtures found, for the fixture table; changed on the FX thread */
	public static final ObservableList<RDMDevice> sDeviceList = FXCollections.observableArrayList();
	/**
	 * Keyed by UID. It is read on the comm thread while the FX thread may change it, hence the
	 * concurrent map.
	 */
	private final Map<Long, RDMDevice> mDevices = new ConcurrentHashMap<>();

	/**
	 * Static, so isRDMStatusMonitoringEnabled can be asked without an instance.
	 */
	private static boolean sStatusMonitoring;
	private boolean mIncrementalDisc;
	private RDMDevice mIdentifying;
	private int mPollIndex;

	public RDMFixtureTracker()
	{
		// Runs on the FX thread. One fixture is asked per tick, so with 10 fixtures each is polled
		// every 5 s.
		Timeline pollTimer = new Timeline(new KeyFrame(Duration.millis(kStatusPollInterval), event -> pollNextStatus()));
		pollTimer.setCycleCount(Timeline.INDEFINITE);
		pollTimer.play();
	}

	/** RDM switched on or off: nothing to do here, each request checks its universe when sent */
	public void updateRDMEnabledStatus()
	{
	}

	public int getNumRDMDevices()
	{
		return sDeviceList.size();
	}

	public void setRDMStatusMonitoringEnabled(boolean iEnable)
	{
		sStatusMonitoring = iEnable;
	}

	public static boolean isRDMStatusMonitoringEnabled()
	{
		return sStatusMonitoring;
	}

	public void setIncrementalDiscEnabled(boolean iEnable)
	{
		mIncrementalDisc = iEnable;
	}

	public boolean isIncrementalDiscEnabled()
	{
		return mIncrementalDisc;
	}

	/** full discovery forgets the universe's fixtures and flushes the node's table; incremental asks for it */
	public void startDiscovery()
	{
		// The loop runs over a copy, so a change to the configured list meanwhile does not disturb
		// it.
		for (ConfiguredOutputUniverse univ : new ArrayList<>(DeviceTracker.sConfigUnivList))
		{
			if (BeldaLio.isRDMActiveUniv(univ.mUniverse))
			{
				if (!mIncrementalDisc)
				{
					// Both the list and the map forget the universe's fixtures, so each UID in the
					// coming table counts as new and is asked again.
					sDeviceList.removeIf(dev -> dev.mUniverse == univ.mUniverse);
					mDevices.values().removeIf(dev -> dev.mUniverse == univ.mUniverse);
				}
				ArtnetRDMMessage msg = new ArtnetRDMMessage(ArtnetRDMMessage.kRdmIdx);
				msg.fillDiscovery(univ.mUniverse, !mIncrementalDisc);
				RDMComm.sendDiscoveryMsg(msg, this);
			}
		}
	}

	public void clearAllStatusMsgs()
	{
		for (RDMDevice dev : sDeviceList)
			send(dev, ArtnetRDMMessage.kSetCommand, kPidClearStatusId, new byte[0]);
		BeldaLio.mRDMFixtureWindow.clearEntries();
	}

	/** identify this fixture, the previous one stops */
	public boolean identifyFixture(RDMDevice iDev)
	{
		// Stopping first keeps at most one fixture identifying. On an inactive universe none is
		// left identifying, and false is returned.
		stopIdentifying();
		if (!BeldaLio.isRDMActiveUniv(iDev.mUniverse))
			return false;
		send(iDev, ArtnetRDMMessage.kSetCommand, kPidIdentifyDevice, new byte[] {1});
		mIdentifying = iDev;
		return true;
	}

	public void stopIdentifying()
	{
		if (mIdentifying != null)
			send(mIdentifying, ArtnetRDMMessage.kSetCommand, kPidIdentifyDevice, new byte[] {0});
		mIdentifying = null;
	}

	/** a node's table of devices: each new UID on an active universe is asked what it is */
	@Override
	public void processTODDataResponse(ArtnetRDMTODData iMsg, InetAddress iSrcAddr)
	{
		int univ = iMsg.getUniverse();
		if (!BeldaLio.isRDMActiveUniv(univ))
			return;
		for (int i = 0; i < iMsg.getUidCount(); i++)
		{
			long uid = iMsg.getUid(i);
			// A UID that is already known is not asked again; incremental discovery relies on
			// this.
			if (!mDevices.containsKey(uid))
			{
				RDMDevice dev = new RDMDevice(uid, univ);
				mDevices.put(uid, dev);
				sDeviceList.add(dev);
				BeldaLio.addLogEntry(LogType.kLogTypeRDM, "RDM fixture " + dev.getUidText() + " found on universe " + univ);
				// Four GETs per new fixture. The DEVICE_INFO reply then leads to one request per
				// personality description.
				for (int pid : new int[] {kPidDeviceInfo, kPidDeviceLabel, kPidManufacturerLabel, kPidDeviceModelDescription})
					send(dev, ArtnetRDMMessage.kGetCommand, pid, new byte[0]);
			}
		}
	}

	@Override
	public boolean processTimeout(ArtnetRDMMessage iTx)
	{
		// With kMaxRetries 2 a request goes out at most three times; the count is read here, not
		// raised.
		if (iTx.getRetryCount() < kMaxRetries)
			return true;
		giveUp(iTx, "no reply");
		return false;
	}

	@Override
	public MsgResult processResponse(ArtnetRDMMessage iRx, ArtnetRDMMessage iTx)
	{
		// any other reply on the universe is not this request's: keep waiting
		if ((iRx.GetSourceUid() != iTx.GetDestUid()) || (iRx.getParamId() != iTx.getParamId())
				|| (iRx.getCommandClass() != iTx.getCommandClass() + 1))
			return MsgResult.MsgMoreExpected;

		if (iRx.GetResponseType() == ArtnetRDMMessage.kResponseNack)
		{
			// A NACK is resent with a raised retry count. After the third, the reason code from
			// the parameter data is logged.
			if (iTx.getRetryCount() < kMaxRetries)
			{
				iTx.increaseRetryCount();
				return MsgResult.MsgRetry;
			}
			giveUp(iTx, "NACK, reason " + iRx.getParamDataShort());
			return MsgResult.MsgDone;
		}

		RDMDevice dev = mDevices.get(iTx.GetDestUid());
		if (dev == null)			// forgotten by a full discovery meanwhile
			return MsgResult.MsgDone;
		switch (iRx.getParamId())
		{
			case kPidDeviceInfo:
				// The count is read straight from the reply on this thread, since dev gets it only
				// later on the FX thread. A count of 0 asks for nothing.
				int count = iRx.getParamDataBytes(RDMDevice.kInfoSize)[RDMDevice.kInfoPersonalityCountIdx] & 0xFF;
				for (int pers = 1; pers <= count; pers++)
					send(dev, ArtnetRDMMessage.kGetCommand, kPidPersonalityDescription, new byte[] {(byte) pers});
				// Device properties change only on the FX thread; texts are decoded here first.
				Platform.runLater(() -> dev.setDeviceInfo(iRx));
				break;
			case kPidDeviceLabel:
				String label = text(iRx);
				Platform.runLater(() -> dev.setLabel(label));
				break;
			case kPidManufacturerLabel:
				String manufacturer = text(iRx);
				Platform.runLater(() -> dev.setManufacturer(manufacturer));
				break;
			case kPidDeviceModelDescription:
				String model = text(iRx);
				Platform.runLater(() -> dev.setModel(model));
				break;
			case kPidPersonalityDescription:
				RDMDmxPersonality pers = new RDMDmxPersonality(iRx);
				Platform.runLater(() -> dev.addPersonality(pers));
				break;
			case kPidStatusMessages:
				// Reported on this thread. The request stays pending while overflow replies bring
				// more, and is freed with the last reply so polling may ask again.
				reportStatus(dev, iRx);
				dev.mStatusPending = iRx.GetResponseType() == ArtnetRDMMessage.kResponseOverflow;
				break;
			default:
				break;
		}
		// an overflow reply says the rest comes with the same request again
		if (iRx.GetResponseType() == ArtnetRDMMessage.kResponseOverflow)
			return MsgResult.MsgRetry;
		return MsgResult.MsgDone;
	}

	// while monitoring, the next fixture in turn is asked for its status messages
	private void pollNextStatus()
	{
		if (!sStatusMonitoring || sDeviceList.isEmpty())
			return;
		// The index keeps counting. Taken modulo the current size, it wraps around and follows a
		// list that grew or shrank.
		RDMDevice dev = sDeviceList.get(mPollIndex++ % sDeviceList.size());
		// A fixture with a request still open is skipped this turn rather than asked twice.
		if (!dev.mStatusPending && BeldaLio.isRDMActiveUniv(dev.mUniverse))
		{
			// Set before sending, so a reply that arrives at once on the comm thread finds it set.
			dev.mStatusPending = true;
			send(dev, ArtnetRDMMessage.kGetCommand, kPidStatusMessages, new byte[] {kStatusAdvisory});
		}
	}

	// each 9 byte status message goes to the fixture window, its type as the severity
	private void reportStatus(RDMDevice iDev, ArtnetRDMMessage iRx)
	{
		byte[] data = iRx.getParamDataBytes(iRx.getParamDataLength());
		// Only whole 9 byte records are read: 20 bytes give two messages and the last 2 bytes are
		// ignored. The data values are signed, so 0xFFFF reads -1.
		for (int i = 0; i + kStatusMsgSize <= data.length; i += kStatusMsgSize)
		{
			int id = ((data[i + 3] & 0xFF) << 8) | (data[i + 4] & 0xFF);
			short value1 = (short) (((data[i + 5] & 0xFF) << 8) | (data[i + 6] & 0xFF));
			short value2 = (short) (((data[i + 7] & 0xFF) << 8) | (data[i + 8] & 0xFF));
			BeldaLio.addStsMsgToLog(data[i + 2], iDev.getLabel() + " (" + iDev.getUidText() + "): status "
					+ String.format("0x%04X", id) + ", data " + value1 + ", " + value2, iDev.getUidText());
		}
	}

	private void giveUp(ArtnetRDMMessage iTx, String iWhy)
	{
		RDMDevice dev = mDevices.get(iTx.GetDestUid());
		// Only a failed STATUS_MESSAGES request frees the fixture for the next poll; other
		// failures are only logged.
		if ((dev != null) && (iTx.getParamId() == kPidStatusMessages))
			dev.mStatusPending = false;
		BeldaLio.addLogEntry(LogType.kLogTypeRDM, String.format("RDM %s to %s, parameter 0x%04X: %s after %d tries",
				iTx.getCommandClass() == ArtnetRDMMessage.kSetCommand ? "SET" : "GET",
				RDMDevice.uidText(iTx.GetDestUid()), iTx.getParamId(), iWhy, iTx.getRetryCount() + 1));
	}

	private static String text(ArtnetRDMMessage iMsg)
	{
		// trim also drops NUL padding and trailing spaces, since both are at or below ' '.
		return new String(iMsg.getParamDataBytes(iMsg.getParamDataLength()), StandardCharsets.US_ASCII).trim();
	}

	private void send(RDMDevice iDev, int iCommandClass, int iPid, byte[] iData)
	{
		ArtnetRDMMessage msg = new ArtnetRDMMessage(ArtnetRDMMessage.kRdmIdx);
		msg.fill(iDev.mUniverse, iDev.mUid, iCommandClass, iPid, iData);
		// This tracker handles the timeouts and replies of every request it sends.
		RDMComm.sendMessageWithReply(msg, this);
	}
}
