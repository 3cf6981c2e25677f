/*
 * Builds a small fixed-size window for a shop test of output devices. Each test button asks
 * DeviceTracker to set every output of one device type and fills a 512-slot DMX message with each
 * slot set to its own index. It then starts a one-second timer that broadcasts the message, so the
 * outputs see live data. Stop or closing the window clears the outputs through DeviceTracker and
 * halts the timer. initialize creates that timer, so it must run before startTest or endTest.
 */
package beldalio;

import artnet.ArtnetOpMessage;

import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ShopWindow extends Stage {
    public Scene myScene;
    TextField univField;
    TextField slotField;
    TextField thruField;
    TextField valueField;
    int thruOffset;
    boolean mStackEnabled;
    boolean mPercentEnabled;
    private final ArtnetOpMessage mDmxMessage = new ArtnetOpMessage(0, 0, DmxUniverse.kMaxSlots);
    /**
     * 0 means no test is running; otherwise it holds the S400Device type under test, which is
     * passed back to DeviceTracker when clearing.
     */
    int myTestType = 0;
    
    Timeline mDmxTimer;
    
    void initialize() {
        setTitle("Shop Test");

        double sizeH = 180;
        double sizeW = 550;

        // Resends the same message every second until endTest stops the timeline; KeyFrame
        // handlers run on the JavaFX application thread.
        mDmxTimer = new Timeline(new KeyFrame(
                Duration.seconds(1),
                event -> sendDmxData())
        );
        mDmxTimer.setCycleCount(Timeline.INDEFINITE);
        
        Label txt = new Label("Shop test mode configures all DMX outputs to a fixed universe and generates data\n"
                + "for that universe to make outputs active.  Stopping the test will default all outputs.");
        txt.setPadding(new Insets(5, 20, 5, 20));
        txt.setMinHeight(40);
                
        Button btnStartBO = new Button("Test Breakouts");
        btnStartBO.setPrefWidth(150);
        btnStartBO.setOnAction(event -> {
            startTest(S400Device.kDeviceRI);
        });
        Button btnStartNode = new Button("Test Nodes");
        btnStartNode.setPrefWidth(150);
        btnStartNode.setOnAction(event -> {
            startTest(S400Device.kDeviceNode);
        });
        Button btnStartSuper = new Button("Test SuperNodes");
        btnStartSuper.setPrefWidth(150);
        btnStartSuper.setOnAction(event -> {
            startTest(S400Device.kDeviceSuperNode);
        });
        HBox tests = new HBox(btnStartBO, btnStartNode, btnStartSuper);
        tests.setSpacing(20);
        tests.setPadding(new Insets(15, 20, 15, 20));

        Button btnStop = new Button("Stop");
        btnStop.setPrefWidth(150);
        btnStop.setOnAction(event -> {
            endTest();
        });
        HBox stop = new HBox(btnStop);
        stop.setSpacing(20);
        stop.setPadding(new Insets(5, 20, 5, 20));
        
        VBox setBox = new VBox(txt, tests, stop);
        setBox.setSpacing(5);
        
        VBox root = new VBox(0, setBox);

        myScene = new Scene(root, sizeW, sizeH);
        myScene.getStylesheets().add(BeldaLio.myCss);

        this.setResizable(false);
        this.setWidth(sizeW);
        this.setScene(myScene);

        // Closing the window ends the test, so the outputs are cleared rather than left in their
        // test setting.
        this.setOnCloseRequest(event -> {
            endTest();
        });
        
    }

    void sendDmxData() {
        System.out.println("SEND DMX MESSAGE");
        // Broadcasts through the application's shared socket to its broadcast address.
        mDmxMessage.send(BeldaLio.mSocket, BeldaLio.mBroadcastAddress);
    }

    void startTest(int iType) {
        // Confirmation is asked only when no test is running; switching between test types skips
        // it.
        if (myTestType == 0) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Start Test");
            alert.setHeaderText("Configure outputs for testing");
            alert.getDialogPane().getStylesheets().add(BeldaLio.myCss);
            alert.setContentText("This will set and then UNASSIGN all outputs");
    
            Optional<ButtonType> result = alert.showAndWait();
            // Any choice other than OK returns before any output is changed.
            if (result.get() != ButtonType.OK) return;
        }
        
        // A running test is ended first so its outputs are cleared before the new type is set.
        if (myTestType > 0) {
            endTest();
        }
        // Set Outputs
        myTestType = iType;
        DeviceTracker.shopTestSetAllOutputs(myTestType);
        // Set DMX
        for (int i = 0; i < DmxUniverse.kMaxSlots; i++) {
            // Fills slots 0 through 511 with their own index.
            mDmxMessage.setDMXChannel(i, i);
        }
        mDmxTimer.play();
    }
    
    void endTest() {
        // Clears using the current type before resetting it to 0, so the clear targets the devices
        // that were set.
        DeviceTracker.shopTestClearAllOutputs(myTestType);
        myTestType = 0;
        mDmxTimer.stop();
    }
    
}
