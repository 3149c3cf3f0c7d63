/**
 * Runs a bytecode script against the shared GameCanvas engine and holds the sprite, animation and
 * tile tables and the text pages that the script fills in. Each call to run() reads an opcode
 * while running is true and dispatches to an op method, looping until a case sets go to 0. Ops
 * that take several frames set running to false and keep their progress in state[] or in the
 * active slot's animSettings row. Because running is false, the next run() call dispatches the
 * same opcode again without reading a new byte, until the op clears its progress and sets running
 * back to true. Before run() is called, startAt or resetAll must set pos. Per-slot ops index the
 * 64-entry animation tables with animSlot, which opcode 0x20 selects.
 */
public class ScriptInterpreter {
	// ref to main engine
	public static GameCanvas engine = null;
	
	// script data ---------------------------
	public byte[] rawCode = null;				// script bytecode
	/**
	 * Read in place of rawCode whenever engine.getCurrentScene() is not 7; readByte, readShort and
	 * peekByte choose the array on every call.
	 */
	public byte[] bankBytes = null;				// script bytecode
	
	// interpreter state ---------------------
	public int pos;                          // instruction pointer
	/**
	 * Holds a single return address, so a second 0x12 before a 0x13 overwrites the first one.
	 */
	public int savedPos;                     // return position for calls
	/**
	 * 65535 means no pending resume; opCallScene stores the position just after its operand, and
	 * resetAll restarts there once and then clears it.
	 */
	public int resumePos;                    // position to resume at after a scene call
	/**
	 * While false, run() does not fetch a new opcode and re-enters the stored one; this is how
	 * multi-frame ops continue across frames.
	 */
	public boolean running;                  // is interpreter active
	public boolean dirty;
	/**
	 * Only reported through isNotHalted; it does not stop run() from reading the next opcode on
	 * its next call.
	 */
	public boolean halted;                   // set by the halt opcode
	/**
	 * Kept across run() calls while running is false, and several ops branch on it to tell apart
	 * opcodes that share a handler.
	 */
	public int opcode;                       // current opcode
	public int depth;
	/**
	 * state[0] is the step of the current multi-frame op and the other slots hold its operands and
	 * counters; clearState zeroes it when the op finishes so the next op starts at step 0.
	 */
	public int[] state;                      // per-opcode state
	
	// other values --------------------------
	public String[] pages;                   // all text pages in a dialogue
	/**
	 * Set by opcode 0x14, and emptied by the ops that close the text window.
	 */
	public String speakerName;               // name shown above the text window
	/**
	 * Grows to at most 23; once 23 pages exist, the text ops shift older pages out instead of
	 * increasing it.
	 */
	public int pageCount;                    // number of pages
	
	// condition info ------------------------
	public boolean[] conditionFlags;
	public boolean[] savedFlags;
	/**
	 * -1 means no open conditional block; otherwise it indexes the 5-entry conditionFlags stack.
	 */
	public byte branchDepth; 				 // current condition depth
	public byte lastIndex;
	
	// misc ----------------------------------
  	public boolean waiting;
  	
	/**
	 * Set by opcode 0x52; resetAll puts 65535 here.
	 */
	public int delay;
	
	// interpreter - more state info ---------
	public int[] scriptFlags;
	public int activeSlot;
	/**
	 * Scratch buffer for decoded text. It is zeroed before each decode because the decoders add
	 * each byte with +=, which acts as plain assignment only on zeroed cells.
	 */
	public byte[] buffer;
	/**
	 * Parallel to pages; opTextBox stores its first operand here for the page it adds.
	 */
	public int[] pageOffsets;
	/**
	 * Set by 0x18, incremented by 0x19 and stepped one unit per frame toward a target by 0x25.
	 */
	public int cursor;
	/**
	 * Read from a signed byte by opSetTarget, so an operand of 0xFF gives -1, the same value
	 * resetAll sets.
	 */
	public int target;
	/**
	 * Set by opcode 0x1E; resetAll restores 0x45.
	 */
	public int speed;
	/**
	 * Capped at 164 by opSetWindowY; startAt picks 0 or 0xA4 from the player's height relative to
	 * the camera.
	 */
	public int windowY;
	
	// sprite renderer -----------------------
	public int[][] spriteBounds;             // position of each sprite
	/**
	 * Holds frame values rather than coordinates: addSprite stores the same frame in both cells,
	 * addFixedSprite stores frame and frames, and opSetSpriteFrames overwrites the entry at
	 * spriteIndex.
	 */
	public int[][] spritePos;
	public int[] spriteFrames;
	public int[] spriteFlags;
	/**
	 * addSprite sets cell 0 to 0x0010 and the rest to 65535; addFixedSprite sets all four to
	 * 65535.
	 */
	public int[][] spriteCells;
	public int spriteCount;                  // number of sprites stored in renderer
	/**
	 * Selects the entry that opSetSpriteFrames writes.
	 */
	public int spriteIndex;                  // index of current sprite
	
	// animation fields ----------------------
	public int[][] animPos;                  // position of each animated sprite
	/**
	 * 65535 in index 0 marks the slot as idle; the first call of a per-slot op loads its operands
	 * here, and resetAnimSettings puts the slot back to idle when the op ends.
	 */
	public int[][] animSettings;             // per-opcode animation state
	/**
	 * 255 means the entry shows no frame. Bit 0x8000 carries the high bit of 16-bit frame
	 * operands, and bit 0x10000 is set while opAppearVanish runs.
	 */
	public int[] animFrame;                  // frame of each animated sprite
	/**
	 * Receives the third argument of addAnim, which opcodes 0x01, 0x2A and 0x35 take from a short
	 * operand.
	 */
	public int[] animStep;
	public int[] animActive;
	public int[] animPriority;
	/**
	 * Filled by opcode 0x33: two frame values in indices 0 and 1 and a byte copied into both 2 and
	 * 3.
	 */
	public int[][] animRange;
	public boolean[] animLoop;
	/**
	 * Set from a byte operand by opcode 0x3F.
	 */
	public int[] animTimer;
	public int animCount;                    // number of animated sprites
	/**
	 * 255 when no slot is selected; ops that close the text window reset it to 255.
	 */
	public int animSlot;                     // index of current animation entry
	
	// tile renderer -------------------------
	public int[][] tileCoords;               // position of all tiles
	public int[] tileWidth;
	public int[] tileHeight;
	/**
	 * Given 255 by addTile unless the script passes a frame; opSetTileFrame rewrites one entry.
	 */
	public int[] tileFrame;
	public int[] tileStates;
	public int tileCount;                    // total number of active tiles
	/**
	 * The interpreter's own field, separate from engine.scrollPos; opSetTileFrame uses it as an
	 * index into tileFrame.
	 */
	public int scrollPos;

  	// constructor
  	protected ScriptInterpreter( GameCanvas engine ) {
  		// engine is static, so this assignment replaces the reference for every instance, and all
  		// instances use the engine from the most recent construction.
  		this.engine = engine;
  		this.scriptFlags = new int[80];
  		clearScriptFlags();
  		this.state = new int[8];
  		clearState();
  		// 255 is also the value used for "no slot" by animSlot.
  		this.activeSlot = 255;
  		this.buffer = new byte[60];
  		this.pages = new String[24];
  		this.pageOffsets = new int[24];
  		this.pageCount = 0;
  		this.conditionFlags = new boolean[5];
  		this.savedFlags = new boolean[5];
  		// Starting at -1 means the first true condition pushes to level 0.
  		this.branchDepth = -1;
  		this.lastIndex = -1;
  		for ( int i=0; i < 5; i ++ ) this.conditionFlags[i] = false;
  		this.waiting = false;
  		// 65535 is the "no resume position" sentinel that resetAll tests.
  		this.resumePos = 65535;
  		this.spriteBounds = new int[48][4];
  		this.spritePos = new int[48][2];
  		this.spriteFrames = new int[48];
  		this.spriteFlags = new int[48];
  		this.spriteCells = new int[48][4];
  		this.spriteCount = 0;
  		this.tileCoords = new int[24][2];
  		this.tileWidth = new int[24];
  		this.tileHeight = new int[24];
  		this.tileFrame = new int[24];
  		this.tileStates = new int[24];
  		this.tileCount = 0;
  		this.animPos = new int[64][2];
  		this.animSettings = new int[64][4];
  		this.animFrame = new int[64];
  		this.animStep = new int[64];
  		this.animActive = new int[64];
  		this.animPriority = new int[64];
  		this.animRange = new int[64][4];
  		this.animLoop = new boolean[64];
  		this.animTimer = new int[64];
  		this.animCount = 0;
  		// Per-slot ops must not run until opcode 0x20 has chosen a real slot in 0..63.
  		this.animSlot = 255;
  	}
  	
  	public void clearScriptFlags() {
  		for ( int i=0; i < 80; i ++ ) this.scriptFlags[i] = 0;
  	}
  	
  	public void clearState() {
  		for ( int i=0; i < 8; i ++ ) this.state[i] = 0;
  	}
  	
  	/**
  	 * Marks the active slot idle again, so the next per-slot op on it reads fresh operands instead
  	 * of continuing. It requires animSlot to be in 0..63.
  	 */
  	public void resetAnimSettings() {
  		for ( int i=0; i < 4; i ++ ) {
  			this.animSettings[this.animSlot][i] = 65535;
  		}
  	}
  	
  	/**
  	 * The source array is chosen on each read, so a change of scene between two reads switches
  	 * which bytes the script sees at the same pos.
  	 */
  	public byte readByte() {
  		byte value;
  		if ( engine.getCurrentScene() == 7 ) {
  			value = this.rawCode[this.pos];
  		} else {
  			value = this.bankBytes[this.pos];
  		}
  		this.pos ++;
  		return value;
  	}
  	
  	/**
  	 * Decoded by GameCanvas.readShortLE into a signed short, so operands 0x8000 and above arrive
  	 * negative; several ops turn these back into the unsigned value.
  	 */
  	public short readShort() {
  		short value;
  		if ( engine.getCurrentScene() == 7 ) {
  			value = GameCanvas.readShortLE(this.rawCode, this.pos);
  		} else {
  			value = GameCanvas.readShortLE(this.bankBytes, this.pos);
  		}
  		this.pos += 2;
  		return value;
  	}
  	
  	/**
  	 * Random access that leaves pos alone; the text ops use it to read strings stored at an offset
  	 * given as an operand.
  	 */
  	public byte peekByte( int idx ) {
  		byte value;
  		if ( engine.getCurrentScene() == 7 ) {
  			value = this.rawCode[idx];
  		} else {
  			value = this.bankBytes[idx];
  		}
  		return value;
  	}
  	
