/*
 * Runs one round of a side-scrolling race between two racers, with all of its state held in static
 * fields. startRound is called over and over as a staged loader that returns a progress value
 * until it reaches 101; after that, updateGame moves the gameState machine forward one tick and
 * render draws the frame. Key input arrives as bits in pendingFlags, and updateGame acts on them
 * and clears them at the end of each tick. loadStageData reads the tile map, tile types, sprites,
 * items and column marks from two resource streams, and the round's end paths release most of that
 * data before the closing animations play. The class extends Random, and one shared instance
 * supplies bounded random numbers through randomInt.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extending Random lets randomBelow call the protected next(int) generator. Every other member is
 * static, so all callers share a single round's state.
 */
public class RacerGame extends Random {
    /**
     * gameState values. A round starts at COUNTDOWN and moves to RUNNING. If frontRacer finishes
     * first, play goes to TRACK_COMPLETE and then to ROUND_STATS, or to TIME_OUT after level 10.
     * If backRacer finishes first, play goes through ZOOM_IN and DRIVE_FORWARD to TOTAL_STATS.
     */
    protected static final byte STATE_RUNNING = 0;
    protected static final byte STATE_COUNTDOWN = 1;
    protected static final byte STATE_TRACK_COMPLETE = 2;
    protected static final byte STATE_ROUND_STATS = 3;
    protected static final byte STATE_TIME_OUT = 4;
    protected static final byte STATE_ZOOM_IN = 5;
    protected static final byte STATE_DRIVE_FORWARD = 6;
    protected static final byte STATE_TOTAL_STATS = 7;
    /**
     * Within this class it is written only by startRound, updateGame and endRound. render decides
     * what to draw from it, and key commands are applied only while it is STATE_RUNNING.
     */
    protected static byte gameState;

    /**
     * Single-bit masks tested against pendingFlags. KEY_PAUSE and KEY_JUMP also close the stats
     * screens, and KEY_JUMP makes frontRacer jump during the race.
     */
    protected static final int KEY_PAUSE = 0x1000;
    protected static final int KEY_JUMP = 0x20;

    protected static final int KEY_DOWN = 0x100;
    protected static final int KEY_LEFT = 0x10;
    protected static final int KEY_RIGHT = 0x40;
    protected static final int KEY_FIRE = 0x80;

    protected static final int KEY_UP = 0x4;
    /**
     * Key bits read by updateGame. It sets the field to 0 at the end of every call, so each bit is
     * acted on in one tick at most.
     */
    protected static int pendingFlags;
    /**
     * The level being raced, 1 to 10.
     */
    protected static byte level;
    /**
     * Overwritten by each startRound call and drawn at the top of the screen. It is handed to
     * GameState when the next level is saved or started, or when the game ends.
     */
    protected static int score;
    /**
     * Starts at 3 and drops by one each time the clock passes deadline. The race begins once it
     * goes below zero, so the banner shows 3, 2, 1 and then 0 for one period each.
     */
    protected static byte countdown;
    /**
     * Clock time in milliseconds for the next countdown drop. It is first set 500 ms after
     * startRound completes, then 550 ms after each drop.
     */
    protected static long deadline;
    /**
     * Created by loadStep and reused from round to round. startRound maps them onto frontRacer and
     * backRacer according to the colour choice.
     */
    protected static Actor racerOne;
    protected static Actor racerTwo;
    /**
     * frontRacer receives every key command and drives the cloud scroll, camera, tile columns and
     * marker. backRacer moves only through its own update. Whichever racer reaches the finish
     * first decides the closing sequence.
     */
    protected static Actor frontRacer;
    protected static Actor backRacer;
    /**
     * Ensures startRound resets the racers once per round. disposeGame clears it so the next round
     * resets them again.
     */
    private static boolean racersReset = false;
    /**
     * Loaded by startRound and kept across rounds until disposeGame. endRound, by contrast, drops
     * the HUD images.
     */
    private static Image cloudImage;
    /**
     * Five cloud slots stored in parallel arrays indexed 0 to 4. render draws a slot only when its
     * visible flag is set.
     */
    private static boolean[] cloudVisible;
    private static int[] cloudX;
    private static int[] cloudY;
    /**
     * Cloud drift per tick: frontRacer.speed minus 7, clamped at zero. Speed 10 gives a drift of
     * 3; speed 5 gives 0.
     */
    private static int scrollDelta;
    private static byte[] cloudKind;
    /**
     * Both colours are read from the stage file. skyColor fills the sky; groundColor fills below
     * the horizon and below the lowest drawn tile in each column.
     */
    private static int skyColor;
    private static int groundColor;
    /**
     * Stays null when either backdrop name in the stage file is empty. render then extends the sky
     * fill to 204 and skips the horizon band.
     */
    private static Image backdropImage;
    /**
     * frontRacer.speed minus 8, clamped at zero, so speed 10 moves the backdrop 2 pixels per tick.
     * startRound resets it to 0.
     */
    public static int cameraOffset;
    /**
     * Backdrop scroll position. It falls by cameraOffset each tick and gains 176 when it reaches
     * -176, which keeps it above -176 as long as cameraOffset stays below 176.
     */
    private static short bgScroll;
    /**
     * Loaded in loadStep's third step and dropped by unloadAssets. render clips one slice of it
     * for each animation frame.
     */
    private static Image runnerImage;
    /**
     * animFrame advances on every animated tick, and animToggle flips each time. The wrap back to
     * 0 is checked only when animToggle was true, i.e. on even counts. The sequence runs 1, 2, 3,
     * 4→0, so the wrap hits exactly because animFrames has an even length.
     */
    protected static byte animFrame;
    /**
     * World coordinates of the animated sign. render subtracts frontRacer.x to get its screen x,
     * and startRound fixes runnerY at 177.
     */
    protected static short runnerX;
    protected static short runnerY;
    /**
     * True during the start run and again near the finish. While it is false, updateGame watches
     * for the leading racer to come within 384 pixels of the track end.
     */
    protected static boolean signVisible;
    protected static boolean animToggle;
    /**
     * Map values at or above this count mark mirrored tiles. They map back by subtracting the
     * count minus one: with 10 types, value 12 means type 3 mirrored.
     */
    private static short tileTypeCount;

    /**
     * Built by GameData.loadSplitImage from two names in the stage file. endRound keeps it, so
     * tiles still draw in the closing states; releaseStage drops it.
     */
    private static Image trackImage;
    /**
     * One flag byte per tile type, which tileAt also returns. render draws a tile only when this
     * byte is negative, i.e. its top bit is set.
     */
    private static byte[] tileTypes;
    /**
     * Read as a tile count and stored in pixels, so a byte of 2 becomes 32. It is subtracted from
     * groundLevel to give the screen y of tile row 0.
     */
    protected static short cameraBias;
    /**
     * Map size in tiles, read from the second stage file. trackLength is tileCols times 16, so 200
     * columns make a 3200-pixel track.
     */
    private static short tileCols;
    private static short tileRows;
    /**
     * Row-major tile values: the tile at column c, row r is at index r * tileCols + c.
     */
    private static byte[] tileMap;
    protected static short trackLength;
    /**
     * The ground line's y on screen.
     */
    protected static int groundLevel;

    /**
     * Zeroed by setupStage. render uses only the average of groundOffset and groundSlopeOffset, to
     * lower the horizon.
     */
    protected static int groundOffset;
    protected static int groundSlopeOffset;
    protected static int groundSlopeKind;

