/*
 * Checks control flow and scene changes frame by frame: branches, subroutine calls, waits and
 * halts, calling a scene through the ripple and coming back, battle and level banks, leaving
 * through the menu, and how key presses and speed act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nttdocomo.ui.Display;

public class FlowTest {
	/**
	 * Counts the matches of the regular expression part in log; the -1 limit keeps trailing empty
	 * pieces, so a match at the very end still counts.
	 */
	static int count( String log, String part ) {
		return log.split(part, -1).length - 1;
	}

	@Test
	public void takesBranchesCallsAndWaitsThenHalts() throws Exception {
		GameCanvas c = Engine.start(0, new int[] {
			0x05, 1,                                    // 0: set f1
			0x0B, 0, 1, 0, 0, 13, 0, 29, 0,             // 2: if f1
			0x05, 2,                                    // 11
			0x0C, 0, 1, 0, 0, 24, 0, 29, 0,             // 13: else if f1
			0x05, 3,                                    // 22
			0x0D, 29, 0,                                // 24: else
			0x05, 4,                                    // 27
			0x0E,                                       // 29: end if
			0x0B, 0, 9, 0, 0, 41, 0, 46, 0,             // 30: if f9
			0x05, 5,                                    // 39
			0x0D, 46, 0,                                // 41: else
			0x05, 6,                                    // 44
			0x0E,                                       // 46
			0x12, 62, 0,                                // 47: call 62
			0x1D, 3, 0,                                 // 50: wait 3 frames
			0x05, 8,                                    // 53
			0x11, 60, 0,                                // 55: goto 60
			0x05, 9,                                    // 58
			0x02, 0,                                    // 60: halt
			0x05, 7, 0x06, 1, 0x13 });                  // 62: set f7, clear f1, return
		// Frame 1 both enters scene 7 and runs the script. The taken branch sets flag 2, the
		// skipped else-if and else leave flags 3 and 4 clear, unset flag 9 leads to flag 6, and
		// the call sets flag 7 and clears flag 1. The wait holds flag 8 back until the fifth
		// frame.
		Engine.frames(c, 4);
		int[] f = c.script.scriptFlags;
		assertEquals("0 1 0 0 0 1 1 0", f[1] + " " + f[2] + " " + f[3] + " " + f[4] + " " + f[5] + " " + f[6] + " " + f[7] + " " + f[8]);
		Engine.frames(c, 1);
		assertEquals(1, f[8]);
		assertEquals(0, f[9]);
		int pos = c.script.pos;
		// The halted script does not move, and since it is already in scene 7 no scene change
		// follows.
		Engine.frames(c, 3);
		assertFalse(c.script.isNotHalted());
		assertEquals(pos, c.script.pos);
		assertEquals(7, c.getCurrentScene());
	}

	@Test
	public void callsSceneThenGoesOnAfterTheCall() throws Exception {
		Engine.put("bgm0", new byte[] { 1 });
		Engine.put("se3", new byte[] { 1 });
		Engine.put("scene2", new int[] { 0x05, 11, 0x02, 0 });
		AppMain.baseUrl = Engine.serve();
		GameCanvas c = Engine.start(0, new int[] { 0x59, 0, 0x0F, 2, 0x05, 10, 0x02, 0 });
		// The scene call is expected to stop the music and play sound 3 in its first frame.
		Engine.frames(c, 1);
		assertFalse(c.isBgmPlaying());
		assertTrue(Engine.served.contains("se3"));
		// Sixteen more frames run the ripple down to 0, which asks for scene 2; that scene is
		// entered only on the next update.
		Engine.frames(c, 16);
		assertEquals(7, c.getCurrentScene());
		assertEquals(0, c.script.scriptFlags[11]);
		Engine.frames(c, 1);
		// Scene 2 sets flag 11 and halts, so update sends the game back to scene 7, where the
		// caller goes on and sets flag 10.
		assertEquals(2, c.getCurrentScene());
		assertEquals(1, c.script.scriptFlags[11]);
		assertEquals(0, c.script.scriptFlags[10]);
		Engine.frames(c, 1);
		assertEquals(7, c.getCurrentScene());
		assertEquals(1, c.script.scriptFlags[10]);
	}

	@Test
	public void runsBattleThenLevelScript() throws Exception {
		Engine.put("battle1", new int[] { 0x05, 13, 0x34, 2 });
		Engine.put("level2", new int[] { 0x05, 12, 0x02, 0 });
		Engine.start(0, new int[] { 0x10, 1, 0x02, 0 });
		final int[] repaints = new int[1];
		// A second canvas on the same entry script that counts repaints instead of drawing.
		GameCanvas c = new GameCanvas() {
			public void repaint() {
				repaints[0] ++;
			}
		};
		Engine.frames(c, 2);
		assertEquals(8, c.getCurrentScene());
		assertEquals(1, c.script.scriptFlags[13]);
		assertFalse(c.active);
		repaints[0] = 0;
		Engine.frames(c, 1);
		assertEquals(6, c.getCurrentScene());
		// Entering the level repaints exactly once and shows the player again.
		assertEquals(1, repaints[0]);
		assertEquals(1, c.script.scriptFlags[12]);
		assertTrue(c.active);
	}

	@Test
	public void leavesByMenuWithRippleRings() throws Exception {
		Engine.put("scene0", new int[] { 0x05, 14, 0x02, 0 });
		for ( int m=7; m <= 8; m ++ ) {
			GameCanvas c = Engine.start(0, new int[] { 0x03, m, 0x02, 0 });
			Engine.frames(c, 6);
			String log = Engine.drawn(c);
			// With m at 7 the test expects one ring and one full-screen fill, the black clear.
			// With m at 8 it expects two rings and a second full fill.
			assertEquals(m - 6, count(log, "rect"));
			assertEquals(m - 6, count(log, "fill 0 0 240 240"));
			Engine.frames(c, 12);
			// Twelve more frames reach scene 0, whose script sets flag 14.
			assertEquals(0, c.getCurrentScene());
			assertEquals(1, c.script.scriptFlags[14]);
		}
	}

	@Test
	public void keysCountInOneFrameAndSpeedSetsPace() throws Exception {
		GameCanvas c = Engine.start(0, new int[] { 0x1E, 10, 0, 0x15, 0x15, 0x05, 1, 0x02, 0 });
		Engine.frames(c, 1);
		Engine.press(c, Display.KEY_LEFT);
		Engine.press(c, Display.KEY_RIGHT);
		// Up sets no bit and a release is ignored, so left, right and select give 0x0013.
		Engine.press(c, Display.KEY_UP);
		Engine.press(c, Display.KEY_SELECT);
		c.processEvent(Display.KEY_RELEASED_EVENT, Display.KEY_5);
		assertEquals(0x0013, c.keys);
		Engine.frames(c, 6);
		// keys is cleared every frame, so the earlier presses do not set flag 1.
		assertEquals(0, c.keys);
		assertEquals(0, c.script.scriptFlags[1]);
		Engine.press(c, Display.KEY_5);
		Engine.frames(c, 3);
		assertEquals(1, c.script.scriptFlags[1]);
		// run then waits 10 milliseconds between frames.
		assertEquals(10, c.script.speed);
	}
}
