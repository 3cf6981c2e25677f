/*
 * Runs a JavaFX tool that monitors DMX sources and talks to devices over Art-Net and sACN on a
 * 10.66.x.x network, hosting a dashboard plus a set of tool windows. The constructor loads
 * preferences, builds panels and windows, opens the temp log and picks a network port and
 * broadcast address; start() then builds the menu and dashboard, initializes each window, requests
 * device info and calls processComm. processComm broadcasts a source request every second until a
 * settings reply arrives, while a background loop drains the mailbox filled by the socket threads
 * and posts each decoded packet to the FX thread, where trackers, panels and windows are updated.
 * Preferences act as shared state: a change listener restyles every registered scene and rebuilds
 * the dashboard panels. Log entries fan out to the log panel, log window, temp file and console.
 */
package beldalio;

import artnet.ArtnetInfoMessage;
import artnet.ArtnetMessage;
import artnet.ArtnetOpMessage;
import artnet.ArtnetRDMMessage;
import artnet.ArtnetRDMTODData;
import artnet.ArtnetSetupMessage;
import artnet.ArtnetSourceMessage;
import artnet.ArtnetStatusMessage;

import de.codecentric.centerdevice.MenuToolkit;

import miroLix.MiroLixWindow;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import rdm.RDMCategoryTracker;
import rdm.RDMComm;
import rdm.RDMDevice;
import rdm.RDMFixtureTracker;

public class BeldaLio extends Application
{
	static final String kAppName = "BeldaLio";
	/**
	 * Set by initPrefs in the constructor; every static helper that reads it relies on BeldaLio
	 * having been constructed first.
	 */
	public static Preferences mPrefs; //prefs store for app
	
	//the dashboard components
	DashSystemPanel mSystemPanel;
	DashSourcesPanel mSourcesPanel;
	static DashUniversePanel mUniversePanel;
	/**
	 * Static so the static addLogEntry can reach it; the constructor creates it before the first
	 * log entry posts a task that uses it.
	 */
	static DashLogPanel mLogPanel;
	DashRDMPanel mRDMPanel;

	DisplaySettingsStage mSettingsStage;			//for editing display preferences
		
	/**
	 * Static references used by static helpers such as addLogEntry and addStsMsgToLog; all are
	 * created in the constructor and initialized in start().
	 */
	public static MiroLixWindow mDmxWindow;
	public static LogWindow mLogWindow;
	public static ConfigWindow mConfigWindow;
	public static SourceWindow mSourceWindow;
	public static DimmerWindow mDimmerWindow;
	public static ShopWindow mShopWindow;
	public static UpdateWindow mUpdateWindow;
	public static RDMFixtureTableWindow mRDMFixtureWindow;

	/**
	 * Cleared by the first addLogEntry call; every later entry gets a leading newline in the panel
	 * and window text.
	 */
	private static boolean sFirstLogEntry = true;
	
	/**
	 * Fed by the receive loop with DMX from both Art-Net and sACN, only from tasks posted to the
	 * FX thread.
	 */
	private final UniverseTracker mUniverseTracker;
	private final SourceTracker mSourceTracker;
	/**
	 * Built with mSocket, so createSocket must run before it in the constructor.
	 */
	public static DeviceTracker mDeviceTracker;
	/**
	 * Unbound socket from createSocket, shared for sending by the device tracker, update window,
	 * RDM comm and the request timer; left null when createSocket catches an exception.
	 */
	public static DatagramSocket mSocket;

	/**
	 * appendTempLogFile turns each type into a four-character tag; kLogTypeDefault, kLogTypeRDM
	 * and kLogTypeRDMStsMsg are all written as "DF  ".
	 */
	public enum LogType {kLogTypeDefault, 
						kLogTypeError,
						kLogTypeOnline,
						kLogTypeOffline,
						kLogTypeDebug,
						kLogTypeEvents,
						kLogTypeRDM, 
						kLogTypeRDMStsMsg};

	/**
	 * Loaded once when the class initializes; the logos are scaled to fit 100 by 40 keeping their
	 * aspect ratio, and the lower bar shows the white one with the dark theme and the black one
	 * otherwise.
	 */
	private static final Image kImgSettings = new Image(BeldaLio.class.getResourceAsStream("resources/setting.png"));
	private static final ImageView kPrgLogoBlack = new ImageView(new Image(BeldaLio.class.getResourceAsStream("resources/PRGLogo.png"),
												100.0, 40.0, true, true));
	private static final ImageView kPrgLogoWhite = new ImageView(new Image(BeldaLio.class.getResourceAsStream("resources/PRGLogoWhite.png"),
												100.0, 40.0, true, true));
	
	/**
	 * Preference keys with their defaults; the listener in createDashboard reacts to
	 * kPrefDarkTheme, kPrefUnivFormatAlpha and the five panel-enable keys, and ignores the rest.
	 */
	public static final String kPrefsNodePath = "com.prg.preferences.BeldaLio";
	public static final String kPrefDarkTheme = "darkTheme";
	public static final boolean kPrefDarkThemeDefault = false;
	public static final String kPrefSystemEn = "systemEnabled";
	public static final boolean kPrefSystemEnDefault = true;
	public static final String kPrefSourcesEn = "sourcesEnabled";
	public static final boolean kPrefSourcesEnDefault = true;
	public static final String kPrefUnivsEn = "universesEnabled";
	public static final boolean kPrefUnivsEnDefault = true;
	public static final String kPrefLogEn = "logEnabled";
	public static final boolean kPrefLogEnDefault = true;
	public static final String kPrefRDMDashEn = "rdmDashEnabled";
	public static final boolean kPrefRDMDashEnDefault = true;
	public static final String kPrefUnivFormatAlpha = "univFormatAlpha";
	public static final boolean kPrefUnivFormatAlphaDefault = false;
	public static final String kPrefStatusColoring = "statusColorEnabled";
	public static final boolean kPrefStatusColoringDefault = true;
	/**
	 * Has no default constant: loadPreviousConfig reads a missing value as "" and then offers no
	 * file.
	 */
	public static final String kPrefConfigFile = "configFile";
	public static final String kPrefMergeLevel = "mergeLevel";
	public static final int kPrefMergeLevelDefault = 0;
	public static final String kPrefEthernetOutput = "ethernetOutput";
	public static final int kPrefEthernetOutputDefault = 0;
	public static final String kPrefBacklight = "backlight";
	public static final int kPrefBacklightDefault = 0;
	public static final String kPrefConfigIP = "configIP";
	public static final boolean kPrefConfigIPDefault = true;
	public static final String kPrefConfigType = "configType";
	public static final boolean kPrefConfigTypeDefault = true;
	public static final String kPrefConfigBreakouts = "configBreakouts";
	public static final boolean kPrefConfigBreakoutsDefault = true;
	public static final String kPrefConfigVersion = "configVersion";
	public static final boolean kPrefConfigVersionDefault = true;
	public static final String kPrefConfigRackInputs = "configRackInputs";
	public static final boolean kPrefConfigRackInputsDefault = false;
	public static final String kPrefConfigDirection = "configDirection";
	public static final boolean kPrefConfigDirectionDefault = true;
	public static final String kPrefConfigSource = "configSource";
	public static final boolean kPrefConfigSourceDefault = false;
	public static final String kPrefAskOnExit = "askOnExit";
	public static final boolean kPrefAskOnExitDefault = true;

