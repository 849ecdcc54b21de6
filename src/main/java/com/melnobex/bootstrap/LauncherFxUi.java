/*
 * Shows a small JavaFX window with a progress bar and a status label while the launcher works
 * through its update steps, plus blocking confirmation and error dialogs. show() starts a daemon
 * thread that runs LauncherFxUiMain.main and waits on the ready latch. start runs on the FX
 * thread: it picks the locale, loads the string bundle, builds and shows the stage, closes the AWT
 * splash screen and then releases the latch. The static progressBar, label and resourceBundle are
 * set only in start, so the other static methods must be called after show() returns. Those
 * methods post their UI work through Platform.runLater.
 */
package com.melnobex.bootstrap;

import java.awt.SplashScreen;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LauncherFxUi extends Application {
	/**
	 * Becomes true once start has shown the stage, and nothing in this class sets it back.
	 */
	public static boolean isShown = false;
	private static Locale locale = null;
	private static ResourceBundle resourceBundle = null;
	private static ProgressBar progressBar;
	private static Label label;
	/**
	 * Has a count of one and is counted down only at the end of start, which makes show() wait for
	 * the full window setup.
	 */
	static CountDownLatch ready = new CountDownLatch(1);

	public static void main(String[] args) {
		// Application.launch creates an instance and calls start on the FX application thread.
		Application.launch(args);
	}

	private static Image getMelnobexImage() {
		// Reads the icon from the classpath again on every call, once for the stage and once per
		// dialog.
		return new Image(LauncherFxUi.class.getResourceAsStream("/images/melnobex.png"));
	}

	/**
	 * Picks the LANGUAGES row that matches both the language and the country of the default
	 * locale. When several rows match, the last one wins, and with no match DEFAULT_LANGUAGE_INDEX is
	 * used.
	 */
	private int getDefaultLanguageIndex() {
		// Stays the fallback unless a row matches.
		int result = Consts.DEFAULT_LANGUAGE_INDEX;

		Locale locale = Locale.getDefault();
		for (int i = 0; i < Consts.LANGUAGES.length; i++) {
			// Language and country must both be equal, so a default locale of language "en" with
			// an empty country matches only a row whose country is also empty.
			if (Consts.LANGUAGES[i][0].equals(locale.getLanguage()) && Consts.LANGUAGES[i][1].equals(locale.getCountry())) {
				result = i;
			}
		}

		return result;
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		primaryStage.setTitle(Consts.APPLICATION_NAME + " " + Consts.APPLICATION_VERSION);
		primaryStage.getIcons().add(getMelnobexImage());
		primaryStage.setResizable(false);

		primaryStage.setOnCloseRequest((event) -> {
			// Consuming the request keeps the window open when the user tries to close it.
			event.consume();
		});

		int languageIndex = getDefaultLanguageIndex();
		locale = Locale.of(Consts.LANGUAGES[languageIndex][0], Consts.LANGUAGES[languageIndex][1]);
		// Making this the JVM default lets later locale-sensitive calls use the same choice.
		Locale.setDefault(locale);
		resourceBundle = ResourceBundle.getBundle("strings/riro-ui-fx-launcher", locale);

		// --- UI Components ---
		progressBar = new ProgressBar(0.0);
		progressBar.setPadding(new Insets(5.0, 5.0, 0.0, 5.0));
		// Anchoring all four sides stretches the bar across the pane, and the pane's width comes
		// from the 300-wide VBox.
		AnchorPane.setBottomAnchor(progressBar, 0.0);
		AnchorPane.setLeftAnchor(progressBar, 0.0);
		AnchorPane.setRightAnchor(progressBar, 0.0);
		AnchorPane.setTopAnchor(progressBar, 0.0);
		AnchorPane anchorPane = new AnchorPane(progressBar);

		label = new Label("");
		label.setPadding(new Insets(5.0, 0.0, 5.0, 5.0));

		VBox vbox = new VBox(anchorPane, label);
		vbox.setPrefWidth(300.0);
		primaryStage.setScene(new Scene(vbox));
		primaryStage.getScene().getStylesheets().add(Consts.CSS_STYLE_SHEET_GENERAL);
		primaryStage.show();
		isShown = true;
		// The splash closes only after the stage is visible, so no gap appears between them.
		hideSplashScreen();
		// This comes last so that callers of show() see every static field already set.
		ready.countDown();
	}

	private void hideSplashScreen() {
		final SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash != null) {
			splash.close();
		}
	}

	/**
	 * Displays a confirmation dialog with Yes/No options and executes corresponding actions.
	 *
	 * @param message The message to display in the confirmation dialog.
	 * @param onConfirmed Action to perform if the user confirms (clicks Yes).
	 * @param onNotConfirmed Action to perform if the user does not confirm.
	 */
	static public void showConfirmationDialog(String message, Runnable onConfirmed, Runnable onNotConfirmed) {
		// The calling thread waits on this latch while the dialog runs on the FX thread. It must
		// not be called from the FX thread itself, which would block the thread that shows the
		// dialog.
		CountDownLatch closed = new CountDownLatch(1);

		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle(getResourceString("confirmation"));
			alert.setHeaderText(message);
			((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(getMelnobexImage());
			ButtonType buttonTypeYes = new ButtonType(getResourceString("yes"), ButtonBar.ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(getResourceString("no"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			Optional<ButtonType> result = alert.showAndWait();
			// Compares by identity with buttonTypeYes. Any other answer, including the No button,
			// runs onNotConfirmed.
			if (result.get() == buttonTypeYes) {
				if (onConfirmed != null) {
					onConfirmed.run();
				}
			} else {
				if (onNotConfirmed != null) {
					onNotConfirmed.run();
				}
			}
			// The callbacks run on the FX thread before the latch opens, so the caller resumes
			// only after they finish.
			closed.countDown();
		});

		try {
			closed.await();
		} catch (InterruptedException e) {
			// The interrupt is rethrown unchecked, and the dialog may still be open.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Displays an error dialog with a message on the FX thread and waits until it is closed.
	 *
	 * @param message The message to display in the error dialog.
	 */
	static public void showErrorDialog(String message) {
		CountDownLatch closed = new CountDownLatch(1);

		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(getResourceString("error"));
			alert.setHeaderText(message);
			((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(getMelnobexImage());
			alert.showAndWait();
			closed.countDown();
		});

		try {
			closed.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Status text comes from the bundle through getResourceString.
	 */
	static public void setOperation(int operation) {
		Platform.runLater(() -> {
			// Each OPERATION_ code picks a status text. Only OPERATION_DOWNLOADING_NEW_UPDATE resets to
			// a determinate bar at 0 for setProgress to fill, and any other code just clears the label.
			switch (operation) {
				case Consts.OPERATION_GETTING_CERTIFICATE_FOR_UPDATE_VERIFICATION:
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("getting-certificate-for-update-verification"));
					break;
				case Consts.OPERATION_DELETING_OLD_UPDATE:
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("deleting-old-update"));
					break;
				case Consts.OPERATION_DELETING_OLD_SIGNATURE:
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("deleting-old-signature"));
					break;
				case Consts.OPERATION_DOWNLOADING_NEW_UPDATE:
					progressBar.setProgress(0.0);
					label.setText(getResourceString("downloading-new-update"));
					break;
				case Consts.OPERATION_DOWNLOADING_NEW_SIGNATURE:
					// The signature download reuses the downloading-new-update text, but its bar
					// is indeterminate.
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("downloading-new-update"));
					break;
				case Consts.OPERATION_VERIFYING_SIGNATURE:
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("verifying-signature"));
					break;
				case Consts.OPERATION_INSTALLING_NEW_UPDATE:
					progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					label.setText(getResourceString("installing-new-update"));
					break;
				default:
					label.setText("");
			}

		});
	}

	/**
	 * A value of 0.25 fills a quarter of the bar. A negative value such as INDETERMINATE_PROGRESS
	 * switches the bar to indeterminate mode.
	 */
	static public void setProgress(double value) {
		Platform.runLater(() -> {
			progressBar.setProgress(value);
		});
	}

	static public void show() {
		Thread launchThread = new Thread(() -> LauncherFxUiMain.main(new String[] {}));
		// As a daemon, the FX launch thread does not keep the JVM alive by itself.
		launchThread.setDaemon(true);
		launchThread.start();

		try {
			// Blocks until start counts the latch down.
			ready.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static public String getResourceString(String key) {
		// A missing key throws MissingResourceException, and trim removes surrounding whitespace
		// from the bundle value.
		return resourceBundle.getString(key).trim();
	}
}