    protected static int prevGroundSlopeKind;
    /**
     * Columns that carry non-zero marks in either stage file, stored in ascending column order
     * with the combined mask for each column. Both arrays are nulled when either racer finishes.
     */
    protected static short[] stageIds;
    protected static short[] stageMasks;
    protected static byte stageCount;
    protected static int groundSlopeX;
    protected static int prevGroundSlopeX;
    /**
     * Parallel arrays indexed by sprite slot. Each slot's image is loaded from "/" followed by its
     * type code, and drawSprite chooses a layout from the type code.
     */
    protected static Image[] spriteImages;
    protected static byte[] spriteTypes;
    protected static byte spriteCount;
    /**
     * itemX is a tile column and itemY a tile row, both scaled by 16 in render. The arrays hold
     * ten slots more than itemCount, and only the first itemCount entries are filled from the
     * file.
     */
    protected static byte itemCount;
    protected static byte[] itemKinds;
    protected static short[] itemX;
    protected static byte[] itemY;
    protected static boolean[] itemActive;
    protected static boolean[] itemFlipped;
    /**
     * Makes the first startRound call load the stage and return. releaseStage clears it.
     */
    private static boolean stageLoaded = false;
    /**
     * The three HUD images load together in one startRound step. endRound or the ZOOM_IN exit
     * frees them, and the next startRound reloads them.
     */
    private static Image powerupIcon;
    private static Image hudFrame;
    private static Image lifeBarIcon;
    /**
     * Pose selectors read by drawSprite for sprite types 16, 13 and 15 respectively. The value -1
     * is the plain pose, in which types 13 and 16 also shift their origin up and left.
     */
    protected static byte angryItemFrame;
    protected static byte laughItemFrame;
    protected static byte waveItemFrame;
    /**
     * cycleIndex and cycleTicks animate type 23 in two frames; frameIndex and frameTicks animate
     * type 20 in four. Each frame advances every 20 draws, so the rate depends on how often those
     * sprites are drawn.
     */
    protected static byte cycleIndex;
    protected static byte cycleTicks;
    protected static byte frameIndex;
    /**
     * A horizontal strip of 32-pixel icons used by drawHudIcon. It is freed by endRound and by the
     * ZOOM_IN exit.
     */
    protected static Image tileSheetImage;
    protected static byte frameTicks;
    /**
     * Slots of the sprite types 17, 18 and 26, set while loadStageData reads the sprite list. If a
     * type is absent, the field keeps its earlier value.
     */
    protected static byte starIndex;
    protected static byte racerSpriteIndex;
    protected static byte powerSpriteIndex;
    /**
     * Indexed by the value taken from animFrames. Entry 1, for example, clips a 9-pixel-high slice
     * and shifts the image up 13 more pixels so that slice shows.
     */
    protected static final byte[] signOffset = new byte[]{
            0, 13, 22
    };
    protected static final byte[] signHeight = new byte[]{
            13, 9, 5
    };
    /**
     * Frame order 0, 1, 2, 1, indexed by animFrame.
     */
    protected static final byte[] animFrames = new byte[]{
            0, 1, 2, 1
    };
    /**
     * Shared temporary used by render and loadStageData. Its value means nothing between
     * statements.
     */
    private static int scratch;
    /**
     * Step counter for loadStep. It stops at 3, so repeated calls keep returning -1.
     */
    protected static int loadIndex;
    /**
     * Set when backRacer finishes the closing drive, and passed to GameState.gameOver from
     * TOTAL_STATS.
     */
    private static boolean raceOver = false;
    /**
     * Indexed by level minus one in startRound, so the level must be 1 to 10. Level 1 gives -10
     * and level 10 gives 25.
     */
    protected static final byte[] jumpBonuses = new byte[]{
            -10, -8, -10, 0, 10, 15, 15, 15, 20, 25
    };
    protected static final byte[] turnBonuses = new byte[]{
            -10, -10, -10, 0, 10, 10, 15, 15, 15, 15
    };
    /**
     * The one instance that randomInt draws from.
     */
    private static RacerGame randomSource = new RacerGame();

    /**
     * Does one loading step per call, returning 40 after racerOne, 80 after racerTwo, 90 after the
     * sign image, and then -1. The caller repeats until it sees -1.
     */
    protected final static byte loadStep() {
        Thread.yield();
        int result = 0;
        switch (RacerGame.loadIndex) {
            case 0:
                RacerGame.racerOne = new Actor(true);
                result = 40;
                break;
            case 1:
                RacerGame.racerTwo = new Actor(false);
                result = 80;
                break;
            case 2:
                RacerGame.runnerImage = GameData.loadImage("/A");
                result = 90;
                break;
            case 3:
                result = -1;
                break;
            default:
                break;
        }
        // Runs after every step so the next step starts with as much heap as the collector can
        // free.
        System.gc();
        RacerGame.loadIndex++;
        // Clamping at 3 keeps later calls on the -1 case without creating the racers again.
        if (RacerGame.loadIndex > 3)
            RacerGame.loadIndex = 3;
        return (byte) result;
    }

    /**
     * Needs both racers from loadStep. loadIndex is not reset here, so a later loadStep call still
     * returns -1 and does not recreate them.
     */
    protected final static void unloadAssets() {
        RacerGame.runnerImage = null;
        RacerGame.racerOne.unload();
        RacerGame.racerTwo.unload();
        System.gc();
    }

    /**
     * Staged round setup. Each call does one pending step and returns its progress: stage data 40,
     * racer reset 80, clouds image 85, tile sheet 95, HUD images 100. The call that finds
     * everything ready sets up the round and returns 101.
     */
    protected final static byte startRound(byte level, int score, boolean playAsPink) {
        // Level and score are rewritten on every call, so every call in a sequence should pass the
        // same values.
        RacerGame.level = level;
        RacerGame.score = score;
        int scratch;
        // stageLoaded, racersReset and the image null checks record which steps are done. A round
        // after endRound therefore reloads only the freed images.
        if (!RacerGame.stageLoaded) {
            RacerGame.setupStage(level);
            RacerGame.stageLoaded = true;
            return 40;
        }
        if (!RacerGame.racersReset) {
            RacerGame.racerOne.reset(playAsPink);
            RacerGame.racerTwo.reset(!playAsPink);
            // With playAsPink, racerOne is reset as pink and becomes frontRacer. Otherwise
            // racerTwo is reset as pink and takes that role.
            if (playAsPink) {
                RacerGame.frontRacer = RacerGame.racerOne;
                RacerGame.backRacer = RacerGame.racerTwo;
            } else {
                RacerGame.frontRacer = RacerGame.racerTwo;
                RacerGame.backRacer = RacerGame.racerOne;
            }
            RacerGame.racersReset = true;
            return 80;
        }
        // cloudImage survives endRound, so in later rounds this step is skipped until disposeGame
        // nulls it.
        if (RacerGame.cloudImage == null) {
            RacerGame.cloudImage = GameData.loadImage("/B");
            return 85;
        }
        if (RacerGame.tileSheetImage == null) {
            RacerGame.tileSheetImage = GameData.loadImage("/D");
            System.gc();
            return 95;
        }
        if (RacerGame.powerupIcon == null) {
            RacerGame.powerupIcon = GameData.loadImage("/F");
            RacerGame.hudFrame = GameData.loadImage("/G");
            RacerGame.lifeBarIcon = GameData.loadImage("/J");
            System.gc();
            return 100;
        }
        // Final step: resets scrolling, clouds, the sign and input, then starts the countdown.
        RacerGame.bgScroll = 0;
        RacerGame.cameraOffset = 0;
        RacerGame.cloudKind = new byte[5];
        RacerGame.cloudX = new int[5];
        RacerGame.cloudY = new int[5];
        RacerGame.cloudVisible = new boolean[5];
        // This local scratch hides the static field of the same name inside startRound.
        scratch = 0;
        while (scratch < 5) {
            // randomInt(100) returns 0 to 99, so only 71 to 99 pass: a cloud is visible 29 times
            // in 100.
            RacerGame.cloudVisible[scratch] = RacerGame.randomInt(100) > 70;
            // Clouds start 176 to 351 pixels from the left, off the 176-pixel-wide screen, and
            // drift in from the right.
            RacerGame.cloudX[scratch] = 176 + RacerGame.randomInt(176);
            // Cloud Y stays between 25 and 25 + 72 minus the cloud image height, which keeps the
            // image within a 72-pixel band; cloudImage must already be loaded here.
            RacerGame.cloudY[scratch] = 25 + RacerGame.randomInt(72 - RacerGame.cloudImage.getHeight());
            // The initial kind is 0 or 1.
            RacerGame.cloudKind[scratch] = (byte) RacerGame.randomInt(2);
            scratch++;
        }
        // The sign starts at the left edge on the ground line at y 177 and runs right during the
        // countdown.
        RacerGame.runnerX = 0;
        RacerGame.runnerY = 177;
        RacerGame.signVisible = true;
        RacerGame.animFrame = 0;
        RacerGame.animToggle = false;
        // Clears key presses made before the round, so none carry into the first tick.
        RacerGame.pendingFlags = 0;
        RacerGame.gameState = STATE_COUNTDOWN;
        RacerGame.countdown = 3;
        // The first countdown drop comes 500 ms after this step; later drops come 550 ms apart.
        RacerGame.deadline = System.currentTimeMillis() + 500L;

        // The far racer's jump and lane-change odds grow with the level.
        Actor.jumpBonus = RacerGame.jumpBonuses[level - 1];
        Actor.turnBonus = RacerGame.turnBonuses[level - 1];

        // Returning 101 tells the caller that setup is finished and updateGame may run.
        RacerGame.raceOver = false;
        return 101;
    }

