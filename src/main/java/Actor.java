/*
 * Models one racer. loadData() reads sprite sizes, strip images and per-action frame tables from a
 * binary resource, and reset() places the racer on the track. After that, update() runs once per
 * tick before paint(). update() settles speed modes and timed phases and steps a state machine
 * whose state number indexes the action tables; it then moves any shot, walks the track column by
 * column to read stage markers and slopes, and applies items and tile hazards. Both racers read
 * and write shared statics in RacerGame (score, ground level, item arrays) and the odds fields
 * here, and the shot and steering code compares against RacerGame.frontRacer and backRacer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One racer in a race. The near-side instance is the one whose pickups and hits add to
 * RacerGame.score and play sounds. The far-side instance is steered by interact() and by the
 * random jumps and turns in update().
 */
public class Actor {

	/**
	 * reset() sets farSide to the negation of nearSide. The pair decides who earns score and plays
	 * sounds, who gets the random steering in update(), and who paint() places relative to
	 * RacerGame.frontRacer.
	 */
	boolean farSide;
	boolean nearSide;
	boolean pink;

	/**
	 * Set only by restart() and cleared by unload(); paint() draws it in state 9. Being static,
	 * one copy serves every instance.
	 */
	protected static Image finishImage;
	/**
	 * Set only when the pink racer runs loadData(), and shared by every instance like finishImage.
	 */
	private static Image iconImage;

	/**
	 * Cycles 0, 1, 2 while in state 4 and picks a 9 px column of iconImage in paint().
	 */
	private byte arcFrame;
	protected byte blinkPhase;
	private boolean blinkUp;
	protected byte spriteCount;
	/**
	 * Sprite tables, each spriteCount long and filled by loadData(); halfWidths holds each width
	 * halved and rounded down, e.g. 37 gives 18.
	 */
	protected byte[] widths;
	protected byte[] halfWidths;
	protected byte[] heights;
	protected Image[] frames;
	/**
	 * Action tables, one entry per action record in the resource. The code indexes them by state
	 * number, so entry n serves state n (e.g. actionIds[9] for the finish sequence), and the
	 * chosen actionId then indexes the sprite tables above.
	 */
	protected byte[] actionIds;
	protected byte[] actionDelays;
	private byte[][] frameSeq;
	private byte[][] stepOffsets;
	private boolean[] loopFlags;
	protected boolean stunned;
	/**
	 * State numbers used by update(): 0 running, 1 from jump(), 2 beginHop(), 3 beginSkid(), 4
	 * after state 13, 5 beginAngry(), 6 beginBlink(), 7 beginWave(), 8 beginLaugh(), 9 the finish
	 * sequence, 10 beginSink(), 12 startSpin(), 13 beginSpinOut().
	 */
	protected byte state;
	/**
	 * frame is the position within frameSeq[state]; frameNo is the strip row that position maps
	 * to, which paint() uses to show one image frame.
	 */
	protected byte frame;
	protected byte frameTimer;
	protected byte actionId;
	private byte frameNo;
	private int scanCol;
	protected byte lane;
	/**
	 * Modes 0 to 4 give speed 0, 7, 10, 13 and 16 px per tick. Callers request a mode through
	 * nextMode, and update() carries curMode towards it.
	 */
	protected byte curMode;
	protected byte nextMode;
	protected byte speed;
	/**
	 * x is the track position in pixels. offX is an extra screen offset (0 to 20 for the near
	 * racer) that is added when computing the foot column and when drawing.
	 */
	protected int x;
	protected short offX;
	/**
	 * screenY is the racer's ground line on screen; footY is the same point with groundLevel
	 * removed, used as the row for tile and item lookups.
	 */
	protected int screenY;
	protected int laneOffset;
	protected int laneSlopeOffset;
	/**
	 * Slope state for the upper lanes (0 and 3). upperOffset is the height folded in from finished
	 * slopes, upperSlopeOffset is the partial height on the current slope, and each Kind/X pair
	 * holds the current and previous slope markers. The lower fields below work the same way for
	 * lanes 1 and 2.
	 */
	private int upperOffset;
	private int upperSlopeOffset;
	private int upperSlopeKind;
	private int prevUpperSlopeKind = 0;
	private int upperSlopeX;
	private int prevUpperSlopeX = 0;
	private int lowerOffset;
	private int lowerSlopeOffset;
	private int lowerSlopeKind;
	private int prevLowerSlopeKind = 0;
	private int lowerSlopeX;
	private int prevLowerSlopeX = 0;

	protected int footY;

	/**
	 * lastMarkX keeps one column's marker from being read twice. scanIdx is the first stage marker
	 * not yet consumed, so each marker takes effect once as the racer passes it.
	 */
	private int lastMarkX = -1;
	private int scanIdx;
	/**
	 * 28 in lane 0 and 58 in lane 1; during a lane change it moves 13 px per tick between the two.
	 */
	protected byte bodyH;
	/**
	 * Flipped by each stage marker carrying bit 0x400, so a second such marker restores the
	 * earlier value; while it is false the lane change methods do nothing.
	 */
	private boolean laneChangeAllowed;

	/**
	 * Vertical offset of the current frame, taken from stepOffsets and added to the sprite's y in
	 * paint().
	 */
	protected byte stepOff;
	/**
	 * Tile flags of the previous checked column, used to notice when the racer leaves a 0x20 tile.
	 */
	private byte lastFlags;
	protected boolean offscreen = false;
	/**
	 * immune blocks hazards and item effects and, together with visible, makes the sprite blink.
	 * idle marks that a one-shot action has just ended, so update() must run its recovery step.
	 */
	protected boolean immune;
	protected boolean idle;
	private long immuneEnd;
	private long blinkEnd;

	protected boolean visible;
	/**
	 * heldObj and shotObj are sprite indexes into the RacerGame tables, -1 when empty. A shot
	 * advances 25 px per tick from shotX and follows the slopes of shotLane.
	 */
	protected byte heldObj;
	protected byte shotObj;
	protected int shotX;
	protected short shotY;
	/**
	 * Set by the far racer's interact() so that it rolls its dodge chance only once per shot.
	 */
	protected boolean shotChecked;
	protected byte shotLane;

	private int shotLastMarkX = -1;
	private int shotCol;
	protected int shotSlopeOffset;
	private int shotSlopeKind;
	private int prevShotSlopeKind = 0;
	private int shotSlopeX;
	private int prevShotSlopeX = 0;

	/**
	 * End time in ms of the current timed phase, 0 when there is none. With hold false it ends a 5
	 * s boost or a stun; with hold true it ends the 1.2 s hold phase that follows a boost.
	 */
	private long timeout;
	/**
	 * Item slot picked up for states 5, 7 and 8; paint() draws that item's sprite beside the
	 * racer.
	 */
	private int objIdx;
	private boolean hold;

	private byte angryFrame;
	private byte laughFrame;
	private byte waveFrame;

	/**
	 * Counts pickups of kind 17. The fifth one starts a stun, and cancelStun() sets the count back
	 * to 0.
	 */
	protected byte starCount;
	protected short sinkDepth;

	/**
	 * Shared by all instances. The bonuses add to, and oddsPenalty subtracts from, the far racer's
	 * chances at markers. oddsPenalty starts at 10, becomes 20 while the far racer is boosted or
	 * stunned, and becomes 0 after clearTimeout().
	 */
	protected static byte jumpBonus = 0;
	protected static byte turnBonus = 0;
	protected static byte oddsPenalty = 10;
	/**
	 * End of the 600 ms pause after sinking; while it is nonzero, paint() draws no frame.
	 */
	protected long waitEnd;
	/**
	 * spinCount counts 2-tick steps of state 13, and after 5 steps the racer enters state 4.
	 */
	protected byte spinCount;
	protected byte spinTimer;
	protected int lastCol;
	/**
	 * Hint timers still to be granted on pickups while GameState.hintsOn is set.
	 */
	protected byte hintsLeft = 3;
	protected long hintEnd;
	/**
	 * Item slot last scored for being jumped over, so the same item does not score again on the
	 * next tick.
	 */
	protected int lastObj;

	public Actor(boolean pink) {
		this.pink = pink;

		// The tables are loaded in the constructor, so reset() can index actionIds and frameSeq
		// right after construction.
		loadData();
		System.gc();
	}

