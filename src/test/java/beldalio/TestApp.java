package beldalio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the whole program once for all tests, as its own start does, and answers OK to every
 * dialog it shows; the texts of those dialogs are kept in sDialogs.
 */
public class TestApp
{
	/**
	 * Guarded by its own lock when written from answerDialogs.
	 */
	public static final List<String> sDialogs = new ArrayList<>();
	private static BeldaLio sApp;

	public static synchronized BeldaLio start() throws Exception
	{
		// Platform.startup fails if called twice, so JavaFX and the app are started only once per
		// JVM, under this lock.
		if (sApp == null)
		{
			Platform.startup(() -> {});
			// Every 100 ms the dialog check is queued on the FX thread, so a dialog waiting in
			// showAndWait gets closed. It runs as a daemon so it never holds the JVM.
			Thread closer = new Thread(() -> {
				while (true)
				{
					Platform.runLater(TestApp::answerDialogs);
					pause(100);
				}
			});
			closer.setDaemon(true);
			closer.start();
			// The app is built and started on the FX thread, where stages must be made.
			sApp = call(() -> {
				BeldaLio app = new BeldaLio();
				app.start(new Stage());
				return app;
			});
		}
		return sApp;
	}

	private static void answerDialogs()
	{
		// Iterates over a copy, since firing OK closes the window and changes the live list.
		for (Window w : new ArrayList<>(Window.getWindows()))
		{
			if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
			{
				DialogPane pane = (DialogPane) w.getScene().getRoot();
				Button ok = (Button) pane.lookupButton(ButtonType.OK);
				if (ok != null && w.isShowing())
				{
					synchronized (sDialogs)
					{
						sDialogs.add(pane.getHeaderText() + " " + pane.getContentText());
					}
					ok.fire();
				}
			}
		}
	}

	/** runs on the FX thread and waits for the result */
	public static <T> T call(java.util.concurrent.Callable<T> iTask) throws Exception
	{
		// Must not be called from the FX thread: the task would queue behind the caller and wait
		// out the 20 s limit. Task failures come back wrapped in an ExecutionException.
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				result.complete(iTask.call());
			}
			catch (Throwable t)
			{
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	public static void fx(Runnable iTask) throws Exception
	{
		call(() -> {
			iTask.run();
			return null;
		});
	}

	/** waits up to iMs for the condition, checked on the FX thread */
	public static boolean waitFor(BooleanSupplier iCondition, int iMs) throws Exception
	{
		// With iMs zero or less the condition is never checked and false is returned.
		long end = System.currentTimeMillis() + iMs;
		while (System.currentTimeMillis() < end)
		{
			if (call(iCondition::getAsBoolean))
			{
				return true;
			}
			pause(100);
		}
		return false;
	}

	public static void pause(int iMs)
	{
		try
		{
			Thread.sleep(iMs);
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag, and the pause then ends early.
			Thread.currentThread().interrupt();
		}
	}
}
