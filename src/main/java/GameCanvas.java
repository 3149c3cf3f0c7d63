/*
 * Drives the game one frame at a time. Each update enters any scene asked for, reading its script
 * bank by name from the base URL, then moves the fade, ripple, shake, vibration, pointer and
 * animation timers on. It runs the script interpreter when nothing holds it back, and repaints
 * only when something changed. The interpreter and the canvas share state both ways: the script
 * reads and sets the public fields here, and paint reads the interpreter's tile, sprite, animation
 * and text tables. Key presses gather in a bit mask between frames and are cleared once the script
 * has had one chance to read them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;

/**
 * The game engine: runs the event script one frame at a time, enters the scenes it asks for,
 * keeps the screen effects, the sound and the party, and draws the screen.
 */
public class GameCanvas extends Canvas implements Runnable {
	// the application, set by AppMain
	public static AppMain core = null;

	/**
	 * Built in the constructor; holds the entry code, the current bank and the tables that paint
	 * draws from.
	 */
	public ScriptInterpreter script;

	// keys pressed since the last frame
	public int keys = 0;

	// scenes ---------------------------------
	private int currentScene = -1;
	/**
	 * -1 while no scene change is pending; update enters the scene at the start of the next frame.
	 */
	private int nextScene = -1;
	/**
	 * Any value but 0 keeps the script from running; 4 also lets the ending ripple ask for
	 * sceneToCall.
	 */
	public int sceneStep = 0;
	/**
	 * Scene asked for when a ripple runs out while sceneStep is 4.
	 */
	public int sceneToCall;
	/**
	 * Names the bank read for scene 6, as level followed by this number.
	 */
	public int level;
	/**
	 * Names the bank read for scene 8, as battle followed by this number.
	 */
	public int battleMode;
	public int rippleRings;                  // rings drawn by the ripple
	public boolean active = true;            // the player is drawn
	private int ripple = 0;                  // frames the ripple still runs

	// text window ----------------------------
	public boolean windowOpen;
	/**
	 * Grows the text window in steps from 0 to 5; the box is 76 * timer / 5 pixels tall, so it is
	 * full at 5.
	 */
	public int timer;
	/**
	 * When true, the window is drawn as an outline only, with no filled backing.
	 */
	public boolean textOption;
	/**
	 * jump[0] is the highlighted choice row: 0 puts the cursor on the first answer, 1 on the
	 * second.
	 */
	public int[] jump = new int[1];
	/**
	 * redraw and dirtyBottom each force a repaint at the end of the frame, and both are cleared
	 * after it.
	 */
	public boolean redraw;
	public boolean dirtyBottom;

	// pictures and actors --------------------
	private int partSet = 0;
	/**
	 * Picture cache keyed by name. Each entry is either an Image or, for a picture that failed to
	 * load, the name itself, so the picture is not fetched again.
	 */
	private Hashtable images = new Hashtable();
	private int bgId;
	/**
	 * Background position in pixels; setBackgroundPos takes it in 16-pixel units.
	 */
	private int bgX;
	private int bgY;
	private Image bgImage = null;
	/**
	 * Camera position, the screen's top-left in world pixels; it is subtracted from every
	 * world-space draw.
	 */
	public int scrollPos;
	public int cameraOffsetY;
	/**
	 * Player position as the bottom centre of its picture, because the player is drawn anchored.
	 */
	public int playerX;
	public int playerY;
	public int playerFrame;
	public int leaderFrame;
	public int mode;

	// effects --------------------------------
	private int fadeState = 0;
	/**
	 * Share of the screen covered from the top, in 64ths. Fade state 1 shrinks it by 8 a frame to
	 * 0; state 2 grows it to 64 and then holds it in state 3.
	 */
	private int fadeLevel = 0;
	/**
	 * 0 is off, 1 shakes sideways, 2 shakes up and down; shakeOffset swaps between -2 and 2 each
	 * frame.
	 */
	public int shakeMode;
	public int shakeTimer;
	public int shakeOffset;
	/**
	 * Frames left before the vibrator is switched off.
	 */
	private int vibration = 0;
	/**
	 * 0 draws no box, 1 a box gliding to a target in five steps, 2 a blinking box at pointer[0],
	 * pointer[1].
	 */
	public int pointerMode;
	/**
	 * [0] and [1] hold the blinking box position; [2] and [3] hold the gliding box position, and
	 * [2] also serves as the blink timer in mode 2.
	 */
	public int[] pointer = new int[4];
	/**
	 * Saved whole by saveGame. For the glide, [0] and [1] hold the target, [2] and [3] the step
	 * per frame, and [4] the steps taken.
	 */
	public int[] counters = new int[128];