  	/**
  	 * Full tables are ignored silently. The params are stored by position: frame goes into both
  	 * spritePos cells, frames into spriteFrames and flags into spriteFlags.
  	 */
  	public void addSprite( int sx, int sy, int frame, int frames, int flags ) {
  		if ( this.spriteCount < 48 ) {
  			this.spriteBounds[this.spriteCount][2] = sx; 
  			this.spriteBounds[this.spriteCount][0] = sx;
  			this.spriteBounds[this.spriteCount][3] = sy;
  			this.spriteBounds[this.spriteCount][1] = sy;
  			this.spritePos[this.spriteCount][0] = frame;
  			this.spritePos[this.spriteCount][1] = frame;
  			this.spriteFrames[this.spriteCount] = frames;
  			this.spriteFlags[this.spriteCount] = flags;
  			for ( int idx=0; idx < 4; idx ++ ) {
  				this.spriteCells[this.spriteCount][idx] = 65535;
  			}
  			this.spriteCells[this.spriteCount][0] = 0x0010;
  			// Moves x right one pixel at a time until engine.getSpriteAtExcluding reports nothing
  			// at the spot; for example, if 40 and 41 are taken, the sprite lands at 42. The new
  			// entry is excluded from the check.
  			while ( engine.getSpriteAtExcluding(sx, sy, this.spriteCount) != 0 ) {
  				sx += 1;
  			}
  			// Rewrites both x bounds because the loop may have moved x after they were first
  			// stored.
  			this.spriteBounds[this.spriteCount][2] = sx; 
  			this.spriteBounds[this.spriteCount][0] = sx;
  			this.spriteCount += 1;
	  	}
  	}
  	
  	/**
  	 * Unlike addSprite, this does no overlap nudge, stores frame and frames as the two spritePos
  	 * values, and leaves spriteFrames at 0.
  	 */
  	public void addFixedSprite( int sx, int sy, int frame, int frames, int flags ) {
  		if ( this.spriteCount < 48 ) {
  			this.spriteBounds[this.spriteCount][2] = sx; 
  			this.spriteBounds[this.spriteCount][0] = sx;
  			this.spriteBounds[this.spriteCount][3] = sy;
  			this.spriteBounds[this.spriteCount][1] = sy;
  			this.spritePos[this.spriteCount][0] = frame;
  			this.spritePos[this.spriteCount][1] = frames;
  			this.spriteFrames[this.spriteCount] = 0;
  			this.spriteFlags[this.spriteCount] = flags;
  			for ( int idx=0; idx < 4; idx ++ ) {
  				this.spriteCells[this.spriteCount][idx] = 65535;
  			}
  			this.spriteCount += 1;
	  	}
  	}
  	
  	/**
  	 * The entry starts idle (settings 65535), with no frame (255), inactive, looping, and with
  	 * timer 0; the third argument goes into animStep.
  	 */
  	public void addAnim( int px, int py, int priority ) {
  		if ( this.animCount < 64 ) {
  			this.animPos[this.animCount][0] = px;
  			this.animPos[this.animCount][1] = py;
  			for ( int idx=0; idx < 4; idx ++ ) {
  				this.animSettings[this.animCount][idx] = 65535;
  			}
  			this.animFrame[this.animCount] = 255;
  			this.animStep[this.animCount] = priority;
  			this.animActive[this.animCount] = 0;
  			this.animPriority[this.animCount] = 255;
  			this.animLoop[this.animCount] = true;
  			this.animTimer[this.animCount] = 0;
  			for ( int idx=0; idx < 4; idx ++ ) {
  				this.animRange[this.animCount][idx] = 65535;
  			}
  			this.animCount += 1;
  		}
  	}
  	
  	/**
  	 * New tiles get state 255; entries past 24 are dropped.
  	 */
  	public void addTile( int tx, int ty, int frame, int width, int height ) {
  		if ( this.tileCount < 24 ) {
  			this.tileCoords[this.tileCount][0] = tx;
  			this.tileCoords[this.tileCount][1] = ty;
  			this.tileFrame[this.tileCount] = frame;
  			this.tileWidth[this.tileCount] = width;
  			this.tileHeight[this.tileCount] = height;
  			this.tileStates[this.tileCount] = 255;
  			this.tileCount += 1;
  		}
  	}
    
