/*
 * Runs short entry scripts through the frame loop and checks screen effects, sound, the party
 * table and saving. Evidence comes from what paint draws, the vibrator attribute, the names served
 * and the bytes written to the scratchpad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import org.junit.Test;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.PhoneSystem;

public class EffectTest {
	/**
	 * Used between checks so each stage of a script is reached in turn.
	 */
	static void next( GameCanvas c ) {
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 3);
	}

	static int vibrator() {
		return PhoneSystem.getAttribute(PhoneSystem.DEV_VIBRATOR);
	}

	@Test
	public void fadesCoverThenGoOn() throws Exception {
		int[] choices = { 0, 1, 2, 3, 4, 5, 6, 9, 10, 11 };
		for ( int i=0; i < choices.length; i ++ ) {
			int ch = choices[i];
			boolean in = ch == 0 || ch == 3 || ch == 6 || ch == 10;
			GameCanvas c = Engine.start(0, new int[] { 0x03, ch, 0x03, 0, 0x05, 1, 0x02, 0 });
			Engine.frames(c, 2);
			// After two frames the cover has moved one step of 8. Covered-first fades show 56 of
			// 64, which is 210 rows; the rest show 8 of 64, which is 30 rows.
			assertTrue(Engine.drawn(c).contains("fill 0 0 240 " + (in ? 210 : 30) + "\n"));
			Engine.frames(c, 6);
			// Flag 1 stays clear while the fade runs and is set within twenty frames.
			assertEquals(0, c.script.scriptFlags[1]);
			Engine.frames(c, 12);
			assertEquals(1, c.script.scriptFlags[1]);
			// At the end only the black screen clear matches, so no cover is left.
			assertEquals(1, Engine.drawn(c).split("fill 0 0 240").length - 1);
		}
	}

	@Test
	public void quakesShakeAndVibrate() throws Exception {
		Engine.picture("bg1", 64, 32);
		GameCanvas c = Engine.start(0, new int[] { 0x40, 1, 0x47, 0x15, 0x50, 0x15, 0x51, 0x15, 0x4C, 0x15, 0x4D, 0x02, 0 });
		Engine.frames(c, 2);
		// The picture 2 lower is the up-and-down shake on an odd timer. The later -2 0 is the
		// sideways shake on an even one, and 0 0 means no shake.
		assertTrue(Engine.drawn(c).contains("picture 0 2 64 32"));
		assertEquals(1, vibrator());
		next(c);
		assertTrue(Engine.drawn(c).contains("picture -2 0 64 32"));
		next(c);
		assertTrue(Engine.drawn(c).contains("picture 0 0 64 32"));
		assertEquals(0, vibrator());
		next(c);
		assertEquals(1, vibrator());
		next(c);
		assertEquals(0, vibrator());
	}

	@Test
	public void pointerMovesBlinksAndGoes() throws Exception {
		GameCanvas c = Engine.start(0, new int[] { 0x48, 10, 0, 20, 0, 60, 0, 70, 0, 0x15, 0x4E, 100, 0, 100, 0, 0x15, 0x4F, 0x02, 0 });
		Engine.frames(c, 2);
		// One frame of gliding puts the box at 20,30, and four more land it on 60,70.
		assertTrue(Engine.drawn(c).contains("rect 20 30 16 16"));
		Engine.frames(c, 4);
		assertTrue(Engine.drawn(c).contains("rect 60 70 16 16"));
		next(c);
		assertTrue(Engine.drawn(c).contains("rect 100 100 16 16"));
		Engine.frames(c, 4);
		// Four frames later the blink timer has its value-4 bit set, so the box is hidden.
		assertFalse(Engine.drawn(c).contains("rect"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 5);
		assertFalse(Engine.drawn(c).contains("rect"));
	}

	@Test
	public void playsMusicOnceStopsItAndPlaysEffects() throws Exception {
		Engine.put("bgm1", new byte[] { 1 });
		Engine.put("se4", new byte[] { 1 });
		AppMain.baseUrl = Engine.serve();
		GameCanvas c = Engine.start(0, new int[] { 0x59, 1, 0x15, 0x59, 1, 0x15, 0x5A, 0x58, 4, 0x02, 0 });
		Engine.frames(c, 1);
		assertTrue(c.isBgmPlaying());
		next(c);
		// Asking again for the music already playing fetches it only once.
		assertEquals(1, Collections.frequency(Engine.served, "bgm1"));
		next(c);
		assertFalse(c.isBgmPlaying());
		assertTrue(Engine.served.contains("se4"));
	}

	@Test
	public void fillsSavesRestoresAndClearsParty() throws Exception {
		GameCanvas c = Engine.start(0, new int[] { 0x53, 0x43, 2, 0x43, 3, 0x5D, 0x53, 0x5E, 0x44, 5, 0x44, 5, 0x15, 0x5C, 0x02, 0 });
		Engine.frames(c, 1);
		// Expects slots 2, 3 and 255, leader frame 14 for member 2, and counter 5 at 2 after two
		// additions.
		assertEquals("2 3 255 14 2", c.getSlot(0) + " " + c.getSlot(1) + " " + c.getSlot(2) + " " + c.leaderFrame + " " + c.counters[5]);
		next(c);
		assertEquals(0, c.getSlot(0));
	}

	@Test
	public void savesFlagsPartyAndCountersToScratchpad() throws Exception {
		File file = new File("target/scratchpad.bin");
		System.setProperty("scratchpad", file.getPath());
		GameCanvas c = Engine.start(0, new int[] { 0x05, 3, 0x43, 1, 0x44, 2, 0x5B, 0x02, 0 });
		Engine.frames(c, 1);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		int[] saved = new int[(int) file.length() / 4];
		for ( int i=0; i < saved.length; i ++ ) {
			saved[i] = in.readInt();
		}
		in.close();
		// 80 flags, 8 rows of 0x15 cells and 128 counters. Index 80 is cells[0][0], and 80 + 168 +
		// 2 is counters[2].
		assertEquals(80 + 8 * 0x15 + 128, saved.length);
		assertEquals("1 1 1", saved[3] + " " + saved[80] + " " + saved[80 + 8 * 0x15 + 2]);
	}
}