	// sound, party ---------------------------
	private AudioPresenter bgm = AudioPresenter.getAudioPresenter();
	/**
	 * A separate presenter, so a sound effect does not replace the music.
	 */
	private AudioPresenter se = AudioPresenter.getAudioPresenter();
	private int bgmId;
	/**
	 * True once the music was started and not stopped since; restartAudio reads it.
	 */
	private boolean bgmOn = false;
	/**
	 * Eight party rows of 0x15 ints each; field 0 of a row is its slot value.
	 */
	public int[][] cells = new int[8][0x15];
	public int partySlot;
	public int[][] savedParty = new int[4][2];

	/**
	 * Reads the entry script whole into rawCode and asks for scene 7, so the first update resets
	 * the interpreter onto that code. A failed read throws from here.
	 */
	public GameCanvas() {
		PhoneSystem.setAttribute(PhoneSystem.DEV_BACKLIGHT, PhoneSystem.ATTR_BACKLIGHT_ON);
		this.script = new ScriptInterpreter(this);
		this.script.rawCode = this.readResource(AppMain.entry);
		this.setNextScene(7);
	}

	/**
	 * Signed 16-bit little-endian value at p: bytes 0x34 then 0x12 give 0x1234, and a high byte of
	 * 0xFF makes the result negative.
	 */
	static short readShortLE( byte[] b, int p ) {
		return (short) ((b[p] & 0xFF) | (b[p + 1] << 8));
	}

	/*-------------------------------
	start and loop
	-------------------------------*/
	public void run() {
		AppMain.needsResume = true;
		while ( true ) {
			this.update();
			try {
				// Paces frames at script.speed milliseconds apart; an interrupt only cuts one
				// pause short.
				Thread.sleep(this.script.speed);
			} catch ( InterruptedException e ) {
			}
		}
	}

	/**
	 * One frame. The script does not run while a scene is asked for, so the script of the scene
	 * being left reads no further.
	 */
	public synchronized void update() {
		// Entering first means a scene asked for during the last frame is loaded before this
		// frame's effects and script run.
		if ( this.nextScene != -1 ) {
			this.enterScene(this.nextScene);
		}
		// Effects move before the script, so a ripple ending this frame can ask for its scene
		// before the script would run.
		boolean effect = this.advanceEffects();
		if ( this.sceneStep == 0 && this.nextScene == -1 && this.script.isNotHalted() ) {
			this.script.run();
		}
		// A halted script outside scene 7 sends the game back to scene 7 unless resumePos is
		// 65535. Inside scene 7 a halt stays halted.
		if ( !this.script.isNotHalted() && this.currentScene != 7 && this.script.resumePos != 65535 ) {
			this.setNextScene(7);
		}
		// Cleared after the script's one chance to read them, so each press counts in one frame
		// only.
		this.keys = 0;
		// Idle frames skip the repaint; the effect result keeps fades and animations drawing.
		if ( this.redraw || this.dirtyBottom || effect ) {
			this.repaint();
		}
		this.redraw = false;
		this.dirtyBottom = false;
	}

	/**
	 * Synchronized with update, so a press arriving mid-frame is not lost when keys is cleared.
	 * Only presses count: left, right, select and 5 set 0x0001, 0x0002, 0x0010 and 0x1000, and
	 * other keys are ignored. Presses in one frame combine, so left then right gives 0x0003.
	 */
	public synchronized void processEvent( int type, int key ) {
		if ( type != Display.KEY_PRESSED_EVENT ) {
			return;
		}
		if ( key == Display.KEY_LEFT ) {
			this.keys |= 0x0001;
		} else if ( key == Display.KEY_RIGHT ) {
			this.keys |= 0x0002;
		} else if ( key == Display.KEY_SELECT ) {
			this.keys |= 0x0010;
		} else if ( key == Display.KEY_5 ) {
			this.keys |= 0x1000;
		}
	}

