/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): drawing on the device
 * screen, through AWT. drawString's y is the baseline.
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public class Graphics {
	public static final int FLIP_NONE = 0;
	public static final int FLIP_HORIZONTAL = 1;

	private final Graphics2D g;
	private int flip = FLIP_NONE;

	protected Graphics() {
		this.g = null;
	}

	Graphics( Graphics2D g ) {
		this.g = g;
	}

	public static int getColorOfRGB( int r, int g, int b ) {
		return (r << 16) | (g << 8) | b;
	}

	public void setColor( int color ) {
		this.g.setColor(new Color(color));
	}

	public void fillRect( int x, int y, int w, int h ) {
		this.g.fillRect(x, y, w, h);
	}

	public void drawRect( int x, int y, int w, int h ) {
		this.g.drawRect(x, y, w, h);
	}

	public void drawString( String s, int x, int y ) {
		this.g.drawString(s, x, y);
	}

	public void setFlipMode( int mode ) {
		this.flip = mode;
	}

	public void drawImage( Image image, int x, int y ) {
		this.drawImage(image, x, y, 0, 0, image.getWidth(), image.getHeight());
	}

	public void drawImage( Image image, int dx, int dy, int sx, int sy, int w, int h ) {
		// Only FLIP_HORIZONTAL changes drawing here. Any other mode draws unflipped, whereas DoJa
		// also has vertical and rotating modes.
		if ( this.flip == FLIP_HORIZONTAL ) {
			this.g.drawImage(image.image, dx, dy, dx + w, dy + h, sx + w, sy, sx, sy + h, null);
		} else {
			this.g.drawImage(image.image, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
		}
	}
}
