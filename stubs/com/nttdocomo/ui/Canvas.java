/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): a drawable screen.
 * repaint() paints at once into an offscreen image of the device screen and shows it in the
 * window, if Display opened one.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame {
	final BufferedImage screen = new BufferedImage(Display.WIDTH, Display.HEIGHT, BufferedImage.TYPE_INT_RGB);

	public abstract void paint( Graphics g );

	public void repaint() {
		synchronized ( this.screen ) {
			java.awt.Graphics2D g = this.screen.createGraphics();
			this.paint(new Graphics(g));
			g.dispose();
		}
		Display.refresh(this);
	}

	public void processEvent( int type, int param ) {
	}
}