	/**
	 * Returns bit n of the launch option: option 5 gives 1 for n 0 and n 2, and 0 for n 1.
	 */
	public int getOption( int n ) {
		return (AppMain.option >> n) & 1;
	}

	/**
	 * Scripts, pictures and sounds are all named through the same base URL and suffix.
	 */
	private String url( String name ) {
		return AppMain.baseUrl + name + AppMain.suffix;
	}

	/**
	 * Reads the whole resource into memory in 4 KB chunks. Any failure, a missing resource
	 * included, becomes a RuntimeException naming the URL.
	 */
	private byte[] readResource( String name ) {
		String url = this.url(name);
		try {
			InputStream in = Connector.openInputStream(url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ( (n = in.read(chunk)) > 0 ) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch ( Exception e ) {
			throw new RuntimeException("cannot read script " + url + ": " + e);
		}
	}

	/*-------------------------------
	scenes
	-------------------------------*/
	public int getCurrentScene() {
		return this.currentScene;
	}

	public void setNextScene( int n ) {
		this.nextScene = n;
	}

	private void enterScene( int n ) {
		// Cleared first so the next update does not enter the same scene again.
		this.nextScene = -1;
		this.currentScene = n;
		this.redraw = true;
		// Scene 7 loads no bank; resetAll restarts the interpreter on the entry code read at
		// construction.
		if ( n == 7 ) {
			this.script.resetAll();
			return;
		}
		if ( n == 6 ) {
			// Level and battle banks are named from the level and battleMode fields, so level 2
			// reads level2. Entering a level also shows the player again.
			this.script.bankBytes = this.readResource("level" + this.level);
			this.active = true;
		} else if ( n == 8 ) {
			this.script.bankBytes = this.readResource("battle" + this.battleMode);
		} else {
			this.script.bankBytes = this.readResource("scene" + n);
		}
		// Every scene but 7 runs its bank from offset 0.
		this.script.startAt(0);
	}

	public void setSceneStep( int step ) {
		this.sceneStep = step;
	}

	public void startRipple() {
		// Runs the rings for sixteen frames, counted down by advanceEffects.
		this.ripple = 16;
	}

	/*-------------------------------
	effects
	-------------------------------*/
	public void startFade( int type ) {
		// Types 0, 3, 6 and 8 start fully covered and clear over eight frames. Every other type
		// starts clear and covers the screen over eight frames.
		if ( type == 0 || type == 3 || type == 6 || type == 8 ) {
			this.setFade(1, 64);
		} else {
			this.setFade(2, 0);
		}
	}

	public int getFadeState() {
		return this.fadeState;
	}

	public void setFade( int state, int level ) {
		this.fadeState = state;
		this.fadeLevel = level;
	}

	public void startVibration( int frames ) {
		this.vibration = frames;
		// The vibrator runs until advanceEffects counts vibration down to 0 or stopVibration is
		// called.
		PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_ON);
	}

	public void stopVibration() {
		this.vibration = 0;
		PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_OFF);
	}

	/**
	 * Zeroes counters 0 to 4, which hold the glide target, the step and the step count.
	 */
	public void clearPointerMove() {
		for ( int i=0; i < 5; i ++ ) {
			this.counters[i] = 0;
		}
	}

	public void addCounter( int i, int n ) {
		this.counters[i] += n;
	}

