/*
 * Stand-in for the phone's application host (the DoJa runtime is a device these machines lack).
 * java com.nttdocomo.ui.Jam AppMain w1 ... w8 creates the named IApplication, hands it the words,
 * makes it current and starts it. suspend() and resume() are what the host does when the window
 * is iconified and restored.
 */
package com.nttdocomo.ui;

public final class Jam {
	private Jam() {
	}

	public static void main( String[] argv ) throws Exception {
		IApplication app = (IApplication) Class.forName(argv[0]).newInstance();
		app.args = new String[argv.length - 1];
		System.arraycopy(argv, 1, app.args, 0, app.args.length);
		IApplication.setCurrentApp(app);
		app.start();
	}

	public static void suspend() {
		AudioPresenter.stopAll();
	}

	public static void resume() {
		IApplication.getCurrentApp().resume();
	}
}
