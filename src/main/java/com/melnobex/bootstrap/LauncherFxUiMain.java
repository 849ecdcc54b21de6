package com.melnobex.bootstrap;

public class LauncherFxUiMain {
	// Entry point outside the Application subclass that starts the JavaFX user interface.
	public static void main(String[] args) {
		LauncherFxUi.main(args);
	}
}