    /*-------------------------------
    reading interpreter state
    -------------------------------*/
    public boolean isChoiceOp() {
    	if ( this.opcode == 0x3B ) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isBlockingOp() {
    	// Text opcode 0x04 counts as blocking only before it has started, while state[0] is still
    	// 0.
    	if ( this.opcode == 0x15 || this.opcode == 0x1F || this.opcode == 0x22 || this.opcode == 0x24 || this.opcode == 0x5F || this.opcode == 0x66 || this.opcode == 0x68 || this.opcode == 0x69 || this.opcode == 0x04 && this.state[0] == 0 ) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isMoveOp() {
    	// Worked through, this returns false only when the opcode is 0x1A or 0x07 and state[0] is
    	// nonzero; every other opcode, and those two before they start, give true.
    	if ( this.opcode != 0x15 && this.opcode != 0x1B && (this.opcode == 0x1A || this.opcode == 0x07) && (this.opcode != 0x1A && this.opcode != 0x07 || this.state[0] != 0) ) {
    		return false;
    	}
    	return true;
    }
    
    public boolean isExitOp() {
    	// Opcode 0x5F counts only from step 2 on, once its flag is set and it is waiting for a key
    	// or closing.
    	if ( this.opcode == 0x15 || this.opcode == 0x1F || this.opcode == 0x5F && this.state[0] >= 0x02 ) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isEndPage() {
    	// Opcode 0x54 is opEndWait, which clears all pages after a key press.
    	if ( this.opcode == 0x54 ) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isTextOp() {
    	if ( this.opcode == 0x04 ) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isSceneOp() {
    	// These two opcodes both run opTextBox, reached through the 0x1A and 0x07 cases in run().
    	if ( this.opcode == 0x1A || this.opcode == 0x07 ) {
    		return true;
    	}
    	return false;
    }
    
    
    // maps the Roman numeral characters to private-use code points
    public String translateChars( String text ) {
    	// Applied to every page added by opDialog, opTextBox and opShowText, but not to
    	// speakerName from opReadString.
    	text = text.replace('Ⅰ', '\ue6e2');
    	text = text.replace('Ⅱ', '\ue6e3');
    	text = text.replace('Ⅲ', '\ue6e4');
    	return text;
    }
    
    /*-------------------------------
    initialize interpreter stuff
    -------------------------------*/
    public void resetAnim() {
    	// Resets tiles as well as animations, but leaves animPriority, animLoop and tileFrame as
    	// they were.
    	this.animCount = 0;
    	for ( int i=0; i < 64; i ++ ) {
    		for ( int idx=0; idx < 2; idx ++ ) {
    			this.animPos[i][idx] = 0;
    		}
    		for ( int idx=0; idx < 4; idx ++ ) {
    			this.animSettings[i][idx] = 65535;
    		}
    		this.animFrame[i] = 255;
    		this.animStep[i] = 0;
    		this.animActive[i] = 0;
    		this.animTimer[i] = 0;
    		for ( int idx=0; idx < 4; idx ++ ) {
    			this.animRange[i][idx] = 65535;
    		}
    	}
    	// Tile states go back to 255, the same value addTile gives a new tile.
    	this.tileCount = 0;
    	for ( int i=0; i < 24; i ++ ) {
    		for ( int idx=0; idx < 2; idx ++ ) {
    			this.tileCoords[i][idx] = 0;
    		}
    		this.tileWidth[i] = 0;
    		this.tileHeight[i] = 0;
			this.tileStates[i] =255;
    	}
    }
    
	/**
	 * After a scene call, this restarts at resumePos. For example, if 0x0F sits at 0x40 with its
	 * scene byte at 0x41, resumePos is 0x42 and execution continues there.
	 */
	public void resetAll() {
		if ( this.resumePos != 65535 ) {
			this.pos = this.resumePos;
		} else {
			this.pos = 0;
		}
		this.resumePos = 65535;
		this.running = true;
		this.halted = false;
		this.savedPos = 0;
		// Unlike startAt, this also clears sprites, animations, tiles, text defaults and the upper
		// script flags.
		this.delay = 65535;
		this.clearState();
		for ( int i=0; i < 24; i ++ ) {
			this.pages[i] = "";
		}
		this.pageCount = 0;
		this.branchDepth = -1;
		for ( int i=0; i < 5; i ++ ) {
			this.conditionFlags[i] = false;
		}
		// spriteCells is not cleared here; addSprite and addFixedSprite rewrite it when an entry
		// is reused.
		this.spriteCount = 0;
		for ( int i=0; i < 48; i ++ ) {
			for ( int idx=0; idx < 4; idx ++ ) {
				this.spriteBounds[i][idx] = 0;
			}
			this.spritePos[i][0] = 0;
			this.spritePos[i][1] = 0;
			this.spriteFrames[i] = 0;
			this.spriteFlags[i] = 0;
		}
		this.resetAnim();
		this.speed = 0x45;
		this.target = -1;
		this.windowY = 0xA4;
		this.speakerName = "";
		// Only flags 48..79 are cleared, so flags 0..47 carry over across resets.
		for ( int i=48; i < 80; i ++ ) {
			this.scriptFlags[i] = 0;
		}
	}
	
  	/**
  	 * The window starts at y 0 when the player is 160 or more pixels below the camera offset, and
  	 * at 0xA4 otherwise.
  	 */
  	public void startAt( int pos ) {
		// Unlike resetAll, this leaves sprites, animations, tiles, script flags, resumePos and
		// delay untouched.
		this.pos = pos;
		this.running = true;
		this.halted = false;
		this.savedPos = 0;
		if (engine.playerY - engine.cameraOffsetY >= 160) {
			this.windowY = 0x0000;
		} else {
			this.windowY = 0x00A4;
		}
		this.clearState();
		for ( int i=0; i < 24; i ++ ) {
			this.pages[i] = "";
		}
		this.pageCount = 0;
		this.branchDepth = -1;
		for ( int i=0; i < 5; i ++ ) {
			this.conditionFlags[i] = false;
		}
		this.speakerName = "";
	}
	/**
	 * Drops all open conditional levels, just as opGoto does, because the new position is outside
	 * any block being tracked.
	 */
	public void jumpTo( int pos ) {
		this.pos = pos;
		this.branchDepth = -1;
		for ( int i=0; i < 5; i ++ ) {
			this.conditionFlags[i] = false;
		}
	}
  	
  	public boolean isNotHalted() {
  		if ( this.halted ) return false;
  		return true;
  	}
    
    /*-------------------------------
    interpreter functions
    -------------------------------*/
    public void run() {
		// go stays 1 for ops that finish at once, so several of them run in one call; cases set it
		// to 0 to return to the caller for this frame.
		int go = 1;
		do {
			// When running is false, the stored opcode is dispatched again without reading, which
			// resumes the op in progress.
			if ( this.running ) this.opcode = this.readByte();
			switch ( this.opcode ) {
				case 0x0000: {
					this.opSprite();
				} break;
				case 0x0001: {
					this.opAddAnim();
				} break;
				case 0x0002: {
					this.opHalt();
					go = 0;
				} break;
				case 0x0003: {
					this.opTransition();
					if ( !this.running ) go = 0;
				} break;
				case 0x0004: {
					// If either bit of 0x1010 is set in engine.keys, or option 2 is 1, those bits
					// are cleared so later checks do not see them again, and waiting is set.
					// waiting then makes opDialog skip the text reveal.
					if ( ((engine.keys & 0x1010) != 0) || engine.getOption(2) == 1 ) {
						engine.keys &= ~0x1010;
						waiting = true;
					}
					this.opDialog();
					// With waiting set, the loop re-enters opDialog in the same call until it
					// finishes, because running stays false and no new opcode is read. waiting
					// stays set until a case that clears it.
					if ( waiting ) go = 1;
					else go = 0;
				} break;
				case 0x0005: {
					this.opSetFlag();
				} break;
				case 0x0006: {
					this.opClearFlag();
				} break;
				case 0x0007: {
					// Same key handling as 0x04, but here waiting makes opTextBox end its reveal
					// at once.
					if ( ((engine.keys & 0x1010) != 0) || engine.getOption(2) == 1 ) {
						engine.keys &= ~0x1010;
						waiting = true;
					}
					this.opTextBox();
					if ( waiting ) go = 1;
					else go = 0;
				} break;
				case 0x000B: {
					this.opIfJump();
				} break;
				case 0x000C: {
					this.opElseIf();
				} break;
				case 0x000D: {
					this.opElse();
				} break;
				case 0x000E: {
					this.opEndIf();
				} break;
				case 0x000F: {
					// Returns for the frame so the engine's ripple and scene step can take over;
					// resetAll later resumes at resumePos.
					this.opCallScene();
					go = 0;
				} break;
				case 0x0010: {
					this.opSetBattle();
					go = 0;
				} break;
				case 0x0011: {
					this.opGoto();
				} break;
				case 0x0012: {
					this.opCall();
				} break;
				case 0x0013: {
					this.opReturn();
				} break;
				case 0x0014: {
					this.opReadString();
				} break;
				case 0x0015: {
					this.opWaitInput();
          			// These wait ops clear waiting so that a skip set by an earlier text op does
          			// not carry into later text.
          			this.waiting = false;
					go = 0;
				} break;
				case 0x0017: {
					this.opSetTarget();
				} break;
				case 0x0018: {
					this.opSetCounter();
				} break;
				case 0x0019: {
					this.opIncCounter();
				} break;
				case 0x001A: {
					// 0x1A and 0x1B share opTextBox, which ends the reveal immediately for 0x1B.
					this.opTextBox();
					go = 0;
				} break;
				case 0x001B: {
					this.opTextBox();
					go = 0;
				} break;
				case 0x001C: {
					this.opClearText();
          			this.waiting = false;
				} break;
				case 0x001D: {
					this.opWaitFrames();
					go = 0;
				} break;
				case 0x001E: {
					this.opSetSpeed();
				} break;
				case 0x001F: {
					this.opWaitClose();
          			this.waiting = false;
					go = 0;
				} break;
				case 0x0020: {
					this.opSetActiveSlot();
				} break;
				case 0x0021: {
					this.opSetWindowY();
				} break;
				case 0x0022: {
					this.opWaitTimed();
          			this.waiting = false;
					if ( !this.running ) go = 0;
				} break;
				case 0x0023: {
					this.opSetScroll();
				} break;
				case 0x0024: {
					this.opShowText();
					go = 0;
				} break;
				case 0x0025: {
					this.opMoveCounter();
					go = 0;
				} break;
				case 0x0026: {				
					// Ends this call with running unchanged, so the next call simply reads the
					// next opcode.
					go = 0;
				} break;
				case 0x0027: {
					this.opSetAnimFrame();
				} break;
				case 0x0028: {
					this.opAnimateX();
					go = 0;
				} break;
				case 0x0029: {
					this.opAnimateY();
					go = 0;
				} break;
				case 0x002A: {
					this.opSpawnAnim();
					go = 1;
          			// Forces running on so that the loop keeps reading new opcodes after the
          			// spawn.
          			this.running = true;
				} break;
				case 0x002B: {
					this.opAnimActive();
					go = 0;
				} break;
				case 0x002C: {
					this.opPause();
					go = 0;
				} break;
				case 0x002D: {
					// With running false and no handler to turn it back on, every later run()
					// re-enters this case, so the script stays parked until startAt or resetAll.
					this.running = false;
					go = 0;
				} break;
				case 0x002E: {
					this.opTweenX();
					go = 0;
				} break;
				case 0x002F: {
					this.opTweenY();
					go = 0;
				} break;
				case 0x0030: {
					this.opSetPlayerTile();
				} break;
				case 0x0031: {
					this.opScrollX();
					go = 0;
				} break;
				case 0x0032: {
					this.opScrollY();
					go = 0;
				} break;
				case 0x0033: {
					this.opSetAnimCycle();
				} break;
				case 0x0034: {
					this.opLoadLevel();
					go = 0;
				} break;
				case 0x0035: {
					this.opAddAnimAt();
				} break;
				case 0x0036: {
					this.opAnimTweenX();
					go = 0;
				} break;
				case 0x0037: {
					this.opAnimTweenY();
					go = 0;
				} break;
				case 0x0038: {
					this.opSetPlayerPos();
				} break;
				case 0x0039: {
					this.opReset();
				} break;
				case 0x003A: {
					this.opAddSprite();
				} break;
				case 0x003B: {
					this.opChoiceMenu();
					go = 0;
				} break;
				case 0x003C: {
					this.opCenterCamera();
				} break;
				case 0x003D: {
					this.opSetPlayerFrame();
				} break;
				case 0x003E: {
					this.opAddTile();
				} break;
				case 0x003F: {
					this.opSetAnimTimer();
				} break;
				case 0x0040: {
					this.opSetBackground();
				} break;
				case 0x0041: {
					this.opRemoveBackground();
				} break;
				case 0x0042: {
					this.opSetLeader();
				} break;
				case 0x0043: {
					this.opJoinParty();
				} break;
				case 0x0044: {
					this.opAddCounter();
				} break;
				case 0x0045: {
					this.opSetTileFrame();
				} break;
				case 0x0046: {
					this.opAddTileWithFrame();
				} break;
				case 0x0047: {
					this.opShakeVertical();
					go = 0;
				} break;
				case 0x0048: {
					this.opMovePointer();
					go = 0;
				} break;
				case 0x0049: {
					this.opAppearVanish();
					go = 0;
				} break;
				case 0x004A: {
					this.opSetBackgroundPos();
				} break;
				case 0x004B: {
					this.opInterpolate();
					go = 0;
				} break;
				case 0x004C: {
					this.opStartVibration();
				} break;
				case 0x004D: {
					this.opStopVibration();
				} break;
				case 0x004E: {
					this.opBlinkPointer();
				} break;
				case 0x004F: {
					this.opHidePointer();
				} break;
				case 0x0050: {
					this.opShakeSideways();
				} break;
				case 0x0051: {
					this.opStopShake();
				} break;
				case 0x0052: {
					this.opSetDelay();
				} break;
				case 0x0053: {
					this.opClearParty();
				} break;
				case 0x0054: {
					this.opEndWait();
					this.waiting = false;
					go = 0;
				} break;
				case 0x0055: {
					this.opSetSpriteFrames();
				} break;
				case 0x0056: {
					this.opMoveX();
					go = 0;
				} break;
				case 0x0057: {
					this.opMoveY();
					go = 0;
				} break;
				case 0x0058: {
					this.opPlaySe();
				} break;
				case 0x0059: {
					this.opPlayBgm();
				} break;
				case 0x005A: {
					this.opStopAudio();
				} break;
				case 0x005B: {
					this.opSaveGame();
				} break;
				case 0x005C: {
					this.opClearCells();
				} break;
				case 0x005D: {
					this.opStoreParty();
				} break;
				case 0x005E: {
					this.opRestoreParty();
				} break;
				case 0x005F: {
					this.opWaitFlag();
          			this.waiting = false;
					if ( !this.running ) go = 0;
				} break;
				case 0x0060: {
					// 0x60 and 0x70 share one handler, which branches on opcode.
					this.opSetBackgroundOrParts();
				} break;
				case 0x0070: {
					this.opSetBackgroundOrParts();
				} break;
				case 0x0066: {
					this.opWaitTimed();
          			this.waiting = false;
					if ( !this.running ) go = 0;
				} break;
				case 0x0068: {
					this.opWaitFlagNoConfirm();
          			this.waiting = false;
					if ( !this.running ) go = 0;
				} break;
				case 0x0069: {
					this.opWaitFlagNoConfirm();
          			this.waiting = false;
					if ( !this.running ) go = 0;
				} break;
				case 0x006c: {
					// These two opcodes take no operands and only toggle engine.textOption.
					engine.textOption = true;
				} break;
				case 0x006d: {
					engine.textOption = false;
				} break;
				case 0x0077: {
					this.opAddTileAt();
				} break;
				case 0x0078: {
					this.opSetAnimFrameFromPlayer();
				} break;
				// An unknown opcode consumes only its own byte, and the loop goes on to the next
				// one.
				default: {
					
				}
			}
		} while ( go != 0 );
    }
    
    /*-------------------------------
    script command functions
    -------------------------------*/
    private void opSprite() {
    	byte col = this.readByte();
    	byte row = this.readByte();
    	short frame = this.readShort();
    	byte flags = this.readByte();
    	short cell = this.readShort();
    	// Converts cell coordinates to pixels on a 16-pixel grid with offsets 8 and 24; for
    	// example, col 3, row 2 gives (56, 56). Signed bytes make col or row values of 0x80 and
    	// above negative.
    	int px = (col * 16) + 8;
    	int py = (row * 16) + 24;
    	// By position, the flags byte is stored in spriteFrames and the cell short in spriteFlags.
    	this.addSprite(px, py, frame, flags, cell);
    }
    private void opAddAnim() {
    	// Java evaluates arguments left to right, so the operand order is x cell, y cell, then the
    	// short.
    	this.addAnim((this.readByte() * 16), (this.readByte() * 16), this.readShort());
    }
    private void opHalt() {
    	// Consumes and discards one operand byte.
    	readByte();
		this.halted = true;
    }
    /**
     * Step 0 reads a transition byte and starts an engine effect. Later frames wait for
     * engine.getFadeState() to reach 0 (wait mode 1) or 3 (wait mode 2), then resume.
     */
    private void opTransition() {
    	this.running = false;
		engine.redraw = true;
		if ( this.state[0] == 0 ) {
			byte choice = this.readByte();
			
			// Choices 0, 3, 6 and 0x0a wait in mode 1; choices 1, 2, 4, 5, 9 and 0x0b wait in mode
			// 2. Choices 9 to 0x0b pass fade ids 7 to 9 because 7 and 8 are taken by the ripple
			// choices.
			if ( choice == 0x00 ) {
				engine.startFade(0);
				this.state[0] = 1;
				return;
			} else if ( choice == 0x01 ) {
				engine.startFade(1);
				this.state[0] = 2;
				return;
			} else if ( choice == 0x02 ) {
				engine.startFade(2);
				this.state[0] = 2;
				return;
			} else if ( choice == 0x03 ) {
				engine.startFade(3);
				this.state[0] = 1;
				return;
			} else if ( choice == 0x04 ) {
				engine.startFade(4);
				this.state[0] = 2;
				return;
			} else if ( choice == 0x05 ) {
				engine.startFade(5);
				this.state[0] = 2;
				return;
			} else if ( choice == 0x06 ) {
				engine.startFade(6);
				this.state[0] = 1;
				return;
			} else if ( choice == 0x07 ) {
				// The ripple choices leave state[0] at 0 and hand control to engine scene step 4
				// instead of waiting for a fade.
				engine.rippleRings = 1;
				engine.startRipple();
				engine.setSceneStep(4);
				return;
			} else if ( choice == 0x08 ) {
				engine.rippleRings = 2;
				engine.setFade(0, 64);
				engine.startRipple();
				engine.setSceneStep(4);
				return;
			} else if ( choice == 0x09 ) {
				engine.startFade(7);
				this.state[0] = 2;
				return;
			} else if ( choice == 0x0a ) {
				engine.startFade(8);
				this.state[0] = 1;
				return;
			} else if ( choice == 0x0b ) {
				engine.startFade(9);
				this.state[0] = 2;
				return;
			}
		} else if ( this.state[0] == 1 ) {
			if ( engine.getFadeState() == 0 ) {
				this.clearState();
				this.running = true;
				return;
			}
		} else if ( this.state[0] == 2 ) {
			if ( engine.getFadeState() == 3 ) {
				this.clearState();
				this.running = true;
				return;
			}
		}
    }
    /**
     * Step 0 decodes the string at the offset operand into a new page. Step 1 lets engine.timer
     * count five frames while a closed window opens. Step 2 reveals one character per call until
     * state[2] reaches the character count in state[3].
     */
    private void opDialog() {
    	if ( this.state[0] == 0 ) {
			for ( int i=0; i < 60; i ++ ) {
				this.buffer[i] = 0;
			}
			this.clearState();
			this.state[2] = 0;
			int ptr = this.readShort();
			int more = 1;
			int outIdx = 0;
			int charCount = 0;
			do {
				byte ch = this.peekByte(ptr);
				ptr += 1;
				// A zero byte followed by another zero ends the string. A zero followed by a
				// nonzero byte copies both and counts two characters.
				if ( ch == 0 ) {
					byte ch2 = this.peekByte(ptr);
					ptr += 1;
					if ( ch2 == 0 ) {
						more = 0;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				} else {
					// Bytes 0..0x7F are single characters. Negative bytes (0x80..0xFF) copy
					// themselves and the next byte as one character; for example, 41 82 A0 00 00
					// gives buffer 41 82 A0 with charCount 2.
					if ( 0x80 > ch && ch > -1 ) {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						byte ch2 = this.peekByte(ptr);
						ptr += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				}
			} while ( more != 0 );
			// Once 23 pages are stored, pages 1..22 shift down by one and the newest page goes in
			// at pageCount - 1, the last page counted, while pageCount stays fixed. The page list
			// therefore keeps a sliding window instead of growing.
			if ( this.pageCount >= 23 ) {
				for ( int idx=0; idx < 22; idx ++ ) {
					this.pages[idx] = this.pages[idx + 1];
				}
				// new String(byte[]) decodes with the platform default charset over all 60 bytes,
				// trailing zeros included.
				this.pages[this.pageCount - 1] = new String(this.buffer);
				this.pages[this.pageCount - 1] = this.translateChars(this.pages[this.pageCount - 1]);
				this.state[3] = charCount;
			} else {
				this.pages[this.pageCount] = new String(this.buffer);
				this.pages[this.pageCount] = this.translateChars(this.pages[this.pageCount]);
				this.state[3] = charCount;
				this.pageCount += 1;
			}
			this.running = false;
			// An already open window skips the five-frame opening step and goes straight to the
			// reveal.
			if ( !engine.windowOpen ) {
				engine.windowOpen = true;
				engine.timer = 0;
				this.state[0] = 1;
			} else {
				this.state[0] = 2;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 1 ) {
			engine.timer += 1;
			if ( engine.timer >= 5 ) {
				this.state[0] += 1;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 2 ) {
			// A skip set in run() ends the reveal on this call, no matter how many characters
			// remain.
			if ( this.waiting ) {
				this.clearState();
				this.running = true;
				engine.redraw = true;
				return;
			}
			engine.redraw = true;
			this.state[2] += 1;
			// For example, a 12-character page finishes on the 12th reveal call.
			if ( this.state[2] >= this.state[3] ) {
				this.clearState();
				this.running = true;
			}
		}
    }
    private void opSetFlag() {
    	// Signed byte index, so only operands 0..79 address scriptFlags.
    	byte idx = this.readByte();
    	this.scriptFlags[idx] = 1;
    }
    private void opClearFlag() {
    	byte idx = this.readByte();
    	this.scriptFlags[idx] = 0;
    }
    /**
     * Always reads all six operands, whatever the kind, so pos ends after them. res[0] is the
     * false target and res[1] is where opElseIf jumps when an earlier branch was taken.
     */
    private boolean checkCondition( int[] res ) {
    	byte kind = this.readByte();
		byte arg = this.readByte();
		byte want = this.readByte();
		byte neg = this.readByte();
		res[0] = this.readShort();
		res[1] = this.readShort();
		if ( kind == 0 ) {
			int expect;
			// For kind 0, the test asks whether the flag equals expect (want 0) or differs from it
			// (want 1). For example, if flag 5 is 1, want 0 and neg 0 give expect 1 and a true
			// result; neg 1 makes it false.
			if ( neg == 0 ) expect = 1;
			else expect = 0;
			if ( want == 0 ) {
				if ( this.scriptFlags[arg] == expect ) return true;
			} else {
				if ( this.scriptFlags[arg] != expect ) return true;
			}
		} else if ( kind == 1 ) {
			int cur = 0;
			// For kind 1 with arg 0, leaderFrame 0/7 maps to 0, 14/21 to 1, 28/35 to 2 and 42 to
			// 3; any other leaderFrame, or any other arg, leaves 0. The neg byte is the value
			// compared against.
			if ( arg == 0 ) {
				switch ( engine.leaderFrame ) {
					case 0: {
						cur = 0;
					} break;
					case 7: {
						cur = 0;
					} break;
					case 14: {
						cur = 1;
					} break;
					case 21: {
						cur = 1;
					} break;
					case 28: {
						cur = 2;
					} break;
					case 35: {
						cur = 2;
					} break;
					case 42: {
						cur = 3;
					} break;
				}
			}
			if ( want == 0 ) {
				if ( cur == neg ) return true;
			} else if ( want == 1 ) {
				if ( cur != neg ) return true;
			}
		}
		// Kinds other than 0 and 1, and want values other than 0 or 1 for kind 1, give false.
		return false;
    }
    /**
     * A true test pushes a level marked taken. A false one marks the current level untaken, if
     * there is one, and jumps to res[0] without changing the depth.
     */
    private void opIfJump() {
    	int[] res = new int[2];
    	boolean ok = this.checkCondition(res);
		if ( ok ) {
			this.branchDepth += 1;
			this.conditionFlags[this.branchDepth] = true;
		} else {
			if ( this.branchDepth != -1 ) this.conditionFlags[this.branchDepth] = false;
			this.pos = res[0];
		}
    }
    /**
     * With no level open, this acts like an if. If the current level is untaken, its test decides
     * as an if would. If that level was taken, an earlier branch already ran, so it jumps to
     * res[1].
     */
    private void opElseIf() {
    	int[] res = new int[2];
    	boolean ok = this.checkCondition(res);
		if ( this.branchDepth == -1 ) {
			if ( ok ) {
				this.branchDepth += 1;
				this.conditionFlags[this.branchDepth] = true;
			} else {
				if ( this.branchDepth != -1 ) this.conditionFlags[this.branchDepth] = false;
				this.pos = res[0];
			}
		} else {
			if ( !this.conditionFlags[this.branchDepth] ) {
				if ( ok ) {
					this.branchDepth += 1;
					this.conditionFlags[this.branchDepth] = true;
				} else {
					if ( this.branchDepth != -1 ) this.conditionFlags[this.branchDepth] = false;
					this.pos = res[0];
				}
			} else {
				this.pos = res[1];
			}
		}
    }
    /**
     * Mirrors opElseIf without a condition: it enters the branch when the previous level was not
     * taken, and otherwise jumps to target.
     */
    private void opElse() {
    	// The target operand is always read, so pos lands after it even when the branch is
    	// entered.
    	short target = this.readShort();
    	if ( this.branchDepth == -1 ) {
			this.branchDepth += 1;
			this.conditionFlags[this.branchDepth] = true;
		} else {
			if ( !this.conditionFlags[this.branchDepth] ) {
				this.branchDepth += 1;
				this.conditionFlags[this.branchDepth] = true;
			} else {
				this.pos = target;
			}
		}
    }
    /**
     * Pops one level and clears its flag; with no level open it does nothing.
     */
    private void opEndIf() {
    	if ( this.branchDepth != -1 ) {
			this.conditionFlags[this.branchDepth] = false;
			this.branchDepth -= 1;
		}
    }
    private void opCallScene() {
    	byte scene = this.readByte();
		// Saved after the scene operand, so resetAll continues with the following opcode.
		this.resumePos = this.pos;
		engine.sceneToCall = scene;
		engine.stopAudio();
		engine.playSe(3);
		engine.startRipple();
		engine.setSceneStep(4);
    }
    private void opSetBattle() {
    	engine.battleMode = this.readByte();
    	engine.setNextScene(8);
    }
    /**
     * Clears all conditional levels because the jump leaves any blocks that are open.
     */
    private void opGoto() {
		this.pos = this.readShort();
		this.branchDepth = -1;
		for ( int i=0; i < 5; i ++ ) {
			this.conditionFlags[i] = false;
		}
    }
    private void opCall() {
    	short dest = this.readShort();
		this.savedPos = this.pos;
		this.pos = dest;
    }
    private void opReturn() {
    	// savedPos is not cleared, so a second 0x13 returns to the same place.
    	this.pos = this.savedPos;
    }
    /**
     * Decodes the string at the given offset into speakerName using the same byte rules as the text
     * ops, without paging or a character count.
     */
    private void opReadString() {
    	for ( int i=0; i < 60; i ++ ) {
			this.buffer[i] = 0;
		}
		this.speakerName = "";

		int ptr = this.readShort();
		int more = 1;
		int outIdx = 0;
		do {
			byte ch = this.peekByte(ptr);
			ptr += 1;
			if ( ch == 0 ) {
				byte ch2 = this.peekByte(ptr);
				ptr += 1;
				if ( ch2 == 0 ) {
					more = 0;
				} else {
					this.buffer[outIdx] += ch;
					outIdx += 1;
					this.buffer[outIdx] += ch2;
					outIdx += 1;
				}
			} else {
				if ( 0x80 > ch && ch > -1 ) {
					this.buffer[outIdx] += ch;
					outIdx += 1;
				} else {
					this.buffer[outIdx] += ch;
					outIdx += 1;
					byte ch2 = this.peekByte(ptr);
					ptr += 1;
					this.buffer[outIdx] += ch2;
					outIdx += 1;
				}
			}
		} while ( more != 0 );
		// Unlike the page text, this string is not passed through translateChars, and it keeps the
		// trailing zero bytes of the buffer.
		this.speakerName = new String(this.buffer);
    }
    /**
     * Step 0 polls the 0x1010 key bits on each call. The call after a press ends the wait and sets
     * pageCount to 0, so at least two calls are needed.
     */
    private void opWaitInput() {
    	running = false;
		if ( state[0] == 0 ) {
			engine.redraw = true;
			if ( ((engine.keys & 0x1010) != 0)  ) {
				this.state[0] += 1;
				return;
			}
		} else if ( state[0] == 1 ) {
			this.clearState();
			this.pageCount = 0;
			this.running = true;
		}
    }
    private void opSetTarget() {
    	this.target = this.readByte();
    	engine.redraw = true;
    }
    private void opSetCounter() {
    	this.cursor = this.readByte();
    	engine.redraw = true;
    }
    private void opIncCounter() {
    	this.cursor += 1;
    	engine.redraw = true;
    }
    /**
     * Works like opDialog, but it also stores the first operand in pageOffsets, does not open the
     * window or touch engine.timer, and goes straight to the reveal step.
     */
    private void opTextBox() {
    	if ( this.state[0] == 0 ) {
			for ( int i=0; i < 60; i ++ ) {
				this.buffer[i] = 0;
			}
			this.clearState();
			this.state[1] = this.readShort();
			this.state[2] = 0;
			int ptr = this.readShort();
			int more = 1;
			int outIdx = 0;
			int charCount = 0;
			do {
				byte ch = this.peekByte(ptr);
				ptr += 1;
				if ( ch == 0 ) {
					byte ch2 = this.peekByte(ptr);
					ptr += 1;
					if ( ch2 == 0 ) {
						more = 0;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				} else {
					if ( 0x80 > ch && ch > -1 ) {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						byte ch2 = this.peekByte(ptr);
						ptr += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				}
			} while ( more != 0 );
			if ( this.pageCount >= 23 ) {
				for ( int idx=0; idx < 22; idx ++ ) {
					this.pages[idx] = this.pages[idx + 1];
				}
				this.pages[this.pageCount - 1] = new String(this.buffer);
				this.pages[this.pageCount - 1] = this.translateChars(this.pages[this.pageCount - 1]);
				this.pageOffsets[this.pageCount - 1] = this.state[1];
				this.state[3] = charCount;
			} else {
				this.pages[this.pageCount] = new String(this.buffer);
				this.pages[this.pageCount] = this.translateChars(this.pages[this.pageCount]);
				this.pageOffsets[this.pageCount] = this.state[1];
				this.state[3] = charCount;
				this.pageCount += 1;
			}
			engine.redraw = true;
			this.running = false;
			this.state[0] = 1;
			return;
		}
		if ( this.state[0] == 1 ) {
			engine.redraw = true;
			// A skip from run(), or opcode 0x1B, ends the reveal on its first step.
			if ( waiting || this.opcode == 0x1B ) {
				this.clearState();
				this.running = true;
				return;
			} 
			this.state[2] += 1;
			if ( this.state[2] >= this.state[3] ) {
				this.clearState();
				this.running = true;
			}
		}
    }
    /**
     * Closes the window at once, without the timer countdown that 0x1F and others use, and drops
     * every page and offset.
     */
    private void opClearText() {
		for ( int i=0; i < 24; i ++ ) {
			this.pages[i] = "";
			this.pageCount = 0;
			this.pageOffsets[i] = 0;
		}
		this.clearState();
		engine.timer = 0;
		engine.windowOpen = false;
		engine.redraw = true;
		
    }
    private void opWaitFrames() {
    	if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = 0;
			// For example, an operand of 30 resumes on the 30th call after the one that read it.
			this.state[2] = this.readShort();
			this.running = false;
			return;
		}
		if ( this.state[0] == 1 ) {
			this.state[1] += 1;
			if ( this.state[1] >= this.state[2] ) {
				this.clearState();
				this.running = true;
			}
		}
    }
    private void opSetSpeed() {
    	this.speed = this.readShort();
    }
    /**
     * After a press of the 0x1010 key bits, engine.timer counts down once per call, starting from
     * the value opDialog raised to 5 while opening. When it reaches 0, the window closes and the
     * slot, pages and speaker name are reset.
     */
    private void opWaitClose() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			engine.redraw = true;
			if ( ((engine.keys & 0x1010) != 0)  ) {
       			this.state[0] += 1;
				return;
			}
		} else if ( this.state[0] == 1 ) {
			engine.redraw = true;
			engine.timer -= 1;
			if ( engine.timer <= 0 ) {
				this.clearState();
				engine.timer = 0;
				engine.windowOpen = false;
				this.animSlot = 255;
				this.pageCount = 0;
				this.running = true;
				this.speakerName = "";
			}
		}
    }
    private void opSetActiveSlot() {
    	byte slot = this.readByte();
    	// An operand of 0xFF reads as -1 and becomes the 255 "no slot" value.
    	if ( slot == -1 ) {
			this.animSlot = 255;
		} else {
			this.animSlot = slot;
		}
    }
    /**
     * The window y is capped at 164 (0xA4), the same value startAt and resetAll use as the default.
     */
    private void opSetWindowY() {
    	// Operands of 0x8000 and above read as negative and are not capped.
    	this.windowY = this.readShort();
		if ( this.windowY >= 164 ) {
			this.windowY = 164;
		}
    }
    /**
     * Step 0 reads a frame count, plus 60 when option 2 is 1 and the count is nonzero. Step 1
     * counts down once per call. At step 2, 0x22 resumes at once, while 0x66 first counts
     * engine.timer down and closes the window.
     */
    private void opWaitTimed() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = this.readShort();
			if ( engine.getOption(2) == 1 && this.state[1] != 0 ) {
				this.state[1] += 60;
				return;
			}
		} else if ( this.state[0] == 1 ) {
			// For example, 10 frames with the option off: the first call reads, ten calls count to
			// 0, and the next call finishes. A count of 0 reaches step 2 on the second call.
			this.state[1] -= 1;
			if ( this.state[1] <= 0 ) {
				this.state[0] = 2;
				this.state[1] = 0;
				return;
			}
		} else if ( this.state[0] == 2 ) {
			engine.redraw = true;
			if ( this.opcode == 0x22 ) {
				this.clearState();
				this.pageCount = 0;
				this.running = true;
				return;
			} else if ( this.opcode == 0x66 ) {
				engine.timer -= 1;
				if ( engine.timer <= 0 ) {
					this.clearState();
					engine.timer = 0;
					engine.windowOpen = false;
					this.animSlot = 255;
					this.pageCount = 0;
					this.running = true;
					this.speakerName = "";
				}
			}
		}
    }
    private void opSetScroll() {
    	int x = this.readByte() * 16;
		int y = this.readByte() * 16;
		engine.setScroll(x, y);
		engine.redraw = true;
    }
    /**
     * Decodes and stores a page like opDialog and opens the window the same way, but has no
     * reveal: once the window is open, the next call resumes.
     */
    private void opShowText() {
    	if ( this.state[0] == 0 ) {
			for ( int i=0; i < 60; i ++ ) {
				this.buffer[i] = 0;
			}
			this.clearState();
			int ptr = this.readShort();
			int more = 1;
			int outIdx = 0;
			int charCount = 0;
			do {
				byte ch = this.peekByte(ptr);
				ptr += 1;
				if ( ch == 0 ) {
					byte ch2 = this.peekByte(ptr);
					ptr += 1;
					if ( ch2 == 0 ) {
						more = 0;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				} else {
					if ( 0x80 > ch && ch > -1 ) {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						charCount += 1;
					} else {
						this.buffer[outIdx] += ch;
						outIdx += 1;
						byte ch2 = this.peekByte(ptr);
						ptr += 1;
						this.buffer[outIdx] += ch2;
						outIdx += 1;
						charCount += 1;
					}
				}
			} while ( more != 0 );
			if ( this.pageCount >= 23 ) {
				for ( int idx=0; idx < 22; idx ++ ) {
					this.pages[idx] = this.pages[idx + 1];
				}
				this.pages[this.pageCount - 1] = new String(this.buffer);
				this.pages[this.pageCount - 1] = this.translateChars(this.pages[this.pageCount - 1]);
				this.state[3] = charCount;
			} else {
				this.pages[this.pageCount] = new String(this.buffer);
				this.pages[this.pageCount] = this.translateChars(this.pages[this.pageCount]);
				this.state[3] = charCount;
				this.pageCount += 1;
			}
			this.running = false;
			if ( !engine.windowOpen ) {
				engine.windowOpen = true;
				engine.timer = 0;
				this.state[0] = 1;
			} else {
				this.state[0] = 2;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 1 ) {
			engine.timer += 1;
			if ( engine.timer >= 5 ) {
				this.state[0] += 1;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 2 ) {
			this.clearState();
			this.running = true;
		}
    }
    /**
     * Moves cursor one unit per call toward the short operand. For example, from 2 to 5 takes
     * three stepping calls, and the next call, which finds them equal, resumes.
     */
    private void opMoveCounter() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = this.readShort();
			return;
		}
		if ( this.state[0] == 1 ) {
			if ( this.cursor == this.state[1] ) {
				this.clearState();
				this.running = true;
			} else {
				if ( this.cursor < this.state[1] ) {
					this.cursor += 1;
				} else if ( this.cursor > this.state[1] ) {
					this.cursor  -= 1;
				}
			}
			engine.redraw = true;
		}
    }
    private void opSetAnimFrame() {
    	short value = this.readShort();
		// Turns a negative short back into its unsigned 16-bit value. For example, 0x8001 reads as
		// -32767, and adding 32768 then OR-ing 0x8000 gives 32769, so bit 15 stays a plain flag
		// bit.
		if ( value < 0 ) {
			this.animFrame[this.animSlot] = value + 32768;
			this.animFrame[this.animSlot] |= 0x8000;
		} else {
			this.animFrame[this.animSlot] = value;
		}
		engine.redraw = true;
		engine.dirtyBottom = true;
    }
    /**
     * The first call reads a target cell (times 16) and a step in pixels. Later calls move x by
     * the step and clamp at the target. For example, from 16 to cell 3 with step 5: 21, 26 ... 46,
     * then 51 clamps to 48 and ends.
     */
    private void opAnimateX() {    	
    	this.running = false;
		engine.redraw = true;
		engine.dirtyBottom = true;
		if ( this.animSettings[this.animSlot][0] == 65535 ) {
			this.animSettings[this.animSlot][0] = this.readByte();
			this.animSettings[this.animSlot][1] = this.readByte();
			this.animSettings[this.animSlot][0] *= 16;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[this.animSlot][0] == this.animSettings[this.animSlot][0] ) {
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[this.animSlot][0] < this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][0] += this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][0] > this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][0] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[this.animSlot][0] > this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][0] -= this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][0] < this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][0] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * Same stepping as opAnimateX on the y coordinate, with the overshoot test also catching an
     * exact hit.
     */
    private void opAnimateY() {    	
    	this.running = false;
		engine.redraw = true;
		engine.dirtyBottom = true;
		if ( this.animSettings[this.animSlot][0] == 65535 ) {
			this.animSettings[this.animSlot][0] = this.readByte();
			this.animSettings[this.animSlot][1] = this.readByte();
			this.animSettings[this.animSlot][0] *= 16;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[this.animSlot][1] == this.animSettings[this.animSlot][0] ) {
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[this.animSlot][1] < this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][1] += this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][1] >= this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][1] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[this.animSlot][1] > this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][1] -= this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][1] <= this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][1] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * The new entry starts at the active slot's position; run() then forces running on and keeps
     * going.
     */
    private void opSpawnAnim() {
    	this.addAnim(this.animPos[this.animSlot][0], this.animPos[this.animSlot][1], this.readShort());
    }
    private void opAnimActive() {
    	this.animActive[this.animSlot] = 1;
    	engine.redraw = true;
    }
    private void opPause() {
    	this.running = false;
		// Index 0 is set to 0 only to mark the slot busy, and index 1 holds the countdown. An
		// operand of 3 resumes on the fourth call, and 0 or 1 on the second.
		if ( this.animSettings[this.animSlot][0] == 65535 ) {
			this.animSettings[this.animSlot][0] = 0;
			this.animSettings[this.animSlot][1] = this.readShort();
			return;
		}
		this.animSettings[this.animSlot][1] -= 1;
		if ( this.animSettings[this.animSlot][1] <= 0 ) {
			this.resetAnimSettings();
			this.running = true;
		}
    }
    /**
     * The operands are a base frame, a target cell and a step. Moving right alternates base+3 and
     * base+4 every 16/step calls (integer division, so step 5 gives 3) and ends on base+2. Moving
     * left uses the same offsets plus 32768 and ends on base+32770.
     */
    private void opTweenX() {
    	int slot = this.animSlot;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			this.animSettings[slot][2] = this.readShort();
			this.animSettings[slot][0] = this.readByte();
			this.animSettings[slot][1] = this.readByte();
			this.animSettings[slot][3] = 0;
			this.animSettings[slot][0] *= 16;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[slot][0] == this.animSettings[slot][0] ) {
			// An entity already at the target ends on base+2, whichever way it last faced.
			this.animFrame[slot] = this.animSettings[slot][2] + 2;
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[slot][0] < this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 3 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 4;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 4 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 3;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 3;
			}
			this.animPos[slot][0] += this.animSettings[slot][1];
			if ( this.animPos[slot][0] >= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 2;
				this.animPos[slot][0] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[slot][0] > this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 32771 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32772;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32772 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32771;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 32771;
			}
			this.animPos[slot][0] -= this.animSettings[slot][1];
			if ( this.animPos[slot][0] <= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 32770;
				this.animPos[slot][0] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * Moving down alternates base+1 and base+32769 and ends on base. Moving up alternates base+6
     * and base+32774 and ends on base+5. These match the groups that opSetAnimFrameFromPlayer
     * folds into resting frames.
     */
    private void opTweenY() {
    	int slot = this.animSlot;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			this.animSettings[slot][2] = this.readShort();
			this.animSettings[slot][0] = this.readByte();
			this.animSettings[slot][1] = this.readByte();
			this.animSettings[slot][3] = 0;
			this.animSettings[slot][0] *= 16;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[slot][1] == this.animSettings[slot][0] ) {
			this.animFrame[slot] = this.animSettings[slot][2];
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[slot][1] < this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 1 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32769;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32769 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 1;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 1;
			}
			this.animPos[slot][1] += this.animSettings[slot][1];
			if ( this.animPos[slot][1] >= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2];
				this.animPos[slot][1] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[slot][1] > this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 6 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32774;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32774 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 6;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 6;
			}
			this.animPos[slot][1] -= this.animSettings[slot][1];
			if ( this.animPos[slot][1] <= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 5;
				this.animPos[slot][1] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * Uses offsets 8 and 16; for example, col 4, row 5 gives (72, 96), while opSetPlayerPos uses
     * 24 for y.
     */
    private void opSetPlayerTile() {
		engine.playerX = (this.readByte() * 16) + 8;
		engine.playerY = (this.readByte() * 16) + 16;
    }
    /**
     * Moves engine.scrollPos toward a cell target (times 16) by a per-call step, clamping at the
     * end.
     */
    private void opScrollX() {
    	this.running = false;
		engine.redraw = true;
		if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = this.readByte();
			this.state[2] = this.readByte();
			this.state[1] *= 16;
			return;
		}
		if ( engine.scrollPos == this.state[1] ) {
			this.clearState();
			this.running = true;
			return;
		}
		if ( engine.scrollPos < this.state[1] ) {
			engine.scrollPos += this.state[2];
			if ( engine.scrollPos >= this.state[1] ) {
				engine.scrollPos = this.state[1];
				this.clearState();
				this.running = true;
				return;
			}
		} else if ( engine.scrollPos > this.state[1] ) {
			engine.scrollPos -= this.state[2];
			if ( engine.scrollPos <= this.state[1] ) {
				engine.scrollPos = this.state[1];
				this.clearState();
				this.running = true;
			}
		}
    }
    /**
     * Same stepping as opScrollX, applied to engine.cameraOffsetY.
     */
    private void opScrollY() {
    	engine.redraw = true;
		this.running = false;
		if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = this.readByte();
			this.state[2] = this.readByte();
			this.state[1] *= 16;
			return;
		}
		if ( engine.cameraOffsetY == this.state[1] ) {
			this.clearState();
			this.running = true;
			return;
		}
		if ( engine.cameraOffsetY < this.state[1] ) {
			engine.cameraOffsetY += this.state[2];
			if ( engine.cameraOffsetY >= this.state[1] ) {
				engine.cameraOffsetY = this.state[1];
				this.clearState();
				this.running = true;
				return;
			}
		} else if ( engine.cameraOffsetY > this.state[1] ) {
			engine.cameraOffsetY -= this.state[2];
			if ( engine.cameraOffsetY <= this.state[1] ) {
				engine.cameraOffsetY = this.state[1];
				this.clearState();
				this.running = true;
			}
		}
    }
    /**
     * Both frames go through the same unsigned conversion as opSetAnimFrame. The slot's current
     * frame is set to the first frame of the range.
     */
    private void opSetAnimCycle() {
    	short v1 = this.readShort();
		if ( v1 < 0 ) {
			this.animRange[this.animSlot][0] = v1 + 32768;
			this.animRange[this.animSlot][0] |= 0x8000;
		} else {
			this.animRange[this.animSlot][0] = v1;
		}
		short v2 = this.readShort();
		if ( v2 < 0 ) {
			this.animRange[this.animSlot][1] = v2 + 32768;
			this.animRange[this.animSlot][1] |= 0x8000;
		} else {
			this.animRange[this.animSlot][1] = v2;
		}
		this.animRange[this.animSlot][2] = this.readByte();
		this.animRange[this.animSlot][3] = this.animRange[this.animSlot][2];
		this.animFrame[this.animSlot] = this.animRange[this.animSlot][0];
    }
    private void opLoadLevel() {
    	engine.active = false;
		engine.level = this.readByte();
		engine.setNextScene(6);
    }
    private void opAddAnimAt() {
    	// Cell times 16 plus a pixel offset; for example, 2 and 5 give 37.
    	int x = (this.readByte() * 16) + this.readByte();
    	int y = (this.readByte() * 16) + this.readByte();
    	short frame = this.readShort();
    	this.addAnim( x, y, frame);
    }
    /**
     * Same walk cycle as opTweenX, but the target is a pixel position: a short base frame, then
     * cell, offset and step bytes.
     */
    private void opAnimTweenX() {
    	int slot = this.animSlot;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			this.animSettings[slot][2] = this.readShort();
			this.animSettings[slot][0] = this.readByte();
			this.animSettings[slot][0] *= 16;
			this.animSettings[slot][0] += this.readByte();
			this.animSettings[slot][1] = this.readByte();
			this.animSettings[slot][3] = 0;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[slot][0] == this.animSettings[slot][0] ) {
			this.animFrame[slot] = this.animSettings[slot][2] + 2;
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[slot][0] < this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 3 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 4;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 4 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 3;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 3;
			}
			this.animPos[slot][0] += this.animSettings[slot][1];
			if ( this.animPos[slot][0] >= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 2;
				this.animPos[slot][0] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[slot][0] > this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 32771 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32772;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32772 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32771;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 32771;
			}
			this.animPos[slot][0] -= this.animSettings[slot][1];
			if ( this.animPos[slot][0] <= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 32770;
				this.animPos[slot][0] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * Same walk cycle as opTweenY, with a pixel-precise target read as cell, offset and step.
     */
    private void opAnimTweenY() {
    	int slot = this.animSlot;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			this.animSettings[slot][2] = this.readShort();
			this.animSettings[slot][0] = this.readByte();
			this.animSettings[slot][0] *= 16;
			this.animSettings[slot][0] += this.readByte();
			this.animSettings[slot][1] = this.readByte();
			this.animSettings[slot][3] = 0;
			return;
		}
		engine.redraw = true;
		if ( this.animPos[slot][1] == this.animSettings[slot][0] ) {
			this.animFrame[slot] = this.animSettings[slot][2];
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[slot][1] < this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 1 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32769;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32769 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 1;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 1;
			}
			this.animPos[slot][1] += this.animSettings[slot][1];
			if ( this.animPos[slot][1] >= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2];
				this.animPos[slot][1] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[slot][1] > this.animSettings[slot][0] ) {
			if ( this.animFrame[slot] == this.animSettings[slot][2] + 6 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 32774;
				}
			} else if ( this.animFrame[slot] == this.animSettings[slot][2] + 32774 ) {
				this.animSettings[slot][3] += 1;
				if ( this.animSettings[slot][3] >= 16 / this.animSettings[slot][1] ) {
					this.animSettings[slot][3] = 0;
					this.animFrame[slot] = this.animSettings[slot][2] + 6;
				}
			} else {
				this.animSettings[slot][3] = 0;
				this.animFrame[slot] = this.animSettings[slot][2] + 6;
			}
			this.animPos[slot][1] -= this.animSettings[slot][1];
			if ( this.animPos[slot][1] <= this.animSettings[slot][0] ) {
				this.animFrame[slot] = this.animSettings[slot][2] + 5;
				this.animPos[slot][1] = this.animSettings[slot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    private void opSetPlayerPos() {
    	int x = (this.readByte() * 16) + this.readByte();
		int y = (this.readByte() * 16) + this.readByte();
		engine.playerX = x + 8;
		engine.playerY = y + 24;
    }
    private void opReset() {
    	this.resetAnim();
    }
    private void opAddSprite() {
		// Pixel-precise coordinates with the same 8 and 24 offsets as opSprite.
		int x = (this.readByte() * 16) + this.readByte();
		x += 8;
		int y = (this.readByte() * 16) + this.readByte();
		y += 24;
		int frame = this.readShort();
		if ( frame < 0 ) {
			frame += 32768;
			frame |= 0x8000;
		}
		int frames = this.readShort();
		if ( frames < 0 ) {
			frames += 32768;
			frames |= 0x8000;
		}
		// By position, the last short is stored as spriteFlags.
		this.addFixedSprite(x, y, frame, frames, this.readShort());
    }
    /**
     * Step 0 reads two jump targets and opens the window as opDialog does. Step 2 toggles
     * engine.jump[0] between 0 and 1 on key bits 0x0001 or 0x0002, and confirms on 0x1010. Step 3
     * counts engine.timer down, then jumps to the chosen target and closes the window.
     */
    private void opChoiceMenu() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			this.state[0] = 1;
			this.state[1] = this.readShort();
			this.state[2] = this.readShort();
			engine.jump[0] = 0;
			
			if ( !engine.windowOpen ) {
				engine.windowOpen = true;
				engine.timer = 0;
				this.state[0] = 1;
			} else {
				this.state[0] = 2;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 1 ) {
			engine.timer += 1;
			if ( engine.timer >= 5 ) {
				this.state[0] += 1;
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 2 ) {
			if ( ((engine.keys & 0x0001) != 0) || ((engine.keys & 0x0002) != 0)  ) {
				engine.jump[0] = (engine.jump[0] + 1) % 2;
				engine.playSe(2);
			} else if ( ((engine.keys & 0x1010) != 0)  ) {
				this.state[0] = 3;
				engine.playSe(0);
			}
			engine.redraw = true;
			return;
		}
		if ( this.state[0] == 3 ) {
			engine.redraw = true;
			engine.timer -= 1;
			if ( engine.timer <= 0 ) {
				// Choice 0 goes to the first target and choice 1 to the second; conditional levels
				// are left as they were.
				this.pos = this.state[1 + engine.jump[0]];
				this.clearState();
				engine.timer = 0;
				engine.windowOpen = false;
				this.animSlot = 255;
				this.pageCount = 0;
				this.running = true;
				this.speakerName = "";
			}
		}
    }
    private void opCenterCamera() {
    	engine.clampScrollToPlayer();
    }
    private void opSetPlayerFrame() {
    	short value = this.readShort();
		if ( value < 0 ) {
			engine.playerFrame = value + 32768;
			engine.playerFrame |= 0x8000;
		} else {
			engine.playerFrame = value;
		}
    }
    private void opAddTile() {
    	// Arguments are read in order: x cell, y cell, a byte for the width and a short for the
    	// height; the frame is 255.
    	this.addTile(this.readByte() * 16, this.readByte() * 16, 255, this.readByte(), this.readShort());
    }
    private void opSetAnimTimer() {
    	this.animTimer[this.animSlot] = this.readByte();
    }
    private void opSetBackground() {
    	byte value = this.readByte();
		// The position is reset before the new background is set and loaded.
		engine.resetBackgroundPos();
		engine.setBackground(value);
		engine.loadBackground();
    }
    private void opRemoveBackground() {
    	engine.removeBackground();
    }
    private void opSetLeader() {
    	byte value = this.readByte();
		engine.setLeader(value);
    }
    private void opJoinParty() {
    	byte value = this.readByte();
		// Places the id in the current party slot and clears flag 0x14 for it. Slot 0 also makes
		// the id the leader, and slot 3 sets the flag to 1. The slot then wraps, so joining at
		// slot 3 leaves partySlot at 0.
		engine.setCell(engine.partySlot, value);
		engine.setCell(value, 0x14, 0);
		if ( engine.partySlot == 0 ) {
			engine.setLeader(value);
		} else if ( engine.partySlot == 3 ) {
			engine.setCell(value, 0x14, 1);
		}
		engine.partySlot += 1;
		if ( engine.partySlot >= 4 ) engine.partySlot = 0;
    }
    private void opAddCounter() {
    	byte value = this.readByte();
		engine.addCounter(value, 1);
    }
    private void opSetTileFrame() {
    	short value = this.readShort();
		if ( value < 0 ) {
			// Indexes by the interpreter's scrollPos field, not engine.scrollPos, and uses the
			// same unsigned conversion as opSetAnimFrame.
			this.tileFrame[this.scrollPos] = value + 32768;
			this.tileFrame[this.scrollPos] |= 0x8000;
		} else {
			this.tileFrame[this.scrollPos] = value;
		}
		engine.redraw = true;
		engine.dirtyBottom = true;
    }
    private void opAddTileWithFrame() {
    	// Operand order: x cell, y cell, frame short, width byte, height short.
    	this.addTile(this.readByte() * 16, this.readByte() * 16, this.readShort(), this.readByte(), this.readShort());
    }
    private void opShakeVertical() {
    	// run() returns after this case, but running stays true, so the next call moves on.
    	engine.shakeMode = 2;
		engine.startVibration(65535);
    }
    private void opMovePointer() {
    	engine.pointer[0] = this.readShort();
    	engine.pointer[1] = this.readShort();
    	engine.pointer[2] = engine.pointer[0];
    	engine.pointer[3] = engine.pointer[1];
    	engine.counters[0] = this.readShort();
    	engine.counters[1] = this.readShort();
    	// Per-step deltas over five steps use integer division that truncates toward zero; for
    	// example, from 10 to 33 gives 4.
    	engine.counters[2] = (engine.counters[0] - engine.pointer[0]) / 5;
    	engine.counters[3] = (engine.counters[1] - engine.pointer[1]) / 5;
    	engine.counters[4] = 0;
    	engine.pointerMode = 1;
    	engine.playSe(10);	
    }
    /**
     * If the slot shows nothing (255), it consumes the mode byte and ends at once. Otherwise it
     * measures the image height, flags the frame with 0x10000, and calls engine.setMode. It then
     * changes index 1 by 2 per call, down from the height for modes 1 and 4 or up from 0 for modes
     * 2, 3 and 5, and holds eight more calls.
     */
    private void opAppearVanish() {
    	int slot = this.animSlot;
		engine.redraw = true;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			if ( this.animFrame[slot] == 255 ) {
				this.readByte();
				engine.resetMode();
				this.resetAnimSettings();
				this.running = true;
				return;
			}
			this.animSettings[slot][0] =  1;
			// The height is taken before the 0x10000 bit is added, so it uses the plain frame.
			this.animSettings[slot][1] = engine.getImageHeight(this.animFrame[slot]);
			this.animFrame[slot] |= 0x10000;
			byte value = this.readByte();
			engine.setMode(value);
			if ( value == 2 || value == 3 || value == 5 ) {
				this.animSettings[slot][3] = this.animSettings[slot][1];
				this.animSettings[slot][1] = 0;
			}
			return;
		} else if ( this.animSettings[slot][0] == 1 ) {
			if ( engine.mode == 1 || engine.mode == 4 ) {
				// For example, a height of 20 in mode 1 reaches 0 after ten calls.
				this.animSettings[slot][1] -= 2;
				if ( this.animSettings[slot][1] <= 0 ) {
					this.animSettings[slot][0] = 2;
					this.animSettings[slot][1] = 0;
					this.animSettings[slot][2] = 0;
					return;
				}
			} else if ( engine.mode == 2 || engine.mode == 3 || engine.mode == 5 ) {
				this.animSettings[slot][1] += 2;
				if ( this.animSettings[slot][1] >= this.animSettings[slot][3] ) {
					this.animSettings[slot][0] = 2;
					this.animSettings[slot][1] = this.animSettings[slot][3];
					this.animSettings[slot][2] = 0;
					return;
				}
			} else if ( engine.mode == 0 ) {
				this.animFrame[slot] = 255;
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animSettings[slot][0] == 2 ) {
			this.animSettings[slot][2] += 1;
			if ( this.animSettings[slot][2] >= 8 ) {
				// Modes 1 and 3 remove the frame; modes 2, 4 and 5 keep it and drop the 0x10000
				// bit.
				if ( engine.mode == 1 || engine.mode == 3 ) {
					this.animFrame[slot] = 255;
				} else if ( engine.mode == 2 || engine.mode == 4 || engine.mode == 5 ) {
					this.animFrame[slot] &= ~0x10000;
				}
				engine.resetMode();
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    private void opSetBackgroundPos() {
    	byte x = this.readByte();
		byte y = this.readByte();
		engine.resetBackgroundPos();
		engine.setBackgroundPos(x, y);
		engine.loadBackground();
    }
    /**
     * Each call moves by the remaining distance divided by the remaining frames, then snaps
     * exactly on the last one. For example, x from 0 to 50 in 4 frames gives 12, 24, 37, then 50.
     */
    private void opInterpolate() {
    	int slot = this.animSlot;
		engine.redraw = true;
		engine.dirtyBottom = true;
		this.running = false;
		if ( this.animSettings[slot][0] == 65535 ) {
			this.animSettings[slot][0] = 1;
			int ix = (this.readByte() * 16) + this.readByte();
			int iy = (this.readByte() * 16) + this.readByte();
			byte frames = this.readByte();
			this.animSettings[slot][1] = ix;
			this.animSettings[slot][2] = iy;
			this.animSettings[slot][3] = frames;
			return;
		} else if ( this.animSettings[slot][0] == 1 ) {
			int dx = (this.animSettings[slot][1] - this.animPos[slot][0]) / this.animSettings[slot][3];
			int dy = (this.animSettings[slot][2] - this.animPos[slot][1]) / this.animSettings[slot][3];
			this.animSettings[slot][3] -= 1;
			this.animPos[slot][0] += dx;
			this.animPos[slot][1] += dy;
			if ( this.animSettings[slot][3] <= 0 ) {
				this.animPos[slot][0] = this.animSettings[slot][1];
				this.animPos[slot][1] = this.animSettings[slot][2];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    private void opStartVibration() {
    	engine.startVibration(65535);
    }
    private void opStopVibration() {
    	engine.stopVibration();
    }
    private void opBlinkPointer() {
    	engine.clearPointerMove();
    	engine.pointerMode = 2;
    	engine.pointer[0] = this.readShort();
    	engine.pointer[1] = this.readShort();
    	engine.pointer[2] = 0;
    }
    private void opHidePointer() {
    	engine.clearPointerMove();
    	engine.pointerMode = 0;
    	engine.pointer[0] = engine.pointer[1] = engine.pointer[2] = 0;
    }
    private void opShakeSideways() {
    	engine.shakeMode = 1;
    	engine.startVibration(65535);
    }
    /**
     * Also zeroes the engine's shake offset and timer, besides stopping the vibration.
     */
    private void opStopShake() {
    	engine.shakeMode = 0;
    	engine.shakeOffset = 0;
    	engine.shakeTimer = 0;
    	engine.stopVibration();
    }
    private void opSetDelay() {
    	this.delay = this.readShort();
    }
    /**
     * Fills all four slots with 255 and flag 0x14 with 2, and sets partySlot to 0, so the next
     * join goes to slot 0 and becomes leader.
     */
    private void opClearParty() {
    	engine.partySlot = 0;
		for ( int i=0; i < 4; i++ ) {
			engine.setCell(i, 255);
			engine.setCell(i, 0x14, 0x02);
		}
    }
    /**
     * Like opWaitInput, but after the key press it also empties every page and offset; the window
     * stays open, unlike with 0x1F.
     */
    private void opEndWait() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			engine.redraw = true;
			if ( ((engine.keys & 0x1010) != 0)  ) {
				this.state[0] = 1;
				return;
			}
		} else if ( this.state[0] == 1 ) {
			for ( int i=0; i < 24; i ++ ) {
				this.pages[i] = "";
				this.pageCount = 0;
				this.pageOffsets[i] = 0;
			}
			this.clearState();
			this.pageCount = 0;
			this.running = true;
		}
    }
    private void opSetSpriteFrames() {
    	// Both shorts use the same unsigned conversion as opSetAnimFrame.
    	int x = this.readShort();
		if ( x < 0 ) {
			x += 32768;
			x |= 0x8000;
		}
		int y = this.readShort();
		if ( y < 0 ) {
			y += 32768;
			y |= 0x8000;
		}
		this.spritePos[this.spriteIndex][0] = x;
		this.spritePos[this.spriteIndex][1] = y;
    }
    /**
     * Same stepping as opAnimateX, but the target is cell times 16 plus a pixel offset.
     */
    private void opMoveX() {
    	this.running = false;
		engine.redraw = true;
		engine.dirtyBottom = true;
		if ( this.animSettings[this.animSlot][0] == 65535 ) {
			this.animSettings[this.animSlot][0] = this.readByte();
			this.animSettings[this.animSlot][0] *= 16;
			this.animSettings[this.animSlot][0] += this.readByte();
			this.animSettings[this.animSlot][1] = this.readByte();
			return;
		}
		engine.redraw = true;
		if ( this.animPos[this.animSlot][0] == this.animSettings[this.animSlot][0] ) {
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[this.animSlot][0] < this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][0] += this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][0] > this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][0] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[this.animSlot][0] > this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][0] -= this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][0] < this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][0] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    /**
     * Same stepping as opAnimateY, with a cell plus pixel-offset target.
     */
    private void opMoveY() {
    	this.running = false;
		engine.redraw = true;
		engine.dirtyBottom = true;
		if ( this.animSettings[this.animSlot][0] == 65535 ) {
			this.animSettings[this.animSlot][0] = this.readByte();
			this.animSettings[this.animSlot][0] *= 16;
			this.animSettings[this.animSlot][0] += this.readByte();
			this.animSettings[this.animSlot][1] = this.readByte();
			return;
		}
		engine.redraw = true;
		if ( this.animPos[this.animSlot][1] == this.animSettings[this.animSlot][0] ) {
			this.resetAnimSettings();
			this.running = true;
			return;
		}
		if ( this.animPos[this.animSlot][1] < this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][1] += this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][1] >= this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][1] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
				return;
			}
		} else if ( this.animPos[this.animSlot][1] > this.animSettings[this.animSlot][0] ) {
			this.animPos[this.animSlot][1] -= this.animSettings[this.animSlot][1];
			if ( this.animPos[this.animSlot][1] <= this.animSettings[this.animSlot][0] ) {
				this.animPos[this.animSlot][1] = this.animSettings[this.animSlot][0];
				this.resetAnimSettings();
				this.running = true;
			}
		}
    }
    private void opPlaySe() {
    	byte value = this.readByte();
    	engine.playSe(value);
    }
    private void opPlayBgm() {
    	byte value = this.readByte();
		// The track is switched only when the id differs, so repeating the same id does not
		// restart it; it is started only if nothing is playing.
		if ( !engine.isBgm(value) ) {
			engine.stopAudio();
			engine.setBgmId(value);
		}
		if ( !engine.isBgmPlaying() ) {
			engine.playBgm();
		}
    }
    private void opStopAudio() {
    	engine.stopAudio();
    }
    private void opSaveGame() {
    	engine.saveGame();
    }
    private void opClearCells() {
    	engine.clearCells();
    }
    private void opStoreParty() {
    	for ( int i=0; i < 4; i++ ) {
			// Takes a snapshot of each of the four slots and its flag 0x14, for opRestoreParty.
			engine.savedParty[i][0] = engine.getSlot(i);
			engine.savedParty[i][1] = engine.getFlag(i, 0x14);
		}
    }
    private void opRestoreParty() {
    	for ( int i=0; i < 4; i++ ) {
			engine.setCell(i, engine.savedParty[i][0]);
			engine.setCell(i, 0x14, engine.savedParty[i][1]);
		}
		// The leader is restored from the id saved in slot 0.
		engine.setLeader(engine.savedParty[0][0]);
    }
    /**
     * Step 0 reads a flag index and skips to step 2 if the flag is already set. Step 1 polls the
     * flag each call. Step 2 waits for the 0x1010 key bits. Step 3 counts engine.timer down and
     * closes the window.
     */
    private void opWaitFlag() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			byte value = this.readByte();
			this.state[1] = value;
			engine.redraw = true;
			if ( this.scriptFlags[value] != 0 ) {
       			this.state[0] += 2;
       			return;
       		} else {
       			this.state[0] += 1;
       			return;
       		}
		} else if ( this.state[0] == 1 ) {
			engine.redraw = true;
			int idx = this.state[1];
			if ( this.scriptFlags[idx] != 0 ) {
				this.state[0] += 1;
				return;
			}
		} else if ( this.state[0] == 2 ) {
			engine.redraw = true;
			if ( ((engine.keys & 0x1010) != 0) ) {
				this.state[0] += 1;
				return;
			}
		} else if ( this.state[0] == 3 ) {
			engine.redraw = true;
			engine.timer -= 1;
			if ( engine.timer <= 0 ) {
				this.clearState();
				engine.timer = 0;
				engine.windowOpen = false;
				this.animSlot = 255;
				this.pageCount = 0;
				this.running = true;
				this.speakerName = "";
			}
		}
    }
    private void opSetBackgroundOrParts() {
    	byte value = this.readByte();
		if ( this.opcode == 0x60 ) {
			engine.loadBackground(value);
		} else if ( this.opcode == 0x70 ) {
			engine.setPartSet(value);
		}
    }
    /**
     * Same flag wait as opWaitFlag, with no key step. At step 2, 0x69 resumes at once and keeps
     * the window; 0x68 counts engine.timer down and closes it.
     */
    private void opWaitFlagNoConfirm() {
    	this.running = false;
		if ( this.state[0] == 0 ) {
			byte value = this.readByte();
			this.state[1] = value;
			engine.redraw = true;
			if ( this.scriptFlags[value] != 0 ) {
       			this.state[0] += 2;
				return;
       		} else {
       			this.state[0] += 1;
				return;
       		}
		} else if ( this.state[0] == 1 ) {
			engine.redraw = true;
			int idx = this.state[1];
			if ( this.scriptFlags[idx] != 0 ) {
				this.state[0] += 1;
				return;
			}
		} else if ( this.state[0] == 2 ) {
			engine.redraw = true;
			if ( this.opcode == 0x69 ) {
				this.clearState();
				this.pageCount = 0;
				this.running = true;
				return;
			}
			engine.timer -= 1;
			if ( engine.timer <= 0 ) {
				this.clearState();
				engine.timer = 0;
				engine.windowOpen = false;
				this.animSlot = 255;
				this.pageCount = 0;
				this.running = true;
				this.speakerName = "";
			}
		}
    }
    private void opAddTileAt() {
    	// Pixel-precise tile coordinates (cell times 16 plus offset), with frame 255 and the same
    	// width and height operands as opAddTile.
    	this.addTile((this.readByte() * 16) + this.readByte(), (this.readByte() * 16) + this.readByte(), 255, this.readByte(), this.readShort());
    }
    /**
     * An operand of 255 derives a resting frame from engine.playerFrame by grouping its walking frames:
     * 0, 1 and 32769 give 0; 2..4 give 2; 5, 6 and 32774 give 5; 32770..32772 give 32770.
     * engine.leaderFrame is then added as a base offset.
     */
    private void opSetAnimFrameFromPlayer() {
    	// Any operand other than 255 is used directly; for example, 3 with leaderFrame 14 gives
    	// 17.
    	int value = this.readShort();
		if ( value == 255 ) {
			value = engine.playerFrame;
			if ( value == 32769 || value == 1 || value == 0 ) {
				value = 0;
			} else if ( value == 4 || value == 3 || value == 2 ) {
				value = 2;
			} else if ( value == 32774 || value == 6 || value == 5 ) {
				value = 5;
			} else if ( value == 32772 || value == 32771 || value == 32770 ) {
				// A player frame outside the four groups passes through unchanged. For example,
				// playerFrame 32771 becomes 32770, and with leaderFrame 14 the sum is 32784.
				value = 32770;
			}
		}
		int sum = engine.leaderFrame + value;
		// A negative sum can come only from an operand of 0x8000 or above. For example, 0x8002
		// reads as -32766, and with leaderFrame 0 it becomes 2 | 0x8000 = 32770.
		if ( sum < 0 ) {
			this.animFrame[this.animSlot] = sum + 32768;
			this.animFrame[this.animSlot] |= 0x8000;
		} else {
			this.animFrame[this.animSlot] = sum;
		}
		engine.redraw = true;
		engine.dirtyBottom = true;
    }
}