	private final void loadData() {
		// Resource layout, read in order: a sprite count byte; for each sprite a UTF name, a width
		// byte and a height byte, with the image loaded from "/" + name + ".png"; an action count
		// byte; for each action its id, delay, loop flag and frame count, followed by that many
		// pairs of strip row and step offset. Any exception, including a missing resource, is
		// caught, and the method returns with whatever tables were built so far.
		try {
			if (this.pink) {
				Actor.iconImage = GameData.loadImage("/E");
				
				// The pink racer also loads a separate strip image, which paint() uses for state 4.
				GameData.resourceStream = new DataInputStream(Class.forName("PP").getResourceAsStream("/pp.bin"));
			} else {				
				GameData.resourceStream = new DataInputStream(Class.forName("PP").getResourceAsStream("/man.bin"));
			}

			this.spriteCount = GameData.resourceStream.readByte();
			this.widths = new byte[this.spriteCount];
			this.halfWidths = new byte[this.spriteCount];
			this.heights = new byte[this.spriteCount];
			this.frames = new Image[this.spriteCount];
			for (int idx = 0; idx < this.spriteCount; idx++) {
				String name = GameData.resourceStream.readUTF();
				this.widths[idx] = GameData.resourceStream.readByte();
				this.halfWidths[idx] = (byte) (this.widths[idx] >> 1);
				this.heights[idx] = GameData.resourceStream.readByte();
				// Yields between image loads so that other threads get a turn during the load.
				Thread.yield();
				this.frames[idx] = GameData.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
			}

			byte count = GameData.resourceStream.readByte();
			this.actionIds = new byte[count];
			this.actionDelays = new byte[count];
			this.frameSeq = new byte[count][];
			this.stepOffsets = new byte[count][];
			this.loopFlags = new boolean[count];
			for (int idx = 0; idx < count; idx++) {
				this.actionIds[idx] = GameData.resourceStream.readByte();
				this.actionDelays[idx] = GameData.resourceStream.readByte();
				this.loopFlags[idx] = GameData.resourceStream.readBoolean();
				byte frameCount = GameData.resourceStream.readByte();
				this.frameSeq[idx] = new byte[frameCount];
				this.stepOffsets[idx] = new byte[frameCount];
				for (int k = 0; k < frameCount; k++) {
					this.frameSeq[idx][k] = GameData.resourceStream.readByte();
					this.stepOffsets[idx][k] = GameData.resourceStream.readByte();
				}

			}

			// Closing the stream and clearing the shared field keeps any later reader of
			// GameData.resourceStream from picking up this finished stream.
			GameData.resourceStream.close();
			GameData.resourceStream = null;
			System.gc();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Puts the racer at the start line. With laneOffset and laneSlopeOffset zeroed, screenY is
	 * just groundLevel + bodyH, e.g. 134 + 58 = 192 for the near lane.
	 */
	protected final void reset(boolean nearSide) {
		this.nearSide = nearSide;
		this.farSide = !this.nearSide;
		this.state = 0;
		this.stunned = false;
		if (this.pink) {
			this.frame = 2;
		} else {			
			this.frame = 0;
		}
		// Running starts at frame 2 for pink and frame 0 otherwise. The timer is full, so the
		// first frame step comes after actionDelays[0] ticks.
		this.actionId = this.actionIds[0];
		this.frameNo = this.frameSeq[0][this.frame];
		this.frameTimer = this.actionDelays[0];
		this.upperSlopeKind = 0;
		this.lowerSlopeKind = 0;
		this.upperSlopeX = 0;
		this.lowerSlopeX = 0;
		// Mode 2 gives speed 10; with nextMode equal to curMode, update() starts with no mode
		// change pending.
		this.curMode = 2;
		this.nextMode = this.curMode;
		this.speed = 10;
		this.offX = 19;
		// The pink racer on the near side starts with no screen offset; everyone else starts 19 px
		// in.
		if (nearSide && this.pink) {
			this.offX = 0;
		}
		this.x = this.offX;
		this.scanIdx = 0;
		// The near racer starts in lane 1 with bodyH 58; the far racer starts in lane 0 with bodyH
		// 28.
		if (this.nearSide) {
			this.lane = 1;
			this.bodyH = 58;
		} else {
			this.lane = 0;
			this.bodyH = 28;
		}
		this.laneOffset = 0;
		this.laneSlopeOffset = 0;
		this.upperOffset = 0;
		this.upperSlopeOffset = 0;
		this.lowerOffset = 0;
		this.lowerSlopeOffset = 0;
		this.screenY = RacerGame.groundLevel + this.bodyH - (this.laneOffset + this.laneSlopeOffset);
		// With both offsets zero, footY works out to bodyH + cameraBias, e.g. 58 + cameraBias.
		this.footY = this.screenY - RacerGame.groundLevel + RacerGame.cameraBias;
		this.stepOff = 0;
		this.laneChangeAllowed = true;
		this.immune = false;
		this.idle = false;
		this.hold = false;
		this.heldObj = -1;
		this.shotObj = -1;
		this.starCount = 0;
		this.sinkDepth = 0;
		this.waitEnd = 0;
		this.scanCol = 0;
		this.lastCol = 0;
		this.lastObj = -1;
	}

	protected final void unload() {
		Actor.finishImage = null;
		Actor.iconImage = null;
		this.widths = null;
		this.halfWidths = null;
		this.heights = null;
		// The static images are cleared too, so the other instance loses finishImage and iconImage
		// as well.
		for (int idx = 0; idx < this.frames.length; idx++) {
			this.frames[idx] = null;
		}
		this.frames = null;
		this.actionIds = null;
		this.actionDelays = null;
		this.frameSeq = null;
		this.stepOffsets = null;
		this.loopFlags = null;
		System.gc();
	}

	public final boolean update() {
		// Previous markers are only needed while a closing marker is folded in during the same
		// column walk, so each tick starts with them cleared.
		this.prevUpperSlopeKind = 0;
		this.prevUpperSlopeX = 0;
		this.prevLowerSlopeKind = 0;
		this.prevLowerSlopeX = 0;
		// Recovery after a one-shot action (states 2, 3, 4, 6, 10 and 12 set idle when they end).
		// If the tile at the body's front edge has flag 0x40 or 0x10, the row of the other lane is
		// probed. When that row is clear the racer switches lanes at once; otherwise x steps
		// forward 16 px at a time until the foot row is clear. Then 1.2 s of blinking immunity
		// starts, and the mode returns to 3 for the far racer or 2 for the near one.
		if (RacerGame.gameState != RacerGame.STATE_ZOOM_IN && this.idle) {
			byte flags;
			if (this.nearSide) {
				flags = RacerGame.tileAt(this.x + this.offX + this.widths[0], this.footY);
			} else {				
				flags = RacerGame.tileAt(this.x + this.widths[0], this.footY);
			}
			if ((flags & 0x40) != 0 || (flags & 0x10) != 0) {
				// Taking away this lane's body height and adding the other lane's (58 or 28) gives
				// the other lane's foot row.
				byte baseY = (byte) (this.footY - this.bodyH);
				byte probeY;
				if (this.lane == 0) {
					probeY = (byte) (baseY + 58);
				} else {					
					probeY = (byte) (baseY + 28);
				}
				byte probe = RacerGame.tileAt(this.x, probeY);
				if ((probe & 0x40) != 0 || (probe & 0x10) != 0) {
					while ((probe & 0x40) != 0 || (probe & 0x10) != 0) {
						this.x += 16;
						probe = RacerGame.tileAt(this.x, this.footY);
					}
				} else if (this.lane == 0) {
					this.lane = 1;
					this.bodyH = 58;
				} else {					
					this.lane = 0;
					this.bodyH = 28;
				}
			}
			this.idle = false;
			this.immune = true;
			this.visible = true;
			this.immuneEnd = System.currentTimeMillis() + 1200;
			this.blinkEnd = System.currentTimeMillis() + 100;
			if (this.farSide) {
				this.nextMode = 3;
			} else {				
				this.nextMode = 2;
			}
		}
		// Timed phases: boosts, reactions and stuns set timeout 5 s ahead (4 s for kind 14). At
		// the first expiry with no stun, the racer enters a 1.2 s hold phase with blinking. At the
		// second expiry, state 5 ends in a spin-out and states 7 and 8 go back to running. For
		// example, beginLaugh() at time t gives hold at t+5000 and running at t+6200. A stun ends
		// at its first expiry.
		if (RacerGame.gameState != RacerGame.STATE_ZOOM_IN && this.timeout != 0 && System.currentTimeMillis() >= this.timeout) {
			if (this.hold) {
				this.clearTimeout();
				if (this.state == 5) {
					this.beginSpinOut();
				} else if (this.state == 8 || this.state == 7) {
					this.state = 0;
					this.actionId = this.actionIds[0];
					this.frame = 0;
					this.frameTimer = this.actionDelays[0];
					this.frameNo = this.frameSeq[0][0];
				}
			} else if (this.stunned) {
				this.cancelStun();
			} else {				
				this.hold = true;
				this.visible = true;
				this.immuneEnd = System.currentTimeMillis() + 1200;
				this.blinkEnd = System.currentTimeMillis() + 100;
				this.timeout = System.currentTimeMillis() + 1200;
			}
		}
		// The near racer slides offX by 5 px per tick: out to 20 for modes 3 and 4, back to 0 for
		// modes 1 and 2, while mode 0 snaps it to 0 at once. curMode only switches when the slide
		// ends, so speed keeps its old value until then. For example, going from mode 2 to 3 takes
		// four ticks at speed 10 (offX 5, 10, 15, 20) before speed becomes 13. The far racer
		// switches at once.
		if (this.curMode != this.nextMode) {
			if (this.nearSide) {
				if (this.nextMode != 3 && this.nextMode != 4) {
					if (this.nextMode == 1 || this.nextMode == 2) {
						this.offX -= 5;
						if (this.offX <= 0) {
							this.offX = 0;
							this.curMode = this.nextMode;
						}
					} else {						
						this.offX = 0;
						this.curMode = this.nextMode;
					}
				} else {					
					this.offX += 5;
					if (this.offX >= 20) {
						this.offX = 20;
						this.curMode = this.nextMode;
					}
				}
			} else {				
				this.curMode = this.nextMode;
			}
			switch (this.curMode) {
			case 0:
				this.speed = 0;
				break;
			case 1:
				this.speed = 7;
				break;
			case 2:
				this.speed = 10;
				break;
			case 3:
				this.speed = 13;
				break;
			case 4:
				this.speed = 16;
				break;
			}
		}
		// States 4, 10 and 13 keep the racer in place. So do drive-forward and track-complete,
		// during which state 0 moves x itself further down.
		if (RacerGame.gameState != RacerGame.STATE_DRIVE_FORWARD && RacerGame.gameState != RacerGame.STATE_TRACK_COMPLETE && this.state != 10 && this.state != 13 && this.state != 4) {
			this.x += this.speed;
		}
		// Counts down once per tick. An action advances a frame when the counter reaches 0 and
		// then reloads it from actionDelays, so a delay of 3 advances every third tick.
		this.frameTimer--;
		switch (this.state) {
		case 0:
			if (RacerGame.gameState != RacerGame.STATE_DRIVE_FORWARD && RacerGame.gameState != RacerGame.STATE_TRACK_COMPLETE) {
				if (this.frameTimer == 0) {
					this.frameTimer = this.actionDelays[0];
					this.frame++;
				}
				// A stunned near racer earns 10 points for every tick it spends running.
				if (this.stunned && this.nearSide) {
					RacerGame.score += 10;
				}
				if (this.frame == this.frameSeq[0].length) {
					this.frame = 0;
				}
			} else {
				// x grows by speed while offX shrinks by the same amount, so x + offX stays the
				// same. For example, offX 19 at speed 10 gives 9 and then -1, clamped to 0; at
				// that point x jumps to trackLength - 192 and the finish sequence begins.
				this.offX -= this.speed;
				this.x += this.speed;
				if (this.offX <= 0) {
					this.offX = 0;
					this.x = RacerGame.trackLength - 192;
					this.state = 9;
					this.actionId = this.actionIds[9];
					this.frame = 0;
					this.frameTimer = this.actionDelays[9];
					this.frameNo = this.frameSeq[9][0];
				}
			}
			break;
		case 1:
			// Each jump frame applies its step offset, and when the sequence ends the racer
			// returns to running without the idle recovery.
			if (this.frameTimer == 0) {
				this.frameTimer = this.actionDelays[1];
				this.frame++;
				if (this.frame == this.frameSeq[1].length) {
					this.stepOff = 0;
					this.state = 0;
					this.actionId = this.actionIds[0];
					// After a jump, running resumes mid-cycle: frame 2 for pink, frame 3 otherwise.
					if (this.pink) {
						this.frame = 2;
					} else {						
						this.frame = 3;
					}
				} else {
					this.stepOff = this.stepOffsets[1][this.frame];
				}
			}
			break;
		case 2:
		case 3:
		case 4:
		case 6:
			// The one-shot states advance the same way. At the end of their sequence they return
			// to running and set idle for the recovery step.
			if (this.frameTimer == 0) {
				this.frameTimer = this.actionDelays[this.state];
				this.frame++;
				// blinkPhase swings between 0 and 2: starting from 0 going up, it reads 1, 2, 1,
				// 0, 1, 2, and so on.
				if (this.state == 6) {
					if (this.blinkUp) {
						this.blinkPhase++;
						if (this.blinkPhase == 3) {
							this.blinkUp = false;
							this.blinkPhase = 1;
						}
					} else {						
						this.blinkPhase--;
						if (this.blinkPhase == -1) {
							this.blinkUp = true;
							this.blinkPhase = 1;
						}
					}
				} else if (this.state == 4) {
					// For as long as state 4 plays, it keeps the camera offset at 0 and requests
					// mode 0.
					this.arcFrame++;
					RacerGame.cameraOffset = 0;
					this.nextMode = 0;
					if (this.arcFrame == 3) {
						this.arcFrame = 0;
					}
				}
				// In states 2 and 3, frame 2 requests mode 0, so the racer comes to a halt part
				// way through the action.
				if (this.frame == 2 && this.state != 4 && this.state != 6) {
					this.nextMode = 0;
				}
				if (this.frame == this.frameSeq[this.state].length) {
					this.stepOff = 0;
					this.state = 0;
					this.actionId = this.actionIds[0];
					this.frameTimer = this.actionDelays[0];
					this.frame = 0;
					this.idle = true;
				} else {					
					this.stepOff = this.stepOffsets[this.state][this.frame];
				}
			}
			break;
		case 5:
			// States 5, 7 and 8 reload frameTimer every tick, so their action frame never
			// advances. Only their own counters cycle (angryFrame 0 to 2, waveFrame and laughFrame
			// 0 to 1), and paint() passes these on to RacerGame. These states end through the
			// timeout logic above.
			this.angryFrame++;
			if (this.angryFrame == 3) {
				this.angryFrame = 0;
			}
			this.frameTimer = this.actionDelays[5];
			break;
		case 7:
			this.waveFrame++;
			if (this.waveFrame == 2) {
				this.waveFrame = 0;
			}
			this.frameTimer = this.actionDelays[7];
			break;
		case 8:
			this.laughFrame++;
			if (this.laughFrame == 2) {
				this.laughFrame = 0;
			}
			this.frameTimer = this.actionDelays[8];
			break;
		case 9:
			// Each frame step of the finish sequence also advances the shared RacerGame.animFrame
			// and flips animToggle. update() returns true once frame reaches the end of
			// frameSeq[9]. Every other tick in this state returns false before the scanning below
			// runs.
			if (this.frameTimer == 0) {
				RacerGame.animFrame++;
				if (RacerGame.animToggle) {
					if (RacerGame.animFrame == RacerGame.animFrames.length) {
						RacerGame.animFrame = 0;
					}
					RacerGame.animToggle = false;
				} else {										
					RacerGame.animToggle = true;
				}
				this.frameTimer = this.actionDelays[9];
				this.frame++;
				if (this.frame == this.frameSeq[9].length) {
					return true;
				}
				// Frame 2 hides the sign; every other frame takes its step offset and moves offX 5
				// px to the right.
				if (this.frame == 2) {
					RacerGame.signVisible = false;
				} else {					
					this.stepOff = this.stepOffsets[9][this.frame];
					this.offX += 5;
				}
				this.frameNo = this.frameSeq[9][this.frame];
			}
			return false;
		case 10:
			// sinkDepth grows by 25 per tick until it passes the action's height; a height of 40
			// gives 25 and then 50. The racer then waits 600 ms, returns to running 16 px further
			// on, and is flagged idle for recovery.
			this.sinkDepth += 25;
			if (this.sinkDepth > this.heights[this.actionId]) {
				if (this.waitEnd == 0) {
					this.waitEnd = System.currentTimeMillis() + 600;
				} else if (this.waitEnd < System.currentTimeMillis()) {
					this.waitEnd = 0;
					this.sinkDepth = 0;
					this.stepOff = 0;
					this.state = 0;
					this.actionId = this.actionIds[0];
					this.frameTimer = this.actionDelays[0];
					this.frameNo = this.frameSeq[0][0];
					this.x += 16;
					this.idle = true;
				}
			}
			break;
		case 12:
			// Each frame step of this action moves x 2 px forward, even though startSpin() has
			// requested mode 0.
			if (this.frameTimer == 0) {
				this.frameTimer = this.actionDelays[12];
				this.frame++;
				if (this.frame == this.frameSeq[12].length) {
					this.stepOff = 0;
					this.state = 0;
					this.actionId = this.actionIds[0];
					if (this.pink) {
						this.frame = 2;
					} else {						
						this.frame = 3;
					}
					this.frameTimer = this.actionDelays[0];
					this.frameNo = this.frameSeq[0][0];
					this.idle = true;
				} else {					
					this.stepOff = this.stepOffsets[12][this.frame];
					this.x += 2;
				}
			}
			break;
		case 13:
			// Every 2 ticks spinCount rises, and mode 0 and camera offset 0 are applied again. At
			// 5 steps, after 10 ticks, the racer enters state 4.
			this.spinTimer--;
			if (this.spinTimer == 0) {
				this.spinCount++;
				RacerGame.cameraOffset = 0;
				this.nextMode = 0;
				if (this.spinCount >= 5) {
					this.state = 4;
					this.actionId = this.actionIds[4];
					this.frame = 0;
					this.frameTimer = this.actionDelays[4];
				} else {					
					this.spinTimer = 2;
				}
			}
			break;
		}
		// In state 13, frame may still belong to the previous action, so frameNo is left alone;
		// paint() draws a HUD icon instead of a frame.
		if (this.state != 13) {
			this.frameNo = this.frameSeq[this.state][this.frame];
		}
		// Scanning runs only while running or zooming in. Zoom-in skips the shot, item and hazard
		// checks but still walks markers, slopes and height.
		if (RacerGame.gameState == RacerGame.STATE_RUNNING || RacerGame.gameState == RacerGame.STATE_ZOOM_IN) {
			if (RacerGame.gameState != RacerGame.STATE_ZOOM_IN && this.shotObj != -1) {
				int shotX0 = this.shotX;
				// Tiles are 16 px wide. shotCol walks the projectile column by column, so slope
				// markers are not skipped when it moves several tiles in one tick.
				int targetCol = shotX0 / 16;
				while (this.shotCol < targetCol) {
					this.shotCol++;
					int shotColX = this.shotCol << 4;
					if (shotColX != this.shotLastMarkX) {
						// The search starts at this racer's scanIdx and stops at the first marker
						// beyond the column, so it relies on stageIds being in ascending order.
						for (int idx = this.scanIdx; idx < RacerGame.stageCount && RacerGame.stageIds[idx] <= this.shotCol; idx++) {
							if (RacerGame.stageIds[idx] == this.shotCol) {
								this.shotLastMarkX = shotColX;
								short mask = RacerGame.stageMasks[idx];
								if ((mask & 0x100) != 0) {
									if (this.shotLane == 0 || this.shotLane == 3) {
										if ((mask & 7) != 0) {
											this.prevShotSlopeKind = this.shotSlopeKind;
											this.prevShotSlopeX = this.shotSlopeX;
											this.shotSlopeKind = mask & 7;
											this.shotSlopeX = shotColX;
										}
									} else if (this.shotLane == 1 || this.shotLane == 2) {
										if ((mask & 0x38) != 0) {
											this.prevShotSlopeKind = this.shotSlopeKind;
											this.prevShotSlopeX = this.shotSlopeX;
											this.shotSlopeKind = mask & 7;
											this.shotSlopeX = shotColX;
										}
									}
								}
								break;
							}
						}
					}
					if (this.shotLane == 0 || this.shotLane == 3) {
						// Along a slope the height adjustment is half the horizontal distance,
						// e.g. 20 px into a rising slope gives -10. Markers 1 and 8 close a slope
						// and fold its half-span into shotY.
						final int dist = shotX0 - this.shotSlopeX;
						switch (this.shotSlopeKind) {
						case 1:
						case 8:
							// Worked case: a kind 2 marker at x 160 closed at x 224 gives a span
							// of 64, so shotY moves by -32.
							int span = shotColX - this.prevShotSlopeX;
							switch (this.prevShotSlopeKind) {
							case 2:
								this.shotSlopeOffset = -(span >> 1);
								break;

							case 4:
								this.shotSlopeOffset = span >> 1;
								break;
							}
							this.shotY += this.shotSlopeOffset;
							this.shotSlopeOffset = 0;
							this.shotSlopeKind = 0;
							break;
						case 2:
						case 16:
							this.shotSlopeOffset = -(dist >> 1);
							break;
						case 4:
						case 32:
							this.shotSlopeOffset = dist >> 1;
							break;
						}
					}
				}
				this.prevShotSlopeKind = 0;
				this.prevShotSlopeX = 0;
				int prevX = this.shotX;
				// The shot moves 25 px per tick and is dropped once it is more than 704 px past
				// frontRacer.x.
				this.shotX += 25;
				if (this.shotX > RacerGame.frontRacer.x + 704) {
					this.shotObj = -1;
				} else {					
					int shotRight = 0;
					// Right edge of the projectile: 11 px for type 18, 19 px for type 20, and the
					// image width for types 19 and 21 to 24. prevX becomes the same edge as it was
					// before this tick's move.
					switch (RacerGame.spriteTypes[this.shotObj]) {
					case 18:
						shotRight = this.shotX + 11;
						prevX += 11;
						break;
					case 20:
						shotRight = this.shotX + 19;
						prevX += 19;
						break;

					case 19:
					case 21:
					case 22:
					case 23:
					case 24:
						shotRight = this.shotX + RacerGame.spriteImages[this.shotObj].getWidth();
						prevX += RacerGame.spriteImages[this.shotObj].getWidth();
						break;
					}
					Actor other;
					if (this.nearSide) {
						other = RacerGame.backRacer;
					} else {						
						other = RacerGame.frontRacer;
					}
					// A hit needs the same lane, a target in state 0, 1, 5, 7 or 8, and a right
					// edge that is either inside the target's width or has passed its left edge
					// since the last tick. The second test catches a 25 px step over a narrow
					// target: with target x at 100, an edge at 95 before and 120 after gives 95 <
					// 100 < 120, a hit.
					if (other.lane == this.shotLane && (other.state == 0
							|| other.state == 1 || other.state == 5
							|| other.state == 8 || other.state == 7)
							&& (shotRight > other.x && shotRight < other.x + other.widths[other.actionId]
									|| prevX < other.x && shotRight > other.x)) {
						// The shooter's score grows only when it is the near racer: by 200, or by
						// 100 for a spin-out.
						switch (RacerGame.spriteTypes[this.shotObj]) {
						case 18:
							other.beginBlink();
							if (this.nearSide) {
								RacerGame.score += 200;
							}
							break;
						case 19:
							other.beginHop();
							if (this.nearSide) {
								RacerGame.score += 200;
							}
							break;
						case 20:
							other.beginHop();
							if (this.nearSide) {
								RacerGame.score += 200;
							}
							break;
						case 21:
						case 24:
							other.beginHop();
							if (this.nearSide) {
								RacerGame.score += 200;
							}
							break;
						case 22:
							other.beginSpinOut();
							if (this.nearSide) {
								RacerGame.score += 100;
							}
							break;
						case 23:
							other.beginSkid();
							if (this.nearSide) {
								RacerGame.score += 200;
							}
							break;
						}
						this.shotObj = -1;
					}
				}
			}
			// The foot point is x + offX plus half the width of sprite 0. Every column up to it is
			// visited, so markers are read even when one tick covers several columns; colX ends as
			// the x of the last column visited.
			int footX = this.x + this.offX + this.halfWidths[0];
			int footCol = footX / 16;
			int colX = 0;
			while (this.scanCol < footCol) {
				this.scanCol++;
				colX = this.scanCol << 4;
				if (colX != this.lastMarkX) {
					for (int idx = this.scanIdx; idx < RacerGame.stageCount && RacerGame.stageIds[idx] <= this.scanCol; idx++) {
						if (RacerGame.stageIds[idx] == this.scanCol) {
							this.lastMarkX = colX;
							short mask = RacerGame.stageMasks[idx];
							// Bit 0x200 moves the shared ground slope, and only the near racer
							// applies it, so the ground follows that racer.
							if (this.nearSide && (mask & 0x200) != 0) {
								RacerGame.prevGroundSlopeKind = RacerGame.groundSlopeKind;
								RacerGame.prevGroundSlopeX = RacerGame.groundSlopeX;
								RacerGame.groundSlopeKind = mask & 0xc0;
								RacerGame.groundSlopeX = colX;
							}
							if ((mask & 0x400) != 0) {
								this.laneChangeAllowed = !this.laneChangeAllowed;
							}
							// Bit 0x100 marks slope markers: bits 0 to 2 (values 1, 2, 4) serve
							// the upper lanes and bits 3 to 5 (8, 16, 32) the lower lanes, and one
							// marker can set both.
							if ((mask & 0x100) != 0) {
								if ((mask & 7) != 0) {
									this.prevUpperSlopeKind = this.upperSlopeKind;
									this.prevUpperSlopeX = this.upperSlopeX;
									this.upperSlopeKind = mask & 7;
									this.upperSlopeX = colX;
								}
								if ((mask & 0x38) != 0) {
									this.prevLowerSlopeKind = this.lowerSlopeKind;
									this.prevLowerSlopeX = this.lowerSlopeX;
									this.lowerSlopeKind = mask & 0x38;
									this.lowerSlopeX = colX;
								}
							}
							if (this.farSide) {
								// The far racer may jump or change lane at markers for its lane.
								// Its chance is 40 (or 45) plus a bonus, minus oddsPenalty, in
								// percent. While oddsPenalty is 20 the odds fall to 20 (or 25).
								if ((this.lane == 0 && (mask & 0x4000) != 0)
										|| (this.lane == 1 && (mask & 0x2000) != 0)) {
									// With jumpBonus 0 and oddsPenalty 10, the roll must be below
									// 30.
									if (RacerGame.randomInt(100) < 40 + Actor.jumpBonus - Actor.oddsPenalty) {
										this.jump();
									}
								}
								if ((this.lane == 0 && (mask & 0x1000) != 0)
										|| (this.lane == 1 && (mask & 0x800) != 0)) {
									if (RacerGame.randomInt(100) < 45 + Actor.turnBonus - Actor.oddsPenalty) {
										if (this.lane == 0) {
											this.moveToNearLane();
										} else {
											this.moveToFarLane();
										}
									}
								}
							}
							// Moving scanIdx past the matched marker means later searches,
							// including the shot's, start beyond it.
							this.scanIdx++;
							break;
						}
					}
				}
				// Kind 64 ends a slope by adding half its span to groundOffset. Kinds 128 and 192
				// tilt by half the distance travelled since the marker. The ground level is 134
				// plus the result.
				if (this.nearSide && RacerGame.groundSlopeKind != 0) {
					// Worked case: a kind 128 marker at 320 and a kind 64 marker at 400, with
					// groundOffset 0. At footX 360 the slope offset is -20 and groundLevel is 114.
					// The closing marker adds -(80 / 2) = -40 to groundOffset, so groundLevel
					// settles at 94.
					int slopeDx = footX - RacerGame.groundSlopeX;
					switch (RacerGame.groundSlopeKind) {
					case 64:
						int span = colX - RacerGame.prevGroundSlopeX;
						switch (RacerGame.prevGroundSlopeKind) {
						case 128:
							RacerGame.groundSlopeOffset = -(span >> 1);
							break;
						case 192:
							RacerGame.groundSlopeOffset = span >> 1;
							break;
						}
						RacerGame.groundOffset += RacerGame.groundSlopeOffset;
						RacerGame.groundSlopeOffset = 0;
						RacerGame.groundSlopeKind = 0;
						break;
					case 128:
						RacerGame.groundSlopeOffset = -(slopeDx >> 1);
						break;
					case 192:
						RacerGame.groundSlopeOffset = slopeDx >> 1;
						break;
					}
					RacerGame.groundLevel = 134 + RacerGame.groundOffset + RacerGame.groundSlopeOffset;
				}
				// Both lane slopes are tracked every column, whichever lane the racer is in. For
				// example, footX 340 on an upper kind 4 slope opened at 320 gives upperSlopeOffset
				// 10.
				int stepDx = footX - this.upperSlopeX;
				switch (this.upperSlopeKind) {
				case 1:
					int span = colX - this.prevUpperSlopeX;
					switch (this.prevUpperSlopeKind) {
					case 2:
						this.upperSlopeOffset = -(span >> 1);
						break;
					case 4:
						this.upperSlopeOffset = span >> 1;
						break;
					}
					this.upperOffset += this.upperSlopeOffset;
					this.upperSlopeOffset = 0;
					this.upperSlopeKind = 0;
					break;
				case 2:
					this.upperSlopeOffset = -(stepDx >> 1);
					break;
				case 4:
					this.upperSlopeOffset = stepDx >> 1;
					break;
				}
				int sideDx = footX - this.lowerSlopeX;
				switch (this.lowerSlopeKind) {
				case 8:
					int sideSpan = colX - this.prevLowerSlopeX;
					switch (this.prevLowerSlopeKind) {
					case 16:
						this.lowerSlopeOffset = -(sideSpan >> 1);
						break;
					case 32:
						this.lowerSlopeOffset = sideSpan >> 1;
						break;
					}
					this.lowerOffset += this.lowerSlopeOffset;
					this.lowerSlopeOffset = 0;
					this.lowerSlopeKind = 0;
					break;
				case 16:
					this.lowerSlopeOffset = -(sideDx >> 1);
					break;
				case 32:
					this.lowerSlopeOffset = sideDx >> 1;
					break;
				}
			}
			// Lane 3 shrinks bodyH by 13 per tick until it reaches lane 0 (58, 45, 32, then 28);
			// lane 2 grows it until lane 1 (28, 41, 54, then 58). Both take three ticks, and
			// neither moves while the racer is sinking.
			if (this.state != 10) {
				if (this.lane == 3) {
					this.bodyH -= 13;
					if (this.bodyH <= 28) {
						this.bodyH = 28;
						this.lane = 0;
					}
				} else if (this.lane == 2) {
					this.bodyH += 13;
					if (this.bodyH >= 58) {
						this.bodyH = 58;
						this.lane = 1;
					}
				}
			}
			// While moving, lanes 3 and 2 already take the slope height of their target lane.
			switch (this.lane) {
			case 0:
			case 3:
				this.laneOffset = this.upperOffset;
				this.laneSlopeOffset = this.upperSlopeOffset;
				break;
			case 1:
			case 2:
				this.laneOffset = this.lowerOffset;
				this.laneSlopeOffset = this.lowerSlopeOffset;
				break;
			}
			// Slope height raises the racer: 134 + 58 - 10 gives 182. footY leaves groundLevel
			// out, so tile rows follow the lane and its slopes but not the ground slope.
			this.screenY = RacerGame.groundLevel + this.bodyH - (this.laneOffset + this.laneSlopeOffset);
			this.footY = this.screenY - RacerGame.groundLevel + RacerGame.cameraBias;
			if (RacerGame.gameState != RacerGame.STATE_ZOOM_IN && !this.idle) {
				// An item is touched when its column lies between the columns of the sprite's left
				// and right edges and its row equals footY / 16.
				int frontCol = (this.x + this.offX) / 16;
				int backCol = (this.x + this.offX + this.widths[0]) / 16;
				int laneRow = this.footY / 16;
				for (int k = 0; k < RacerGame.itemCount; k++) {
					if (RacerGame.itemActive[k]) {
						short itemCol = RacerGame.itemX[k];
						if (itemCol >= frontCol && itemCol <= backCol && laneRow == RacerGame.itemY[k]) {
							// The near racer skips a flipped item when it shares the back racer's
							// lane and its x + offX is 0 to 4 px ahead of the back racer's x.
							if (RacerGame.itemFlipped[k] && this.nearSide && this.lane == RacerGame.backRacer.lane) {
								int relX = this.x + this.offX - RacerGame.backRacer.x;
								if (relX >= 0 && relX < 5) {
									continue;
								}
							}
							byte kind = RacerGame.spriteTypes[RacerGame.itemKinds[k]];
							switch (kind) {
							// Kinds 0 and 1 are collected by either racer; the near racer also
							// gets 500 points and a sound.
							case 0:
							case 1:
								if (this.state == 0 || this.state == 5
										|| this.state == 7
										|| this.state == 8) {
									if (this.nearSide) {
										GameState.playMusic(5, false);
										RacerGame.score += 500;
									}
									RacerGame.itemActive[k] = false;
								}
								break;
							// Kinds 3 and 9 start a hop, or a spin-out from state 5. Jumping over
							// one scores 50 for the near racer, once per item, thanks to lastObj.
							case 3:
							case 9:
								if (!this.immune && (this.state == 0
										|| this.state == 5
										|| this.state == 7
										|| this.state == 8)) {
									if (this.state == 5) {
										this.beginSpinOut();
									} else {										
										this.beginHop();
										if (this.nearSide) {
											GameState.playMusic(8, false);
										}
									}
								} else if (this.state == 1 && this.nearSide
										&& this.lastObj != k) {
									RacerGame.score += 50;
									this.lastObj = k;
								}
								break;
							case 12:
								// x snaps to the column before the item, (itemX - 1) * 16, before
								// sinking; item column 30 gives x 464.
								if (!this.immune) {
									if (this.state == 0 || this.state == 7
											|| this.state == 8) {
										this.x = (RacerGame.itemX[k] - 1 << 4);
										this.beginSink();
									} else if (this.state == 1 && this.nearSide
											&& this.lastObj != k) {
										RacerGame.score += 50;
										this.lastObj = k;
									}
								}
								break;
							case 13:
								// Kinds 13, 15 and 16 start laugh, wave and angry, with the item
								// remembered in objIdx. Kind 14 only requests mode 4 for 4 s,
								// without a state change. All four need running, no active timeout
								// and no immunity.
								if (this.state == 0 && this.timeout == 0 && !this.immune) {
									if (this.nearSide) {
										GameState.playMusic(6, false);
									}
									this.objIdx = k;
									RacerGame.itemActive[k] = false;
									this.beginLaugh();
								}
								break;
							case 14:
								if (this.state == 0 && this.timeout == 0 && !this.immune) {
									if (this.nearSide) {
										GameState.playMusic(6, false);
									}
									RacerGame.itemActive[k] = false;
									if (this.state != 5 && this.state != 8
											&& this.state != 7) {
										this.nextMode = 4;
										this.timeout = System.currentTimeMillis() + 4000L;
									}
								}
								break;
							case 15:
								if (this.state == 0 && this.timeout == 0 && !this.immune) {
									if (this.nearSide) {
										GameState.playMusic(6, false);
									}
									this.objIdx = k;
									RacerGame.itemActive[k] = false;
									this.beginWave();
								}
								break;
							case 16:
								if (this.state == 0 && this.timeout == 0 && !this.immune) {
									if (this.nearSide) {
										GameState.playMusic(6, false);
									}
									this.objIdx = k;
									RacerGame.itemActive[k] = false;
									this.beginAngry();
								}
								break;
							case 17:
								// Star pickups stop at five, and the fifth starts the stun.
								if (this.state == 0 && this.timeout == 0 && !this.immune
										&& this.starCount < 5) {
									if (this.nearSide) {
										GameState.playMusic(5, false);
									}
									RacerGame.itemActive[k] = false;
									this.starCount++;
									if (this.starCount == 5) {
										this.beginStun();
									}
								}
								break;
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
							case 29:
							case 30:
								// Kinds 18 to 27, 29 and 30: an item that is not flipped is picked
								// up only when the hands are empty, and each pickup uses up one of
								// the hint timers (1 s) while hints are on. A flipped item, as
								// useItem() places them, acts as a hazard instead. Kinds 25, 26
								// and 29 have no effect in state 5. When the far racer is hit, the
								// score grows.
								if (this.state == 0 || this.state == 5
										|| this.state == 7
										|| this.state == 8) {
									if (!RacerGame.itemFlipped[k]) {
										if (this.heldObj == -1) {
											this.heldObj = RacerGame.itemKinds[k];
											if (GameState.hintsOn && this.hintsLeft > 0) {
												this.hintsLeft--;
												this.hintEnd = System.currentTimeMillis() + 1000L;
											}
											RacerGame.itemActive[k] = false;
											if (this.nearSide) {
												GameState.playMusic(5, false);
											}
										}
									} else if (!this.immune) {
										RacerGame.itemActive[k] = false;
										switch (kind) {
										case 25:
											if (this.state != 5) {
												this.beginSkid();
												if (this.nearSide) {
													GameState.playMusic(8, false);
												} else {													
													RacerGame.score += 100;
												}
											}
											break;
										case 26:
											if (this.state != 5) {
												this.startSpin();
												if (this.nearSide) {
													GameState.playMusic(8, false);
												} else {													
													RacerGame.score += 200;
												}
											}
											break;
										case 27:
											this.beginSpinOut();
											if (this.farSide) {
												RacerGame.score += 200;
											}
											break;
										case 29:
											if (this.state != 5) {
												this.beginSkid();
												if (this.nearSide) {
													GameState.playMusic(8, false);
												} else {													
													RacerGame.score += 200;
												}
											}
											break;
										case 30:
											this.beginSkid();
											if (this.nearSide) {
												GameState.playMusic(8, false);
											} else {												
												RacerGame.score += 200;
											}
											break;
										}
									}
								} else if (RacerGame.itemFlipped[k] && this.nearSide && this.lastObj != k) {
									RacerGame.score += 50;
									this.lastObj = k;
								}
								break;
							default:
								break;
							}
							// only the first overlapping item is handled per update
							break;
						}
					}
				}
				// Tiles are checked once per new column, at the last visited column and the foot
				// row. Flag 0x40 starts a hop (or a spin-out from state 5), 0x20 slows to mode 1,
				// 0x10 sinks one column back, and 0x08 starts a hop. A jump over any of them
				// scores 50 on the near side.
				if (RacerGame.gameState != RacerGame.STATE_ZOOM_IN && !this.immune) {
					int scanColNow = this.scanCol;
					if (scanColNow != this.lastCol) {
						byte flags = RacerGame.tileAt(colX, this.footY);
						// If the previous column had 0x20 and speed is still 7, the normal mode
						// returns (3 far, 2 near). On a run of slow tiles, the 0x20 branch below
						// sets mode 1 again afterwards, so the slowdown lasts until the run ends.
						if ((this.lastFlags & 0x20) != 0 && this.speed == 7) {
							if (this.farSide) {
								this.nextMode = 3;
							} else {								
								this.nextMode = 2;
							}
						}
						if ((flags & 0x40) != 0) {
							if (this.state == 5) {
								this.hold = false;
								this.beginSpinOut();
							} else if (this.state == 0 || this.state == 8
									|| this.state == 7) {
								this.beginHop();
							} else if (this.state == 1 && this.nearSide) {
								RacerGame.score += 50;
							}
						} else if ((flags & 0x20) != 0) {
							if (this.state == 0) {
								this.nextMode = 1;
							} else if (this.state == 1 && this.nearSide) {
								RacerGame.score += 50;
							}
						} else if ((flags & 0x10) != 0) {
							if (this.state == 0 || this.state == 8
									|| this.state == 7) {
								this.x = colX - 16;
								this.beginSink();
							} else if (this.state == 1 && this.nearSide) {
								RacerGame.score += 50;
							}
						} else if ((flags & 8) != 0) {
							if (this.state == 0 || this.state == 8
									|| this.state == 7) {
								this.beginHop();
							} else if (this.state == 1 && this.nearSide) {
								RacerGame.score += 50;
							}
						}
						this.lastFlags = flags;
						this.lastCol = scanColNow;
					}
				}
			}
		}
		// The far racer steers after its own movement, and only while running or in states 5, 7
		// and 8.
		if (this.farSide && RacerGame.gameState == RacerGame.STATE_RUNNING && (this.state == 0
				|| this.state == 5 || this.state == 8
				|| this.state == 7)) {
			this.interact();
		}
		// Blinking lasts until immuneEnd. The visibility toggle every 100 ms is what hides the
		// sprite on alternate phases.
		if ((RacerGame.gameState != RacerGame.STATE_ZOOM_IN && this.immune || this.hold) && this.blinkEnd < System.currentTimeMillis()) {
			// Once immuneEnd has passed, immune is cleared first; a hold flag that is still set is
			// cleared on a later tick.
			if (this.immuneEnd < System.currentTimeMillis()) {
				if (this.immune) {
					this.immune = false;
				} else if (this.hold) {
					this.hold = false;
				}
			} else {				
				this.blinkEnd = System.currentTimeMillis() + 100;
				this.visible = !this.visible;
				// The near racer plays this sound on each hidden phase while holding in state 5.
				if (this.hold && !this.visible && this.nearSide && this.state == 5) {
					GameState.playMusic(10, false);
				}
			}
		}
		return false;
	}

	public final void paint(Graphics graphics) {
		// Nothing is drawn during zoom-in.
		if (RacerGame.gameState == RacerGame.STATE_ZOOM_IN) {
			return;
		}
		this.offscreen = false;
		int drawX = this.offX;
		int drawY = this.screenY;
		// The clip starts as the full 176 by 204 area, and later branches narrow it.
		graphics.setClip(0, 0, 176, 204);
		// The far racer is drawn relative to frontRacer.x. It counts as offscreen when its right
		// edge is behind that x or when it is more than 176 px ahead. A small triangle then marks
		// it at the left or right screen edge, at its lane height, coloured by racer and red
		// (0xFF0000) while a shot is in flight. setColor ignores the high byte, so 0xFFFFFFFF
		// gives white.
		if (this.farSide) {
			if (this.x + this.widths[this.actionId] < RacerGame.frontRacer.x) {
				this.offscreen = true;
				int arrowColor = 0xFFFFFFFF;
				if (this.pink) {
					arrowColor = 0xFFF0A0D0;
				}
				if (this.shotObj != -1) {
					arrowColor = 0xFF0000;
				}
				drawY = RacerGame.frontRacer.screenY - RacerGame.frontRacer.bodyH + this.bodyH;
				graphics.setColor(arrowColor);
				graphics.fillTriangle(1, drawY, 6, drawY - 3, 6, drawY + 3);
			} else if (this.x > RacerGame.frontRacer.x + 176) {
				this.offscreen = true;
				int arrowColor = 0xFFFFFFFF;
				if (this.pink) {
					arrowColor = 0xFFF0A0D0;
				}
				if (this.shotObj != -1) {
					arrowColor = 0xFF0000;
				}
				drawY = RacerGame.frontRacer.screenY - RacerGame.frontRacer.bodyH + this.bodyH;
				graphics.setColor(arrowColor);
				graphics.fillTriangle(175, drawY, 170, drawY - 3, 170, drawY + 3);
			} else {				
				drawX = this.x - RacerGame.frontRacer.x;
			}
			// An offscreen racer that is running or jumping shows only the arrow; in other states
			// it is drawn inside the ring.
			if (this.offscreen && (this.state == 0 || this.state == 1)) {
				return;
			}
		}
		if (this.immune && !this.visible) {
			return;
		}
		// A spin-out shows the HUD icon for spinCount instead of a frame: 32 px right and 29 px up
		// from the base point, or at (72, 43) inside the ring when offscreen.
		if (this.state == 13) {
			if (this.offscreen) {
				Actor.drawRing(graphics);
				drawX = 72;
				drawY = 40;
				drawX -= 32;
				drawY += 32;
			}
			drawX += 32;
			drawY -= 32;
			RacerGame.drawHudIcon(graphics, drawX, drawY + 3, this.spinCount);
			return;
		}
		// Offscreen sprites are centred in the ring: x is 86 minus half the width, y is 65.
		if (this.offscreen) {
			Actor.drawRing(graphics);
			drawX = 88 - this.halfWidths[this.actionId] - 2;
			drawY = 70;
			drawY -= 5;
		}
		// spriteY starts at the base line plus the step offset; the default branch below lifts it
		// by the frame height so that the sprite stands on screenY.
		int spriteY = drawY + this.stepOff;
		if (this.state == 5) {
			spriteY -= 7;
			RacerGame.angryItemFrame = this.angryFrame;
			// The item is drawn unless the racer is in hold and visible, so during hold it blinks
			// opposite to visible. The racer is then shifted by fixed amounts that differ for
			// pink.
			if (!this.hold || this.hold && !this.visible) {
				RacerGame.drawSprite(graphics, drawX, spriteY, RacerGame.itemKinds[this.objIdx], false);
			}
			if (this.pink) {
				drawX -= 11;
				spriteY -= 20;
			} else {				
				drawX += 4;
				spriteY -= 24;
			}
		} else if (this.state == 8) {
			spriteY -= 19;
			if (this.laughFrame == 1) {
				spriteY--;
			}
			RacerGame.laughItemFrame = this.laughFrame;
			if (!this.hold || this.hold && !this.visible) {
				RacerGame.drawSprite(graphics, drawX, spriteY, RacerGame.itemKinds[this.objIdx], false);
			}
			if (this.pink) {
				drawX -= 9;
				spriteY -= 21;
			} else {				
				drawX += 7;
				spriteY -= 21;
			}
		} else if (this.state == 7) {
			spriteY -= 5;
			drawX += 17;
			RacerGame.waveItemFrame = this.waveFrame;
			if (!this.hold || this.hold && !this.visible) {
				RacerGame.drawSprite(graphics, drawX, spriteY, RacerGame.itemKinds[this.objIdx], false);
			}
			drawX -= 17;
			spriteY -= 5;
			if (this.pink) {
				drawX -= 10;
				spriteY -= 32;
			} else {				
				drawX -= 2;
				spriteY -= 23;
			}
		} else if (this.state == 12) {
			// The power sprite is drawn at the body's horizontal middle, and the racer is then
			// shifted up and left by fixed amounts.
			drawX += this.widths[this.actionId] >> 1;
			spriteY -= 7;
			RacerGame.drawSprite(graphics, drawX, spriteY, RacerGame.powerSpriteIndex, false);
			drawX -= 6;
			spriteY -= 7;
			if (this.pink) {
				drawX -= 23;
				spriteY -= 33;
			} else {				
				drawX -= 9;
				spriteY -= 25;
			}
		} else {			
			spriteY -= this.heights[this.actionId];
		}
		if (this.state == 9) {
			if (this.pink) {
				if (this.frame < 2) {
					// finishImage holds two parts side by side: 43 px for the first two frames and
					// 33 px after. The clip picks one part, and the second is drawn shifted left
					// by 43.
					graphics.setClip(drawX - 12, spriteY + 3, 43, 32);
					graphics.drawImage(Actor.finishImage, drawX - 12, spriteY + 3, Graphics.TOP | Graphics.LEFT);
				} else {					
					graphics.setClip(drawX + 37, spriteY + 40, 33, 32);
					graphics.drawImage(Actor.finishImage, drawX + 37 - 43, spriteY + 40, Graphics.TOP | Graphics.LEFT);
				}
			} else if (this.frame < 2) {
				graphics.setClip(drawX - 31, spriteY + 4, 43, 32);
				graphics.drawImage(Actor.finishImage, drawX - 31, spriteY + 4, Graphics.TOP | Graphics.LEFT);
			} else {				
				graphics.setClip(drawX + 12, spriteY + 18, 33, 32);
				graphics.drawImage(Actor.finishImage, drawX + 12 - 43, spriteY + 18, Graphics.TOP | Graphics.LEFT);
			}
		}
		// arcFrame picks a 9 px column of iconImage: arcFrame 2 draws the image 18 px further
		// left, so its third column falls in the 9 px clip.
		if (this.state == 4) {
			drawX += this.halfWidths[this.actionId];
			graphics.setClip(drawX + 2, spriteY - 44, 9, 44);
			graphics.drawImage(Actor.iconImage, drawX + 2 - 9 * this.arcFrame, spriteY - 42, Graphics.TOP | Graphics.LEFT);
		}
		// While waitEnd is set, the frame is not drawn at all, so the racer vanishes until it
		// returns to running.
		if (this.state == 10) {
			if (this.waitEnd == 0) {
				if (!this.pink || this.offscreen) {
					drawX += 4;
				}
				if (this.pink) {
					// The clip top moves down with sinkDepth, so the sprite appears to sink into the
					// ground.
					graphics.setClip(drawX + 13, spriteY + this.sinkDepth, this.widths[this.actionId] - 13,
							this.heights[this.actionId] - this.sinkDepth);
				} else {					
					graphics.setClip(drawX, spriteY + this.sinkDepth, this.widths[this.actionId],
							this.heights[this.actionId] - this.sinkDepth);
				}
			}
		} else {			
			// Each action image is a vertical strip of equal-height frames. Clipping to one frame
			// and drawing the strip frameNo heights higher shows that frame.
			graphics.setClip(drawX, spriteY, this.widths[this.actionId], this.heights[this.actionId]);
		}
		// Worked case: with height 30 and frameNo 2, the strip is drawn 60 px above spriteY, plus
		// sinkDepth when sinking.
		if (this.waitEnd == 0) {
			graphics.drawImage(this.frames[this.actionId], drawX,
					spriteY - this.heights[this.actionId] * this.frameNo + this.sinkDepth, Graphics.TOP | Graphics.LEFT);
		}
		// In state 6, the sprite at RacerGame.racerSpriteIndex is drawn over the frame, 2 px
		// lower.
		if (this.state == 6) {
			spriteY += 2;
			RacerGame.drawSprite(graphics, drawX, spriteY, RacerGame.racerSpriteIndex, true);
		}
	}

	/**
	 * Draws an ellipse 52 by 44 at (63, 35), centred near (89, 57), filled first and then outlined
	 * in black.
	 */
	private final static void drawRing(Graphics graphics) {
		graphics.setColor(0xEBCDA5);
		graphics.fillArc(63, 35, 52, 44, 0, 360);
		graphics.setColor(0xFF000000);
		graphics.drawArc(63, 35, 52, 44, 0, 360);
	}

	/**
	 * A lane change only starts from the near lane (or while already moving towards it), and only
	 * from running or reacting states. Lane 3 moves towards lane 0.
	 */
	public final void moveToFarLane() {
		if (this.laneChangeAllowed && (this.state == 0 || this.state == 5
				|| this.state == 8 || this.state == 7)) {
			if (this.lane == 1 || this.lane == 2) {
				this.lane = 3;
			}
		}
	}

	/**
	 * Mirrors moveToFarLane(): from lane 0 or 3 it sets lane 2, which update() animates into lane
	 * 1.
	 */
	public final void moveToNearLane() {
		if (this.laneChangeAllowed && (this.state == 0 || this.state == 5
				|| this.state == 8 || this.state == 7)) {
			if (this.lane == 0 || this.lane == 3) {
				this.lane = 2;
			}
		}
	}

	/**
	 * runFaster() only switches from mode 2 to 3, and runSlower() only from 3 to 2, both only
	 * while running; the other modes come from items and tiles.
	 */
	public final void runFaster() {
		if (this.state == 0 && this.curMode == 2) {
			this.nextMode = 3;
		}
	}

	public final void runSlower() {
		if (this.state == 0 && this.curMode == 3) {
			this.nextMode = 2;
		}
	}

	public final void jump() {
		if (this.state != 0 && this.state != 5 && this.state != 8
				&& this.state != 7) {
			return;
		}
		// From running, a slowed racer (mode 1) gets mode 2 back. From states 5, 7 and 8,
		// clearTimeout() ends the boost and requests mode 3.
		if (this.state != 5 && this.state != 8 && this.state != 7) {
			if (this.curMode == 1) {
				this.nextMode = 2;
			}
		} else {
			this.clearTimeout();
		}
		this.state = 1;
		this.actionId = this.actionIds[1];
		this.frameNo = this.frameSeq[1][0];
		this.frame = 0;
		this.frameTimer = this.actionDelays[1];
		// The jump sound plays only for the near racer, and not while stunned.
		if (this.nearSide && !this.stunned) {
			GameState.playMusic(2, false);
		}
	}

	/**
	 * States 5, 8 and 7 share one pattern: mode 4 (speed 16) for 5 s through timeout, then the
	 * hold phase handled in update().
	 */
	public final void beginAngry() {
		this.state = 5;
		this.actionId = this.actionIds[5];
		this.frame = 0;
		this.frameTimer = this.actionDelays[5];
		this.angryFrame = 0;
		this.frameNo = this.frameSeq[5][0];
		this.nextMode = 4;
		this.timeout = System.currentTimeMillis() + 5000;
		// The far racer's boost also raises oddsPenalty, which lowers its random jump and turn odds
		// in update().
		if (this.farSide) {
			Actor.oddsPenalty = 20;
		}
	}

	public final void beginLaugh() {
		this.state = 8;
		this.actionId = this.actionIds[8];
		this.frame = 0;
		this.frameTimer = this.actionDelays[8];
		this.laughFrame = 0;
		this.frameNo = this.frameSeq[8][0];
		this.nextMode = 4;
		this.timeout = System.currentTimeMillis() + 5000;
		if (this.farSide) {
			Actor.oddsPenalty = 20;
		}
	}

	public final void beginWave() {
		this.state = 7;
		this.actionId = this.actionIds[7];
		this.frame = 0;
		this.frameTimer = this.actionDelays[7];
		this.frameNo = this.frameSeq[7][0];
		this.waveFrame = 0;
		this.nextMode = 4;
		this.timeout = System.currentTimeMillis() + 5000;
		if (this.farSide) {
			Actor.oddsPenalty = 20;
		}
	}

	/**
	 * A stun keeps the racer running at top speed for 5 s while it is stunned; the far racer's
	 * odds are lowered for that time.
	 */
	public final void beginStun() {
		if (this.nearSide) {
			if (this.pink) {
				GameState.playMusic(9, false);
			} else {
				GameState.playMusic(1, false);
			}
		} else {
			Actor.oddsPenalty = 20;
		}

		// A stun leaves state unchanged. The racer keeps running at mode 4 until the timeout calls
		// cancelStun().
		this.stunned = true;
		this.nextMode = 4;
		this.timeout = System.currentTimeMillis() + 5000;
	}

	/**
	 * Ends a stun: clears the flag, resets the star count, and ends the timed phase through
	 * clearTimeout().
	 */
	public final void cancelStun() {
		this.stunned = false;
		this.starCount = 0;
		this.clearTimeout();
	}

	/**
	 * Ending any timed phase requests mode 3. For the far racer it also sets oddsPenalty to 0,
	 * below its starting value of 10.
	 */
	public final void clearTimeout() {
		this.nextMode = 3;
		this.timeout = 0;
		if (this.farSide) {
			Actor.oddsPenalty = 0;
		}
	}

	/**
	 * This method and the begin methods below first end a stun and any timed phase, so an
	 * interrupting action cancels a boost. Their own nextMode (0 for spin and sink, 1 for blink)
	 * replaces the 3 set by clearTimeout().
	 */
	public final void startSpin() {
		if (this.stunned) {
			this.cancelStun();
		}
		if (this.timeout != 0) {
			this.clearTimeout();
		}
		this.state = 12;
		this.actionId = this.actionIds[12];
		this.frame = 0;
		this.frameTimer = this.actionDelays[12];
		this.frameNo = this.frameSeq[12][0];
		this.nextMode = 0;
	}

	public final void beginBlink() {
		if (this.stunned) {
			this.cancelStun();
		}
		if (this.timeout != 0) {
			this.clearTimeout();
		}
		this.state = 6;
		this.blinkUp = true;
		this.actionId = this.actionIds[6];
		this.frame = 0;
		this.frameTimer = this.actionDelays[6];
		this.frameNo = this.frameSeq[6][0];
		this.nextMode = 1;
		this.blinkPhase = 0;
	}

	/**
	 * beginHop() and beginSkid() keep whatever mode is pending until their frame 2 requests mode
	 * 0.
	 */
	private final void beginHop() {
		if (this.stunned) {
			this.cancelStun();
		}
		if (this.timeout != 0) {
			this.clearTimeout();
		}
		this.state = 2;
		this.actionId = this.actionIds[2];
		this.frame = 0;
		this.frameNo = this.frameSeq[2][0];
		this.frameTimer = this.actionDelays[2];
	}

	private final void beginSkid() {
		if (this.stunned) {
			this.cancelStun();
		}
		if (this.timeout != 0) {
			this.clearTimeout();
		}
		this.state = 3;
		this.actionId = this.actionIds[3];
		this.frame = 0;
		this.frameNo = this.frameSeq[3][0];
		this.frameTimer = this.actionDelays[3];
	}

	/**
	 * Unlike the other begin methods, this one leaves timeout alone; the hold path in update()
	 * clears it first. The near racer also plays a sound and calls GameState.onIdle().
	 */
	private final void beginSpinOut() {
		if (this.stunned) {
			this.cancelStun();
		}
		this.state = 13;
		this.nextMode = 0;
		this.spinCount = 0;
		this.spinTimer = 2;
		if (this.nearSide) {
			GameState.playMusic(7, false);
			GameState.onIdle();
		}
	}

	/**
	 * sinkDepth starts at 0, so paint() shows the full frame when sinking begins.
	 */
	private final void beginSink() {
		if (this.stunned) {
			this.cancelStun();
		}
		if (this.timeout != 0) {
			this.clearTimeout();
		}
		this.sinkDepth = 0;
		this.state = 10;
		this.actionId = this.actionIds[10];
		this.frame = 0;
		this.frameNo = this.frameSeq[10][0];
		this.frameTimer = this.actionDelays[10];
		this.nextMode = 0;
	}

	public final void useItem() {
		if (this.heldObj == -1) {
			return;
		}
		switch (RacerGame.spriteTypes[this.heldObj]) {
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// Shots fire only from settled lanes 0 and 1; during a lane change the item stays
			// held. The shot starts at the body's horizontal middle and half its height, and
			// shotCol starts at the current column so that the slope walk in update() begins
			// there.
			if (this.lane == 0 || this.lane == 1) {
				this.shotObj = this.heldObj;
				this.heldObj = -1;
				this.shotChecked = false;
				this.shotX = this.x + this.offX + this.halfWidths[this.actionId];
				this.shotY = (short) (this.screenY - (this.heights[this.actionId] >> 1));
				this.shotLane = this.lane;
				this.shotSlopeOffset = 0;
				this.shotCol = this.shotX / 16;
				if (this.nearSide) {
					GameState.playMusic(4, false);
				}
			}
			break;
		case 25:
		case 26:
		case 27:
		case 29:
		case 30:
			// Dropped items are added at itemCount as flipped items, one column behind the racer's
			// left edge and on its foot row, where the item check in update() treats them as
			// hazards.
			RacerGame.itemKinds[RacerGame.itemCount] = this.heldObj;
			RacerGame.itemActive[RacerGame.itemCount] = true;
			RacerGame.itemFlipped[RacerGame.itemCount] = true;
			int col = (this.x + this.offX) / 16;
			RacerGame.itemX[RacerGame.itemCount] = (short) (col - 1);
			RacerGame.itemY[RacerGame.itemCount] = (byte) (this.footY / 16);
			RacerGame.itemCount++;
			this.heldObj = -1;
			if (this.nearSide) {
				GameState.playMusic(3, false);
			}
			break;
		}
	}

	/**
	 * Steering for the far racer, run by update() each tick. It keeps within 80 px behind or 70 px
	 * ahead of frontRacer.x by switching between modes 2 and 3.
	 */
	public final void interact() {
		if (RacerGame.frontRacer.x > this.x) {
			if (RacerGame.frontRacer.x - this.x > 80) {
				this.runFaster();
			}
		} else if (this.x - RacerGame.frontRacer.x > 70) {
			this.runSlower();
		}
		// During the hold phase of state 5, a jump is tried with a roll below 40 each tick; jump()
		// then clears the timeout.
		if (this.state == 5 && this.hold && RacerGame.randomInt(100) < 40) {
			this.jump();
		}
		// Once per shot, when frontRacer's shot is in this lane and x - shotX is under 32, a roll
		// below 45 changes lane.
		if (RacerGame.frontRacer.shotObj != -1 && !RacerGame.frontRacer.shotChecked && RacerGame.frontRacer.lane == this.lane
				&& this.x - RacerGame.frontRacer.shotX < 32) {
			RacerGame.frontRacer.shotChecked = true;
			if (RacerGame.randomInt(100) < 45) {
				if (this.lane == 1) {
					this.moveToFarLane();
				} else {
					this.moveToNearLane();
				}
			}
		}
		if (this.heldObj == -1) {
			return;
		}
		switch (RacerGame.spriteTypes[this.heldObj]) {
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// A shot is fired when frontRacer shares the lane and frontRacer.x - x is under 128
			// (which also holds when frontRacer is behind), on a roll below 80 per tick. A drop
			// needs x - frontRacer.x under 64.
			if (RacerGame.frontRacer.lane == this.lane && RacerGame.frontRacer.x - this.x < 128 && RacerGame.randomInt(100) < 80) {
				this.useItem();
			}
			break;
		case 25:
		case 26:
		case 27:
		case 29:
		case 30:
			if (RacerGame.frontRacer.lane == this.lane && this.x - RacerGame.frontRacer.x < 64 && RacerGame.randomInt(100) < 80) {
				this.useItem();
			}
			break;
		}
	}

	/**
	 * Prepares a racer for a fresh run. The shared finish image is reloaded because unload()
	 * clears it.
	 */
	public final void restart() {
		this.immune = false;
		this.idle = false;
		this.visible = true;
		this.state = 0;
		this.actionId = this.actionIds[0];
		this.frame = 0;
		this.frameTimer = this.actionDelays[0];
		// nextMode 1 makes the racer start slowly. Position, lane and offsets are left as they
		// were.
		this.nextMode = 1;
		Actor.finishImage = GameData.loadImage("/I");
	}
}
