/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): the phone's display and
 * keys. Unless headless, setCurrent opens one AWT window of the device screen that shows the
 * current canvas; arrow keys, Enter and the digits are sent to its processEvent. Iconifying the
 * window suspends the application, restoring it resumes it, closing it ends the program.
 */
package com.nttdocomo.ui;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class Display {
	public static final int KEY_0 = 0;
	public static final int KEY_1 = 1;
	public static final int KEY_2 = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	public static final int KEY_5 = 5;
	public static final int KEY_6 = 6;
	public static final int KEY_7 = 7;
	public static final int KEY_8 = 8;
	public static final int KEY_9 = 9;
	public static final int KEY_LEFT = 0x10;
	public static final int KEY_UP = 0x11;
	public static final int KEY_RIGHT = 0x12;
	public static final int KEY_DOWN = 0x13;
	public static final int KEY_SELECT = 0x14;
	public static final int KEY_PRESSED_EVENT = 0;
	public static final int KEY_RELEASED_EVENT = 1;

	static final int WIDTH = 240;
	static final int HEIGHT = 240;

	private static Frame current = null;
	private static java.awt.Canvas view = null;

	private Display() {
	}

	public static void setCurrent( Frame frame ) {
		current = frame;
		if ( view == null && !GraphicsEnvironment.isHeadless() ) {
			openWindow();
		}
		if ( view != null ) {
			view.repaint();
		}
	}

	static void refresh( Canvas canvas ) {
		if ( view != null && canvas == current ) {
			view.repaint();
		}
	}

	private static void openWindow() {
		view = new java.awt.Canvas() {
			public void update( java.awt.Graphics g ) {
				this.paint(g);
			}

			public void paint( java.awt.Graphics g ) {
				if ( current instanceof Canvas ) {
					Canvas canvas = (Canvas) current;
					synchronized ( canvas.screen ) {
						g.drawImage(canvas.screen, 0, 0, null);
					}
				}
			}
		};
		view.setPreferredSize(new java.awt.Dimension(WIDTH, HEIGHT));
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed( KeyEvent e ) {
				sendKey(KEY_PRESSED_EVENT, e);
			}

			public void keyReleased( KeyEvent e ) {
				sendKey(KEY_RELEASED_EVENT, e);
			}
		});
		java.awt.Frame window = new java.awt.Frame("i-appli");
		window.add(view);
		window.setResizable(false);
		window.addWindowListener(new WindowAdapter() {
			public void windowIconified( WindowEvent e ) {
				Jam.suspend();
			}

			public void windowDeiconified( WindowEvent e ) {
				Jam.resume();
			}

			public void windowClosing( WindowEvent e ) {
				System.exit(0);
			}
		});
		window.pack();
		window.setVisible(true);
		view.requestFocus();
	}

	private static void sendKey( int type, KeyEvent e ) {
		int code = e.getKeyCode();
		int key = -1;
		if ( code == KeyEvent.VK_LEFT ) {
			key = KEY_LEFT;
		} else if ( code == KeyEvent.VK_UP ) {
			key = KEY_UP;
		} else if ( code == KeyEvent.VK_RIGHT ) {
			key = KEY_RIGHT;
		} else if ( code == KeyEvent.VK_DOWN ) {
			key = KEY_DOWN;
		} else if ( code == KeyEvent.VK_ENTER ) {
			key = KEY_SELECT;
		} else if ( code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9 ) {
			key = KEY_0 + code - KeyEvent.VK_0;
		} else if ( code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9 ) {
			key = KEY_0 + code - KeyEvent.VK_NUMPAD0;
		}
		// Only arrows, Enter and the digit keys reach the canvas here, and only when the current
		// frame is a Canvas. The phone's * and # keys, which DoJa defines, have no mapping in this
		// stub.
		if ( key != -1 && current instanceof Canvas ) {
			((Canvas) current).processEvent(type, key);
		}
	}
}