    /**
     * One game tick. Key commands are applied first, but only while running. Then the current
     * state's case runs, and finally pendingFlags is zeroed.
     */
    protected final static void updateGame() {
        if (RacerGame.gameState == STATE_RUNNING) {
            // KEY_UP and KEY_DOWN are exclusive within one tick; KEY_UP wins if both are
            // set.
            if ((RacerGame.pendingFlags & RacerGame.KEY_UP) != 0) {
                RacerGame.frontRacer.moveToFarLane();
                RacerGame.pendingFlags &= ~RacerGame.KEY_UP;
            } else if ((RacerGame.pendingFlags & RacerGame.KEY_DOWN) != 0) {
                RacerGame.frontRacer.moveToNearLane();
                RacerGame.pendingFlags &= ~RacerGame.KEY_DOWN;
            }
            // Left, right, fire and jump are tested separately, so several can act on frontRacer
            // in the same tick.
            if ((RacerGame.pendingFlags & RacerGame.KEY_LEFT) != 0) {
                RacerGame.frontRacer.runSlower();
                RacerGame.pendingFlags &= ~RacerGame.KEY_LEFT;
            }
            if ((RacerGame.pendingFlags & RacerGame.KEY_RIGHT) != 0) {
                RacerGame.frontRacer.runFaster();
                RacerGame.pendingFlags &= ~RacerGame.KEY_RIGHT;
            }
            if ((RacerGame.pendingFlags & RacerGame.KEY_FIRE) != 0) {
                RacerGame.frontRacer.useItem();
                RacerGame.pendingFlags &= ~RacerGame.KEY_FIRE;
            }
            if ((RacerGame.pendingFlags & RacerGame.KEY_JUMP) != 0) {
                RacerGame.frontRacer.jump();
                RacerGame.pendingFlags &= ~RacerGame.KEY_JUMP;
            }
        }
        switch (RacerGame.gameState) {
            case STATE_RUNNING:
                // Both racers update before the scroll values are derived, so clouds, backdrop and
                // sign use this tick's speed.
                RacerGame.frontRacer.update();
                RacerGame.backRacer.update();

                RacerGame.scrollDelta = RacerGame.frontRacer.speed - 7;
                if (RacerGame.scrollDelta < 0)
                    RacerGame.scrollDelta = 0;
                int i = 0;
                while (i < 5) {
                    // Each cloud moves left by scrollDelta. A cloud is re-rolled only once its
                    // right edge has passed x 0.
                    RacerGame.cloudX[i] -= RacerGame.scrollDelta;
                    if (RacerGame.cloudX[i] + RacerGame.cloudImage.getWidth() < 0) {
                        RacerGame.cloudVisible[i] = RacerGame.randomInt(100) > 70;
                        RacerGame.cloudX[i] = 176 + RacerGame.randomInt(176);
                        RacerGame.cloudY[i] = 25 + RacerGame.randomInt(72 - RacerGame.cloudImage.getHeight());
                        RacerGame.cloudKind[i] = (byte) (RacerGame.randomInt(5) + 1);
                    }
                    i++;
                }
                RacerGame.cameraOffset = RacerGame.frontRacer.speed - 8;
                if (RacerGame.cameraOffset < 0)
                    RacerGame.cameraOffset = 0;
                // With speed 12, cameraOffset is 4. bgScroll then goes 0, -4, …, -176, and at -176
                // it wraps back to 0.
                RacerGame.bgScroll -= RacerGame.cameraOffset;
                if (RacerGame.bgScroll <= -176)
                    RacerGame.bgScroll += 176;
                // While visible, the sign moves forward by frontRacer.speed and animates one frame
                // per tick.
                if (RacerGame.signVisible) {
                    RacerGame.runnerX += RacerGame.frontRacer.speed;
                    RacerGame.animFrame++;
                    if (RacerGame.animToggle) {
                        if (RacerGame.animFrame == RacerGame.animFrames.length)
                            RacerGame.animFrame = 0;
                        RacerGame.animToggle = false;
                    } else
                        RacerGame.animToggle = true;
                } else {
                    // The sign reappears 80 pixels past the 384-before-the-end mark once the
                    // leading racer reaches that mark. With a 3200-pixel track, the mark is 2816
                    // and the sign is placed at 2896.
                    int scratch = RacerGame.trackLength - 384;
                    if (RacerGame.frontRacer.x >= RacerGame.backRacer.x) {
                        if (RacerGame.frontRacer.x >= scratch) {
                            RacerGame.runnerX = (short) (scratch + 80);
                            RacerGame.signVisible = true;
                        }
                    } else if (RacerGame.backRacer.x >= scratch) {
                        RacerGame.runnerX = (short) (scratch + 80);
                        RacerGame.signVisible = true;
                    }
                }
                // A racer finishes when its front edge (x + offX + widths[0]) comes within 192
                // pixels of the track end. frontRacer is tested first, so it wins a tie.
                if (RacerGame.frontRacer.x + RacerGame.frontRacer.offX + RacerGame.frontRacer.widths[0] + 192 >= RacerGame.trackLength) {
                    RacerGame.endRound();
                    break;
                }
                // backRacer finished first: its x is clamped to the finish position and the sign
                // is placed 64 pixels ahead of it.
                if (RacerGame.backRacer.x + RacerGame.backRacer.offX + RacerGame.backRacer.widths[0] + 192 >= RacerGame.trackLength) {
                    RacerGame.backRacer.x = RacerGame.trackLength - 192 - RacerGame.backRacer.offX;
                    RacerGame.runnerX = (short) (RacerGame.backRacer.x + 64);
                    RacerGame.gameState = STATE_ZOOM_IN;
                    // frontRacer is forced into a neutral, visible, non-immune state with mode 4
                    // at speed 16, so it keeps moving through ZOOM_IN until its own front edge
                    // reaches the finish.
                    RacerGame.frontRacer.state = 0;
                    RacerGame.frontRacer.stepOff = 0;
                    RacerGame.frontRacer.actionId = RacerGame.frontRacer.actionIds[0];
                    RacerGame.frontRacer.frameTimer = RacerGame.frontRacer.actionDelays[0];
                    RacerGame.frontRacer.frame = 0;
                    RacerGame.frontRacer.waitEnd = 0L;
                    RacerGame.frontRacer.sinkDepth = 0;
                    RacerGame.frontRacer.idle = false;
                    RacerGame.frontRacer.immune = false;
                    RacerGame.frontRacer.visible = true;
                    RacerGame.frontRacer.curMode = 4;
                    RacerGame.frontRacer.nextMode = 4;
                    RacerGame.frontRacer.speed = 16;
                    RacerGame.backRacer.immune = false;
                    RacerGame.backRacer.idle = false;
                    RacerGame.backRacer.visible = true;
                    // -1 marks "no shot", so render draws no projectile after this.
                    RacerGame.frontRacer.shotObj = -1;
                    RacerGame.backRacer.shotObj = -1;

                    // The stage's sprites and items are freed to save memory.
                    RacerGame.spriteImages = null;
                    RacerGame.spriteTypes = null;
                    RacerGame.itemKinds = null;
                    RacerGame.itemX = null;
                    RacerGame.itemY = null;
                    RacerGame.itemActive = null;
                }
                break;
            // During the countdown the sign runs right 16 pixels per tick, so it passes x 176
            // after 11 ticks and is then hidden and moved near the finish.
            case STATE_COUNTDOWN:
                long now = System.currentTimeMillis();
                RacerGame.runnerX += 16;
                RacerGame.animFrame++;
                if (RacerGame.animToggle) {
                    if (RacerGame.animFrame == RacerGame.animFrames.length)
                        RacerGame.animFrame = 0;
                    RacerGame.animToggle = false;
                } else
                    RacerGame.animToggle = true;
                if (RacerGame.runnerX >= 176) {
                    RacerGame.signVisible = false;
                    RacerGame.runnerX = (short) (RacerGame.trackLength - 352);
                }
                // While GameState.state equals 14, deadline is pushed 550 ms ahead every tick,
                // which holds the countdown.
                if (GameState.state == 14) {
                    RacerGame.deadline = now + 550L;
                    break;
                }
                // Only one drop can happen per tick, however late the tick arrives.
                if (now >= RacerGame.deadline) {
                    RacerGame.countdown--;
                    RacerGame.deadline = now + 550L;
                }
                if (RacerGame.countdown < 0) {
                    RacerGame.signVisible = false;
                    RacerGame.runnerX = (short) (RacerGame.trackLength - 352);
                    // The racers get their race modes, 2 for frontRacer and 3 for backRacer, at
                    // the moment the state becomes RUNNING.
                    RacerGame.frontRacer.nextMode = 2;
                    RacerGame.backRacer.nextMode = 3;
                    RacerGame.gameState = STATE_RUNNING;
                    break;
                }
                break;
            // Waits until frontRacer.update returns true after the restart in endRound, then
            // records progress and persists it with GameData.saveSettings.
            case STATE_TRACK_COMPLETE:
                if (RacerGame.frontRacer.update()) {
                    if (RacerGame.level == 10) {
                        // Progress is saved only outside level select. Finishing level 10 clears
                        // the save slot and marks all 10 levels reached.
                        if (!GameState.levelSelect) {
                            GameState.saveLevel = 0;
                            GameState.savedScore = 0;
                            GameState.levelsReached = 10;
                        }
                        RacerGame.gameState = STATE_TIME_OUT;
                    } else {
                        if (!GameState.levelSelect) {
                            // The save points at the next level and carries the score and colour
                            // choice.
                            GameState.saveLevel = (byte) (RacerGame.level + 1);
                            GameState.savedScore = RacerGame.score;
                            GameState.savedPlayAsPink = GameState.playAsPink;
                        }
                        // Raises levelsReached to the level just finished, in level select too.
                        if (RacerGame.level > GameState.levelsReached)
                            GameState.levelsReached = RacerGame.level;
                        RacerGame.gameState = STATE_ROUND_STATS;
                    }
                    GameData.saveSettings();
                }
                break;
            // Either key leaves the screen. Outside level select it moves to the next level with
            // the current score.
            case STATE_ROUND_STATS:
                if ((RacerGame.pendingFlags & RacerGame.KEY_PAUSE) != 0
                        || (RacerGame.pendingFlags & RacerGame.KEY_JUMP) != 0) {
                    // Only KEY_PAUSE is cleared here; the final clear at the end of updateGame
                    // removes KEY_JUMP as well.
                    RacerGame.pendingFlags &= ~RacerGame.KEY_PAUSE;
                    if (GameState.levelSelect)
                        GameState.gameOver(0, false);
                    else
                        GameState.nextLevel(RacerGame.score);
                }
                break;
            // No break: TIME_OUT unlocks the racer choice outside level select, then falls through
            // into the TOTAL_STATS key handling.
            case STATE_TIME_OUT:
                if (!GameState.levelSelect) {
                    GameState.racerChoiceUnlocked = true;
                }
            case STATE_TOTAL_STATS:
                if ((RacerGame.pendingFlags & RacerGame.KEY_PAUSE) != 0
                        || (RacerGame.pendingFlags & RacerGame.KEY_JUMP) != 0) {
                    RacerGame.pendingFlags &= ~RacerGame.KEY_PAUSE;
                    // In level select the game ends with score 0 and false. Otherwise it ends with
                    // the real score, and raceOver is true only after the DRIVE_FORWARD ending.
                    if (GameState.levelSelect)
                        GameState.gameOver(0, false);
                    else
                        GameState.gameOver(RacerGame.score, RacerGame.raceOver);
                }
                break;
            // frontRacer keeps updating until its front edge reaches the same finish test as in
            // the race. Then backRacer is pinned on screen and the remaining stage and HUD assets
            // are freed.
            case STATE_ZOOM_IN:
                RacerGame.frontRacer.update();
                if (RacerGame.frontRacer.x + RacerGame.frontRacer.offX + RacerGame.frontRacer.widths[0] + 192 >= RacerGame.trackLength) {
                    // backRacer's screen y is fixed at 58 below groundLevel, less its two lane
                    // offsets.
                    RacerGame.backRacer.screenY = RacerGame.groundLevel + 58 - (RacerGame.backRacer.laneOffset + RacerGame.backRacer.laneSlopeOffset);
                    RacerGame.stageIds = null;
                    RacerGame.stageMasks = null;
                    RacerGame.powerupIcon = null;
                    RacerGame.hudFrame = null;
                    RacerGame.lifeBarIcon = null;
                    RacerGame.tileSheetImage = null;
                    System.gc();
                    RacerGame.gameState = STATE_DRIVE_FORWARD;
                    // backRacer is restarted for the closing drive, which ends when its update
                    // returns true.
                    RacerGame.backRacer.restart();
                    break;
                }
                break;
            case STATE_DRIVE_FORWARD:
                if (RacerGame.backRacer.update()) {
                    RacerGame.raceOver = true;
                    RacerGame.gameState = STATE_TOTAL_STATS;
                }
                break;
        }
        // This single clear also removes bits set during stats screens and non-running states, so
        // keys held over them do nothing later.
        RacerGame.pendingFlags = 0;
    }

