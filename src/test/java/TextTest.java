/*
 * Checks through JUnit how the engine shows text: the dialogue window, its reveal speed, waits,
 * text boxes, the window's name and place, a number box and a yes/no choice. Each test starts a
 * GameCanvas on an int script, runs frames and presses keys, then reads the drawing log or fields
 * of c.script and the canvas. In these scripts a negative operand picks one of the strings passed
 * after the script, -1 the first, -2 the second. Text lines in the log end in @x,y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nttdocomo.ui.Display;

public class TextTest {
	@Test
	public void dialogueOpensRevealsAndShowsWholeOnEnter() throws Exception {
		// -1 picks "ABCD". With 0 as start's first argument, the text comes out a little at a
		// time: after eight frames two letters show. Enter brings up the whole line and the ▼
		// mark.
		int[] code = { 0x04, -1, 0x1F, 0x02, 0 };
		GameCanvas c = Engine.start(0, code, "ABCD");
		Engine.frames(c, 3);
		assertTrue(Engine.drawn(c).contains("fill 0 164 240 30"));
		Engine.frames(c, 5);
		String log = Engine.drawn(c);
		assertTrue(log.contains("AB @8,180"));
		assertFalse(log.contains("ABC"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 1);
		assertTrue(Engine.drawn(c).contains("ABCD @8,180\n▼"));
		// With 4 instead of 0, the whole line is up after one frame.
		c = Engine.start(4, code, "ABCD");
		Engine.frames(c, 1);
		assertTrue(Engine.drawn(c).contains("ABCD @8,180"));
	}

	@Test
	public void windowShowsLinesTwentyTwoToTwentyFive() throws Exception {
		int[] code = new int[52];
		String[] lines = new String[25];
		for ( int k=0; k < 25; k ++ ) {
			// Each of the 25 pairs shows line k+1. code[50] ends the script and code[51] stays 0.
			// Only the last four lines stay in the window, 16 pixels apart at y 180, 196, 212 and
			// 228.
			code[2 * k] = 0x04;
			code[2 * k + 1] = -1 - k;
			lines[k] = "L" + (k + 1);
		}
		code[50] = 0x02;
		GameCanvas c = Engine.start(4, code, lines);
		Engine.frames(c, 1);
		assertTrue(Engine.drawn(c).contains("L22 @8,180\nL23 @8,196\nL24 @8,212\nL25 @8,228\n"));
	}

	@Test
	public void waitsForKeyTimeAndFlag() throws Exception {
		// -1 and -2 are "A" and "B". Each is shown with ▼ and needs Enter. The script then stops
		// at 0x22, then at 0x5F, and that one goes on only once scriptFlags[5] is set and KEY_5 is
		// pressed, after which the window is closed.
		GameCanvas c = Engine.start(0, new int[] { 0x24, -1, 0x15, 0x04, -2, 0x54, 0x22, 3, 0, 0x5F, 5, 0x02, 0 }, "A", "B");
		Engine.frames(c, 8);
		assertTrue(Engine.drawn(c).contains("A @8,180\n▼"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 5);
		assertEquals(0x54, c.script.opcode);
		assertTrue(Engine.drawn(c).contains("B @8,180\n▼"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 2);
		assertEquals(0, c.script.pageCount);
		Engine.frames(c, 4);
		assertEquals(0x22, c.script.opcode);
		Engine.frames(c, 4);
		assertEquals(0x5F, c.script.opcode);
		c.script.scriptFlags[5] = 1;
		Engine.frames(c, 2);
		assertTrue(Engine.drawn(c).contains("▼"));
		Engine.press(c, Display.KEY_5);
		Engine.frames(c, 6);
		assertFalse(c.windowOpen);
	}

	@Test
	public void textBoxesStandAtTheirOffsets() throws Exception {
		// The boxes stand at y 40, 60 and 80, from each box's second operand. After two frames
		// only "A" of the first box shows.
		GameCanvas c = Engine.start(0, new int[] { 0x07, 40, 0, -1, 0x1A, 60, 0, -2, 0x1B, 80, 0, -3, 0x02, 0 }, "AB", "CD", "EF");
		Engine.frames(c, 2);
		assertTrue(Engine.drawn(c).contains("A @8,40\n"));
		Engine.frames(c, 7);
		assertTrue(Engine.drawn(c).contains("AB @8,40\nCD @8,60\nEF @8,80\n"));
		assertFalse(c.script.isNotHalted());
	}

	@Test
	public void nameAndPlaceOfTheWindow() throws Exception {
		// Engine.put gives a second script, named battle1, with its own strings. The started
		// script brings it in, since the log then shows battle1's text.
		Engine.put("battle1", new int[] { 0x6C, 0x04, -1, 0x1F, 0x21, 32, 0, 0x6D, 0x14, -2, 0x04, -3, 0x1F }, "Ⅰ", "Bob", "Hi");
		GameCanvas c = Engine.start(4, new int[] { 0x38, 0, 0, 9, 0, 0x10, 1 });
		Engine.frames(c, 2);
		String log = Engine.drawn(c);
		assertTrue(log.contains("rect 0 0 239 76\n\ue6e2 @8,16"));
		assertFalse(log.contains("fill 0 0 240 76"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 7);
		log = Engine.drawn(c);
		// With the window moved to y 32, its text sits 16 below the top, as at y 0, and the name
		// is at y 28.
		assertTrue(log.contains("fill 0 32 240 76"));
		assertTrue(log.contains("Hi @8,48\nBob @8,28"));
	}

	@Test
	public void numberBoxCountsToItsOperand() throws Exception {
		GameCanvas c = Engine.start(0, new int[] { 0x17, 1, 0x18, 3, 0x19, 0x25, 6, 0, 0x02, 0 });
		Engine.frames(c, 1);
		// The shown number counts up one each frame, 4 then 5. After five frames the cursor equals
		// the operand 6 and the script has halted.
		assertTrue(Engine.drawn(c).contains("4 @200,20"));
		Engine.frames(c, 1);
		assertTrue(Engine.drawn(c).contains("5 @200,20"));
		Engine.frames(c, 3);
		assertEquals(6, c.script.cursor);
		assertFalse(c.script.isNotHalted());
	}

	@Test
	public void choiceMovesCursorAndTakesBranch() throws Exception {
		// These bytes are served as the sounds se0 and se2. Engine.served lists the names fetched,
		// so se2 is fetched when the cursor moves and se0 when the choice is made.
		Engine.put("se0", new byte[] { 1 });
		Engine.put("se2", new byte[] { 1 });
		AppMain.baseUrl = Engine.serve();
		GameCanvas c = Engine.start(0, new int[] { 0x3B, 5, 0, 9, 0, 0x05, 1, 0x02, 0, 0x05, 2, 0x02, 0 });
		Engine.frames(c, 7);
		// Both entries are at x 184, at y 136 and 152, with the ">" cursor 16 pixels to their
		// left. KEY_RIGHT moves the cursor to the lower entry.
		assertTrue(Engine.drawn(c).contains("はい @184,136\nいいえ @184,152\n> @168,136"));
		Engine.press(c, Display.KEY_RIGHT);
		Engine.frames(c, 1);
		assertTrue(Engine.drawn(c).contains("> @168,152"));
		assertTrue(Engine.served.contains("se2"));
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 7);
		assertTrue(Engine.served.contains("se0"));
		// Choosing the lower entry leaves scriptFlags[2] set and scriptFlags[1] clear, so the
		// lower entry's branch ran.
		assertEquals(0, c.script.scriptFlags[1]);
		assertEquals(1, c.script.scriptFlags[2]);
		assertFalse(c.windowOpen);
	}
}
