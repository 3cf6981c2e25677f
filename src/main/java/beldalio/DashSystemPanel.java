/*
 * Builds a titled dashboard panel that shows, for five device groups, how many devices are online
 * and how many are known, plus a merge setting and Refresh and Configure buttons. The constructor
 * lays out the labels and starts a one-second Timeline whose ticks call checkDevices. checkDevices
 * reads each counter from DeviceTracker and compares it with the counts cached in this panel's
 * fields. Labels are rewritten only when either cached value differs, so the fields always hold
 * the values last shown.
 */
package beldalio;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class DashSystemPanel extends DashboardPanel
{
    /**
     * Online counts last shown for each group. They start at 0 to match the initial "0" label
     * text, so a tracker that reports 0 online and 0 total on the first tick causes no update.
     */
    private int mCountFOH    = 0;
    private int mCountRI     = 0;
    private int mCountBO     = 0;
    private int mCountNode 	= 0;
    private int mCountSNode 	= 0;
    
    /**
     * Total counts last shown. Together with the online counts they decide whether checkDevices
     * needs to touch the labels.
     */
    private int mCountFOHTotal      = 0;
    private int mCountRITotal       = 0;
    private int mCountBOTotal       = 0;
    private int mCountNodeTotal		= 0;
    private int mCountSNodeTotal 	= 0;

    /**
     * Labels for the online counts. Each one shares a row with the matching total label.
     */
    private final Label mFieldFOH;
    private final Label mFieldRI;
    private final Label mFieldBO;
    private final Label mFieldNode;
    private final Label mFieldSNode;

    /**
     * Labels for the totals. They stay empty while every known device of the group is online;
     * otherwise they show the total in parentheses.
     */
    private final Label mFieldFOHTotal;
    private final Label mFieldRITotal;
    private final Label mFieldBOTotal;
    private final Label mFieldNodeTotal;
    private final Label mFieldSNodeTotal;

    /**
     * Shown after "merge:" and starts as "disabled". It is public, and nothing in this class
     * changes its text after construction.
     */
    public final Label  mMergeSetting;

    DashSystemPanel()
    {
        super("System");

        mFieldFOH = new Label("0");
        mFieldFOH.setId("highlight-text");

        mFieldRI = new Label("0");
        mFieldRI.setId("highlight-text");

        mFieldBO = new Label("0");
        mFieldBO.setId("highlight-text");

        mFieldNode = new Label("0");
        mFieldNode.setId("highlight-text");
        
        mFieldSNode = new Label("0");
        mFieldSNode.setId("highlight-text");

        mFieldFOHTotal = new Label("");
        mFieldFOHTotal.setId("highlight-text");

        mFieldRITotal = new Label("");
        mFieldRITotal.setId("highlight-text");

        mFieldBOTotal = new Label("");
        mFieldBOTotal.setId("highlight-text");

        mFieldNodeTotal = new Label("");
        mFieldNodeTotal.setId("highlight-text");
        
        mFieldSNodeTotal = new Label("");
        mFieldSNodeTotal.setId("highlight-text");

        mMergeSetting = new Label("disabled");
        mMergeSetting.setId("highlight-text");

        // Every device column gets the same preferred width, and the online and total labels in a
        // column sit 4 pixels apart.
        int kDeviceWidth    = 80;
        int kLabelSpacing   = 4;
        
        HBox fohCountBox = new HBox();
        fohCountBox.setSpacing(kLabelSpacing);
        fohCountBox.getChildren().addAll(mFieldFOH, mFieldFOHTotal);

        VBox fohBox = new VBox();
        fohBox.getChildren().addAll(new Label("FOH"), fohCountBox);
        fohBox.setPrefWidth(kDeviceWidth);
        VBox.setVgrow(fohBox, Priority.ALWAYS);

        HBox riCountBox = new HBox();
        riCountBox.setSpacing(kLabelSpacing);
        riCountBox.getChildren().addAll(mFieldRI, mFieldRITotal);

        VBox riBox = new VBox();
        // The counts from getCounterRI appear under the heading "MOD".
        riBox.getChildren().addAll(new Label("MOD"), riCountBox);
        riBox.setPrefWidth(kDeviceWidth);
        VBox.setVgrow(riBox, Priority.ALWAYS);

        HBox boCountBox = new HBox();
        boCountBox.setSpacing(kLabelSpacing);
        boCountBox.getChildren().addAll(mFieldBO, mFieldBOTotal);

        VBox boBox = new VBox();
        boBox.getChildren().addAll(new Label("BO"), boCountBox);
        boBox.setPrefWidth(kDeviceWidth);
        VBox.setVgrow(boBox, Priority.ALWAYS);
                
        HBox nodeCountBox = new HBox();
        nodeCountBox.setSpacing(kLabelSpacing);
        nodeCountBox.getChildren().addAll(mFieldNode, mFieldNodeTotal);

        VBox nodeBox = new VBox();
        nodeBox.getChildren().addAll(new Label("Node+"), nodeCountBox);
        nodeBox.setPrefWidth(kDeviceWidth);
        VBox.setVgrow(nodeBox, Priority.ALWAYS);
                        
        HBox snodeCountBox = new HBox();
        snodeCountBox.setSpacing(kLabelSpacing);
        snodeCountBox.getChildren().addAll(mFieldSNode, mFieldSNodeTotal);

        VBox snodeBox = new VBox();
        snodeBox.getChildren().addAll(new Label("SNode"), snodeCountBox);
        snodeBox.setPrefWidth(kDeviceWidth);
        VBox.setVgrow(snodeBox, Priority.ALWAYS);
                        
        // Columns appear left to right as SNode, Node+, MOD, BO, FOH, which is not the order in
        // which checkDevices polls them.
        HBox devicePanel = new HBox();
        devicePanel.getChildren().addAll(snodeBox, nodeBox, riBox, boBox, fohBox);
        devicePanel.setAlignment(Pos.CENTER);
           
        HBox mergeBox = new HBox();
        mergeBox.getChildren().addAll(new Label("merge:  "), mMergeSetting);
        mergeBox.setPadding(new Insets(10, 0, 10, 0));
        HBox.setHgrow(mergeBox, Priority.ALWAYS);
        
        VBox systemPanel = new VBox();
        systemPanel.setAlignment(Pos.CENTER);
        systemPanel.getChildren().addAll(devicePanel, mergeBox);
        
        Button btnConfig = new Button();
        btnConfig.setText("Configure");
        btnConfig.setOnAction(event ->
        {
            // Calling toFront after show also raises a window that is already open but hidden
            // behind others.
            BeldaLio.mConfigWindow.show();
            BeldaLio.mConfigWindow.toFront();
        });
        btnConfig.setMinWidth(120);
        HBox.setHgrow(btnConfig, Priority.ALWAYS);
        
        
        Button btnRefresh = new Button();
        btnRefresh.setText("Refresh");
        btnRefresh.setOnAction(event ->
        {
            // Only asks the tracker for data. The labels change when a later one-second poll finds
            // counter values that differ from the cached ones.
            BeldaLio.mDeviceTracker.requestInfo();
        });
        btnRefresh.setMinWidth(120);
        HBox.setHgrow(btnRefresh, Priority.ALWAYS);

        VBox buttonBox = new VBox(1);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(0, 10, 0, 0));
        buttonBox.getChildren().addAll(btnRefresh, btnConfig);

        HBox lowerPanel = new HBox();
        lowerPanel.getChildren().addAll(systemPanel, buttonBox);
        lowerPanel.setAlignment(Pos.CENTER_RIGHT);
        lowerPanel.setPrefSize(600, 100);        
        // The minimum height is tied to the preferred height so the 100-pixel lower area is not
        // squeezed when the panel shrinks.
        lowerPanel.setMinHeight(Region.USE_PREF_SIZE);

        addContent(lowerPanel);
        getStyleClass().add("titled-address");
        
        // KeyFrame handlers of a Timeline run on the JavaFX application thread, so checkDevices
        // can set label text and ids directly. INDEFINITE cycles with no stop call in this class
        // keep the polling going.
        Timeline activityTimer = new Timeline
        (
            new KeyFrame(Duration.seconds(1), event -> checkDevices())
        );
        activityTimer.setCycleCount(Timeline.INDEFINITE);
        activityTimer.play();
    }

    /**
     * Runs the same compare-and-update step for each of the five counters in turn. devCount is
     * reused, so each block must fetch its own counter before comparing.
     */
    private void checkDevices()
    {
        DeviceTracker.DeviceCounter devCount = DeviceTracker.getCounterFOH();

        // Example: the cache holds 3 online of 5 and the tracker now reports 4 of 5. The online
        // values differ, so the block runs and the labels become " 4" and "(5)".
        if ((mCountFOH != devCount.onlineCount) || (mCountFOHTotal != devCount.totalCount))
        {
            mCountFOH       = devCount.onlineCount;
            mCountFOHTotal  = devCount.totalCount;

            // The format adds a leading space, so after the first change the label reads " 3"
            // rather than the unspaced initial "0".
            String fieldOnlineText  = String.format(" %d", mCountFOH);
            String fieldTotalText   = "";

            // When some devices are offline, the online label switches to the scredtext id and the
            // total is shown: 3 of 5 gives " 3" and "(5)". When all are online, as with 5 of 5,
            // the id returns to highlight-text and the total label is cleared.
            if (mCountFOH != mCountFOHTotal)
            {
                mFieldFOH.setId("scredtext");
                fieldTotalText = String.format("(%d)", mCountFOHTotal); 
            }
            else
            {
                mFieldFOH.setId("highlight-text");
            }

            mFieldFOH.setText(fieldOnlineText);
            mFieldFOHTotal.setText(fieldTotalText);
        }

        // Same step for the RI counter, which is shown in the MOD column.
        devCount = DeviceTracker.getCounterRI();

        if ((mCountRI != devCount.onlineCount) || (mCountRITotal != devCount.totalCount))
        {
            mCountRI        = devCount.onlineCount;
            mCountRITotal   = devCount.totalCount;

            String fieldOnlineText  = String.format(" %d", mCountRI);
            String fieldTotalText   = "";

            if (mCountRI != mCountRITotal)
            {
                mFieldRI.setId("scredtext");
                fieldTotalText = String.format("(%d)", mCountRITotal); 
            }
            else
            {
                mFieldRI.setId("highlight-text");
            }

            mFieldRI.setText(fieldOnlineText);
            mFieldRITotal.setText(fieldTotalText);
        }

        // Same step for the BO counter.
        devCount = DeviceTracker.getCounterBO();

        if ((mCountBO != devCount.onlineCount) || (mCountBOTotal != devCount.totalCount))
        {
            mCountBO    = devCount.onlineCount;
            mCountBOTotal   = devCount.totalCount;

            String fieldOnlineText  = String.format(" %d", mCountBO);
            String fieldTotalText   = "";

            if (mCountBO != mCountBOTotal)
            {
                mFieldBO.setId("scredtext");
                fieldTotalText = String.format("(%d)", mCountBOTotal); 
            }
            else
            {
                mFieldBO.setId("highlight-text");
            }

            mFieldBO.setText(fieldOnlineText);
            mFieldBOTotal.setText(fieldTotalText);
        }
        
        // Same step for the Node counter, which is shown as Node+.
        devCount = DeviceTracker.getCounterNode();

        if ((mCountNode != devCount.onlineCount) || (mCountNodeTotal != devCount.totalCount))
        {
            mCountNode    	= devCount.onlineCount;
            mCountNodeTotal   = devCount.totalCount;

            String fieldOnlineText  = String.format(" %d", mCountNode);
            String fieldTotalText   = "";

            if (mCountNode != mCountNodeTotal)
            {
                mFieldNode.setId("scredtext");
                fieldTotalText = String.format("(%d)", mCountNodeTotal); 
            }
            else
            {
                mFieldNode.setId("highlight-text");
            }

            mFieldNode.setText(fieldOnlineText);
            mFieldNodeTotal.setText(fieldTotalText);
        }
        
        // Last counter checked in each tick. As with the others, its labels change only when its
        // online or total value changed.
        devCount = DeviceTracker.getCounterSNode();

        if ((mCountSNode != devCount.onlineCount) || (mCountSNodeTotal != devCount.totalCount))
        {
            mCountSNode    	= devCount.onlineCount;
            mCountSNodeTotal   = devCount.totalCount;

            String fieldOnlineText  = String.format(" %d", mCountSNode);
            String fieldTotalText   = "";

            if (mCountSNode != mCountSNodeTotal)
            {
                mFieldSNode.setId("scredtext");
                fieldTotalText = String.format("(%d)", mCountSNodeTotal); 
            }
            else
            {
                mFieldSNode.setId("highlight-text");
            }

            mFieldSNode.setText(fieldOnlineText);
            mFieldSNodeTotal.setText(fieldTotalText);
        }
    }
}