    /**
     * Called when frontRacer finishes first. It pins frontRacer at the finish, places the sign 64
     * pixels ahead, and frees the stage marks, sprites, items and HUD images. The tile map and
     * trackImage stay, so the track can still be drawn.
     */
    protected final static void endRound() {
        // Sets x so that x + offX equals trackLength - 192. With a 3200-pixel track and offX 10, x
        // becomes 2998.
        RacerGame.frontRacer.x = RacerGame.trackLength - 192 - RacerGame.frontRacer.offX;
        RacerGame.runnerX = (short) (RacerGame.frontRacer.x + 64);
        RacerGame.stageIds = null;
        RacerGame.stageMasks = null;
        RacerGame.frontRacer.shotObj = -1;
        RacerGame.backRacer.shotObj = -1;
        RacerGame.spriteImages = null;
        RacerGame.spriteTypes = null;
        RacerGame.itemKinds = null;
        RacerGame.itemX = null;
        RacerGame.itemY = null;
        RacerGame.itemActive = null;
        RacerGame.powerupIcon = null;
        RacerGame.hudFrame = null;
        RacerGame.lifeBarIcon = null;
        RacerGame.tileSheetImage = null;
        System.gc();
        // The restart starts frontRacer's finish sequence, which TRACK_COMPLETE waits on.
        RacerGame.frontRacer.restart();
        RacerGame.gameState = STATE_TRACK_COMPLETE;
    }

