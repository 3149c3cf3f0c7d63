/*
 * Checks through JUnit how the engine's script draws and moves sprites, animations, tiles,
 * backgrounds, the player and the camera. Each test starts a GameCanvas on a small int script,
 * runs it a number of frames, then checks the drawing log from Engine.drawn or fields of c.script
 * and the canvas. The last two numbers of each image or picture line in the log match the width
 * and height of a picture set up once for the whole class in pictures().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nttdocomo.ui.Display;

public class PictureTest {
	/**
	 * Runs once before all tests, so they share these pictures. A size given here is what the log
	 * reports for that picture, such as 16 24 for chr0_2.
	 */
	@BeforeClass
	public static void pictures() throws Exception {
		Engine.picture("chr0_1", 16, 16);
		Engine.picture("chr0_2", 16, 24);
		Engine.picture("chr0_3", 8, 8);
		Engine.picture("chr0_7", 10, 10);
		Engine.picture("chr0_16", 20, 30);
		Engine.picture("chr1_3", 12, 12);
		Engine.picture("bg1", 64, 32);
		Engine.picture("bg2", 32, 64);
		Engine.picture("bg3", 480, 480);
	}

	@Test
	public void drawsSpritesAnimsAndTiles() throws Exception {
		GameCanvas c = Engine.start(0, new int[] {
			0x00, 1, 1, 1, 0, 0, 0, 0, 0x00, 1, 1, 1, 0, 0, 0, 0,
			0x3A, 2, 0, 2, 0, 0x02, 0x80, 0, 0, 0, 0,
			0x01, 3, 3, 0, 0, 0x20, 0, 0x27, 3, 0, 0x2A, 0, 0, 0x20, 1, 0x33, 1, 0, 3, 0, 2,
			0x35, 0, 4, 0, 4, 1, 0, 0x3E, 5, 5, 2, 3, 0, 0x45, 7, 0, 0x46, 6, 6, 1, 0, 0, 0, 0,
			0x02, 0 });
		Engine.frames(c, 1);
		// Seven draws are expected, and their sizes point to pictures: 10x10 is chr0_7, 16x16
		// chr0_1, 16x24 chr0_2 (drawn flipped) and 8x8 chr0_3.
		assertTrue(Engine.drawn(c).contains("image 80 80 10 10\nimage 96 96 16 16\nimage 16 24 16 16\nimage 17 24 16 16\n"
			+ "image 32 32 16 24 flipped\nimage 48 48 8 8\nimage 48 48 16 16\n"));
		assertEquals(3, c.script.animCount);
		assertEquals(2, c.script.tileWidth[0]);
		assertEquals(3, c.script.tileHeight[0]);
		// Frame counts add up within a test. This check comes three frames in and the next one
		// seven frames in, when animation 1 has gone from frame 2 back to frame 1.
		Engine.frames(c, 2);
		assertEquals(2, c.script.animFrame[1]);
		Engine.frames(c, 4);
		assertEquals(1, c.script.animFrame[1]);
	}

	@Test
	public void movesAnimWhereTheScriptSays() throws Exception {
		GameCanvas c = Engine.start(0, new int[] {
			0x01, 0, 0, 0, 0, 0x20, 0, 0x28, 2, 4, 0x29, 1, 4, 0x2E, 0, 0, 0, 4, 0x2F, 0, 0, 2, 4,
			0x36, 0, 0, 1, 3, 1, 0x37, 0, 0, 0, 5, 1, 0x56, 0, 7, 1, 0x57, 1, 0, 2, 0x4B, 2, 0, 3, 0, 4,
			0x2C, 3, 0, 0x02, 0 });
		Engine.frames(c, 16);
		assertEquals(32, c.script.animPos[0][0]);
		assertEquals(16, c.script.animPos[0][1]);
		Engine.frames(c, 2);
		// 0x8003 is frame 3 with bit 15 set as well. After the long run below, the frame is a
		// plain 5.
		assertEquals(0x8003, c.script.animFrame[0]);
		// 200 frames is only a margin: the checks look at the end state after the script has
		// halted, not at when it got there.
		Engine.frames(c, 200);
		assertEquals(32, c.script.animPos[0][0]);
		assertEquals(48, c.script.animPos[0][1]);
		assertEquals(5, c.script.animFrame[0]);
		assertFalse(c.script.isNotHalted());
	}

	@Test
	public void appearsAndVanishesInEachMode() throws Exception {
		for ( int m=1; m <= 5; m ++ ) {
			GameCanvas c = Engine.start(0, new int[] { 0x01, 0, 0, 0, 0, 0x20, 0, 0x27, 2, 0, 0x49, m, 0x02, 0 });
			Engine.frames(c, 2);
			// Two frames in, modes 1 and 4 draw a 16x22 strip and modes 2, 3 and 5 a 16x2 one.
			// After the run, modes 1 and 3 leave frame 255 and the others keep frame 2.
			assertTrue(Engine.drawn(c).contains("image 0 0 16 " + (m == 1 || m == 4 ? 22 : 2) + "\n"));
			Engine.frames(c, 30);
			assertFalse(c.script.isNotHalted());
			assertEquals(m == 1 || m == 3 ? 255 : 2, c.script.animFrame[0]);
		}
	}

	@Test
	public void showsMovesSwitchesAndRemovesBackground() throws Exception {
		GameCanvas c = Engine.start(0, new int[] {
			0x40, 1, 0x1D, 1, 0, 0x4A, 2, 1, 0x1D, 1, 0, 0x60, 2, 0x1D, 1, 0, 0x41, 0x70, 1,
			0x01, 0, 0, 0, 0, 0x20, 0, 0x27, 3, 0, 0x02, 0 });
		Engine.frames(c, 1);
		// 64x32 is bg1. Two frames later the same picture sits at 32,16, and then a 32x64 one,
		// bg2, takes its place there.
		assertTrue(Engine.drawn(c).contains("picture 0 0 64 32"));
		Engine.frames(c, 2);
		assertTrue(Engine.drawn(c).contains("picture 32 16 64 32"));
		Engine.frames(c, 2);
		assertTrue(Engine.drawn(c).contains("picture 32 16 32 64"));
		Engine.frames(c, 2);
		String log = Engine.drawn(c);
		assertFalse(log.contains("picture"));
		// With the background gone, only the 12x12 sprite, chr1_3, is drawn.
		assertTrue(log.contains("image 0 0 12 12"));
	}

	@Test
	public void placesPlayerAndMovesCamera() throws Exception {
		GameCanvas c = Engine.start(0, new int[] {
			0x42, 2, 0x30, 2, 3, 0x3D, 2, 0x80, 0x01, 0, 0, 0, 0, 0x20, 0, 0x78, 0xFF, 0,
			0x0B, 1, 0, 0, 1, 29, 0, 29, 0, 0x05, 1, 0x0E,
			0x23, 1, 2, 0x31, 3, 8, 0x32, 0, 8, 0x15, 0x40, 3, 0x38, 29, 0, 29, 0, 0x3C, 0x02, 0 });
		Engine.frames(c, 1);
		// Both flipped 20x30 draws are chr0_16.
		assertTrue(Engine.drawn(c).contains("image -16 -32 20 30 flipped\nimage 14 2 20 30 flipped\n"));
		assertEquals(1, c.script.scriptFlags[1]);
		Engine.frames(c, 10);
		assertEquals(48, c.scrollPos);
		assertEquals(0, c.cameraOffsetY);
		// Three frames after Enter, both scrollPos and cameraOffsetY have gone from 48 and 0 to
		// 240.
		Engine.press(c, Display.KEY_SELECT);
		Engine.frames(c, 3);
		assertEquals(240, c.scrollPos);
		assertEquals(240, c.cameraOffsetY);
	}
}