	/**
	 * Moves every effect on by one frame; true while any of them is to be seen.
	 */
	private boolean advanceEffects() {
		boolean running = false;
		// State 1 clears the cover by 8 a frame, from 64 to 0 in eight frames, then ends the fade.
		if ( this.fadeState == 1 ) {
			this.fadeLevel -= 8;
			if ( this.fadeLevel <= 0 ) {
				this.setFade(0, 0);
			}
			running = true;
		} else if ( this.fadeState == 2 ) {
			this.fadeLevel += 8;
			if ( this.fadeLevel >= 64 ) {
				this.setFade(3, 64);
			}
			running = true;
		}
		if ( this.ripple > 0 ) {
			this.ripple -= 1;
			// The last ripple frame of a scene call hands over to sceneToCall and lets the script
			// run again.
			if ( this.ripple == 0 && this.sceneStep == 4 ) {
				this.sceneStep = 0;
				this.setNextScene(this.sceneToCall);
			}
			running = true;
		}
		if ( this.shakeMode != 0 ) {
			this.shakeTimer += 1;
			// Odd timer values shift the picture by +2 and even ones by -2, one change per frame.
			if ( this.shakeTimer % 2 == 0 ) {
				this.shakeOffset = -2;
			} else {
				this.shakeOffset = 2;
			}
			running = true;
		}
		// Vibration does not mark the frame as running, because nothing on screen changes.
		if ( this.vibration > 0 ) {
			this.vibration -= 1;
			if ( this.vibration == 0 ) {
				this.stopVibration();
			}
		}
		// Steps 1 to 4 add the per-frame step, and step 5 puts the box exactly on the target
		// whatever the steps add up to. A box at 10,20 with steps of 10 reaches 20,30 after one
		// frame.
		if ( this.pointerMode == 1 && this.counters[4] < 5 ) {
			this.counters[4] += 1;
			if ( this.counters[4] == 5 ) {
				this.pointer[2] = this.counters[0];
				this.pointer[3] = this.counters[1];
			} else {
				this.pointer[2] += this.counters[2];
				this.pointer[3] += this.counters[3];
			}
			running = true;
		} else if ( this.pointerMode == 2 ) {
			this.pointer[2] += 1;
			running = true;
		}
		// range holds the first frame, last frame, frames per step and a countdown; 65535 in
		// range[0] leaves an animation still. When the countdown reaches 0 it reloads and the
		// frame advances, wrapping from last to first, so a range of 3 to 5 runs 3, 4, 5, 3.
		for ( int i=0; i < this.script.animCount; i ++ ) {
			int[] range = this.script.animRange[i];
			if ( range[0] != 65535 ) {
				range[3] -= 1;
				if ( range[3] <= 0 ) {
					range[3] = range[2];
					if ( this.script.animFrame[i] >= range[1] ) {
						this.script.animFrame[i] = range[0];
					} else {
						this.script.animFrame[i] += 1;
					}
					running = true;
				}
			}
		}
		return running;
	}

	/*-------------------------------
	pictures, actors and camera
	-------------------------------*/
	/**
	 * A picture by name, read once and kept; a missing one is remembered by its name and not drawn.
	 */
	private Image loadImage( String name ) {
		Object cached = this.images.get(name);
		if ( cached == null ) {
			// The name stays as the cache entry when loading throws, which marks the failure.
			cached = name;
			try {
				MediaImage media = MediaManager.getImage(this.url(name));
				media.use();
				cached = media.getImage();
			} catch ( Exception e ) {
			}
			this.images.put(name, cached);
		}
		if ( cached instanceof Image ) {
			return (Image) cached;
		}
		return null;
	}

	private Image frameImage( int frame ) {
		// Low 16 bits of 255 or 65535 mean no picture. The name keeps only the low 15 bits, so
		// frame 0x8003 in part set 1 loads chr1_3 and is drawn flipped.
		int f = frame & 0xFFFF;
		if ( f == 255 || f == 65535 ) {
			return null;
		}
		return this.loadImage("chr" + this.partSet + "_" + (frame & 0x7FFF));
	}

	public int getImageHeight( int frame ) {
		Image image = this.frameImage(frame);
		if ( image == null ) {
			// Returns 0 for an empty frame or a missing picture.
			return 0;
		}
		return image.getHeight();
	}

	public void setPartSet( int v ) {
		this.partSet = v;
		// Every cached picture, backgrounds included, is dropped and read again on its next use.
		this.images.clear();
	}

	/**
	 * Returns 1 when a sprite other than index skip sits exactly at (x, y), else 0; a skip outside
	 * the table checks every sprite.
	 */
	public int getSpriteAtExcluding( int x, int y, int skip ) {
		for ( int i=0; i < this.script.spriteCount; i ++ ) {
			if ( i != skip && this.script.spriteBounds[i][0] == x && this.script.spriteBounds[i][1] == y ) {
				return 1;
			}
		}
		return 0;
	}

