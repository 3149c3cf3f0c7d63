/*
 * Starts the application through Jam.main and watches its running thread from outside, polling
 * until the script halts or a text line waits. It covers the packaged entry script, an entry read
 * over HTTP, a short argument list, and music across suspend and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Jam;
import com.nttdocomo.ui.PhoneSystem;

public class LaunchTest {
	static GameCanvas launch( String entry, String baseUrl ) throws Exception {
		// Passes the class name, then eight arguments beginning with entry, width, height and base
		// URL.
		Jam.main(new String[] { "AppMain", entry, "240", "240", baseUrl, "0", "false", "false", "0" });
		return AppMain.canvas;
	}

	static void await( GameCanvas canvas, boolean halted ) throws InterruptedException {
		// Polls every 20 milliseconds for up to 200 tries, about four seconds, then asserts the
		// wanted state.
		for ( int i=0; i < 200 && canvas.script.isNotHalted() == halted; i ++ ) {
			Thread.sleep(20);
		}
		assertEquals(halted, !canvas.script.isNotHalted());
	}

	@Test
	public void shipsEntryScriptWhoseLineClosesOnEnter() throws Exception {
		GameCanvas canvas = launch("main", "resource:///");
		for ( int i=0; i < 200 && !(canvas.windowOpen && canvas.script.isBlockingOp() && canvas.script.opcode == 0x1F); i ++ ) {
			Thread.sleep(20);
		}
		assertTrue(Engine.drawn(canvas).contains("Welcome to the i-appli!"));
		Engine.press(canvas, Display.KEY_SELECT);
		// Select closes the line, after which the script halts and the window closes.
		await(canvas, true);
		assertFalse(canvas.windowOpen);
	}

	@Test
	public void runsEntryScriptOfHttpBaseUrl() throws Exception {
		Engine.put("other", new int[] { 0x05, 0x03, 0x02, 0x00 });
		String base = Engine.serve();
		GameCanvas canvas = launch("other", base);
		await(canvas, true);
		assertEquals(1, canvas.script.scriptFlags[3]);
		assertTrue(Engine.served.contains("other"));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void startNeedsAllEightWords() throws Exception {
		Jam.main(new String[] { "AppMain", "main", "240", "240", "resource:///", "0", "false" });
	}

	@Test
	public void resumePlaysMusicStoppedBySuspend() throws Exception {
		Engine.put("bgm1", new byte[] { 1 });
		Engine.put("music", new int[] { 0x59, 0x01, 0x02, 0x00 });
		GameCanvas canvas = launch("music", "resource:///");
		await(canvas, true);
		assertTrue(canvas.isBgmPlaying());
		// Suspend stops the music and resume starts it again; the backlight stays on.
		Jam.suspend();
		assertFalse(canvas.isBgmPlaying());
		Jam.resume();
		assertTrue(canvas.isBgmPlaying());
		assertEquals(PhoneSystem.ATTR_BACKLIGHT_ON, PhoneSystem.getAttribute(PhoneSystem.DEV_BACKLIGHT));
	}
}