	/**
	 * start() adds the dashboard scene and each window's scene here, and the kPrefDarkTheme
	 * listener replaces the stylesheet on each of them.
	 */
	private final List<Scene> myScenes = new ArrayList<>();
	/**
	 * Stylesheet URL of the current theme, chosen in initPrefs and switched by the theme listener;
	 * alerts and menu bars add it when they are built.
	 */
	public static String myCss;
	public static String kDefaultCssName = "S400Tools.css";
	/**
	 * Resolved from class resources at construction; myCss is compared against kDarkCss to decide
	 * which logo to show.
	 */
	public final String kDarkCss = getClass().getResource("S400ToolsDark.css").toExternalForm();
	public final String kDefaultCss = getClass().getResource(kDefaultCssName).toExternalForm();
	
	//for network communication and thread communication
	private static final Mailbox mInbox = new Mailbox(); 
	/**
	 * Shared by the Art-Net and sACN socket threads, which put items in, and the receive loop in
	 * processComm, which takes them out with pend().
	 */
	private static final int kMaxBufferSize = 1000;
	/**
	 * Interfaces whose first two address bytes equal the first two bytes of this address are
	 * treated as being on the 10.66 network.
	 */
	public static final String kS400NetAddress  = "10.66.255.255";
	//address used when no 10.66 port is found, BELDALIO_BROADCAST in the environment replaces it
	static final String kFallbackAddress = System.getenv().getOrDefault("BELDALIO_BROADCAST", "255.255.255.255");
	/**
	 * Target of broadcast requests: kS400NetAddress when a 10.66 port is in use, kFallbackAddress
	 * otherwise; set by createSocket and by the port dialog.
	 */
	public static String mBroadcastAddress = null;
	public static String mMulticastAddress = null;
	/**
	 * Address literal of the chosen port without the leading slash of InetAddress.toString(); the
	 * receive loop drops RDM packets coming from it.
	 */
	public static String mMyInterface;
	/**
	 * Dotted mask derived from the prefix length, "?" for lengths other than 8, 16 or 24, and null
	 * after a non-10.66 port is picked.
	 */
	public static String mMySubnetMask;
	/**
	 * IPv4 addresses outside 10.66 collected by createSocket, each stored once.
	 */
	private List<InetAddress> mIPAddressList;
	/**
	 * Address of the 10.66 port, or null when none is in use; createDashboard then shows a warning
	 * and a different version label.
	 */
	private static InetAddress myInetAddr;
	
	/**
	 * Shown as major.minor.release in the startup log line and the dashboard label.
	 */
	public static final int kMajorVersion = 6;
	public static final int kMinorVersion = 0;
	public static final int kReleaseVersion = 9;
	
	/**
	 * Set by the first source or setup reply; once true the timer stops rebroadcasting requests.
	 */
	private boolean mSettingsReceived = false;
	/**
	 * One message is reused for every request, so the takeover flag has to be cleared again after
	 * each unicast send.
	 */
	ArtnetSourceMessage mReqSourceMsg;
	/**
	 * Counts timer ticks since processComm started; ticks past 10 switch from broadcast to the
	 * unicast takeover request.
	 */
	int mRequestCount;

	/**
	 * The dashboard window is resized by the panel listener and serves as owner of the config file
	 * dialogs.
	 */
	static Scene mDashboardScene;
	VBox mRootVBox;
	
	private static File mTempLogFile;

	/**
	 * Read by isRDMActiveUniv; while false, every universe is reported as RDM-inactive.
	 */
	private static boolean mIsRDMEnabled;  //toggle for visibility of rdm UI components
	
	private static RDMCategoryTracker mRDMCategoryTracker;
	private static RDMFixtureTracker mFixtureTracker;
	
	/**
	 * Labels of the form "display name:  (address)" in enumeration order, shown in the port combo
	 * box; mNetIFAltsMap maps each label back to its InterfaceAddress.
	 */
	private final ArrayList<String> mNetIFAlts = new ArrayList<>();  //for user selectable port addresses
	private final HashMap<String, InterfaceAddress> mNetIFAltsMap = new HashMap<>();
	/**
	 * Replaced by a new receiver each time a different port is confirmed in the network dialog.
	 */
	private SocketThread sACNThread;
	
	public BeldaLio()
	{
		// Order matters: initPrefs sets mPrefs and myCss before anything reads them, and the log
		// panel and window must exist before addLogEntry posts tasks that use them.
		initPrefs();
		mRDMCategoryTracker = new RDMCategoryTracker();
		mFixtureTracker = new RDMFixtureTracker();
		mSystemPanel = new DashSystemPanel();
		mSourcesPanel = new DashSourcesPanel();
		mUniversePanel = new DashUniversePanel();
		mLogPanel = new DashLogPanel();
		mRDMPanel = new DashRDMPanel();
		mSettingsStage = new DisplaySettingsStage();
		
		mDmxWindow = new MiroLixWindow();
		mLogWindow = new LogWindow();
		mConfigWindow = new ConfigWindow();
		mSourceWindow = new SourceWindow();
		mDimmerWindow = new DimmerWindow();
		mShopWindow = new ShopWindow();
		mUpdateWindow = new UpdateWindow();
		mRDMFixtureWindow = new RDMFixtureTableWindow();
		
		//set temp log file before create socket, so errors there are recorded
		createTempLogFile();
		addLogEntry(LogType.kLogTypeDefault,"S400 Tools FX Startup, Version: " + kMajorVersion + "." + kMinorVersion + "." + kReleaseVersion);
		addLogEntry(LogType.kLogTypeDefault,"Java Version: " + System.getProperty("java.version"));
		createSocket();
		mUniverseTracker = new UniverseTracker();
		mSourceTracker = new SourceTracker();
		mDeviceTracker = new DeviceTracker(mSocket);
	}
		
