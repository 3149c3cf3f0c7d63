import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: writes scripts and pictures into the test class path, sets the engine up on them
 * as AppMain.start does, and records what GameCanvas.paint draws.
 */
class Engine {
	static final File DIR = new File("target/test-classes");

	// names asked of the server started by serve()
	static final Vector served = new Vector();

	static void put( String name, byte[] bytes ) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(bytes);
		out.close();
	}

	/**
	 * A script: the code bytes, where -1-k stands for the two-byte offset of texts[k]; the texts
	 * follow the code in Shift_JIS, each ended by two zero bytes.
	 */
	static byte[] script( int[] code, String... texts ) throws IOException {
		int[] at = new int[texts.length];
		int end = 0;
		for ( int v : code ) {
			end += v < 0 ? 2 : 1;
		}
		ByteArrayOutputStream tail = new ByteArrayOutputStream();
		for ( int k=0; k < texts.length; k ++ ) {
			// Offsets count from the start of the script. Code {0x05, -1} with text "A" gives 05
			// 03 00, then 'A' and two zero bytes.
			at[k] = end + tail.size();
			tail.write(texts[k].getBytes("MS932"));
			tail.write(new byte[2]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int v : code ) {
			if ( v < 0 ) {
				// Low byte first, as readShortLE reads it.
				out.write(at[-1 - v]);
				out.write(at[-1 - v] >> 8);
			} else {
				out.write(v);
			}
		}
		out.write(tail.toByteArray());
		return out.toByteArray();
	}

	static void put( String name, int[] code, String... texts ) throws IOException {
		put(name, script(code, texts));
	}

	/** The engine on the entry script code, with the launch option given, its scene not yet entered. */
	static GameCanvas start( int option, int[] code, String... texts ) throws IOException {
		put("entry", code, texts);
		AppMain.entry = "entry";
		AppMain.width = 240;
		AppMain.height = 240;
		AppMain.option = option;
		// A base URL set earlier, such as a server's, is kept for later tests.
		if ( AppMain.baseUrl == null ) {
			AppMain.baseUrl = "resource:///";
		}
		AppMain.suffix = "";
		return new GameCanvas();
	}

	static void frames( GameCanvas canvas, int n ) {
		for ( int i=0; i < n; i ++ ) {
			canvas.update();
		}
	}

	static void press( GameCanvas canvas, int key ) {
		canvas.processEvent(Display.KEY_PRESSED_EVENT, key);
	}

	/** A plain picture of the size given, named as a resource. */
	static void picture( String name, int w, int h ) throws IOException {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(DIR, name));
	}

	/** What paint draws, a line a call: text with its place, rectangles, and pictures as x y w h. */
	static String drawn( GameCanvas canvas ) {
		final StringBuffer log = new StringBuffer();
		canvas.paint(new Graphics() {
			int flip;

			public void setColor( int color ) {
			}

			public void fillRect( int x, int y, int w, int h ) {
				log.append("fill " + x + " " + y + " " + w + " " + h + "\n");
			}

			public void drawRect( int x, int y, int w, int h ) {
				log.append("rect " + x + " " + y + " " + w + " " + h + "\n");
			}

			public void drawString( String s, int x, int y ) {
				log.append(s + " @" + x + "," + y + "\n");
			}

			public void setFlipMode( int mode ) {
				this.flip = mode;
			}

			// Backgrounds are drawn with this call and logged as "picture"; frames use the
			// cropping call and are logged as "image".
			public void drawImage( Image image, int x, int y ) {
				log.append("picture " + x + " " + y + " " + image.getWidth() + " " + image.getHeight() + "\n");
			}

			public void drawImage( Image image, int x, int y, int sx, int sy, int w, int h ) {
				log.append("image " + x + " " + y + " " + w + " " + h + (this.flip == 1 ? " flipped" : "") + "\n");
			}
		});
		return log.toString();
	}

	/** Serves the test class path over http on this machine, noting each name asked for. */
	static String serve() throws IOException {
		// Port 0 takes any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle( HttpExchange e ) throws IOException {
				// The leading slash is dropped, so the name matches the file under DIR.
				String name = e.getRequestURI().getPath().substring(1);
				served.addElement(name);
				File file = new File(DIR, name);
				if ( !file.isFile() ) {
					e.sendResponseHeaders(404, -1);
				} else {
					byte[] bytes = Files.readAllBytes(file.toPath());
					e.sendResponseHeaders(200, bytes.length);
					OutputStream body = e.getResponseBody();
					body.write(bytes);
				}
				e.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