	public void setBackground( int n ) {
		this.bgId = n;
	}

	public void resetBackgroundPos() {
		this.bgX = 0;
		this.bgY = 0;
	}

	public void setBackgroundPos( int x, int y ) {
		// Takes the position in 16-pixel units: 2, 3 places the picture at 32, 48.
		this.bgX = x * 16;
		this.bgY = y * 16;
	}

	public void loadBackground() {
		// A missing picture leaves bgImage null, so nothing is drawn behind the scene.
		this.bgImage = this.loadImage("bg" + this.bgId);
		this.redraw = true;
	}

	public void loadBackground( int n ) {
		this.setBackground(n);
		this.loadBackground();
	}

	public void removeBackground() {
		this.bgImage = null;
		this.redraw = true;
	}

	public void setScroll( int x, int y ) {
		this.scrollPos = x;
		this.cameraOffsetY = y;
	}

	/**
	 * Centres the screen on the player, kept within the background picture.
	 */
	public void clampScrollToPlayer() {
		int w = 0;
		int h = 0;
		if ( this.bgImage != null ) {
			w = this.bgImage.getWidth();
			h = this.bgImage.getHeight();
		}
		// Limits run from the background's left edge to its right edge less one screen. A player
		// at x 200 on a 480-wide picture at 0, with a 240-wide screen, gives 80. With no picture,
		// or one narrower than the screen, the upper limit falls below the lower and the result is
		// bgX.
		this.scrollPos = clamp(this.playerX - AppMain.width / 2, this.bgX, this.bgX + w - AppMain.width);
		this.cameraOffsetY = clamp(this.playerY - AppMain.height / 2, this.bgY, this.bgY + h - AppMain.height);
		this.redraw = true;
	}

	private static int clamp( int v, int min, int max ) {
		// The maximum is applied first, so when max is below min the result is min.
		if ( v > max ) {
			v = max;
		}
		if ( v < min ) {
			v = min;
		}
		return v;
	}

	public void setLeader( int c ) {
		// Seven frames per party member: member 2 starts at frame 14, and playerFrame picks within
		// those seven.
		this.leaderFrame = c * 7;
	}

	public void setMode( int v ) {
		this.mode = v;
	}

	public void resetMode() {
		this.mode = 0;
	}

	/*-------------------------------
	sound, party, saving
	-------------------------------*/
	public void setBgmId( int id ) {
		this.bgmId = id;
	}

	public boolean isBgm( int id ) {
		return this.bgmId == id;
	}

	public void playBgm() {
		// bgmOn is set only when the sound was fetched and started; a failure leaves it as it was.
		if ( this.playSound(this.bgm, "bgm" + this.bgmId) ) {
			this.bgmOn = true;
		}
	}

	public boolean isBgmPlaying() {
		return this.bgm.isPlaying();
	}

	public void stopAudio() {
		// With bgmOn cleared, a later restartAudio leaves the music stopped.
		this.bgm.stop();
		this.bgmOn = false;
	}

	/**
	 * Plays the music again if it was playing when the application was suspended.
	 */
	public void restartAudio() {
		if ( this.bgmOn ) {
			this.bgm.play();
		}
	}

	public void playSe( int n ) {
		this.playSound(this.se, "se" + n);
	}