	@Override
	public void start(Stage primaryStage)
	{
		//load config file restore preference
		loadPreviousConfig();
		
		// create root vbox
		mRootVBox = new VBox(0);
		
		//build menu
		createMenu();
				
		// build the dashboard
		createDashboard();

		//configure main stage
		primaryStage.setTitle("S400 Tools FX");
		primaryStage.setScene(mDashboardScene);
		primaryStage.setResizable(false);
		primaryStage.show();
		myScenes.add(mDashboardScene);

		// Windows are initialized after the dashboard is visible, and each scene goes into
		// myScenes so theme changes reach it.
		mDmxWindow.initialize();
		myScenes.add(mDmxWindow.myScene);
		mLogWindow.initialize();
		myScenes.add(mLogWindow.myScene);
		mConfigWindow.initialize();
		myScenes.add(mConfigWindow.myScene);
		mSourceWindow.initialize();
		myScenes.add(mSourceWindow.myScene);
		mDimmerWindow.initialize();
		myScenes.add(mDimmerWindow.myScene);
		mShopWindow.initialize();
		myScenes.add(mShopWindow.myScene);
		mUpdateWindow.initialize(mSocket);
		myScenes.add(mUpdateWindow.myScene);
		mRDMFixtureWindow.initialize();
		myScenes.add(mRDMFixtureWindow.myScene);
	
		// Unless the prompt is switched off, closing asks first; Cancel consumes the event so the
		// window stays open, while OK, or no prompt at all, runs performOnClose, which ends the
		// JVM.
		primaryStage.setOnCloseRequest(event -> {
			if (mPrefs.getBoolean(kPrefAskOnExit, true))
			{
				Alert alert = createAlertWithOptOut(AlertType.CONFIRMATION, "Confirm Quit",
								"Quit S400 Tools?", null, "Prompt on exit", param -> mPrefs.putBoolean(kPrefAskOnExit, !param), ButtonType.OK, ButtonType.CANCEL);
			
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == ButtonType.OK)
				{
					performOnClose();
				}
				else
				{
					System.out.println("consume event!!!");
					event.consume();
				}
			}
			else 
			{
				performOnClose();
			}
		});
		// Device info is requested first; processComm then starts the settings requests and the
		// receiver threads.
		mDeviceTracker.requestInfo();
		processComm();
	}

	@Override
	public void stop()
	{
		// JavaFX calls stop when the application ends; it runs the same shutdown as the close
		// request.
		System.out.println("got a stop!!");
		performOnClose();
	}

	private void performOnClose()
	{	
		// Identification is stopped and category data saved before System.exit, because exit ends
		// every thread and triggers deletion of the temp log file.
		System.out.println("performOnClose");
		
		//turn off any fixture identifying, if on
		stopRDMIdentifying();
		//save captured general category attributes, if any
		mRDMCategoryTracker.saveToDatabase();
		// close the settings window
		mSettingsStage.close();		
		//remove temp log file by exiting jvm
		System.exit(0);
	}
	
	public static Alert createAlertWithOptOut(AlertType type, String title, String headerText,
			String message, String optOutMessage, Consumer<Boolean> optOutAction,
			ButtonType... buttonTypes) 
	{
		// The checkbox sits in the details-button slot of the dialog pane, which is shown only
		// when expandable content is set, hence the empty Group and setExpanded. It starts
		// checked, and toggling it passes the unchecked state to optOutAction: in the quit dialog,
		// unchecking calls accept(true), the caller stores askOnExit = false and the next close
		// asks nothing. The graphic is read before the pane is replaced and restored afterwards.
		Alert alert = new Alert(type);
		// Need to force the alert to layout in order to grab the graphic,
		// as we are replacing the dialog pane.
		alert.getDialogPane().applyCss();
		Node graphic = alert.getDialogPane().getGraphic();
		alert.setDialogPane(new DialogPane() {
			@Override
			protected Node createDetailsButton() 
			{
				CheckBox optOut = new CheckBox();
				optOut.setSelected(true);
				optOut.setText(optOutMessage);
				optOut.setOnAction(e -> optOutAction.accept(!optOut.isSelected()));
				return optOut;
			}
		});
		alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
		alert.getDialogPane().setContentText(message);
		// Fool the dialog into thinking there is some expandable content
		// a Group won't take up any space if it has no children
		alert.getDialogPane().setExpandableContent(new Group());
		alert.getDialogPane().setExpanded(true);
		// Reset the dialog graphic using the default style
		alert.getDialogPane().setGraphic(graphic);
		alert.getDialogPane().getStylesheets().add(myCss);
		alert.setTitle(title);
		alert.setHeaderText(headerText);
		return alert;
	}
		
	private void initPrefs()
	{
		try
		{
			// On first run the node is missing, so it is created and filled with defaults; later
			// runs use the stored values.
			Preferences prefsRoot = Preferences.userRoot();
			if (!prefsRoot.nodeExists(kPrefsNodePath))
			{
				mPrefs = prefsRoot.node(kPrefsNodePath);
				resetPrefs();
			}
			else 
			{
				mPrefs = prefsRoot.node(kPrefsNodePath);
			}
		} catch (BackingStoreException ex)
		{
			Logger.getLogger(BeldaLio.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		//check for dark theme and set css reference
		boolean isDarkTheme = mPrefs.getBoolean(kPrefDarkTheme, kPrefDarkThemeDefault);
		// myCss must be set here, before any panel, window or alert adds it.
		myCss = isDarkTheme ? kDarkCss : kDefaultCss;
	}
	
	public static void resetPrefs()
	{
		// Writes defaults only for the listed boolean keys; kPrefDarkTheme, kPrefConfigFile and
		// the integer keys keep their values. Each put reaches the listener from createDashboard
		// once it is registered, so a reset also rebuilds the dashboard panels. Nothing is written
		// when the node is absent.
		try
		{
			Preferences prefsRoot = Preferences.userRoot();
			if (prefsRoot.nodeExists(kPrefsNodePath))
			{
				mPrefs.putBoolean(kPrefUnivFormatAlpha, kPrefUnivFormatAlphaDefault);
				mPrefs.putBoolean(kPrefAskOnExit, kPrefAskOnExitDefault);
				mPrefs.putBoolean(kPrefSystemEn, kPrefSystemEnDefault);
				mPrefs.putBoolean(kPrefSourcesEn, kPrefSourcesEnDefault);
				mPrefs.putBoolean(kPrefUnivsEn, kPrefUnivsEnDefault);
				mPrefs.putBoolean(kPrefLogEn, kPrefLogEnDefault);
				mPrefs.putBoolean(kPrefRDMDashEn, kPrefRDMDashEnDefault);
				mPrefs.putBoolean(kPrefStatusColoring, kPrefStatusColoringDefault);
				mPrefs.putBoolean(kPrefConfigIP, kPrefConfigIPDefault);
				mPrefs.putBoolean(kPrefConfigType, kPrefConfigTypeDefault);
				mPrefs.putBoolean(kPrefConfigBreakouts, kPrefConfigBreakoutsDefault);
				mPrefs.putBoolean(kPrefConfigVersion, kPrefConfigVersionDefault);
				mPrefs.putBoolean(kPrefConfigRackInputs, kPrefConfigRackInputsDefault);
				mPrefs.putBoolean(kPrefConfigDirection, kPrefConfigDirectionDefault);
				mPrefs.putBoolean(kPrefConfigSource, kPrefConfigSourceDefault);
			
				addLogEntry(LogType.kLogTypeDefault,"Reset preferences");
			}
		} catch (BackingStoreException ex)
		{
			Logger.getLogger(BeldaLio.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	private void createDashboard()
	{
		// create the settings button bar
		// bar with version info, settings button, and logo
		BorderPane lowerBar = new BorderPane();
		lowerBar.setPadding(new Insets(5,5,5,5));

		final Label version;
		if (myInetAddr != null)
		{
			version = new Label("Version "+ kMajorVersion + "." + kMinorVersion+ "." + kReleaseVersion + "\n"
					+ myInetAddr.toString().substring(1) + " (" + mMySubnetMask + ")");
		}
		else  
		{
			// Shown modally before the dashboard is built, so startup waits for it to be
			// dismissed.
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle("Network Configuration Warning");
			alert.setHeaderText("No 10.66.X.X port identified. Please reconfigure your network\nport in order to communicate with Series 400 equipment.");
			alert.getDialogPane().getStylesheets().add(BeldaLio.myCss);
			alert.showAndWait();
			
			version = new Label("Version "+ kMajorVersion + "." + kMinorVersion+ "." + kReleaseVersion + "\n"
					+ "no 10.66 port identified");
		}

		// Preselects the first listed port, which need not be the port currently in use.
		final ComboBox<String> netIFBox = new ComboBox(FXCollections.observableArrayList(mNetIFAlts));
		netIFBox.getSelectionModel().selectFirst();
		
		// Clicking the label opens a port chooser that puts the combo box in the details-button
		// slot, the same way as createAlertWithOptOut.
		version.setOnMouseClicked((event) -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.getDialogPane().applyCss();
			Node graphic = alert.getDialogPane().getGraphic();

			alert.setDialogPane(new DialogPane() 
			{
				@Override
				protected Node createDetailsButton() 
				{
					return netIFBox;
				}
			});
			alert.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			alert.getDialogPane().setExpandableContent(new Group());
			alert.getDialogPane().setExpanded(true);
			
			alert.getDialogPane().setGraphic(graphic);
			alert.setTitle("Network Configuration");
			alert.setHeaderText("Select network port below.");
			alert.setContentText("Note: Series 400 Configuration is only available on 10.66.X.X port.");
						
			Button b = (Button)alert.getDialogPane().lookupButton(ButtonType.OK);
			b.setOnAction(actionEvent ->
			{
				// The chosen label maps back to its InterfaceAddress; choosing the port already in
				// use returns without changing anything.
				String ifSelection = netIFBox.getSelectionModel().getSelectedItem();
				InterfaceAddress iaddr = mNetIFAltsMap.get(ifSelection);
				InetAddress addr = iaddr.getAddress();
				
				//dont do anything if same interface is selected
				if (mMyInterface!=null)
				{
					if (mMyInterface.equals(addr.toString().substring(1)))
						return;
				}

				mMyInterface = addr.toString().substring(1);
				try
				{
					//check if this an S400 net address
					byte[] aRaw = addr.getAddress();
					byte[] s400Raw = InetAddress.getByName(kS400NetAddress).getAddress();

					if ((aRaw[0] == s400Raw[0]) && (aRaw[1] == s400Raw[1]))
					{
						//store the S400 inet address for normal use
						myInetAddr = addr;
					
						int prefixLength = iaddr.getNetworkPrefixLength();
						switch (prefixLength)
						{
							case 8: 
							{
								mMySubnetMask = "255.0.0.0";
								break;
							}
							case 16:
							{
								mMySubnetMask = "255.255.0.0";
								break;
							}
							case 24:
							{
								mMySubnetMask = "255.255.255.0";
								break;
							}
							default:
							{
								mMySubnetMask = "?";
								break;
							}
						}
						mBroadcastAddress = kS400NetAddress;
						addLogEntry(LogType.kLogTypeDefault,"Using S400 interface: " + ifSelection + ", subnet mask: " + mMySubnetMask);
						version.setText("Version "+ kMajorVersion + "." + kMinorVersion+ "." + kReleaseVersion + "\n"
										+ mMyInterface + " (" + mMySubnetMask + ")");
					}
					else  //didnt find a standard S400 address
					{
						//clear the S400 address information
						myInetAddr = null;
						mMySubnetMask = null;
						mBroadcastAddress = kFallbackAddress;
						addLogEntry(LogType.kLogTypeDefault,"Using interface: " + ifSelection);
						version.setText("Version "+ kMajorVersion + "." + kMinorVersion+ "." + kReleaseVersion + "\n"
								+ mMyInterface + " (no S400 configuration available)");
					}
				} catch (UnknownHostException ex)
				{
					Logger.getLogger(BeldaLio.class.getName()).log(Level.SEVERE, null, ex);
				}
				//restart SACN receiving with new configuration 
				sACNThread.close();
				//start a new socket thread to receive packets from SACN devices
				sACNThread = new SocketThread(mInbox, 5568, true, 0, 64);
				sACNThread.start();
			});
			alert.show();
		});
		
		version.setAlignment(Pos.BOTTOM_LEFT);
		lowerBar.setCenter(version);
		
		// setup logo based on current theme
		if (myCss == null ? kDarkCss == null : myCss.equals(kDarkCss))
		{
			lowerBar.setLeft(kPrgLogoWhite);
		} else
		{
			lowerBar.setLeft(kPrgLogoBlack);
		}
		
		ImageView imageView = new ImageView(kImgSettings);
		Button settingsButton = new Button("", imageView);
		lowerBar.setRight(settingsButton);
		
		// add panels depending on current preference settings for each
		// setup dashboard root pane
		double height = lowerBar.prefHeight(-1) + mRootVBox.prefHeight(-1);	//bar and embedded menu, if any
		// Panels are stacked in a fixed order (system, sources, universes, RDM, log) and the scene
		// height is the bar, any embedded menu and the preferred heights of the enabled panels.
		if (mPrefs.getBoolean(kPrefSystemEn, kPrefSystemEnDefault))
		{
			mRootVBox.getChildren().add(mSystemPanel);
			height += mSystemPanel.getPrefHeight();
		}
		if (mPrefs.getBoolean(kPrefSourcesEn, kPrefSourcesEnDefault))
		{
			mRootVBox.getChildren().add(mSourcesPanel);
			height += mSourcesPanel.getPrefHeight();
		} 
		if (mPrefs.getBoolean(kPrefUnivsEn, kPrefUnivsEnDefault))
		{
			mRootVBox.getChildren().add(mUniversePanel);
			height += mUniversePanel.getPrefHeight();
		}
		if (mPrefs.getBoolean(kPrefRDMDashEn, kPrefRDMDashEnDefault))
		{
			mRootVBox.getChildren().add(mRDMPanel);
			height += mRDMPanel.getPrefHeight();
		}
		if (mPrefs.getBoolean(kPrefLogEn, kPrefLogEnDefault))
		{
			mRootVBox.getChildren().add(mLogPanel);
			height += mLogPanel.getPrefHeight();
		}
		// add button bar
		mRootVBox.getChildren().add(lowerBar);
		mRootVBox.setAlignment(Pos.CENTER);
		
		mDashboardScene = new Scene(mRootVBox, 600, height);	//create dashboard
		mDashboardScene.getStylesheets().add(myCss);	//add css to dashboard
				
		//add preference listener for every preferences change made
		//including changes to css, and whether each dashboard pane is displayed
		PreferenceChangeListener prefCL = (PreferenceChangeEvent e) -> {
			// Preference events arrive off the FX thread, so each case posts its work with
			// Platform.runLater.
			switch (e.getKey())
			{
				case kPrefDarkTheme:	//change css and set dashboard logo
				{
					Platform.runLater(() -> {						
						// The new value is the boolean's string form, so only "true" picks the
						// dark sheet.
						if (e.getNewValue().equals("true"))
						{
							myCss = kDarkCss;
						} else
						{
							myCss = kDefaultCss;
						}
						// reset dashboard logo
						if (myCss == null ? kDarkCss == null : myCss.equals(kDarkCss))
						{
							lowerBar.setLeft(kPrgLogoWhite);
						} else
						{
							lowerBar.setLeft(kPrgLogoBlack);
						}							
						// update child windows css, with current theme
						for (Scene theScene: myScenes)
						{
							theScene.getStylesheets().clear();
							theScene.getStylesheets().add(myCss);
						}
					});
					break;
				}
				case kPrefSystemEn:			//show or hide dashboard component
				case kPrefSourcesEn:
				case kPrefUnivsEn:
				case kPrefLogEn:
				case kPrefRDMDashEn:
				{
					Platform.runLater(() -> {
						// Removes children from nextIdx up to but not including the last one, the
						// lower bar, and re-adds the enabled panels in the first build's order;
						// with an embedded menu and four panels there are 6 children, remove(1, 5)
						// leaves the menu and the bar.
						int lastDashboardIdx = mRootVBox.getChildren().size() - 1;
						//an embedded menu bar stays at the top
						int nextIdx = (mRootVBox.getChildren().get(0) instanceof MenuBar) ? 1 : 0;
						mRootVBox.getChildren().remove(nextIdx, lastDashboardIdx);
						// Height restarts from the bar, a fixed 30 and the menu bar height when
						// one is embedded, then each enabled panel adds its own.
						double newHeight = lowerBar.prefHeight(-1) + 30 + nextIdx * mRootVBox.getChildren().get(0).prefHeight(-1);
						if (mPrefs.getBoolean(kPrefSystemEn, kPrefSystemEnDefault))
						{
							mRootVBox.getChildren().add(nextIdx++, mSystemPanel);
							newHeight += mSystemPanel.getPrefHeight();
						} 
						if (mPrefs.getBoolean(kPrefSourcesEn, kPrefSourcesEnDefault))
						{
							mRootVBox.getChildren().add(nextIdx++, mSourcesPanel);
							newHeight += mSourcesPanel.getPrefHeight();
						} 
						if (mPrefs.getBoolean(kPrefUnivsEn, kPrefUnivsEnDefault))
						{
							mRootVBox.getChildren().add(nextIdx++, mUniversePanel);
							newHeight += mUniversePanel.getPrefHeight();
						} 
						if (mPrefs.getBoolean(kPrefRDMDashEn, kPrefRDMDashEnDefault))
						{
							mRootVBox.getChildren().add(nextIdx++, mRDMPanel);
							newHeight += mRDMPanel.getPrefHeight();
						} 
						if (mPrefs.getBoolean(kPrefLogEn, kPrefLogEnDefault))						
						{
							mRootVBox.getChildren().add(nextIdx++, mLogPanel);
							newHeight += mLogPanel.getPrefHeight();
						} 
						//move button bar to the end and resize dashboard window
						mRootVBox.getChildren().remove(lowerBar);
						mRootVBox.getChildren().add(lowerBar);
						mDashboardScene.getWindow().setHeight(newHeight);
						
					});
					break;
				}
				case kPrefUnivFormatAlpha:
				{
					//update universe display format on monitor and fixture table window
					Platform.runLater(() -> {
						// Both windows redraw universe numbers after the tracker switches format.
						mUniverseTracker.setUniverseDisplayTypeAlpha(mPrefs.getBoolean(kPrefUnivFormatAlpha, kPrefUnivFormatAlphaDefault));
						mDmxWindow.refreshUniverseDisplay();
						mRDMFixtureWindow.refreshUniverseDisplay();
					});
					break;
				}
				default:
					break;
			}
		};
		// mPrefs keeps this listener, so changes from the settings stage or resetPrefs trigger the
		// same updates.
		mPrefs.addPreferenceChangeListener(prefCL);
		
		//define action event for settings button
		settingsButton.setOnAction((event) -> {
			mSettingsStage.show();
			mSettingsStage.toFront();
		});
	}
		
	private void createMenu()
	{
		// create the main menu and add the submenus and menu items
		MenuBar bar = new MenuBar();
		Menu appMenu = new Menu(kAppName);
		MenuItem prefsItem = new MenuItem("Preferences...");
		prefsItem.setOnAction((event) -> {
			mSettingsStage.show();
			mSettingsStage.toFront();
		});
		Menu fileMenu = new Menu("File");
		MenuItem openItem = new MenuItem("Load Config...");
		openItem.setOnAction((event) -> {
			loadConfigFile(mDashboardScene.getWindow());
		});
		MenuItem saveItem = new MenuItem("Save Config...");
		saveItem.setOnAction((event) -> {
			saveConfigFile(mDashboardScene.getWindow());
		});

		MenuItem importItem = new MenuItem("Import CSV");
		importItem.setOnAction((event) -> {
			mConfigWindow.importCSV();
		});

		MenuItem exportItem = new MenuItem("Export CSV");
		exportItem.setOnAction((event) -> {
			mConfigWindow.exportCSV();
		});

		MenuItem exportLogItem = new MenuItem("Export Log");
		exportLogItem.setOnAction((event)  ->
		{
			FileChooser chooseFile = new FileChooser();
			chooseFile.getExtensionFilters().add(new ExtensionFilter("text", "*.txt"));
			chooseFile.setTitle("Export Log File");
			// The DMX monitor window owns the dialog; the temp log is copied as is, tags and
			// timestamps included.
			File logFile = chooseFile.showSaveDialog(mDmxWindow);
			if (logFile != null)
			{
				try
				{
					//the save dialog already confirmed replacing an existing file
					Files.copy(mTempLogFile.toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException e)
				{
					System.err.println("Save log file error: " + e);
				}
			}
		});
		Menu toolsMenu = new Menu("Tools");
		// Accelerators are Meta with digits 1 to 8, in the order the items appear in the tools
		// menu; each item shows its window and brings it to the front.
		MenuItem logItem = new MenuItem("System Log");
		logItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT4, KeyCombination.META_DOWN));
		logItem.setOnAction((event) -> {
			mLogWindow.show();
			mLogWindow.toFront();
		});
		MenuItem dmxItem = new MenuItem("Dmx Monitor");
		dmxItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.META_DOWN));
		dmxItem.setOnAction((event) -> {
			mDmxWindow.show();
			mDmxWindow.toFront();
		});
		MenuItem configItem = new MenuItem("Configuration");
		configItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.META_DOWN));
		configItem.setOnAction((event) -> {
			mConfigWindow.show();
			mConfigWindow.toFront();
		});
		MenuItem sourceItem = new MenuItem("Sources");
		sourceItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.META_DOWN));
		sourceItem.setOnAction((event) -> {
			mSourceWindow.show();
			mSourceWindow.toFront();
		});
		MenuItem dimmerItem = new MenuItem("Dimmer Check");
		dimmerItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT5, KeyCombination.META_DOWN));
		dimmerItem.setOnAction((event) -> {
			mDimmerWindow.show();
			mDimmerWindow.toFront();
		});
		MenuItem updateItem = new MenuItem("Software Update");
		updateItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT6, KeyCombination.META_DOWN));
		updateItem.setOnAction((event) -> {
			mUpdateWindow.show();
			mUpdateWindow.toFront();
		});
		
		MenuItem rdmItem = new MenuItem("RDM Fixtures");
		rdmItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT7, KeyCombination.META_DOWN));
		rdmItem.setOnAction((event) -> {
			mRDMFixtureWindow.show();
			mRDMFixtureWindow.toFront();
		});
		
		MenuItem shopItem = new MenuItem("Shop Test");
		shopItem.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT8, KeyCombination.META_DOWN));
		shopItem.setOnAction((event) -> {
			mShopWindow.show();
			mShopWindow.toFront();
		});
		
		toolsMenu.getItems().addAll(configItem, sourceItem, dmxItem, logItem, dimmerItem, updateItem, rdmItem, shopItem);
		
		Menu helpMenu = new Menu("Help");
		helpMenu.getItems().addAll(new MenuItem("TBD")); //placeholder help menu content

		MenuToolkit tk = MenuToolkit.toolkit();
		if (tk != null)
		{
			appMenu.getItems().addAll(prefsItem, 
						new SeparatorMenuItem(), 
						tk.createHideMenuItem(kAppName),
						tk.createHideOthersMenuItem(),
						tk.createUnhideAllMenuItem(), 
						new SeparatorMenuItem(),
						tk.createQuitMenuItem(kAppName));

			tk.setApplicationMenu(appMenu);

			fileMenu.getItems().addAll(openItem, saveItem, 
					new SeparatorMenuItem(), 
					tk.createCloseWindowMenuItem(),
					new SeparatorMenuItem(),
					importItem, exportItem, 
					new SeparatorMenuItem(),
					exportLogItem);

			Menu windowMenu = new Menu("Window");
			windowMenu.getItems().addAll(tk.createMinimizeMenuItem(), tk.createZoomMenuItem(),
					tk.createCycleWindowsItem(), 
					new SeparatorMenuItem(),
					tk.createBringAllToFrontItem()
					);

			bar.getMenus().addAll(appMenu, fileMenu, toolsMenu, windowMenu, helpMenu);
			tk.autoAddWindowMenuItems(windowMenu);
			tk.setGlobalMenuBar(bar);

		}
		else
		{
			//no global menu so create embedded instead with only some menus
			appMenu.getItems().addAll(prefsItem);

			fileMenu.getItems().addAll(openItem, saveItem, 
					new SeparatorMenuItem(),
					importItem, exportItem, 
					new SeparatorMenuItem(),
					exportLogItem);
			bar.getStylesheets().add(myCss);
			bar.getMenus().addAll(appMenu, fileMenu, toolsMenu, helpMenu);
			mRootVBox.getChildren().addAll(bar);
		}
	}
	
	private void loadPreviousConfig()
	{
		// get config preference and offer to open that config file
		String configName = mPrefs.get(kPrefConfigFile, "");
		// An empty or missing stored path skips the dialog.
		if (configName.length() == 0)
			return;
		
		File configFile = new File(configName);
		
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Restore");
		alert.setHeaderText("Open Previous Configuration File?");
		alert.setContentText(configFile.getName());
		alert.getDialogPane().getStylesheets().add(myCss);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK)
		{
			loadConfigData(configFile);
		}
		else 
		{
			// Declining clears the stored path, so the question is not asked at the next launch.
			mPrefs.put(kPrefConfigFile, "");
		}
	}
	
	static void loadConfigFile(Window iWindow)
	{
		//prompt user for config file to read
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Configuration");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("Config", "*.s4x"));
		File file = fileChooser.showOpenDialog(iWindow);

		if (file != null)
		{
			//store last file opened in preferences
			mPrefs.put(kPrefConfigFile, file.getAbsolutePath());
			loadConfigData(file);
		}
	}
	
	static void loadConfigData(File iFile)
	{		
		//remove any existing config before loading new one
		SourceTracker.removeConfig();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(iFile)))
		{
			Object item;
			// Reads objects until the stream ends, which surfaces as EOFException and ends the
			// loop silently; S400Device items go to DeviceTracker, DmxSource items to
			// SourceTracker, and any other type is skipped.
			while ((item = in.readObject()) != null) 
			{
				if (item instanceof S400Device) 
				{
					S400Device inDevice = (S400Device)item;
					DeviceTracker.loadConfigDevice(inDevice);
				}
				else if (item instanceof DmxSource)
				{
					DmxSource inSource = (DmxSource)item;
					SourceTracker.loadConfigSource(inSource);
				}
			} 
		}
		catch (EOFException e)
		{}
		catch (ClassNotFoundException ex)
		{
			addLogEntry(LogType.kLogTypeError, "Load config " + iFile.getName() + ": Class not found Exception");
		}
		catch (FileNotFoundException ex)
		{
			System.out.println("loadConfigData: File not found exception");
		}
		catch (IOException ex)
		{
			addLogEntry(LogType.kLogTypeError, "Load config " + iFile.getName() + ": IO Exception");
		}
	}
	
	static void saveConfigFile(Window iWindow)
	{
		//prompt user for name and store last file saved in preferences
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Configuration");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("Config", "*.s4x"));

		File file = fileChooser.showSaveDialog(iWindow);

		if (file != null)
		{
			// Stored before writing, so the path is remembered even if the write fails.
			mPrefs.put(kPrefConfigFile, file.getAbsolutePath());
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
			{
				// Devices are written before sources; loadConfigData dispatches on each object's
				// type, and the counts go into the log line.
				int devCount = DeviceTracker.saveConfig(out);
				int srcCount = SourceTracker.saveConfig(out);	
				out.close();	
				
				addLogEntry(LogType.kLogTypeDefault,"Saved configuration: " + file.getName() + ", devices: " + devCount + "; sources: " + srcCount);
			}
			catch (FileNotFoundException ex)
			{
				System.out.println("FileNotFoundException in DeviceTracker.saveConfig");
			}
			catch (IOException ex)
			{
				System.out.println("IOException in DeviceTracker.saveConfig");
			}
		}
	}
	
	private void processComm()
	{
		mReqSourceMsg = new ArtnetSourceMessage(ArtnetSourceMessage.kOpSourceRequest);
		mReqSourceMsg.send(mSocket, mBroadcastAddress);
		System.err.println("request source");
		mRequestCount = 0;

		//this timer will send a message every second until settings are received
		Timeline activityTimer = new Timeline(new KeyFrame(Duration.millis(1000), event -> {
			mRequestCount++;
			if (mRequestCount > 10)
			{
				//after the request limit, try a unicast settings request with takeover if a rack is available
				if (DeviceTracker.getCountRI()>0)
				{
					InetAddress rackIP = DeviceTracker.getRackAddress();
					if (rackIP != null)
					{
						mReqSourceMsg.setTakeoverFlag(true);
						mReqSourceMsg.send(mSocket, mReqSourceMsg.mMsgSize, rackIP);
						//set back to normal without takeover flag
						mReqSourceMsg.setTakeoverFlag(false);
						System.err.println("send takeover to " + rackIP);
					}
				}
			}
			else if (!mSettingsReceived)
			{
				mReqSourceMsg.send(mSocket, mBroadcastAddress);
				System.err.println("request settings");
			}
		}));
		activityTimer.setCycleCount(Animation.INDEFINITE);
		// Posted with runLater, so play() runs on the FX thread after start() returns.
		Platform.runLater(() -> activityTimer.play());

		//start off a repeating thread to continuously check for incoming packets on the socket
		new Thread(() -> {
			//start a new socket thread to receive packets from ArtNet devices
			SocketThread artnetThread = new SocketThread(mInbox, ArtnetMessage.kArtnetPort, false, 0, 0);
			artnetThread.start();
			//start a new socket thread to receive packets from SACN devices
			sACNThread = new SocketThread(mInbox, 5568, true, 0, 64);
			sACNThread.start();

			// Shared mSocket; it is used only inside tasks posted to the FX thread.
			RDMComm rdmComm = new RDMComm(mSocket);
			
			// Loops with no exit, taking one mailbox item at a time; items without an address are
			// skipped, Art-Net packets are split by opcode and sACN packets are checked for
			// validity, and all decoding and updates are posted to the FX thread.
			while (true) {
				MailboxItem theItem = mInbox.pend();
				InetAddress lIpAddr = theItem.getAddress();
				if (lIpAddr != null)
				{
					if (theItem.isArtnet())
					{
						// The opcode is read from the raw packet bytes before any message object
						// is built.
						int lOpcode = ArtnetMessage.getMsgOpcode(theItem.mPacket.getData());
						switch (lOpcode)
						{
							// Both info-reply opcodes are parsed as the same message type.
							case ArtnetInfoMessage.kOpInfoReply:	//device info
							case ArtnetInfoMessage.kOpInfoReplyFOH:
								Platform.runLater(() ->
								{
									ArtnetInfoMessage infoMsg = new ArtnetInfoMessage(theItem.mPacket.getData(), theItem.mPacket.getLength());
									mDeviceTracker.addInfoMessage(lIpAddr, infoMsg);
								});
								break;
							case ArtnetStatusMessage.kOpStatusReply:	//device status
								Platform.runLater(() ->
								{
									ArtnetStatusMessage statusMsg = new ArtnetStatusMessage(theItem.mPacket.getData(), theItem.mPacket.getLength());
									mDeviceTracker.addStatus(lIpAddr, statusMsg);
								});
								break;
							case ArtnetSourceMessage.kOpSourceReply:	//source settings
								Platform.runLater(() ->
								{
									// Either a source or a setup reply marks settings received;
									// the timer is stopped in a further runLater.
									mSettingsReceived = true;
									//stop sending settings requests
									Platform.runLater(() -> activityTimer.stop());
									ArtnetSourceMessage msg = new ArtnetSourceMessage(theItem.mPacket.getData(), theItem.mPacket.getLength());
									System.err.println("received source, merge " + msg.getMergeSettingString());
									mSystemPanel.mMergeSetting.setText(msg.getMergeSettingString());
									mConfigWindow.processSourceMsg(msg);
								});
								break;
							case ArtnetSetupMessage.kOpSetupReply:	//setup settings
								Platform.runLater(() ->
								{
									mSettingsReceived = true;
									//stop sending settings requests
									Platform.runLater(() -> activityTimer.stop());
									ArtnetSetupMessage setupMsg = new ArtnetSetupMessage(theItem.mPacket.getData(), theItem.mPacket.getLength());
									mSystemPanel.mMergeSetting.setText(setupMsg.getMergeSettingString());
									mConfigWindow.processSetupMsg(setupMsg);
								});
								break;
							// Each DMX frame feeds the source tracker, the universe tracker and
							// the universe panel in that order; sACN frames below follow the same
							// path.
							case ArtnetOpMessage.kOpDmx:	//dmx data
								Platform.runLater(() ->
								{
									ArtnetOpMessage lMsg = new ArtnetOpMessage(theItem.mPacket.getData(), theItem.mPacket.getLength());
									mSourceTracker.newDmxMessage(lMsg, lIpAddr);
									mUniverseTracker.newDmxMessage(lMsg, lIpAddr);
									mUniversePanel.processData(lMsg);
								});
								break;
							case ArtnetRDMTODData.kOpTodData:	//rdm table of devices data
								Platform.runLater(() ->
								{
									//let rdm comm handle the rdm tod data return message
									//check data size from index 27 and create accordingly
									ArtnetRDMTODData todData = new ArtnetRDMTODData(theItem.mPacket.getData()[ArtnetRDMTODData.kUidCountIdx]);
									todData.copy(theItem.mPacket.getData(), theItem.mPacket.getLength());
									rdmComm.handleTODData(todData, theItem.mPacket.getAddress());
									mRDMPanel.showActivity();
								});
								break;
							case ArtnetRDMMessage.kOpRdm:	//rdm message
								Platform.runLater(() ->
								{
									//ignore messages sent from this interface
									if (!lIpAddr.toString().substring(1).equals(mMyInterface))
									{
										ArtnetRDMMessage rdmMsg = new ArtnetRDMMessage(theItem.mPacket.getLength());
										rdmMsg.copy(theItem.mPacket.getData(), theItem.mPacket.getLength());
										rdmComm.postResponse(rdmMsg);
										mRDMPanel.showActivity();
									}
								});
								break;
							default:
								break;
						}
					}
					else 
					{
						Platform.runLater(() ->
						{
							// sACN packets are parsed from the data array alone and dropped when
							// invalid.
							StreamingACNMessage lMsg = new StreamingACNMessage(theItem.mPacket.getData());
							if (lMsg.isValidsACNPacket())
							{
								mSourceTracker.newDmxMessage(lMsg, lIpAddr);
								mUniverseTracker.newDmxMessage(lMsg, lIpAddr);
								mUniversePanel.processData(lMsg);
							}
						});
					}
				}
			}
		}).start();
	}
	
	public static boolean isRDMEnabled() {return mIsRDMEnabled;}
	public static void setRDMEnabled(boolean iEnabled)
	{ 
		//all fixture tracker access depends on this enabled and present
		mIsRDMEnabled = iEnabled;
		mFixtureTracker.updateRDMEnabledStatus();
	}
	
	public static boolean isRDMActiveUniv(int iUniverse)
	{
		// Returns false whenever RDM is disabled, whatever DeviceTracker holds for the universe.
		if (isRDMEnabled())
			return DeviceTracker.isConfiguredUniverseActive(iUniverse);
		else
			return false;
	}
	
	public static void setRDMActiveUniv(int iUniverse, boolean iIsActive)
	{
		DeviceTracker.setConfiguredUniverseActive(iUniverse, iIsActive);
	}
	
	public static void setRDMActiveUnivs(List<ConfiguredOutputUniverse> iUnivs, boolean iIsActive)
	{
		// A null or empty list changes nothing.
		if ((iUnivs != null) && (!iUnivs.isEmpty()))
			for (ConfiguredOutputUniverse myUniv : iUnivs)
				DeviceTracker.setConfiguredUniverseActive(myUniv.mUniverse, iIsActive);
	}
	
	public static int getNumActiveRDMUnivs()
	{
		return DeviceTracker.getNumActiveRDMUnivs();
	}
	
	public static int getNumRDMFixtures()
	{
		return mFixtureTracker.getNumRDMDevices();
	}
	
	public static void setRDMStatusMonitoringEnabled(boolean iEnable)
	{
		mFixtureTracker.setRDMStatusMonitoringEnabled(iEnable);
	}
	
	public static boolean isRDMStatusMonitoringEnabled()
	{
		return RDMFixtureTracker.isRDMStatusMonitoringEnabled();
	}
	
	public static void setIncrementalDiscEnabled(boolean iEnable)
	{
		mFixtureTracker.setIncrementalDiscEnabled(iEnable);
	}
	
	public boolean isIncrementalDiscEnabled()
	{
		return mFixtureTracker.isIncrementalDiscEnabled();
	}
	
	public static void startRDMDiscovery()
	{
		//the start discovery will start full or incremental based on incremental enable	
		for (int i=0; i<RDMComm.kMaxNumArtnetUniverses; i++)
		{
			if (isRDMActiveUniv(i))
				addLogEntry(LogType.kLogTypeRDM, "Begin RDM discovery on universe " + i);
		}
		
		mFixtureTracker.startDiscovery();
	}	

	public static void clearAllRDMStatusMsgs()
	{
		mFixtureTracker.clearAllStatusMsgs();
	}
	
	public static boolean identifyRDMFixture(RDMDevice iDev)
	{
		return mFixtureTracker.identifyFixture(iDev);
	}
		
	public static void stopRDMIdentifying()
	{
		mFixtureTracker.stopIdentifying();
	}
	
	private void createTempLogFile()
	{
		//create the log file (probably not present in folder)
		try
		{
			mTempLogFile = new File("templog.txt");
			// Created in the working directory; deleteOnExit removes it when the JVM ends
			// normally, as performOnClose does through System.exit.
			mTempLogFile.deleteOnExit();
		}
		catch (Exception e)
		{
			System.err.println("Create temp log file error: " + e.getMessage());
		}

		//write first line to file (overwrites whatever might be there)
		try (BufferedWriter bufWrite = new BufferedWriter(new FileWriter(mTempLogFile))){
			bufWrite.write("S400 Tools FX Log File");
			bufWrite.newLine();
			bufWrite.newLine();
		}
		catch (Exception e)
		{
			System.err.println("Write temp log file error: " + e.getMessage());
		}
	}
	
	public static void addLogEntry(LogType iEntryType, String iEntry)
	{
		//this method should be called from any other function that wants to make a log entry
		//it calls the method for each item that is a destination for logging

		final String feed;
		// Callable from any thread, since all output is posted to the FX thread. Only the first
		// entry lacks a leading newline because the panel and window append text; the temp file
		// gets no feed since appendTempLogFile adds its own line break.
		if (sFirstLogEntry)
		{
			feed = "";
			sFirstLogEntry = false;
		}
		else 
		{
			feed = "\n";
		}

		// A new formatter for each call, since SimpleDateFormat is not thread-safe; the pattern is
		// MM/dd/yy HH:mm:ss followed by two spaces, and the time is taken when the posted task
		// runs.
		final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss  ");
		Platform.runLater(() -> {
			mLogPanel.addEntry(iEntryType, feed + dateFormat.format(new Date()) + iEntry);
			mLogWindow.addEntry(iEntryType, feed + dateFormat.format(new Date()) + iEntry);
			appendTempLogFile(iEntryType, "" + dateFormat.format(new Date()) + iEntry);
			System.out.println(iEntry);
		});
	}
	
	static void appendTempLogFile(LogType iEntryType, String iEntry)
	{
		// Opens the file in append mode for each entry and closes it, so nothing stays buffered;
		// an error entry is written as "ER  " followed by the timestamped text.
		try (BufferedWriter bufWrite = new BufferedWriter(new FileWriter(mTempLogFile, true))){

			String entryType;
			switch (iEntryType)
			{
				case kLogTypeError:
					entryType = "ER  ";
					break;
				case kLogTypeOnline:
					entryType = "ON  ";
					break;
				case kLogTypeOffline:
					entryType = "OF  ";
					break;
				case kLogTypeDebug:
					entryType = "DB  ";
					break;
				case kLogTypeEvents:
					entryType = "EV  ";
					break;
				default:
					entryType = "DF  ";
					break;
			}
			bufWrite.append(entryType + iEntry);
			bufWrite.newLine();
		}
		catch (IOException e){
			System.err.println("Add log entry file error: " + e.getMessage());
		}
	}
	
	public static void addStsMsgToLog(byte iSeverity, String iEntry, String iLogFilterID)
	{
		//this method should be called from any other function that wants to make a status message log entry
		final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss  ");
		// Status messages go only to the RDM fixture window and the console, not to the log panel
		// or temp file; one Date serves both the text and the filter entry.
		Platform.runLater(() -> {
			Date logDate = new Date();
			mRDMFixtureWindow.addEntry(iSeverity, dateFormat.format(logDate) + iEntry, logDate, iLogFilterID);
			System.out.println(iEntry);
		});
	}
	
	private void createSocket()
	{
        try
        {
			boolean foundS400Network = false;
			int s400Index = 0;
			byte[] s400Raw = InetAddress.getByName(kS400NetAddress).getAddress();
			List<String> netList = new ArrayList<>();
			int count = 0;
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets))	
			{
				List<InterfaceAddress> ifadr = netIf.getInterfaceAddresses();
				for (InterfaceAddress iaddr : ifadr)
				{
					System.out.println(iaddr);
					InetAddress addr = iaddr.getAddress();
					byte[] aRaw = addr.getAddress();
					String sAddr = addr.toString();
					if (sAddr.contains("."))
					{
						if (aRaw[0] != 127)
						{
							// netList and mNetIFAlts receive the same labels, so count indexes
							// both and s400Index picks the matching label for the log line.
							netList.add(netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")");
							mNetIFAlts.add(netList.get(count));
							mNetIFAltsMap.put(netList.get(count), iaddr);
							if ((aRaw[0] == s400Raw[0]) && (aRaw[1] == s400Raw[1]))
							{
								// When several addresses match, the last one found sets the
								// interface, address and mask.
								foundS400Network = true;
								mMyInterface = sAddr.substring(1);
								myInetAddr = addr;
								int prefixLength = iaddr.getNetworkPrefixLength();
								switch (prefixLength)
								{
									case 8: 
									{
										mMySubnetMask = "255.0.0.0";
										break;
									}
									case 16:
									{
										mMySubnetMask = "255.255.0.0";
										break;
									}
									case 24:
									{
										mMySubnetMask = "255.255.255.0";
										break;
									}
									default:
									{
										mMySubnetMask = "?";
										break;
									}
								}
								s400Index = count;
							}
							else 
							{
								if (mIPAddressList == null)
									mIPAddressList = new ArrayList<>(Arrays.asList(addr));
								else 
								{
									if (!mIPAddressList.contains(addr))
										mIPAddressList.add(addr);
								}
							}
							count++;
						}
					}
				}
			}
			if (foundS400Network)
			{
				//got the proper address
				addLogEntry(LogType.kLogTypeDefault,"Using S400 interface: " + netList.get(s400Index) + ", subnet mask: " + mMySubnetMask);
				mBroadcastAddress = kS400NetAddress;
			}
			else 
			{
				//didnt get proper address
				addLogEntry(LogType.kLogTypeDefault,"Multiple active network ports, none matching " + s400Raw[0] + "." + s400Raw[1] + ".X.X");
				mBroadcastAddress = kFallbackAddress;
			}
			//create unbound socket
			mSocket = new DatagramSocket(null);	
		}
        catch(SocketException e)
        {
            System.out.println("CreateSocket: socket exception");
        } 
		catch (UnknownHostException ex)
		{
			System.out.println("CreateSocket: unknown host exception");
		}
	}
	
	public static void main(String[] args) 
	{
		// launch constructs BeldaLio on the FX thread and then calls start().
		launch(args);
	}

	
	public static int GetCurrentSource()
	{
		//always reports source 0
		return 0;
	}
	
	public static int GetMergeStatus()
	{
		//always reports merge status 0
		return 0;
	}

	public static boolean IsDisplayAlpha()
	{
		//always reports numeric universe display
		return false;
	}
}
