/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): the application base class.
 * Jam, the stand-in launcher, hands it its launch words and makes it current.
 */
package com.nttdocomo.ui;

public abstract class IApplication {
	private static IApplication current = null;

	String[] args = new String[0];
	/**
	 * Fixed here; DoJa returns the download URL.
	 */
	String sourceUrl = "resource:///";

	public static IApplication getCurrentApp() {
		return current;
	}

	static void setCurrentApp( IApplication app ) {
		current = app;
	}

	public String[] getArgs() {
		return this.args;
	}

	public String getSourceURL() {
		return this.sourceUrl;
	}

	public abstract void start();

	public void resume() {
	}
}