	/**
	 * Fetches the sound afresh on every call. Any exception while fetching or playing is swallowed
	 * and reported as false.
	 */
	private boolean playSound( AudioPresenter presenter, String name ) {
		try {
			MediaSound sound = MediaManager.getSound(this.url(name));
			sound.use();
			presenter.setSound(sound);
			presenter.play();
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}

	public void setCell( int i, int v ) {
		// Writes field 0, the slot value that getSlot reads back.
		this.cells[i][0] = v;
	}

	public void setCell( int i, int f, int v ) {
		this.cells[i][f] = v;
	}

	public int getSlot( int i ) {
		return this.cells[i][0];
	}

	public int getFlag( int i, int f ) {
		return this.cells[i][f];
	}

	public void clearCells() {
		for ( int i=0; i < 8; i ++ ) {
			for ( int f=0; f < 0x15; f ++ ) {
				this.cells[i][f] = 0;
			}
		}
	}

	/**
	 * Writes the script flags, the party table and the counters, an int each, to the scratchpad.
	 */
	public void saveGame() {
		try {
			DataOutputStream out = Connector.openDataOutputStream("scratchpad:///0");
			// Writes every script flag, then the cells row by row, then all 128 counters, each as
			// a big-endian 4-byte int. With 80 flags that makes 80 + 168 + 128 = 376 ints.
			for ( int i=0; i < this.script.scriptFlags.length; i ++ ) {
				out.writeInt(this.script.scriptFlags[i]);
			}
			for ( int i=0; i < 8; i ++ ) {
				for ( int f=0; f < 0x15; f ++ ) {
					out.writeInt(this.cells[i][f]);
				}
			}
			for ( int i=0; i < this.counters.length; i ++ ) {
				out.writeInt(this.counters[i]);
			}
			out.close();
		} catch ( Exception e ) {
			// A failed save is only printed, and the game goes on.
			e.printStackTrace();
		}
	}

	/*-------------------------------
	drawing
	-------------------------------*/
	public void paint( Graphics g ) {
		ScriptInterpreter s = this.script;
		int w = AppMain.width;
		int h = AppMain.height;
		// Clears the screen to black on each paint, so anything not drawn this time disappears.
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 0, w, h);
		// Shifts world positions by the camera; a shake adds to one axis only.
		int ox = -this.scrollPos;
		int oy = -this.cameraOffsetY;
		if ( this.shakeMode == 1 ) {
			ox += this.shakeOffset;
		} else if ( this.shakeMode == 2 ) {
			oy += this.shakeOffset;
		}
		if ( this.bgImage != null ) {
			g.drawImage(this.bgImage, this.bgX + ox, this.bgY + oy);
		}
		// Draw order sets the layering: background, tiles, sprites, animations, player, pointer
		// box, text, fade, ripple. Tiles and animations are placed by their top-left corner,
		// sprites and the player by their bottom centre.
		for ( int i=0; i < s.tileCount; i ++ ) {
			this.drawFrame(g, s.tileFrame[i], s.tileCoords[i][0] + ox, s.tileCoords[i][1] + oy, false, 0);
		}
		for ( int i=0; i < s.spriteCount; i ++ ) {
			this.drawFrame(g, s.spritePos[i][0], s.spriteBounds[i][0] + ox, s.spriteBounds[i][1] + oy, true, 0);
		}
		for ( int i=0; i < s.animCount; i ++ ) {
			// animSettings[i][1] limits the rows shown while the frame carries bit 0x10000.
			this.drawFrame(g, s.animFrame[i], s.animPos[i][0] + ox, s.animPos[i][1] + oy, false, s.animSettings[i][1]);
		}
		if ( this.active ) {
			this.drawFrame(g, this.leaderFrame + this.playerFrame, this.playerX + ox, this.playerY + oy, true, 0);
		}
		int white = Graphics.getColorOfRGB(255, 255, 255);
		g.setColor(white);
		// The gliding box follows its moving position; the blinking box stays at its fixed
		// position and shows only while the value-4 bit of its timer is clear.
		if ( this.pointerMode == 1 ) {
			g.drawRect(this.pointer[2] + ox, this.pointer[3] + oy, 16, 16);
		} else if ( this.pointerMode == 2 && (this.pointer[2] & 4) == 0 ) {
			g.drawRect(this.pointer[0] + ox, this.pointer[1] + oy, 16, 16);
		}
		this.paintText(g, w, white);
		if ( this.fadeLevel > 0 ) {
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			// The cover grows down from the top: level 32 on a 240-high screen fills 120 rows.
			g.fillRect(0, 0, w, h * this.fadeLevel / 64);
		}
		if ( this.ripple > 0 ) {
			g.setColor(white);
			for ( int k=0; k < Math.max(1, this.rippleRings); k ++ ) {
				// Rings grow 8 pixels a frame and sit 16 apart; at ripple 11 the first is 48 from
				// the centre and the second 32. Rings not yet out of the centre are skipped, and
				// one ring is drawn even when rippleRings is 0.
				int r = (17 - this.ripple) * 8 - k * 16;
				if ( r > 0 ) {
					g.drawRect(w / 2 - r, h / 2 - r, r * 2, r * 2);
				}
			}
		}
	}