    /**
     * Draws a 176 by 204 frame, each layer over the last: sky and clouds, backdrop and ground,
     * tiles, HUD stars, items, shots, racers, sign, held-item box, progress bar, score, hint,
     * countdown banner, stats overlay, and the FPS line. Items, shots and HUD sprites use arrays
     * that are nulled after a finish, so they are drawn only in RUNNING or COUNTDOWN.
     */
    protected final static void render(Graphics graphics) {
        // mid is the average of groundOffset and groundSlopeOffset; below 17 it lowers the horizon,
        // e.g. mid 10 puts it at 162, otherwise it stays at 168.
        int mid = RacerGame.groundOffset + RacerGame.groundSlopeOffset >> 1;
        graphics.setColor(RacerGame.skyColor);
        // With a backdrop the sky fill stops at 152 and the backdrop and ground cover the rest;
        // without one the sky fills the whole screen.
        int skyHeight = 152;
        if (RacerGame.backdropImage == null)
            skyHeight = 204;
        graphics.fillRect(0, 0, 176, skyHeight);
        // Slots are drawn from 4 down to 0, so lower-numbered clouds end up on top.
        for (int index = 4; index >= 0; index--) {
            if (RacerGame.cloudVisible[index])
                graphics.drawImage(RacerGame.cloudImage, RacerGame.cloudX[index], RacerGame.cloudY[index], Graphics.TOP | Graphics.LEFT);
        }
        if (RacerGame.backdropImage != null) {
            short scroll = RacerGame.bgScroll;
            int horizon;
            if (mid > 16) {
                horizon = 168;
            } else {
                horizon = 152 + mid;
            }
            RacerGame.scratch = 80;
            if (RacerGame.backdropImage != null) {
                // The clip limits the backdrop to its own height, ending at the horizon.
                RacerGame.scratch = RacerGame.backdropImage.getHeight();
                graphics.setClip(0, horizon - RacerGame.scratch, 176, RacerGame.scratch);
                // Anchored bottom-left, the backdrop sits on the horizon; drawing it twice, 176
                // apart, covers the wrap-around from bgScroll.
                graphics.drawImage(RacerGame.backdropImage, scroll, horizon, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(RacerGame.backdropImage, scroll + 176, horizon, Graphics.BOTTOM | Graphics.LEFT);
                // The ground fills from the horizon to the bottom of the screen; a horizon of 162
                // gives a 42-pixel band.
                RacerGame.scratch = 204 - horizon;
                graphics.setColor(RacerGame.groundColor);
                graphics.setClip(0, horizon, 176, RacerGame.scratch);
                graphics.fillRect(0, horizon, 176, RacerGame.scratch);
            } else {
                graphics.setClip(0, horizon - RacerGame.scratch, 176, RacerGame.scratch);
                graphics.fillRect(0, horizon, 176, RacerGame.scratch);
            }
        }
        // With frontRacer.x at 1000, col is 62 and colOffset -8, so 12 columns (62 to 73) cover
        // the screen, including the partial ones at either side.
        int col = RacerGame.frontRacer.x / 16;
        int colOffset = -(RacerGame.frontRacer.x % 16);
        int colEnd = col + 11 + 1;
        // rowBase is the screen y of tile row 0. With groundLevel 134 and cameraBias 48, rowBase
        // is 86, and 112 pixels remain up to 198, making 7 rows.
        int rowBase = RacerGame.groundLevel - RacerGame.cameraBias;
        int rowTop = 198;
        int rowCount = (rowTop - rowBase) / 16;
        if ((rowTop - rowBase) % 16 != 0)
            rowCount++;
        // rowCount is lowered by one at most, so it must not exceed tileRows by more than one.
        if (rowCount > RacerGame.tileRows)
            rowCount--;
        int c = col;
        // visible tile columns, drawn bottom row first; the ground colour fills below the first solid tile
        while (c < colEnd) {
            // Column c is drawn 16 pixels to the right of column c - 1, starting from colOffset.
            int px = colOffset + (c - col << 4);
            boolean fillGround = true;
            int r;
            for (r = rowCount - 1; r >= 0; r--) {
                byte tile = RacerGame.tileMap[r * RacerGame.tileCols + c];
                boolean flipped = false;
                // Mirrored tiles map back to their base type here, using the same rule as tileAt.
                if (tile >= RacerGame.tileTypeCount) {
                    tile -= RacerGame.tileTypeCount - 1;
                    flipped = true;
                }
                int py = rowBase + (r << 4);
                // Only tiles whose flag byte is negative are drawn; the rest leave whatever was
                // already painted behind them.
                if ((RacerGame.tileTypes[tile] & ~0x7f) != 0) {
                    if (fillGround) {
                        // The first drawn tile found from the bottom up gets the ground colour
                        // filled from its top to y 204, so the column below it is solid.
                        graphics.setClip(px, py, 16, 204 - py);
                        graphics.setColor(RacerGame.groundColor);
                        graphics.fillRect(px, py, 16, 204 - py);
                        fillGround = false;
                    }
                    graphics.setClip(px, py, 16, 16);
                    if (flipped) {
                        // Tile images are stacked vertically in trackImage at 16 pixels each,
                        // starting with type 1 at row 0; the region is drawn mirrored.
                        graphics.drawRegion(RacerGame.trackImage, 0, tile - 1 << 4, 16, 16, Sprite.TRANS_MIRROR, px, py, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Shifting the whole strip up by (tile - 1) * 16 puts the wanted tile
                        // under the 16 by 16 clip: tile 3 draws the strip 32 pixels higher.
                        graphics.drawImage(RacerGame.trackImage, px, py - (tile - 1 << 4), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            c++;
        }
        // Up to five stars, one per point of starCount, each drawn at its own fixed spot on the
        // life bar.
        if (RacerGame.gameState == STATE_RUNNING || RacerGame.gameState == STATE_COUNTDOWN) {
            graphics.setClip(63, 5, 49, 21);
            graphics.drawImage(RacerGame.lifeBarIcon, 63, 5, Graphics.TOP | Graphics.LEFT);
            if (RacerGame.frontRacer.starCount > 0)
                graphics.drawImage(RacerGame.spriteImages[RacerGame.starIndex],
                        66, 9, Graphics.TOP | Graphics.LEFT);
            if (RacerGame.frontRacer.starCount > 1)
                graphics.drawImage(RacerGame.spriteImages[RacerGame.starIndex],
                        74, 7, Graphics.TOP | Graphics.LEFT);
            if (RacerGame.frontRacer.starCount > 2)
                graphics.drawImage(RacerGame.spriteImages[RacerGame.starIndex],
                        82, 8, Graphics.TOP | Graphics.LEFT);
            if (RacerGame.frontRacer.starCount > 3)
                graphics.drawImage(RacerGame.spriteImages[RacerGame.starIndex],
                        90, 10, Graphics.TOP | Graphics.LEFT);
            if (RacerGame.frontRacer.starCount > 4)
                graphics.drawImage(RacerGame.spriteImages[RacerGame.starIndex],
                        98, 8, Graphics.TOP | Graphics.LEFT);
        }
        if (RacerGame.gameState == STATE_RUNNING) {
            // Although named baseX, this holds a screen y: the centre of tile row 0.
            int baseX = rowBase + 8;
            for (int x = col; x < colEnd; x++) {
                int px = colOffset + (x - col << 4) + 8;
                // Every active item is checked against every visible column, so each item is drawn
                // only while its column is on screen.
                for (int i = 0; i < RacerGame.itemCount; i++) {
                    if (!RacerGame.itemActive[i])
                        continue;
                    if (RacerGame.itemX[i] != x)
                        continue;
                    byte kind = RacerGame.itemKinds[i];
                    // Items are centred in their tile cell, 8 pixels into both the column and the
                    // row.
                    RacerGame.drawSprite(graphics, px, baseX + (RacerGame.itemY[i] << 4), kind, RacerGame.itemFlipped[i]);
                }
            }
        }
        if (RacerGame.gameState == STATE_RUNNING) {
            boolean flag = false;
            // A shot is drawn only when its x is within one screen of frontRacer, 176 for
            // frontRacer and 204 for backRacer.
            if (RacerGame.frontRacer.shotObj != -1 && RacerGame.frontRacer.shotX <= RacerGame.frontRacer.x + 176) {
                // Shots whose sprite type is 23 get flag true, which makes drawSprite animate
                // them.
                if (RacerGame.spriteTypes[RacerGame.frontRacer.shotObj] == 23)
                    flag = true;
                RacerGame.drawSprite(graphics, RacerGame.frontRacer.shotX - RacerGame.frontRacer.x,
                        RacerGame.frontRacer.shotY - RacerGame.frontRacer.shotSlopeOffset, RacerGame.frontRacer.shotObj, flag);
            }
            if (RacerGame.backRacer.shotObj != -1 && RacerGame.backRacer.shotX <= RacerGame.frontRacer.x + 204) {
                flag = false;
                if (RacerGame.spriteTypes[RacerGame.backRacer.shotObj] == 23)
                    flag = true;
                RacerGame.drawSprite(graphics, RacerGame.backRacer.shotX - RacerGame.frontRacer.x,
                        RacerGame.backRacer.shotY - RacerGame.backRacer.shotSlopeOffset, RacerGame.backRacer.shotObj, flag);
            }
        }
        // After a finish only the finishing racer is painted. During the race, whichever racer has
        // the larger screenY is painted last; when backRacer is offscreen, frontRacer is painted
        // last.
        if (RacerGame.gameState == STATE_TRACK_COMPLETE || RacerGame.gameState == STATE_ROUND_STATS
                || RacerGame.gameState == STATE_TIME_OUT) {
            RacerGame.frontRacer.paint(graphics);
        } else if (RacerGame.gameState == STATE_ZOOM_IN
                || RacerGame.gameState == STATE_DRIVE_FORWARD
                || RacerGame.gameState == STATE_TOTAL_STATS) {
            RacerGame.backRacer.paint(graphics);
        } else {
            if (!RacerGame.backRacer.offscreen && RacerGame.backRacer.screenY >= RacerGame.frontRacer.screenY) {
                RacerGame.frontRacer.paint(graphics);
                RacerGame.backRacer.paint(graphics);
            } else {
                RacerGame.backRacer.paint(graphics);
                RacerGame.frontRacer.paint(graphics);
            }
        }
        if (RacerGame.signVisible) {
            // With animFrames value 2, the clip is 5 pixels high directly above runnerY and the
            // image is drawn 27 pixels above runnerY.
            byte signIdx = RacerGame.animFrames[RacerGame.animFrame];
            graphics.setClip(RacerGame.runnerX - RacerGame.frontRacer.x, RacerGame.runnerY - RacerGame.signHeight[signIdx],
                    22, RacerGame.signHeight[signIdx]);
            graphics.drawImage(RacerGame.runnerImage, RacerGame.runnerX - RacerGame.frontRacer.x,
                    RacerGame.runnerY - RacerGame.signHeight[signIdx] - RacerGame.signOffset[signIdx], Graphics.TOP | Graphics.LEFT);
        }
        if (RacerGame.gameState == STATE_RUNNING || RacerGame.gameState == STATE_COUNTDOWN) {
            graphics.setClip(5, 5, 24, 24);
            graphics.drawImage(RacerGame.hudFrame, 5, 5, Graphics.TOP | Graphics.LEFT);
            // The held item is drawn centred in the 24 by 24 HUD box. Types 18 to 24 add one part
            // of powerupIcon, and types 25 to 27, 29 and 30 add another.
            if (RacerGame.frontRacer.heldObj != -1) {
                RacerGame.drawSprite(graphics, 17, 17, RacerGame.frontRacer.heldObj, false);
                switch (RacerGame.spriteTypes[RacerGame.frontRacer.heldObj]) {
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        graphics.setClip(15, 4, 22, 18);
                        // Drawing at y -14 under a clip that starts at y 4 shows powerupIcon's
                        // rows from 18 down.
                        graphics.drawImage(RacerGame.powerupIcon, 15, -14, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 29:
                    case 30:
                        graphics.setClip(3, 12, 22, 18);
                        graphics.drawImage(RacerGame.powerupIcon, 3, 12, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
        }
        // Progress bar in the bottom six rows, 198 to 203: a black outline, then shaded inner
        // rows.
        int barBottom = 203;
        int barTop = barBottom - 5;
        int barRight = 174;
        graphics.setClip(0, barTop, 176, 6);
        // setColor uses only the low 24 bits, so the 0xff top byte is ignored and the outline is
        // black.
        graphics.setColor(0xff000000);
        graphics.drawLine(1, barTop, barRight, barTop);
        graphics.drawLine(0, barBottom, barRight + 1, barBottom);
        barBottom--;
        barTop++;
        graphics.drawLine(0, barTop, 1, barBottom);
        graphics.drawLine(barRight + 1, barTop, barRight + 1, barBottom);
        byte shade = -32;
        // The four inner rows, 202 up to 199, are drawn bottom up. shade drops by 24 per row using
        // byte arithmetic, so values wrap inside the byte range.
        while (barBottom >= barTop) {
            RacerGame.scratch = shade << 16;
            byte shade2 = (byte) (shade + 16);
            RacerGame.scratch += (shade2 << 8) + shade2;
            graphics.setColor(RacerGame.scratch);
            graphics.drawLine(1, barBottom, barRight, barBottom);
            barBottom--;
            shade = (byte) (shade2 - 40);
        }
        barTop -= 2;
        // Markers scale position to the 174-pixel bar: x 1600 on a 3200-pixel track puts the
        // marker at 88. Each marker is a triangle with its apex at y 197 and a 6-pixel base at
        // 204.
        int frontX = 1 + 174 * RacerGame.frontRacer.x / RacerGame.trackLength;
        if (RacerGame.frontRacer.pink) {
            RacerGame.scratch = 0xfff0a0d0;
        } else {
            RacerGame.scratch = 0xff6e00a5;
        }
        graphics.setColor(RacerGame.scratch);
        graphics.fillTriangle(frontX, barTop, frontX - (204 - barTop) / 2, 204, frontX + (204 - barTop) / 2, 204);
        int backX = 1 + 174 * RacerGame.backRacer.x / RacerGame.trackLength;
        if (RacerGame.backRacer.pink) {
            RacerGame.scratch = 0xfff0a0d0;
        } else {
            RacerGame.scratch = 0xff6e00a5;
        }
        graphics.setColor(RacerGame.scratch);
        graphics.fillTriangle(backX, barTop, backX - (204 - barTop) / 2, 204, backX + (204 - barTop) / 2, 204);
        GameData.drawRightText(graphics, 0, "" + RacerGame.score, 174, 5, 0xff0000);

        // The hint text shows until hintEnd passes; render then sets hintEnd to 0 itself, ending
        // the hint.
        if (GameState.hintsOn && RacerGame.frontRacer.hintEnd != 0L) {
            if (System.currentTimeMillis() > RacerGame.frontRacer.hintEnd) {
                RacerGame.frontRacer.hintEnd = 0L;
            } else {
                GameData.drawCenteredText(graphics, 0, GameData.strings[20], 88, 102, 0xff0000);
            }
        }
        if (RacerGame.gameState == STATE_COUNTDOWN) {
            // The banner is skipped while GameState.state is 14 or 20.
            if (GameState.state != 14 && GameState.state != 20) {
                graphics.setClip(0, 0, 176, 204);
                // A translucent box is drawn behind each line before its text, one box sized to
                // each line's text width.
                GameState.fillTranslucentRect(graphics, (176 - GameData.getTextWidth(GameData.strings[16])) >> 1, 102 - GameData.glyphHeight + 2,
                        GameData.getTextWidth(GameData.strings[16]), GameData.glyphHeight + 2, 0x60000000);
                GameData.drawCenteredText(graphics, 0, GameData.strings[16], 88,
                        102 - graphics.getFont().getHeight(), 0xff0000);
                GameState.fillTranslucentRect(graphics, (176 - GameData.getTextWidth(countdown + "")) - 2 >> 1, 102,
                        GameData.getTextWidth(countdown + "") + 2, GameData.glyphHeight + 2, 0x60000000);
                GameData.drawCenteredText(graphics, 0, countdown + "", 88, 102, 0xff0000);
            }
        }
        byte lineH = GameData.glyphHeight;
        if (RacerGame.gameState == STATE_ROUND_STATS || RacerGame.gameState == STATE_TOTAL_STATS
                || RacerGame.gameState == STATE_TIME_OUT) {
            graphics.setClip(0, 0, 176, 204);
            // The stats overlay dims the whole frame before drawing its text lines, spaced two
            // glyph heights apart.
            GameState.fillTranslucentRect(graphics, 0, 0, 176, 204, 0x60000000);
            int textY = 5 + lineH;
            if (RacerGame.gameState == STATE_ROUND_STATS) {
                GameData.drawCenteredText(graphics, 0, GameData.strings[51], 88, textY, 0xff0000);
                textY += lineH << 1;
                // Shows the number of levels remaining, 10 minus level: finishing level 3 reports
                // 7.
                GameData.drawCenteredText(graphics, 0, GameData.strings[52] + " " + (10 - RacerGame.level) + " " + GameData.strings[53], 88, textY, 0xff0000);
            }
            if (RacerGame.gameState == STATE_TOTAL_STATS) {
                GameData.drawCenteredText(graphics, 0, GameData.strings[54], 88, textY, 0xff0000);
                textY += lineH << 1;
                GameData.drawCenteredText(graphics, 0, GameData.strings[55], 88, textY, 0xff0000);
            }
            if (RacerGame.gameState == STATE_TIME_OUT) {
                GameData.drawCenteredText(graphics, 0, GameData.strings[56], 88, textY, 0xff0000);
                int textY2 = textY + (lineH << 1);
                GameData.drawCenteredText(graphics, 0, GameData.strings[57], 88, textY2, 0xff0000);
                int textY3 = textY2 + (lineH << 1);
                GameData.drawCenteredText(graphics, 0, GameData.strings[58], 88, textY3, 0xff0000);
                GameData.drawCenteredText(graphics, 0, GameData.strings[59], 88, textY3 + (lineH << 1), 0xff0000);
            }
            // The prompt in strings[9] sits at the bottom left on every stats screen.
            GameData.drawText(graphics, 0, GameData.strings[9], 2, 204 - (lineH + 2), 0xff0000);
        }
        if (GameState.fpsRunning) {
            // Shows the frame rate and the free heap in bytes, on a black box sized to the text.
            String fpsText = "FPS = " + GameState.fpsValue + " - " + Runtime.getRuntime().freeMemory();
            graphics.setClip(0, 0, graphics.getFont().stringWidth(fpsText) + 4, graphics.getFont().getHeight());
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, graphics.getFont().stringWidth(fpsText) + 4, graphics.getFont().getHeight());
            graphics.setColor(0xffffff);
            graphics.drawString(fpsText, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Frees the stage and all round images; racersReset is reset so the next startRound resets
     * the racers, but racerOne and racerTwo themselves are kept.
     */
    protected final static void disposeGame() {
        // releaseStage also clears stageLoaded, so the next startRound reads the stage file again.
        RacerGame.releaseStage();
        RacerGame.frontRacer = null;
        RacerGame.backRacer = null;
        RacerGame.racersReset = false;
        RacerGame.powerupIcon = null;
        RacerGame.tileSheetImage = null;
        RacerGame.hudFrame = null;
        RacerGame.lifeBarIcon = null;
        System.gc();
        RacerGame.cloudImage = null;
        RacerGame.cloudX = null;
        RacerGame.cloudY = null;
        RacerGame.cloudKind = null;
        RacerGame.cloudVisible = null;
        // Actor.finishImage is dropped together with the round images.
        Actor.finishImage = null;
        System.gc();
    }

    /**
     * sprite is an index into spriteTypes and spriteImages, not a type code; those arrays are
     * nulled at round end, so this is only valid while the stage data is loaded.
     */
    protected final static void drawSprite(Graphics graphics, int x, int y, byte sprite, boolean flag) {
        // sprite is a slot, and each case lays out that slot's image by its type code. Most cases
        // centre on x and y. Unlisted codes draw nothing.
        switch (RacerGame.spriteTypes[sprite]) {
            default:
                break;
            case 0:
            case 1:
            case 9:
            case 14:
            case 17:
            case 19:
            case 21:
            case 22:
            case 24:
            case 26:
            case 27:
                int dx = x - (RacerGame.spriteImages[sprite].getWidth() >> 1);
                int dy = y - (RacerGame.spriteImages[sprite].getHeight() >> 1);
                graphics.setClip(dx, dy, RacerGame.spriteImages[sprite].getWidth(), RacerGame.spriteImages[sprite].getHeight());
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, dy, Graphics.TOP | Graphics.LEFT);
                break;
            case 12:
                // Type 12: the image and its mirror sit side by side, meeting at x, under one clip
                // twice the image width.
                dx = x - RacerGame.spriteImages[sprite].getWidth();
                dy = y - (RacerGame.spriteImages[sprite].getHeight() >> 1);
                graphics.setClip(dx, dy, RacerGame.spriteImages[sprite].getWidth() << 1, RacerGame.spriteImages[sprite].getHeight());
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, dy, Graphics.TOP | Graphics.LEFT);
                dx += RacerGame.spriteImages[sprite].getWidth();
                graphics.drawRegion(RacerGame.spriteImages[sprite], 0, 0, RacerGame.spriteImages[sprite].getWidth(), RacerGame.spriteImages[sprite].getHeight(), Sprite.TRANS_MIRROR, dx, dy, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                // Type 3: the right edge sits at x, centred vertically.
                dx = x - RacerGame.spriteImages[sprite].getWidth();
                dy = y - (RacerGame.spriteImages[sprite].getHeight() >> 1);
                graphics.setClip(dx, dy, RacerGame.spriteImages[sprite].getWidth(), RacerGame.spriteImages[sprite].getHeight());
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, dy, Graphics.TOP | Graphics.LEFT);
                break;
            case 13:
                // Type 13: a 37 by 19 body, then two 10 by 4 patches below it at x + 3 and x + 26,
                // taken from image column 37. Frame 1 takes the patch rows from 4 down instead of
                // 0, and -1 shifts the whole sprite by (-9, -19).
                int offA = -37;
                int offB = 0;
                if (RacerGame.laughItemFrame == -1) {
                    x -= 9;
                    y -= 19;
                } else if (RacerGame.laughItemFrame == 1) {
                    offB = -4;
                }
                graphics.setClip(x, y, 37, 19);
                graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                x += 3;
                y += 19;
                graphics.setClip(x, y, 10, 4);
                graphics.drawImage(RacerGame.spriteImages[sprite], x + offA, y + offB, Graphics.TOP | Graphics.LEFT);
                x -= 3;
                x += 26;
                graphics.setClip(x, y, 10, 4);
                graphics.drawImage(RacerGame.spriteImages[sprite], x + offA, y + offB, Graphics.TOP | Graphics.LEFT);
                // laughItemFrame, waveItemFrame and angryItemFrame apply to one draw only and are
                // reset to -1 afterwards, so they must be set just before each drawSprite call.
                RacerGame.laughItemFrame = -1;
                break;
            case 15:
                // Type 15: a 34 by 10 body placed at (x - 17, y - 5). In frame 1, two 3 by 3
                // patches at offsets 6 and 26 on row 6 are covered with image column 34 onward.
                x -= 17;
                y -= 5;
                graphics.setClip(x, y, 34, 10);
                graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                if (RacerGame.waveItemFrame == 1) {
                    graphics.setClip(x + 6, y + 6, 3, 3);
                    graphics.drawImage(RacerGame.spriteImages[sprite], x - 34 + 6, y + 6, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(x + 26, y + 6, 3, 3);
                    graphics.drawImage(RacerGame.spriteImages[sprite], x - 34 + 26, y + 6, Graphics.TOP | Graphics.LEFT);
                }
                RacerGame.waveItemFrame = -1;
                break;
            case 16:
                // Type 16: a 33 by 14 body. Any frame other than -1 adds a 14-pixel slice just
                // left of the body from image column 33 + 14 * frame, so frame 1 uses columns 47
                // to 60.
                if (RacerGame.angryItemFrame == -1) {
                    x -= 8;
                    y -= 7;
                }
                graphics.setClip(x, y, 33, 14);
                graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                if (RacerGame.angryItemFrame == -1)
                    break;
                x -= 14;
                graphics.setClip(x, y, 14, 14);
                dx = x - (33 + 14 * RacerGame.angryItemFrame);
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, y, Graphics.TOP | Graphics.LEFT);
                RacerGame.angryItemFrame = -1;
                break;
            case 18:
                // Type 18 with flag draws from the racerSpriteIndex image. It follows frontRacer's
                // blinkPhase when that racer is in state 6, otherwise backRacer's. Without flag it
                // shows an 11 by 16 piece centred on x and y.
                if (flag) {
                    y -= 31;
                    graphics.setClip(x, y, 23, 34);
                    Actor li = RacerGame.backRacer;
                    if (RacerGame.frontRacer.state == 6)
                        li = RacerGame.frontRacer;
                    switch (li.blinkPhase) {
                        default:
                            break;
                        case 0:
                            x -= 11;
                            graphics.drawImage(RacerGame.spriteImages[RacerGame.racerSpriteIndex], x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            x -= 11;
                            graphics.drawImage(RacerGame.spriteImages[RacerGame.racerSpriteIndex], x - 23, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            // Phases 0 and 1 show image columns 11 to 33 and 34 to 56. Phase 2
                            // mirrors columns 11 to 33.
                            graphics.drawRegion(RacerGame.spriteImages[RacerGame.racerSpriteIndex], 11, 0, 23, 34, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                } else {
                    x -= 5;
                    y -= 8;
                    graphics.setClip(x, y, 11, 16);
                    graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;

            case 20:
                x -= 9;
                y -= 6;
                graphics.setClip(x, y, 19, 13);
                if (flag) {
                    // Four 13-pixel frames stacked vertically, each held for 20 animated draws.
                    RacerGame.frameTicks++;
                    if (RacerGame.frameTicks >= 20) {
                        RacerGame.frameTicks = 0;
                        RacerGame.frameIndex++;
                        if (RacerGame.frameIndex >= 4)
                            RacerGame.frameIndex = 0;
                    }
                    graphics.drawImage(RacerGame.spriteImages[sprite], x, y - RacerGame.frameIndex * 13, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 23:
                x -= 11;
                y -= 8;
                graphics.setClip(x, y, 22, 16);
                if (flag) {
                    // Two 16-pixel frames stacked vertically, switched every 20 animated draws.
                    RacerGame.cycleTicks++;
                    if (RacerGame.cycleTicks >= 20) {
                        RacerGame.cycleTicks = 0;
                        RacerGame.cycleIndex++;
                        if (RacerGame.cycleIndex >= 2)
                            RacerGame.cycleIndex = 0;
                    }
                    if (RacerGame.cycleIndex == 0) {
                        graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                    } else {

                        graphics.drawImage(RacerGame.spriteImages[sprite], x, y - 16, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    break;
                }
                graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 25:
                // Type 25: a clip half the image width, starting a quarter width left of x. flag
                // shifts the image left by half its width, so the right half shows.
                dx = x - (RacerGame.spriteImages[sprite].getWidth() >> 2);
                dy = y - (RacerGame.spriteImages[sprite].getHeight() >> 1);
                graphics.setClip(dx, dy, RacerGame.spriteImages[sprite].getWidth() >> 1,
                        RacerGame.spriteImages[sprite].getHeight());
                if (flag)
                    dx -= RacerGame.spriteImages[sprite].getWidth() >> 1;
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, dy, Graphics.TOP | Graphics.LEFT);
                break;
            case 29:
                // Type 29 with flag draws a 12 by 44 region from column 13, rotated to lie flat in
                // a 44 by 12 clip. Without flag it shows the upright 13 by 44 piece ending 11
                // below y.
                if (flag) {
                    x -= 11;
                    y -= 6;
                    graphics.setClip(x, y, 44, 12);
                    y -= 13;
                    graphics.drawRegion(RacerGame.spriteImages[sprite], 13, 0, 12, 44, Sprite.TRANS_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    x -= 6;
                    y -= 33;
                    graphics.setClip(x, y, 13, 44);
                    graphics.drawImage(RacerGame.spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 30:
                // Type 30 splits the image at row 14. Without flag, rows 0 to 13 are centred on y.
                // With flag, the rows below 14 end at y + 16.
                dx = x - (RacerGame.spriteImages[sprite].getWidth() >> 1);
                if (flag) {
                    y += 16;
                    y -= RacerGame.spriteImages[sprite].getHeight() - 14;
                    graphics.setClip(dx, y, RacerGame.spriteImages[sprite].getWidth(),
                            RacerGame.spriteImages[sprite].getHeight() - 14);
                    y -= 14;
                } else {
                    y -= 7;
                    graphics.setClip(dx, y, RacerGame.spriteImages[sprite].getWidth(), 14);
                }
                graphics.drawImage(RacerGame.spriteImages[sprite], dx, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Shows icon number type from the 32-pixel-wide strip in tileSheetImage. Type 2 shifts the
     * strip 64 pixels left under a 32 by 32 clip at x, y.
     */
    protected final static void drawHudIcon(Graphics graphics, int x, int y, byte type) {
        graphics.setClip(x, y, 32, 32);
        graphics.drawImage(RacerGame.tileSheetImage, x - (type << 5), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the stage file for the level, then derives trackLength and resets the ground values.
     * The ground line starts at y 134.
     */
    private static final void setupStage(int stage) {
        RacerGame.loadStageData(stage);
        RacerGame.trackLength = (short) (RacerGame.tileCols << 4);
        RacerGame.groundLevel = 134;
        RacerGame.groundOffset = 0;
        RacerGame.groundSlopeOffset = 0;
        RacerGame.groundSlopeKind = 0;
        RacerGame.groundSlopeX = 0;
    }

    /**
     * The first file holds, in order: two backdrop names, sky and ground colours, two track image
     * names, two skipped bytes, tile type count, camera bias in tiles, one flag byte per tile
     * type, column marks, sprite types, items, and finally the path of a second file. The second
     * file holds the tile map and more column marks.
     */
    private static final void loadStageData(int stage) {
        try {
            // Level 3 opens "/m3.bin".
            GameData.resourceStream = new DataInputStream(Class.forName("PP")
                    .getResourceAsStream("/m" + stage + ".bin"));
            String nameA = GameData.resourceStream.readUTF();
            String nameB = GameData.resourceStream.readUTF();
            RacerGame.skyColor = GameData.resourceStream.readInt();
            RacerGame.groundColor = GameData.resourceStream.readInt();
            // The backdrop is built only when both names are non-null and non-empty; otherwise
            // backdropImage keeps its current value.
            if (nameA != null && nameB != null && !nameA.equals("") && !nameB.equals(""))
                RacerGame.backdropImage = GameData.loadSplitImage(nameA, nameB);
            System.gc();
            RacerGame.trackImage = GameData.loadSplitImage(
                    GameData.resourceStream.readUTF(), GameData.resourceStream.readUTF());
            System.gc();
            // These two bytes are read and discarded, keeping the stream aligned.
            GameData.resourceStream.readByte();
            GameData.resourceStream.readByte();
            RacerGame.tileTypeCount = GameData.resourceStream.readShort();
            RacerGame.cameraBias = (short) (GameData.resourceStream.readByte() << 4);
            RacerGame.tileTypes = new byte[RacerGame.tileTypeCount];
            RacerGame.scratch = 0;
            while (RacerGame.scratch < RacerGame.tileTypeCount) {
                RacerGame.tileTypes[RacerGame.scratch] = GameData.resourceStream.readByte();
                RacerGame.scratch++;
            }
            System.gc();
            // The mark count is a byte, so a file can give 127 marks at most.
            byte stageMarks = GameData.resourceStream.readByte();
            short idsA[] = new short[stageMarks];
            short valsA[] = new short[stageMarks];
            RacerGame.scratch = 0;
            while (RacerGame.scratch < stageMarks) {
                idsA[RacerGame.scratch] = GameData.resourceStream.readShort();
                valsA[RacerGame.scratch] = GameData.resourceStream.readShort();
                RacerGame.scratch++;
            }
            System.gc();
            RacerGame.spriteCount = GameData.resourceStream.readByte();
            RacerGame.spriteTypes = new byte[RacerGame.spriteCount];
            RacerGame.spriteImages = new Image[RacerGame.spriteCount];
            byte b1 = 0;
            while (b1 < RacerGame.spriteCount) {
                RacerGame.spriteTypes[b1] = GameData.resourceStream.readByte();
                // Each sprite image comes from the path "/" plus its type code, so type 17 loads
                // "/17".
                RacerGame.spriteImages[b1] = GameData.loadImage("/" + RacerGame.spriteTypes[b1]);
                if (RacerGame.spriteTypes[b1] == 17)
                    RacerGame.starIndex = b1;
                if (RacerGame.spriteTypes[b1] == 18)
                    RacerGame.racerSpriteIndex = b1;
                if (RacerGame.spriteTypes[b1] == 26)
                    RacerGame.powerSpriteIndex = b1;
                b1++;
            }
            System.gc();
            RacerGame.itemCount = GameData.resourceStream.readByte();
            RacerGame.itemKinds = new byte[RacerGame.itemCount + 10];
            RacerGame.itemX = new short[RacerGame.itemCount + 10];
            RacerGame.itemY = new byte[RacerGame.itemCount + 10];
            RacerGame.itemActive = new boolean[RacerGame.itemCount + 10];
            RacerGame.itemFlipped = new boolean[RacerGame.itemCount + 10];
            RacerGame.scratch = 0;
            while (RacerGame.scratch < RacerGame.itemCount) {
                RacerGame.itemKinds[RacerGame.scratch] = GameData.resourceStream.readByte();
                RacerGame.itemX[RacerGame.scratch] = GameData.resourceStream.readShort();
                RacerGame.itemY[RacerGame.scratch] = GameData.resourceStream.readByte();
                // Every item in the file starts active and unmirrored.
                RacerGame.itemActive[RacerGame.scratch] = true;
                RacerGame.itemFlipped[RacerGame.scratch] = false;
                RacerGame.scratch++;
            }
            System.gc();
            // The second file's path is read last, and the first stream is closed before the
            // second is opened.
            String pathB = GameData.resourceStream.readUTF();
            GameData.resourceStream.close();
            GameData.resourceStream = null;
            System.gc();
            GameData.resourceStream = new DataInputStream(Class.forName("PP").getResourceAsStream(pathB));
            // tileCols is a short and tileRows a byte. tileMap takes exactly cols times rows
            // bytes.
            RacerGame.tileCols = GameData.resourceStream.readShort();
            RacerGame.tileRows = GameData.resourceStream.readByte();
            int tileCount = RacerGame.tileCols * RacerGame.tileRows;
            RacerGame.tileMap = new byte[tileCount];
            RacerGame.scratch = 0;
            while (RacerGame.scratch < tileCount) {
                RacerGame.tileMap[RacerGame.scratch] = GameData.resourceStream.readByte();
                RacerGame.scratch++;
            }
            System.gc();
            byte stageMarks2 = GameData.resourceStream.readByte();
            short idsB[] = new short[stageMarks2];
            short valsB[] = new short[stageMarks2];
            RacerGame.scratch = 0;
            while (RacerGame.scratch < stageMarks2) {
                idsB[RacerGame.scratch] = GameData.resourceStream.readShort();
                valsB[RacerGame.scratch] = GameData.resourceStream.readShort();
                RacerGame.scratch++;
            }
            System.gc();
            GameData.resourceStream.close();
            GameData.resourceStream = null;
            System.gc();
            // merge the marks of both files per column, keeping only columns with a non-zero mask
            RacerGame.stageCount = (byte) (stageMarks + stageMarks2);
            // Both arrays are sized for the total mark count from the two files, which is enough
            // even if no two marks share a column.
            RacerGame.stageIds = new short[RacerGame.stageCount];
            RacerGame.stageMasks = new short[RacerGame.stageCount];
            byte outIdx = 0;
            for (short s4 = 0; s4 < RacerGame.tileCols; s4++) {
                // For each column, the first matching mark in the second file sets the mask, and
                // the first matching mark in the first file is ORed in. Later duplicates for the
                // same column are ignored.
                short mask = 0;
                RacerGame.scratch = 0;
                while (RacerGame.scratch < stageMarks2) {
                    if (idsB[RacerGame.scratch] == s4) {
                        mask = valsB[RacerGame.scratch];
                        break;
                    }
                    RacerGame.scratch++;
                }
                RacerGame.scratch = 0;
                while (RacerGame.scratch < stageMarks) {
                    if (idsA[RacerGame.scratch] == s4) {
                        mask |= valsA[RacerGame.scratch];
                        break;
                    }
                    RacerGame.scratch++;
                }
                if (mask != 0) {
                    RacerGame.stageIds[outIdx] = s4;
                    RacerGame.stageMasks[outIdx] = mask;
                    outIdx++;
                }
            }
            // The arrays keep their full length; only stageCount marks how many entries are valid.
            RacerGame.stageCount = outIdx;
            System.gc();

        } catch (Throwable e) {
            return;
        }

    }

    /**
     * Drops the stage data and clears stageLoaded. Racer objects, clouds and HUD images are left
     * to disposeGame.
     */
    private static final void releaseStage() {
        RacerGame.backdropImage = null;
        RacerGame.trackImage = null;
        RacerGame.tileTypes = null;
        RacerGame.stageLoaded = false;
        RacerGame.stageIds = null;
        RacerGame.stageMasks = null;
        RacerGame.spriteTypes = null;
        RacerGame.spriteImages = null;
        RacerGame.itemKinds = null;
        RacerGame.itemX = null;
        RacerGame.itemY = null;
        RacerGame.itemActive = null;
        RacerGame.tileMap = null;
        System.gc();
    }

    /**
     * Returns the flag byte of the tile under pixel (x, y). The row is clamped to the map, so y
     * 500 on an 8-row map reads row 7; x is not clamped and must lie on the track.
     */
    protected final static byte tileAt(int x, int y) {
        int row = y / 16;
        if (row >= RacerGame.tileRows) {
            row = RacerGame.tileRows - 1;
        } else if (row < 0) {
            row = 0;
        }
        int tile = RacerGame.tileMap[row * RacerGame.tileCols + x / 16];
        // Mirrored tile values map back to their base type, as in render.
        if (tile >= RacerGame.tileTypeCount)
            tile -= RacerGame.tileTypeCount - 1;
        return RacerGame.tileTypes[tile];
    }

    /**
     * Returns 0 to bound - 1 from the shared generator. bound must be positive.
     */
    protected final static int randomInt(int bound) {
        return randomSource.randomBelow(bound);
    }

    public final int randomBelow(int bound) {
        // Zero or negative bounds throw, so callers such as the cloud Y placement must keep 72
        // minus the cloud image height above zero.
        if (bound <= 0)
            throw new IllegalArgumentException("n must be positive");
        // This test holds only for powers of two. Then the top bits of next(31) are used: bound 2
        // returns the highest of the 31 bits.
        if ((bound & -bound) == bound)
            return (int) ((bound * (long) next(31)) >> 31);
        // Other bounds take next(31) modulo bound, and a draw is rejected when it falls in the
        // last incomplete block of the range. The overflow to a negative value detects that block,
        // which keeps every result equally likely.
        int next1, val;
        do {
            next1 = next(31);
            val = next1 % bound;
        } while (next1 - val + (bound - 1) < 0);
        return val;
    }

}
