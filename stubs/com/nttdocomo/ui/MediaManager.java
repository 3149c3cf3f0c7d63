/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): makes media resources
 * for a URL; their bytes are read when they are put to use.
 */
package com.nttdocomo.ui;

public final class MediaManager {
	private MediaManager() {
	}

	public static MediaImage getImage( String url ) {
		return new MediaImage(url);
	}

	public static MediaSound getSound( String url ) {
		return new MediaSound(url);
	}
}