	/**
	 * Draws a frame's picture at (x, y), or with its bottom centre there when anchored. A frame in
	 * the appear/vanish effect (bit 0x10000) shows only its top rows.
	 */
	private void drawFrame( Graphics g, int frame, int x, int y, boolean anchored, int rows ) {
		Image image = this.frameImage(frame);
		if ( image == null ) {
			return;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		if ( anchored ) {
			// Anchored frames put (x, y) at the picture's bottom centre: a 16x24 picture at 100,
			// 100 draws from 92, 76.
			x -= w / 2;
			y -= h;
		}
		if ( (frame & 0x10000) != 0 ) {
			// Keeps the row count between 0 and the picture's height, so a negative count draws
			// nothing.
			h = Math.max(0, Math.min(rows, h));
		}
		if ( (frame & 0x8000) != 0 ) {
			g.setFlipMode(Graphics.FLIP_HORIZONTAL);
		}
		g.drawImage(image, x, y, 0, 0, w, h);
		// Resets flip after every draw so it never carries over to the next picture.
		g.setFlipMode(Graphics.FLIP_NONE);
	}

	private void paintText( Graphics g, int w, int white ) {
		ScriptInterpreter s = this.script;
		int back = Graphics.getColorOfRGB(0, 0, 96);
		if ( this.windowOpen ) {
			int y = s.windowY;
			if ( !this.textOption ) {
				g.setColor(back);
				// A timer of 3 makes a 45-pixel box.
				g.fillRect(0, y, w, 76 * this.timer / 5);
			}
			g.setColor(white);
			g.drawRect(0, y, w - 1, 76 * this.timer / 5);
			// Only the last four pages fit: with six pages, pages 2 to 5 are drawn 16 pixels
			// apart, starting at y + 16.
			int first = Math.max(0, s.pageCount - 4);
			for ( int i=first; i < s.pageCount; i ++ ) {
				g.drawString(this.pageText(i), 8, y + 16 * (i - first + 1));
			}
			if ( s.speakerName.trim().length() > 0 ) {
				// Puts the speaker name just above the window.
				g.drawString(s.speakerName.trim(), 8, y - 4);
			}
			if ( s.isBlockingOp() || s.isEndPage() ) {
				// The marker shows while the interpreter waits at a blocking op or the page has
				// ended.
				g.drawString("▼", w - 16, y + 72);
			}
			// The yes/no box shows once the choice op's state[0] reaches 2. It sits above the
			// window, or below it when above would go off the top.
			if ( s.isChoiceOp() && s.state[0] >= 2 ) {
				int by = y - 44;
				if ( by < 0 ) {
					by = y + 80;
				}
				g.setColor(back);
				g.fillRect(w - 80, by, 72, 40);
				g.setColor(white);
				g.drawRect(w - 80, by, 72, 40);
				g.drawString("はい", w - 56, by + 16);
				g.drawString("いいえ", w - 56, by + 32);
				// Moves the cursor down 16 pixels for each row of jump[0].
				g.drawString(">", w - 72, by + 16 + 16 * this.jump[0]);
			}
		} else {
			g.setColor(white);
			// Without a window, each page is drawn at its own stored y.
			for ( int i=0; i < s.pageCount; i ++ ) {
				g.drawString(this.pageText(i), 8, s.pageOffsets[i]);
			}
		}
		// A target of -1 hides the counter box; any other value shows cursor at the top right.
		if ( s.target != -1 ) {
			g.setColor(back);
			g.fillRect(w - 48, 4, 44, 20);
			g.setColor(white);
			g.drawRect(w - 48, 4, 44, 20);
			g.drawString(String.valueOf(s.cursor), w - 40, 20);
		}
	}

	/**
	 * Page i, trimmed; while a text op is revealing, the newest page shows only state[2] characters.
	 */
	private String pageText( int i ) {
		ScriptInterpreter s = this.script;
		String text = s.pages[i].trim();
		if ( i == s.pageCount - 1 && s.state[3] > 0 ) {
			// Math.min keeps the cut within the text when state[2] counts past its end.
			text = text.substring(0, Math.min(s.state[2], text.length()));
		}
		return text;
	}
}
