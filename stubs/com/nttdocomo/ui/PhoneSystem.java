/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): device attributes such as
 * the backlight and the vibrator. There is no such device here; the values are kept.
 */
package com.nttdocomo.ui;

public final class PhoneSystem {
	public static final int DEV_BACKLIGHT = 0;
	public static final int DEV_VIBRATOR = 1;
	public static final int ATTR_BACKLIGHT_ON = 1;
	public static final int ATTR_VIBRATOR_ON = 1;
	public static final int ATTR_VIBRATOR_OFF = 0;

	private static final int[] attributes = new int[2];

	private PhoneSystem() {
	}

	public static int getAttribute( int device ) {
		return attributes[device];
	}

	public static void setAttribute( int device, int value ) {
		attributes[device] = value;
	}
}
