/*
 * Runs the game's screens and input on a Canvas. Its own thread repaints an off-screen 176x204
 * buffer, consumes queued keys, and every 80 ms advances RacerGame while the race state (13) is
 * active. A single static state byte selects what paint draws (intro, title loading, fade-in,
 * menus, high scores, help text, round loading, race, name entry) and what processKeys does with
 * the bit flags that keyPressed collects in pressedKeys. Menus are built lazily into activeMenu
 * from item ids that index GameData.strings, and each selection move is staged in the *Tmp fields
 * and applied on a later redraw. Hide and show notifications only set flags, so pausing and music
 * changes happen on the game thread.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameState extends Canvas implements Runnable {
	/**
	 * Graphics of bufferImage, fetched again at the start of every paint.
	 */
	public Graphics bufferGraphics;
	/**
	 * Off-screen frame: paint draws everything here, then copies it to the screen with one
	 * drawImage, so a partly drawn screen is never shown.
	 */
	public Image bufferImage;
	private static PP midlet;
	/**
	 * Time after which run may call RacerGame.updateGame again; each update sets it to 80 ms past
	 * the current time.
	 */
	private static long nextUpdateTime;
	/**
	 * Set whenever a screen must be drawn anew. The menu, help, high score and name screens draw
	 * only while it is true and clear it once settled, so an unchanged screen costs no drawing.
	 */
	private static boolean firstFrame;
	/**
	 * End of the minimum 2 second display of the intro and title screens.
	 */
	private static long splashEndTime;
	private static long frameTime;
	/**
	 * End of the current one-second window in which race updates are counted.
	 */
	protected static long fpsWindowEnd = 0L;
	/**
	 * Race updates counted so far in the current window; copied to fpsValue when the window ends.
	 */
	protected static byte fpsCounter;
	protected static byte fpsValue;
	/**
	 * Toggled by the cheat code 502; when false, run does no counting.
	 */
	protected static boolean fpsRunning;
	/**
	 * Ends the run loop; volatile because quit may set it from another thread.
	 */
	protected volatile boolean stopped = false;
	protected boolean paused = false;
	/**
	 * Set by pauseGame while the canvas is hidden. While set, run skips painting, key handling and
	 * updates, and hideNotify raises no new pause.
	 */
	protected volatile boolean busy = false;
	protected boolean ignorePause;
	/**
	 * Set by hideNotify on the system thread and acted on, then cleared, by run.
	 */
	private static volatile boolean pausePending = false;
	/**
	 * Set by showNotify and handled by run, which clears busy and redraws.
	 */
	private static volatile boolean showPending = false;
	private static boolean fullRedraw = true;
	/**
	 * Percent drawn by drawBar. During title loading it comes from RacerGame.loadStep, where -1
	 * ends that phase and 101 means done; in state 15 a value above 100 switches to the race.
	 */
	private static byte loadProgress = 0;
	/**
	 * Current screen; paint and processKeys switch on it. 13 is the race, 15 loads a round, 17 is
	 * name entry, and 14 and 20 are menus drawn over the race.
	 */
	protected static byte state = 0;
	/**
	 * Bit flags from keyToFlag. keyPressed sets them and whoever consumes a flag clears it;
	 * keyPressed and processKeys are both synchronized on this canvas.
	 */
	private static int pressedKeys = 0;
	/**
	 * Cached background; set to null when screens change so the next screen reloads it and memory
	 * can be freed.
	 */
	private static Image backgroundImg;
	/**
	 * Cached title image, reloaded by drawMenuFrame and drawHelp when null.
	 */
	private static Image titleImg;
	/**
	 * Top edge of the title image; drawTitle places it and drawMenuFrame slides it up during the
	 * fade-in.
	 */
	private static byte titleY;
	/**
	 * Alpha of the overlay in drawMenuFrame; only the alpha bits of the colour are set, so the
	 * overlay is black. Grows by 16 per frame in state 16 and is held at 127 after.
	 */
	private static int fadeAlpha;
	/**
	 * Highlight animation counter in drawMenu: 0 marks a staged move ready to apply, -96 marks an
	 * idle menu.
	 */
	private static int highlightOffset;
	/**
	 * True while a staged move in the *Tmp fields waits to be applied by drawMenu.
	 */
	private static boolean menuMoving = true;
	/**
	 * String index drawn as the menu heading; 0 means no heading on menus outside the race.
	 */
	private static byte menuTitle;
	/**
	 * Item ids of the shown menu, each an index into GameData.strings. drawMenu builds it when
	 * null, and resetMenuState nulls it so the next draw builds the list for the new state.
	 */
	private static byte[] activeMenu;
	/**
	 * Index of the highlighted item in activeMenu.
	 */
	private static byte menuSelection = 0;
	/**
	 * Staged selection written by processKeys and copied into menuSelection by drawMenu once the
	 * move takes effect.
	 */
	private static byte menuSelectionTmp;
	/**
	 * Index of the first item drawn; items above it are scrolled off.
	 */
	private static byte menuScrollTop = 0;
	private static byte menuScrollTopTmp;
	private static byte menuScrollBottom;
	private static byte menuScrollBottomTmp;
	/**
	 * First the full item count, then bottom minus top when a page overflows; processKeys uses it
	 * to place the window when the selection wraps to the last item.
	 */
	private static int visibleItemCount;
	/**
	 * Help text wrapped to 172 px; built by drawHelp when null and released by cleanupTextState.
	 */
	private static String[] textLines;
	/**
	 * First line shown on help or high score screens.
	 */
	private static short textScrollPos;
	/**
	 * Set by the draw when the last line fits on screen; it stops further scrolling down.
	 */
	private static boolean atScrollBottom;
	/**
	 * Makes drawIntro create the music player only once.
	 */
	private static boolean musicLoaded = false;
	/**
	 * Settings toggled from the options menus; saved by GameData.saveSettings after each options
	 * selection.
	 */
	protected static boolean tutorialOn = true;
	protected static boolean musicOn = true;
	protected static boolean soundOn = true;
	protected static boolean hintsOn = true;
	/**
	 * Set by the cheat code 907; new games and level select then go through the racer choice menu
	 * (state 19).
	 */
	protected static boolean racerChoiceUnlocked;
	/**
	 * Saved level; a value above 1 adds the continue item (36) to the main menu and preselects it.
	 * resumeGame starts from this level, savedScore and savedPlayAsPink.
	 */
	protected static byte saveLevel;
	protected static int savedScore;
	protected static boolean savedPlayAsPink;
	/**
	 * Table kept in descending order by the insertion in processKeys; the last entry is the score
	 * to beat.
	 */
	protected static String[] highScoreNames = { "AAA", "BBB", "CCC", "DDD", "EEE" };
	protected static int[] highScores = { 1000, 900, 800, 700, 600 };
	/**
	 * Number of level entries offered in level select; 0 hides the level select item (27).
	 */
	protected static byte levelsReached;
	protected static boolean levelSelect;
	/**
	 * Level, score and racer handed to RacerGame.startRound while state 15 loads a round.
	 */
	private static byte currentLevel;
	private static int currentScore;
	protected static boolean playAsPink;
	/**
	 * Score waiting for a name in state 17.
	 */
	private static int newHighScore;
	/**
	 * Three letters of the name being entered, starting as 'AAA'.
	 */
	private static char[] enteredName = new char[3];
	/**
	 * Slot being edited, kept in 0..2.
	 */
	private static byte nameCharPos = 0;
	private static boolean showCursor = true;
	/**
	 * Next time the edited letter toggles between shown and hidden, every 250 ms.
	 */
	private static long cursorBlinkTime;
	/**
	 * One second after the last letter press, paint moves the cursor to the next slot while
	 * letterTimerOn is set.
	 */
	private static long letterTimerEnd;
	private static boolean letterTimerOn;
	/**
	 * True while the three digits after '#' are being read in the race.
	 */
	private static boolean codePending;
	/**
	 * Which digit comes next: 0 hundreds, 1 tens, 2 units.
	 */
	private static byte codeDigit;
	/**
	 * Sum of the digits typed so far.
	 */
	private static short codeValue;
	/**
	 * Looping background music player; created once by loadMusic.
	 */
	private static Player bgMusic;

	/**
	 * The save fields are reset before GameData.loadSettings runs, so values it sets take
	 * precedence. The thread is started last, after every field run reads has been set.
	 */
	public GameState(PP midlet) {
		this.setFullScreenMode(true);
		GameState.midlet = midlet;
		paused = false;
		stopped = false;
		busy = false;
		state = 1;
		firstFrame = true;
		racerChoiceUnlocked = false;
		saveLevel = 0;
		savedScore = 0;
		savedPlayAsPink = true;
		levelsReached = 0;
		try {
			bufferImage = Image.createImage(176, 204);
		} catch (Exception exception) {
		}
		// When loading reports failure, the defaults just set are written so the next start finds
		// settings.
		if (!GameData.loadSettings()) {
			GameData.saveSettings();
		}
		codePending = false;
		fpsRunning = false;
		fpsCounter = 0;
		// The first race update can come no sooner than 80 ms from now.
		nextUpdateTime = System.currentTimeMillis() + 80;
		Display.getDisplay(GameState.midlet).setCurrent(this);
		new Thread(this).start();
	}

	// Method for freeing resources
	public final void quit() {
		// stopped is set first, so the loop ends and does no more work while assets are being freed.
		stopped = true;
		// State 0 matches no case in paint, so a late repaint only copies the buffer.
		state = 0;
		resetScreen();
		// Frees the race's assets and the round itself.
		RacerGame.unloadAssets();
		RacerGame.disposeGame();
		System.gc();
	}

	/**
	 * Each pass handles at most one pending hide or show and then starts over. Otherwise, while
	 * shown and not busy, it paints synchronously, consumes keys, and in state 13 advances the
	 * race once 80 ms have passed.
	 */
	public final void run() {
		while (!stopped) {
			if (!stopped) {
				// A pause request is served first; continue restarts the pass so stopped is
				// checked again.
				if (pausePending) {
					pauseGame();
					pausePending = false;
					continue;
				}
				// firstFrame makes the current screen redraw completely after the canvas returns.
				if (showPending) {
					clearBusy();
					showPending = false;
					firstFrame = true;
					// The music that pauseGame stopped on hide plays again, if it is on.
					playMusic(0, false);
					continue;
				}
				if (this.isShown()) {
					if (!busy) {
						// serviceRepaints waits until paint has finished, so each frame is
						// complete before keys are processed.
						repaint();
						serviceRepaints();
						processKeys();
						if (state == 13) {
							long timer = System.currentTimeMillis();
							// With one update per 80 ms the race gets at most 12.5 updates per
							// second, whatever the paint rate.
							if (timer > nextUpdateTime) {
								nextUpdateTime = timer + 80;
								// The key flags are taken under the same lock as keyPressed sets them.
								synchronized (this) {
									RacerGame.updateGame();
								}
								// Counts race updates, not paints; at one per 80 ms a full window
								// holds 12 or 13, which becomes fpsValue.
								if (fpsRunning) {
									fpsCounter++;
									long timerEnd = System.currentTimeMillis();
									if (timerEnd >= fpsWindowEnd) {
										fpsValue = fpsCounter;
										fpsCounter = 0;
										fpsWindowEnd = timerEnd + 1000;
									}
								}
							}
						}
					}
					// Both times are read one after the other, so the difference is normally 0 and
					// the pass sleeps about 10 ms, leaving time to other threads.
					long startTime = System.currentTimeMillis();
					frameTime = System.currentTimeMillis();
					if (frameTime - startTime < 40) {
						try {
							Thread.sleep(10 - (frameTime - startTime));
						} catch (Exception exception) {
						}
					}
				}
			}
		}
	}

	/**
	 * Lets run paint and process input again after a pause.
	 */
	protected final void clearBusy() {
		busy = false;
	}

	// Pauses the game when the canvas gets hidden
	protected final void pauseGame() {
		// Skipped while already paused or while midlet.notStarted is set. The music stops, and a
		// race that is counting down or running swaps to the in-race menu (state 14), so on return
		// that menu is shown instead of the live race.
		if (!busy && !midlet.notStarted) {
			busy = true;
			stopMusic(0);
			if (state == 13) {
				switch (RacerGame.gameState) {
				case RacerGame.STATE_RUNNING:
				case RacerGame.STATE_COUNTDOWN:
					state = 14;
					break;
				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * Only raises a flag for run; nothing new is queued while a pause is pending or already in
	 * effect.
	 */
	public final void hideNotify() {
		if (!pausePending && !busy) {
			pausePending = true;
			return;
		}
	}

	/**
	 * Raises a flag for run; repeated calls before run handles it collapse into one.
	 */
	public final void showNotify() {
		if (showPending) {
			return;
		}
		showPending = true;
	}

	/**
	 * Draws the screen for the current state into bufferImage, then copies the buffer to the
	 * screen. Several cases also move state on when their screen is done, so paint drives the
	 * intro, title, fade-in and loading phases.
	 */
	public final void paint(Graphics graphics) {
		bufferGraphics = bufferImage.getGraphics();
		switch (state) {
		case 1:
			// Intro done: the title screen starts with an empty bar.
			if (drawIntro(bufferGraphics)) {
				loadProgress = 0;
				state = 2;
				firstFrame = true;
			}
			break;
		case 2:
			// Title loading done: state 16 fades in the menu background.
			if (drawTitle(bufferGraphics)) {
				state = 16;
				firstFrame = true;
			}
			break;
		case 3:
		case 4:
		case 6:
		case 7:
		case 12:
		case 14:
		case 18:
		case 19:
		case 20:
		case 21:
			// All list menus share drawMenu, which builds its items from state.
			drawMenu(bufferGraphics);
			break;
		case 5:
			drawHighScores(bufferGraphics);
			break;
		case 8:
		case 9:
		case 10:
		case 11:
			drawHelp(bufferGraphics);
			break;
		case 13:
			RacerGame.render(bufferGraphics);
			break;
		case 15: {
			/*
			 * Draw loading screen
			 */
			if (loadProgress > 100) {
				// The test uses the percent returned on the previous frame; once it passes 100,
				// later paints draw the race.
				state = 13;
				System.gc();
			}
			// Called once per frame; its return value is the percent drawn below.
			loadProgress = RacerGame.startRound(currentLevel, currentScore, playAsPink);

			// Clear screen
			bufferGraphics.setColor(-16777216);
			bufferGraphics.fillRect(0, 0, 176, 204);

			// Draw progress bar
			int barY = 98;
			// The bar spans x 2 to 174 at y 98, 8 px high; e.g. 50 percent fills 86 px.
			drawBar(bufferGraphics, 2, barY, 172, 8, -9568091, loadProgress, -1007408);

			// Text top
			int textYOffset = barY - (GameData.glyphHeight + 4);
			// The loading text sits one glyph height plus 4 px above the bar.
			String loadingText = GameData.strings[10] + "...";
			GameData.drawCenteredText(bufferGraphics, 0, loadingText, 88, textYOffset, -1007408);

			// Text bottom
			int infoYOffset = textYOffset + (GameData.glyphHeight + 8 + 8);
			// The info line lands at 98 - (h + 4) + h + 16 = 110 for any glyph height h, just
			// below the bar's bottom at 106. Levels 1 to 10 pick one of four strings; any other
			// level keeps the loading text.
			switch (currentLevel) {
			case 1:
			case 5:
			case 9:
				loadingText = GameData.strings[11];
				break;
			case 2:
			case 6:
				loadingText = GameData.strings[12];
				break;
			case 3:
			case 7:
				loadingText = GameData.strings[14];
				break;
			case 4:
			case 8:
			case 10:
				loadingText = GameData.strings[13];
				break;
			default:
				break;
			}
			GameData.drawCenteredText(bufferGraphics, 0, loadingText, 88, infoYOffset, -1007408);

			// Level progress text
			int levelInfoOffset = infoYOffset + GameData.glyphHeight;
			// Shows the level against the fixed count of 10, e.g. "3/10".
			String progressText = new StringBuffer().append(currentLevel).append("/").append(10).toString();
			GameData.drawCenteredText(bufferGraphics, 0, progressText, 88, levelInfoOffset, -1007408);
			break;
		}
		case 16: {
			// Starting from 0 the overlay needs eight drawn frames (16 each) to pass 127, after
			// which this branch clamps it and leaves the fade-in.
			if (fadeAlpha >= 127) {
				fadeAlpha = 127;
				firstFrame = true;
				menuMoving = false;
				highlightOffset = 0;
				// A language already chosen goes straight to the main menu (state 4).
				if (GameData.selectedLanguage != -1) {
					state = 4;
					break;
				}
				// The language may be forced by the application descriptor
				String overrideLang;
				try {
					// Reads the descriptor attribute; a null result or one of the five codes
					// decides whether the language menu (state 3) is shown.
					overrideLang = midlet.getAppProperty("UNITYFORCELANGUAGE");
				} catch (NullPointerException e) {
					GameData.languageOverride = false;
					overrideLang = null;
				}
				// An unrecognised code leaves selectedLanguage at -1 and also leads to the
				// language menu.
				if (overrideLang == null) {
					GameData.selectedLanguage = -1;
				} else if (overrideLang.equals("EN") || overrideLang.equals("en")) {
					GameData.selectedLanguage = 0;
				} else if (overrideLang.equals("FR") || overrideLang.equals("fr")) {
					GameData.selectedLanguage = 1;
				} else if (overrideLang.equals("IT") || overrideLang.equals("it")) {
					GameData.selectedLanguage = 2;
				} else if (overrideLang.equals("DE") || overrideLang.equals("de")) {
					GameData.selectedLanguage = 3;
				} else if (overrideLang.equals("ES") || overrideLang.equals("es")) {
					GameData.selectedLanguage = 4;
				}
				// A forced language is saved and marked as an override, which drops the language
				// item from the options menu.
				if (GameData.selectedLanguage != -1 && overrideLang != null) {
					GameData.languageOverride = true;
					GameData.loadStrings();
					GameData.saveSettings();
					state = 4;
				} else {
					state = 3;
				}
				break;
			}
			drawMenuFrame(bufferGraphics);
			break;
		}
		case 17:
			// Blink the cursor
			if (System.currentTimeMillis() > cursorBlinkTime) {
				showCursor = !showCursor;
				// Each toggle redraws the name screen, giving a 250 ms blink.
				cursorBlinkTime = System.currentTimeMillis() + 250;
				firstFrame = true;
			}
			// Move on to the next letter after a pause in typing
			if (letterTimerOn && System.currentTimeMillis() > letterTimerEnd) {
				letterTimerOn = false;
				// After the last slot the cursor stays on slot 2.
				nameCharPos++;
				if (nameCharPos > 2) {
					nameCharPos = 2;
				}
			}
			drawNameEntry(bufferGraphics);
			break;
		default:
			break;
		}
		// Copied on every paint, so an unchanged buffer keeps showing the last finished frame.
		graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Maps a key code to its input flag
	private static final int keyToFlag(int keyCode) {
		// Gets the absolute code from keyPressed. Small codes and digits share flags, so code 1
		// and '2' both mean up, and '7' gives KEY_FIRE. Other digits get their own bits, which
		// name entry reads as letter groups. Unknown codes give 0 and add nothing.
		switch (keyCode) {
		case 1:
		case Canvas.KEY_NUM2:
			return RacerGame.KEY_UP;
		case 2:
		case Canvas.KEY_NUM4:
			return RacerGame.KEY_LEFT;
		case 5:
		case Canvas.KEY_NUM6:
			return RacerGame.KEY_RIGHT;
		case 6:
		case Canvas.KEY_NUM8:
			return RacerGame.KEY_DOWN;
		case 20:
		case Canvas.KEY_NUM5:
			return RacerGame.KEY_JUMP;
		case 21:
			return RacerGame.KEY_PAUSE;
		case 22:
			return 8192;
		case 23:
			return 16384;
		case Canvas.KEY_POUND:
			return 2048;
		case Canvas.KEY_STAR:
			return 1024;
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM7:
			return RacerGame.KEY_FIRE;
		case Canvas.KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * Runs on the system event thread. It is synchronized with processKeys and with the race
	 * update in run, so flag changes never interleave with a consumer.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		int action = Math.abs(keyCode);
		// Key code 23 or -23 is dropped entirely.
		if (action == 23) {
			return;
		}
		// Keys are ignored on the intro and title screens (states 1 and 2).
		if (state != 1 && state != 2) {
			// Three-digit cheat code typed in during the race
			if (state == 13 && codePending) {
				// Keys other than 0 to 9 count as digit 0 and still use up a place.
				int digitValue = 0;
				switch (action) {
				case Canvas.KEY_NUM0:
					digitValue = 0;
					break;
				case Canvas.KEY_NUM1:
					digitValue = 1;
					break;
				case Canvas.KEY_NUM2:
					digitValue = 2;
					break;
				case Canvas.KEY_NUM3:
					digitValue = 3;
					break;
				case Canvas.KEY_NUM4:
					digitValue = 4;
					break;
				case Canvas.KEY_NUM5:
					digitValue = 5;
					break;
				case Canvas.KEY_NUM6:
					digitValue = 6;
					break;
				case Canvas.KEY_NUM7:
					digitValue = 7;
					break;
				case Canvas.KEY_NUM8:
					digitValue = 8;
					break;
				case Canvas.KEY_NUM9:
					digitValue = 9;
					break;
				default:
					break;
				}
				// Digits fill hundreds, tens and units; e.g. 5, 0, 2 give 500 + 0 + 2 = 502.
				switch (codeDigit) {
				case 0:
					codeValue += digitValue * 100;
					codeDigit++;
					break;
				case 1:
					codeValue += digitValue * 10;
					codeDigit++;
					break;
				case 2:
					codeValue += digitValue;
					codePending = false;
					// 502 turns the per-second frame counter on or off. 233 moves to the next
					// level or ends the round, depending on RacerGame.level. 907 sets
					// racerChoiceUnlocked, which adds the racer-choice screen (state 19).
					if (codeValue == 502) {
						fpsRunning = !fpsRunning;
						if (fpsRunning) {
							fpsCounter = 0;
							fpsWindowEnd = System.currentTimeMillis() + 1000;
						}
						break;
					}
					if (codeValue == 233) {
						if (RacerGame.level < 10) {
							// The current race score carries into the next level.
							nextLevel(RacerGame.score);
							break;
						}
						if (RacerGame.level == 10) {
							RacerGame.endRound();
						}
						break;
					}
					if (codeValue == 907) {
						racerChoiceUnlocked = true;
					}
					break;
				default:
					break;
				}
			}
			// This runs after the code digits above, so in the race each code digit also
			// reaches the game as an ordinary key.
			pressedKeys |= keyToFlag(action);

			// In the race, flags go to RacerGame.pendingFlags at once, because processKeys returns
			// early in state 13. Of each opposite pair only one passes per call; e.g. with LEFT
			// and RIGHT both set, LEFT goes on and RIGHT stays in pressedKeys.
			if (state == 13) {
				if ((pressedKeys & RacerGame.KEY_LEFT) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_LEFT;
					pressedKeys &= ~RacerGame.KEY_LEFT;
				} else if ((pressedKeys & RacerGame.KEY_RIGHT) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_RIGHT;
					pressedKeys &= ~RacerGame.KEY_RIGHT;
				}
				if ((pressedKeys & RacerGame.KEY_UP) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_UP;
					pressedKeys &= ~RacerGame.KEY_UP;
				} else if ((pressedKeys & RacerGame.KEY_DOWN) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_DOWN;
					pressedKeys &= ~RacerGame.KEY_DOWN;
				}
				if ((pressedKeys & RacerGame.KEY_FIRE) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_FIRE;
					pressedKeys &= ~RacerGame.KEY_FIRE;
				} else if ((pressedKeys & 0x200) != 0) {
					// Keys '7' and '9' both reach the game as KEY_FIRE.
					RacerGame.pendingFlags |= RacerGame.KEY_FIRE;
					pressedKeys &= ~0x200;
				}
				if ((pressedKeys & RacerGame.KEY_JUMP) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_JUMP;
					pressedKeys &= ~RacerGame.KEY_JUMP;
				} else if ((pressedKeys & 0x4000) != 0) {
					RacerGame.pendingFlags |= RacerGame.KEY_JUMP;
					pressedKeys &= ~RacerGame.KEY_JUMP;
				}
				// On a stats or time-out screen the pause flag is passed to the game; while
				// counting down or running it opens the in-race menu instead.
				if ((pressedKeys & RacerGame.KEY_PAUSE) != 0) {
					if (RacerGame.gameState == RacerGame.STATE_TOTAL_STATS || RacerGame.gameState == RacerGame.STATE_ROUND_STATS || RacerGame.gameState == RacerGame.STATE_TIME_OUT) {
						RacerGame.pendingFlags |= RacerGame.KEY_PAUSE;
					} else if (RacerGame.gameState == RacerGame.STATE_RUNNING || RacerGame.gameState == RacerGame.STATE_COUNTDOWN) {
						state = 14;
						playMusic(0, false);
					}
					pressedKeys &= ~RacerGame.KEY_PAUSE;
					return;
				}
				// '#' starts the three-digit code. The next three keys are read as digits.
				if ((pressedKeys & 0x800) != 0) {
					codePending = true;
					codeDigit = 0;
					codeValue = 0;
					pressedKeys &= ~0x800;
					return;
				}
				// '*' toggles tutorialOn during the race.
				if ((pressedKeys & 0x400) != 0) {
					tutorialOn = !tutorialOn;
					pressedKeys &= ~0x400;
				}
			}
			// Flags gathered outside state 13 stay set until processKeys consumes them on the game
			// thread.
			return;
		}
	}

	/**
	 * Releases are ignored; each press is a one-shot flag.
	 */
	protected final void keyReleased(int keyCode) {
	}

	/**
	 * Called by run after each paint. Each call handles at most one key group in a fixed order
	 * (name entry keys, up, down, select), clears the bits it used and sets firstFrame so the
	 * screen redraws. Bits no branch uses are left as they are.
	 */
	private final synchronized void processKeys() {
		if (pressedKeys == 0) {
			return;
		}
		if (state != 1 && state != 2) {
			// Race keys were already passed on by keyPressed.
			if (state == 13) {
				return;
			}
			if (state == 17) {
				// Multi-tap letter entry for the high score name
				if ((pressedKeys & 4) != 0) {
					// Each letter key cycles within its group: from 'A', three presses give B, C
					// and A again, and a letter from another group restarts at the group's first
					// letter. Each press restarts the one-second timer after which paint moves to
					// the next slot.
					if (enteredName[nameCharPos] == 'A') {
						enteredName[nameCharPos] = 'B';
					} else if (enteredName[nameCharPos] == 'B') {
						enteredName[nameCharPos] = 'C';
					} else {
						enteredName[nameCharPos] = 'A';
					}
					pressedKeys &= ~4;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 8) != 0) {
					if (enteredName[nameCharPos] == 'D') {
						enteredName[nameCharPos] = 'E';
					} else if (enteredName[nameCharPos] == 'E') {
						enteredName[nameCharPos] = 'F';
					} else {
						enteredName[nameCharPos] = 'D';
					}
					pressedKeys &= ~8;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x10) != 0) {
					if (enteredName[nameCharPos] == 'G') {
						enteredName[nameCharPos] = 'H';
					} else if (enteredName[nameCharPos] == 'H') {
						enteredName[nameCharPos] = 'I';
					} else {
						enteredName[nameCharPos] = 'G';
					}
					pressedKeys &= ~0x10;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x20) != 0) {
					if (enteredName[nameCharPos] == 'J') {
						enteredName[nameCharPos] = 'K';
					} else if (enteredName[nameCharPos] == 'K') {
						enteredName[nameCharPos] = 'L';
					} else {
						enteredName[nameCharPos] = 'J';
					}
					pressedKeys &= ~0x20;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x40) != 0) {
					if (enteredName[nameCharPos] == 'M') {
						enteredName[nameCharPos] = 'N';
					} else if (enteredName[nameCharPos] == 'N') {
						enteredName[nameCharPos] = 'O';
					} else {
						enteredName[nameCharPos] = 'M';
					}
					pressedKeys &= ~0x40;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x80) != 0) {
					if (enteredName[nameCharPos] == 'P') {
						enteredName[nameCharPos] = 'Q';
					} else if (enteredName[nameCharPos] == 'Q') {
						enteredName[nameCharPos] = 'R';
					} else if (enteredName[nameCharPos] == 'R') {
						enteredName[nameCharPos] = 'S';
					} else {
						enteredName[nameCharPos] = 'P';
					}
					pressedKeys &= ~0x80;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x100) != 0) {
					if (enteredName[nameCharPos] == 'T') {
						enteredName[nameCharPos] = 'U';
					} else if (enteredName[nameCharPos] == 'U') {
						enteredName[nameCharPos] = 'V';
					} else {
						enteredName[nameCharPos] = 'T';
					}
					pressedKeys &= ~0x100;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x200) != 0) {
					if (enteredName[nameCharPos] == 'W') {
						enteredName[nameCharPos] = 'X';
					} else if (enteredName[nameCharPos] == 'X') {
						enteredName[nameCharPos] = 'Y';
					} else if (enteredName[nameCharPos] == 'Y') {
						enteredName[nameCharPos] = 'Z';
					} else {
						enteredName[nameCharPos] = 'W';
					}
					pressedKeys &= ~0x200;
					letterTimerEnd = System.currentTimeMillis() + 1000;
					letterTimerOn = true;
				} else if ((pressedKeys & 0x1000) != 0) {
					// On the last slot the name is taken; on earlier slots the cursor moves right.
					if (nameCharPos == 2) {
						// The new score replaces the lowest entry only if it beats it, as gameOver
						// already checked.
						if (newHighScore > highScores[highScores.length - 1]) {
							highScores[highScores.length - 1] = newHighScore;
							highScoreNames[highScores.length - 1] = new StringBuffer().append(enteredName[0]).append(enteredName[1]).append(
									enteredName[2]).toString();
						}
						// Sort the list
						int idx = highScores.length - 1;
						// One pass moves the new last entry up while it beats the one above,
						// keeping descending order; a tie stays below the older score. E.g. 850
						// into 1000, 900, 800, 700, 600 ends at index 2.
						while (idx > 0 && highScores[idx] > highScores[idx - 1]) {
							String swapName = highScoreNames[idx - 1];
							int swapScore = highScores[idx - 1];
							highScoreNames[idx - 1] = highScoreNames[idx];
							highScores[idx - 1] = highScores[idx];
							highScoreNames[idx] = swapName;
							highScores[idx] = swapScore;
							idx--;
						}
						System.gc();
						GameData.saveSettings();
						playMusic(0, false);
						// The updated table is shown from its first row.
						state = 5;
						textScrollPos = 0;
					} else {
						nameCharPos++;
					}
					// Moving by hand ends the letter timer, so it cannot move the cursor on again.
					letterTimerOn = false;
					pressedKeys &= ~0x1000;
				} else if ((pressedKeys & 0x2000) != 0) {
					// Moves back one slot, never past the first.
					if (nameCharPos != 0) {
						nameCharPos--;
					}
					letterTimerOn = false;
					pressedKeys &= ~0x2000;
				}
				// Any key in name entry redraws, even one that changed nothing.
				firstFrame = true;
				return;
			}
			// On a menu, up only stages the move; drawMenu applies it on the next redraw. From the
			// first item it wraps to the last, with the window top at last index minus
			// visibleItemCount; e.g. 12 items and 7 give 11 - 7 = 4.
			if ((pressedKeys & RacerGame.KEY_UP) != 0) {
				switch (state) {
				case 3:
				case 4:
				case 6:
				case 7:
				case 12:
				case 14:
				case 18:
				case 19:
				case 20:
				case 21:
					menuSelectionTmp = menuSelection;
					menuScrollTopTmp = menuScrollTop;
					if (menuSelectionTmp > 0) {
						menuSelectionTmp--;
						// Scrolls one item when the new selection is above the window.
						if (menuSelectionTmp < menuScrollTopTmp) {
							menuScrollTopTmp--;
						}
					} else {
						menuSelectionTmp = (byte) (activeMenu.length - 1);
						menuScrollTopTmp = (byte) (menuSelectionTmp - visibleItemCount);
						if (menuScrollTopTmp < 0) {
							menuScrollTopTmp = 0;
						}
					}
					menuMoving = true;
					break;
				case 5:
				case 8:
				case 9:
				case 10:
				case 11:
					// On text and high score screens up moves one line back, stopping at 0.
					if (textScrollPos > 0) {
						textScrollPos--;
					}
					break;
				default:
					break;
				}
				pressedKeys &= ~RacerGame.KEY_UP;
				firstFrame = true;
				return;
			}
			// Down wraps from the last item to the first and resets the window to the top;
			// otherwise it scrolls one item when the selection passes menuScrollBottom.
			if ((pressedKeys & RacerGame.KEY_DOWN) != 0) {
				switch (state) {
				case 3:
				case 4:
				case 6:
				case 7:
				case 12:
				case 14:
				case 18:
				case 19:
				case 20:
				case 21:
					menuSelectionTmp = menuSelection;
					menuScrollTopTmp = menuScrollTop;
					menuScrollBottomTmp = menuScrollBottom;
					if (menuSelectionTmp < activeMenu.length - 1) {
						menuSelectionTmp++;
						if (menuSelectionTmp > menuScrollBottomTmp) {
							menuScrollTopTmp++;
						}
					} else {
						menuSelectionTmp = 0;
						menuScrollTopTmp = 0;
						menuScrollBottomTmp = (byte) (menuScrollTopTmp + visibleItemCount);
					}
					menuMoving = true;
					break;
				case 5:
					// Stops when the last row is already on screen or at the last entry.
					if (!atScrollBottom && textScrollPos < highScoreNames.length - 1) {
						textScrollPos++;
					}
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					if (!atScrollBottom && textScrollPos < textLines.length - 1) {
						textScrollPos++;
					}
					break;
				default:
					break;
				}
				pressedKeys &= ~RacerGame.KEY_DOWN;
				firstFrame = true;
				return;
			}
			// Any bit in 0x5020 counts as select; the handlers below act on the highlighted item's
			// id.
			if ((pressedKeys & 0x5020) != 0) {
				idle(11, false);
				byte menuAction = -1;
				byte pickedLevel = -1;
				// The item is read before the state changes below. For level select, pickedLevel
				// turns list position 0 into level 1.
				if (activeMenu != null) {
					// menuSelection indexes activeMenu; in state 21 it also gives the level.
					menuAction = activeMenu[menuSelection];
					if (state == 21) {
						pickedLevel = (byte) (menuSelection + 1);
					}
				}
				switch (state) {
				// The old strings are dropped, the chosen language is set, and strings for it are
				// loaded and saved.
				case 3:
					resetMenuState();
					GameData.unloadStrings();
					switch (menuAction) {
					case 22:
						GameData.selectedLanguage = 0;
						break;
					case 23:
						GameData.selectedLanguage = 1;
						break;
					case 24:
						GameData.selectedLanguage = 2;
						break;
					case 25:
						GameData.selectedLanguage = 3;
						break;
					case 26:
						GameData.selectedLanguage = 4;
						break;
					default:
						break;
					}
					GameData.loadStrings();
					GameData.saveSettings();
					state = 4;
					break;
				case 4:
					resetMenuState();
					switch (menuAction) {
					case 6:
						state = 12;
						break;
					// Level select starts with the pink racer and goes through racer choice only
					// when unlocked.
					case 27:
						levelSelect = true;
						playAsPink = true;
						if (racerChoiceUnlocked) {
							state = 19;
							break;
						}
						state = 21;
						break;
					case 28:
						state = 5;
						textScrollPos = 0;
						break;
					case 29:
						state = 6;
						break;
					case 30:
						state = 7;
						break;
					case 33:
						state = 11;
						textScrollPos = 0;
						break;
					case 35:
						// Without a save a new game starts at once (or via racer choice); with
						// one, a two-item menu (state 18) comes first, where item 18 goes on and
						// 19 returns to the main menu.
						if (saveLevel == 0) {
							playAsPink = true;
							if (racerChoiceUnlocked) {
								state = 19;
								break;
							}
							initNewGame();
							break;
						}
						state = 18;
						break;
					case 36:
						// Continue starts the saved level with its score and racer.
						resumeGame();
						break;
					default:
						break;
					}
					break;
				case 5:
					resetMenuState();
					state = 4;
					break;
				case 6:
				case 14:
					switch (menuAction) {
					// Item 1, listed only in the in-race menu, clears menu state and returns to
					// the race as it was.
					case 1:
						resetScreen();
						state = 13;
						break;
					case 2:
						tutorialOn = !tutorialOn;
						break;
					case 3:
						musicOn = !musicOn;
						if (musicOn) {
							playMusic(0, false);
							break;
						}
						stopMusic(0);
						break;
					case 4:
						soundOn = !soundOn;
						break;
					case 5:
						hintsOn = !hintsOn;
						break;
					// Item 6 opens the two-item quit-race menu (state 20).
					case 6:
						resetMenuState();
						state = 20;
						break;
					// The language item reopens the language menu.
					case 21:
						resetMenuState();
						state = 3;
						break;
					case 34:
						resetMenuState();
						state = 4;
						break;
					default:
						break;
					}
					// Settings are written after every selection here, even one that only leaves
					// the menu.
					GameData.saveSettings();
					break;
				case 7:
					resetMenuState();
					switch (menuAction) {
					case 5:
						state = 10;
						break;
					case 31:
						state = 8;
						break;
					case 32:
						state = 9;
						break;
					case 34:
						state = 4;
						break;
					default:
						break;
					}
					break;
				case 8:
				case 9:
				case 10:
					cleanupTextState();
					state = 7;
					break;
				case 11:
					cleanupTextState();
					state = 4;
					break;
				case 12:
					resetMenuState();
					switch (menuAction) {
					case 18:
						// Quitting stops music, frees the race and ends the loop before the MIDlet
						// is destroyed; any failure is ignored.
						try {
							stopMusic(0);
							quit();
							midlet.destroyApp(true);
						} catch (Throwable e) {
						}
						break;
					case 19:
						state = 4;
						break;
					default:
						break;
					}
					break;
				case 18:
					resetMenuState();
					switch (menuAction) {
					case 18:
						if (racerChoiceUnlocked) {
							state = 19;
							break;
						}
						playAsPink = true;
						initNewGame();
						break;
					case 19:
						state = 4;
						break;
					default:
						break;
					}
					break;
				case 19:
					resetMenuState();
					// Items 60 and 61 set the racer. Any item but 34 then continues: to level
					// select when it came from there, otherwise to a new game.
					switch (menuAction) {
					case 34:
						levelSelect = false;
						state = 4;
						break;
					case 60:
						playAsPink = true;
						break;
					case 61:
						playAsPink = false;
						break;
					default:
						break;
					}
					if (menuAction != 34) {
						if (levelSelect) {
							state = 21;
						} else {
							initNewGame();
						}
					}
					break;
				case 20:
					resetMenuState();
					// Item 18 ends the race and returns to the main menu; item 19 goes back to the
					// in-race menu.
					switch (menuAction) {
					case 18:
						try {
							RacerGame.disposeGame();
							state = 4;
						} catch (Throwable e) {
						}
						break;
					case 19:
						state = 14;
						break;
					default:
						break;
					}
					break;
				case 21:
					resetMenuState();
					switch (menuAction) {
					case 15:
						// pickedLevel is the list position plus 1, so the first entry starts level
						// 1 with score 0.
						currentLevel = pickedLevel;
						currentScore = 0;
						loadLevel();
						break;
					case 34:
						resetMenuState();
						levelSelect = false;
						state = 4;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// Only the select bits are cleared; the screen redraws for the new state.
				pressedKeys &= ~0x5020;
				firstFrame = true;
				return;
			}
			return;
		}
	}

	/**
	 * Drops menu and help state and the cached background, so the next screen loads what it needs.
	 */
	private static final void resetScreen() {
		resetMenuState();
		cleanupTextState();
		backgroundImg = null;
		System.gc();
	}

	protected static final void loadMusic() {
		System.gc();
		try {
			// The MIDI theme is loaded through the class PP's resources.
			InputStream is = Class.forName("PP").getResourceAsStream("/theme.mid");
			bgMusic = Manager.createPlayer(is, "audio/midi");
			// A loop count of -1 repeats the theme without end. Any failure leaves bgMusic unset;
			// playMusic and stopMusic then do nothing, as they catch every Throwable.
			bgMusic.setLoopCount(-1);
			bgMusic.addPlayerListener(midlet);
			return;
		} catch (Throwable exception) {
			return;
		}
	}

	protected static final void idle(int idx, boolean type) {
	}

	protected static final void playMusic(int sound, boolean secret) {
		// Only sound 0 is handled, and only when music is on. A REALIZED player, as stopMusic
		// leaves it, is prefetched before start.
		if (musicOn && sound == 0) {
			try {
				if (bgMusic.getState() == Player.REALIZED) {
					bgMusic.prefetch();
				}
				bgMusic.start();
				return;
			} catch (Throwable exception) {
				return;
			}
		}
	}

	protected static final void stopMusic(int sound) {
		// deallocate frees the player's prefetched resources, so the next playMusic prefetches
		// again.
		if (sound == 0) {
			try {
				bgMusic.stop();
				bgMusic.deallocate();
				return;
			} catch (Throwable exception) {
				return;
			}
		}
	}

	protected static final void onIdle() {
	}

	/**
	 * Clears the saved level and writes settings before level 1 starts with score 0.
	 */
	protected static final void initNewGame() {
		saveLevel = 0;
		GameData.saveSettings();
		currentLevel = 1;
		currentScore = 0;
		loadLevel();
	}

	/**
	 * The saved level, score and racer become the round to load.
	 */
	protected static final void resumeGame() {
		currentLevel = saveLevel;
		currentScore = savedScore;
		playAsPink = savedPlayAsPink;
		loadLevel();
	}

	/**
	 * Frees the finished round before loading the next level with the carried score.
	 */
	protected static final void nextLevel(int score) {
		RacerGame.disposeGame();
		currentLevel++;
		currentScore = score;
		loadLevel();
	}

	/**
	 * Frees the menu images and switches to state 15, where paint calls RacerGame.startRound each
	 * frame until the percent passes 100.
	 */
	protected static final void loadLevel() {
		backgroundImg = null;
		titleImg = null;
		System.gc();
		resetScreen();
		loadProgress = 0;
		state = 15;
		System.gc();
	}

	protected static final void gameOver(int score, boolean lost) {
		RacerGame.disposeGame();
		firstFrame = true;
		state = 4;
		// Only a score above the lowest entry opens name entry: with the default table 601 does,
		// 600 does not. Otherwise the main menu returns with music.
		if (score > highScores[highScores.length - 1]) {
			newHighScore = score;
			enteredName = new char[3];
			enteredName[0] = 'A';
			enteredName[1] = 'A';
			enteredName[2] = 'A';
			nameCharPos = 0;
			letterTimerOn = false;
			cursorBlinkTime = System.currentTimeMillis() + 250;
			state = 17;
			return;
		}
		playMusic(0, false);
	}

	// ====== RENDERING ======
	private static final boolean drawIntro(Graphics graphics) {
		// The /H image is drawn once. Later calls create the music player, which happens after the
		// image is on screen, and return true once 2 seconds have passed, starting the music.
		if (firstFrame) {
			graphics.setClip(0, 0, 176, 204);

			// Clear screen
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 176, 204);

			// Draw logo image
			backgroundImg = GameData.loadImage("/H");
			graphics.drawImage(backgroundImg, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			backgroundImg = null;
			System.gc();

			firstFrame = false;
			splashEndTime = System.currentTimeMillis() + 2000;
		} else {
			Thread.yield();

			if (!musicLoaded) {
				loadMusic();
				musicLoaded = true;
			}
			if (splashEndTime < System.currentTimeMillis()) {
				if (musicLoaded) {
					playMusic(0, false);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The first call draws the background, the /C image 8 px above the bottom, an empty bar and
	 * the /L title. Later calls step RacerGame.loadStep and redraw only the bar.
	 */
	private final boolean drawTitle(Graphics graphics) {
		if (firstFrame) {
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 176, 204);

			backgroundImg = GameData.loadImage("/K");
			graphics.drawImage(backgroundImg, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

			titleImg = GameData.loadImage("/C");
			graphics.drawImage(titleImg, 88, 204 - (8 + titleImg.getHeight()), Graphics.HCENTER | Graphics.TOP);
			titleImg = null;
			System.gc();

			// Draw progress bar
			drawBar(graphics, 0, 196, 176, 8, -9568091, loadProgress, -1007408);

			// Draw game title image
			titleImg = GameData.loadImage("/L");
			// (204 - h) / 2 is the top edge of the centred background of height h, so the title
			// starts 11 px below it.
			titleY = (byte) ((204 - backgroundImg.getHeight() >> 1) + 11);
			graphics.drawImage(titleImg, 88, titleY, Graphics.HCENTER | Graphics.TOP);

			firstFrame = false;
			splashEndTime = System.currentTimeMillis() + 2000;

			System.gc();
		} else {
			drawBar(graphics, 0, 196, 176, 8, -9568091, loadProgress, -1007408);

			// Calculate current progress
			loadProgress = RacerGame.loadStep();
			// When loadStep returns -1, the font is loaded the first time and the bar shows 100. A
			// later -1 with the font loaded gives 101, which ends the title screen once the 2
			// seconds are over.
			if (loadProgress == -1) {
				if (!GameData.fontLoaded) {
					GameData.loadFont();
					loadProgress = 100;
				} else {
					loadProgress = 101;
				}
			}

			// Handle progress completion
			if (loadProgress == 101 && splashEndTime < System.currentTimeMillis()) {
				// Both loading done and the minimum display time are needed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws background, fade overlay and title, and returns the y just below the title, where
	 * callers start their content.
	 */
	private static final int drawMenuFrame(Graphics graphics) {
		// Background
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 176, 204);

		if (backgroundImg == null) {
			backgroundImg = GameData.loadImage("/K");
		}
		graphics.drawImage(backgroundImg, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

		// Fade in while the title moves up
		if (state == 16) {
			// During the fade-in the title rises 5 px per frame until it is 27 px above the
			// background's top edge. From its start 11 px below that edge it travels 38 px,
			// reaching the limit on the eighth frame.
			fadeAlpha += 16;
			titleY -= 5;
			if (titleY <= (204 - backgroundImg.getHeight() >> 1) - 27) {
				titleY = (byte) ((204 - backgroundImg.getHeight() >> 1) - 27);
			}
		}

		// Apply fade
		fillTranslucentRect(graphics, 0, 0, 176, 204, fadeAlpha << 24);

		if (titleImg == null) {
			titleImg = GameData.loadImage("/L");
		}

		graphics.drawImage(titleImg, 88, titleY, Graphics.HCENTER | Graphics.TOP);

		return titleY + titleImg.getHeight();
	}

	/**
	 * A full 176x204 rectangle needs an array of 35,904 ints on every call.
	 */
	protected static final void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color) {
		// The colour as a translucent image, so drawing it blends its alpha over the rectangle.
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = color;
		}
		graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Builds the item list for the current state when activeMenu is null. Then, while firstFrame
	 * is set, it draws the frame, the items from menuScrollTop down to the info bar, the highlight
	 * and the scroll arrows.
	 */
	private static final void drawMenu(Graphics graphics) {
		// Strings are loaded on demand when none are loaded.
		if (GameData.stringCount == 0) {
			GameData.loadStrings();
		}
		int fontId = 0;
		int rowOffset = 0;
		if (activeMenu == null) {
			// Built in a 20-slot scratch array, then trimmed, so activeMenu.length is the item
			// count.
			activeMenu = new byte[20];
			int menuItemCount = 0;
			switch (state) {
			case 3:
				activeMenu[menuItemCount++] = 22;
				activeMenu[menuItemCount++] = 23;
				activeMenu[menuItemCount++] = 24;
				activeMenu[menuItemCount++] = 25;
				activeMenu[menuItemCount++] = 26;
				break;
			case 4:
				levelSelect = false;
				activeMenu[menuItemCount++] = 35;
				// Continue follows new game at index 1, and that index is preselected.
				if (saveLevel > 1) {
					activeMenu[menuItemCount++] = 36;
				}
				if (levelsReached > 0) {
					activeMenu[menuItemCount++] = 27;
				}
				activeMenu[menuItemCount++] = 28;
				activeMenu[menuItemCount++] = 29;
				activeMenu[menuItemCount++] = 30;
				activeMenu[menuItemCount++] = 33;
				activeMenu[menuItemCount++] = 6;
				if (saveLevel > 1) {
					menuSelection = 1;
				}
				break;
			case 6:
				activeMenu[menuItemCount++] = 3;
				activeMenu[menuItemCount++] = 5;
				if (!GameData.languageOverride) {
					activeMenu[menuItemCount++] = 21;
				}
				activeMenu[menuItemCount++] = 34;
				break;
			case 7:
				activeMenu[menuItemCount++] = 31;
				activeMenu[menuItemCount++] = 32;
				activeMenu[menuItemCount++] = 5;
				activeMenu[menuItemCount++] = 34;
				break;
			case 12:
			case 18:
			case 20:
				// These three states share the two-item menu with heading 17.
				menuTitle = 17;
				activeMenu[menuItemCount++] = 18;
				activeMenu[menuItemCount++] = 19;
				break;
			case 14:
				menuTitle = 0;
				activeMenu[menuItemCount++] = 1;
				activeMenu[menuItemCount++] = 3;
				activeMenu[menuItemCount++] = 5;
				activeMenu[menuItemCount++] = 6;
				break;
			case 19:
				activeMenu[menuItemCount++] = 60;
				activeMenu[menuItemCount++] = 61;
				activeMenu[menuItemCount++] = 34;
				break;
			case 21:
				// Level select lists at most 10 levels, even if levelsReached is higher.
				for (int j = 0; j < levelsReached && j < 10; j++) {
					activeMenu[menuItemCount++] = 15;
				}
				activeMenu[menuItemCount++] = 34;
				break;
			default:
				break;
			}
			byte[] oldMenu = activeMenu;
			activeMenu = new byte[menuItemCount];
			System.arraycopy(oldMenu, 0, activeMenu, 0, menuItemCount);
			oldMenu = null;
			visibleItemCount = activeMenu.length;
		}
		// Selection moves and the highlight animation happen only in this redraw block.
		if (firstFrame) {
			menuScrollBottom = -1;
			byte lineHeight;
			int menuYPos;
			// Other menus sit below the title from drawMenuFrame. Menus 14 and 20 draw the race
			// first, put the heading at y 29 and start items two lines below.
			if (state != 14 && state != 20) {
				lineHeight = GameData.glyphHeight;
				menuYPos = drawMenuFrame(graphics) + 1;
				if (menuTitle != 0) {
					GameData.drawCenteredText(graphics, 0, GameData.strings[menuTitle], 88, menuYPos, -1007408);
					menuYPos += lineHeight + 4;
				}
			} else {
				// In-game menus are drawn over the race
				RacerGame.render(graphics);
				graphics.setClip(0, 0, 176, 204);
				int headerY = 29;
				GameData.drawCenteredText(graphics, fontId, GameData.strings[menuTitle], 88, headerY, 16711680);
				lineHeight = GameData.glyphHeight;
				menuYPos = headerY + (lineHeight << 1);
			}

			// The info bar is one glyph height plus 2 px above the bottom edge.
			int infoBarYPos = 204 - (lineHeight + 2);
			GameData.drawText(graphics, fontId, GameData.strings[9], 2, infoBarYPos, 16711680);
			infoBarYPos--;
			// Items are drawn from the window top until the next one would reach the info bar.
			for (byte itemIndex = menuScrollTop; itemIndex < activeMenu.length; itemIndex++) {
				String displayString = GameData.strings[activeMenu[itemIndex]];
				// The music item is matched by its text and gets strings[7] or strings[8] appended
				// according to musicOn.
				if (displayString.equals(GameData.strings[3])) {
					if (musicOn) {
						displayString = new StringBuffer().append(displayString).append(" ").append(GameData.strings[7]).toString();
					} else {
						displayString = new StringBuffer().append(displayString).append(" ").append(GameData.strings[8]).toString();
					}
				} else if ((state == 14 || state == 6) && displayString.equals(GameData.strings[5])) {
					if (hintsOn) {
						displayString = new StringBuffer().append(displayString).append(" ").append(GameData.strings[7]).toString();
					} else {
						displayString = new StringBuffer().append(displayString).append(" ").append(GameData.strings[8]).toString();
					}
				} else if (state == 21 && displayString.equals(GameData.strings[15])) {
					// Level entries are numbered by their place in the list, so the first entry is
					// level 1. This matches the pickedLevel worked out on select.
					int globalIndex = menuScrollTop + 1 + (itemIndex - menuScrollTop);
					if (globalIndex <= 10) {
						displayString = new StringBuffer().append(displayString).append(" ").append(globalIndex).toString();
					}
				}
				// Highlight bar behind the selected item
				if (itemIndex == menuSelection) {
					int textWidth;
					// fontId is 0 throughout this method, so GameData.getTextWidth measures the
					// text.
					if (fontId == 1) {
						textWidth = graphics.getFont().stringWidth(displayString);
					} else {
						textWidth = GameData.getTextWidth(displayString);
					}

					// A move takes effect on the redraw after menuMoving is set. There the offset
					// snaps to 0, the temporary selection is copied below, and one more redraw is
					// requested. When idle the offset stays at -96, and redrawing stops.
					if (menuMoving) {
						highlightOffset -= 80;
						if (highlightOffset <= 0) {
							highlightOffset = 0;
						}
					} else {
						highlightOffset += 80;
						if (highlightOffset >= -96) {
							highlightOffset = -96;
						}
					}
					graphics.setColor(-9568091);
					// The bar is centred and 4 px wider than the text; e.g. text 60 px wide gives
					// x (176 - 60 - 4) / 2 = 56 and width 64.
					graphics.fillRoundRect(176 - textWidth - 4 >> 1, menuYPos - 1, textWidth + 4, lineHeight + 2, 8, 8);
				}
				// Item name
				GameData.drawCenteredText(graphics, fontId, displayString, 88, menuYPos, 16711680);
				menuYPos += lineHeight + 1;

				// The item where the page fills becomes menuScrollBottom, and visibleItemCount
				// becomes bottom minus top.
				if (menuYPos + lineHeight > infoBarYPos) {
					menuScrollBottom = itemIndex;
					visibleItemCount = (byte) (menuScrollBottom - menuScrollTop);
					break;
				}
			}
			// Deal with the special case of all items fitting on a page
			if (menuScrollBottom == -1) {
				menuScrollBottom = (byte) (activeMenu.length - 1);
			}

			// Scroll indicator
			boolean canScrollUp = menuScrollTop > 0;
			// The arrow image is clipped to its left half when only up is possible, its right half
			// when only down, and shown whole when both are.
			boolean canScrollDown = menuScrollBottom < activeMenu.length - 1;
			Image scrollArrowImg = GameData.loadImage("/M");
			int scrollArrowX = 176 - scrollArrowImg.getWidth() >> 1;
			int scrollArrowY = 204 - (scrollArrowImg.getHeight() + 2);
			if (canScrollUp && canScrollDown) {
				graphics.setClip(scrollArrowX, scrollArrowY, scrollArrowImg.getWidth(), scrollArrowImg.getHeight());
			} else if (canScrollUp) {
				graphics.setClip(scrollArrowX, scrollArrowY, scrollArrowImg.getWidth() >> 1, scrollArrowImg.getHeight());
			} else if (canScrollDown) {
				graphics.setClip(scrollArrowX + (scrollArrowImg.getWidth() >> 1), scrollArrowY, scrollArrowImg.getWidth() >> 1, scrollArrowImg.getHeight());
			}
			if (canScrollUp || canScrollDown) {
				graphics.drawImage(scrollArrowImg, scrollArrowX, scrollArrowY, Graphics.TOP | Graphics.LEFT);
			}

			// Handle the scroll state - eg if we're done scrolling, update the
			// display
			if (menuMoving && highlightOffset == 0) {
				menuMoving = false;
				menuSelection = menuSelectionTmp;
				menuScrollTop = menuScrollTopTmp;
				menuScrollBottom = menuScrollBottomTmp;
				firstFrame = true;
			} else if (!menuMoving && highlightOffset == -96) {
				firstFrame = false;
			}
			System.gc();
			return;
		}
	}

	/**
	 * Clearing activeMenu makes drawMenu build the list for whatever state is set next; selection,
	 * window and heading start fresh.
	 */
	private static final void resetMenuState() {
		highlightOffset = 0;
		menuMoving = false;
		activeMenu = null;
		menuSelection = 0;
		menuScrollTop = 0;
		menuTitle = 0;
		System.gc();
	}

	// Draws the high score table
	private static final void drawHighScores(Graphics graphics) {
		// Rows are drawn from textScrollPos, name on the left and score on the right.
		if (firstFrame) {
			int lineY = drawMenuFrame(graphics) + 1;
			int infoBarYPos = 204 - (GameData.glyphHeight + 2);
			GameData.drawText(graphics, 0, GameData.strings[9], 2, infoBarYPos, -1007408);

			infoBarYPos--;
			// do-while draws at least one row; reaching the last entry sets atScrollBottom, which
			// stops scrolling down.
			int itemIndex = textScrollPos;
			atScrollBottom = false;
			do {
				GameData.drawText(graphics, 0, highScoreNames[itemIndex], 2, lineY, -1007408);
				GameData.drawRightText(graphics, 0, "" + highScores[itemIndex], 174, lineY, -1007408);
				lineY += GameData.glyphHeight + 1;
				itemIndex++;
			} while (itemIndex < highScores.length && lineY + GameData.glyphHeight < infoBarYPos);
			if (itemIndex == highScores.length) {
				atScrollBottom = true;
			}
			firstFrame = false;
			return;
		}
	}

	/**
	 * Draws heading strings[28] and the score, then the three letters at x 59, 91 and 122 one line
	 * above the info bar. The slot being edited is drawn only in the visible blink phase. The left
	 * hint differs on the last slot, and the right hint appears once past the first.
	 */
	private static final void drawNameEntry(Graphics graphics) {
		if (firstFrame) {
			int lineY = drawMenuFrame(graphics) + 1;
			int infoBarYPos = 204 - (GameData.glyphHeight + 2);
			if (nameCharPos == 2) {
				GameData.drawText(graphics, 0, GameData.strings[9], 2, infoBarYPos, -1007408);
			} else {
				GameData.drawText(graphics, 0, GameData.strings[63], 2, infoBarYPos, -1007408);
			}
			if (nameCharPos != 0) {
				GameData.drawRightText(graphics, 0, GameData.strings[62], 174, infoBarYPos, -1007408);
			}
			infoBarYPos--;
			GameData.drawCenteredText(graphics, 0, GameData.strings[28], 88, lineY, -1007408);
			lineY += GameData.glyphHeight + 3;
			GameData.drawCenteredText(graphics, 0, "" + newHighScore, 88, lineY, -1007408);
			lineY = infoBarYPos - GameData.glyphHeight;
			// The letter being edited blinks
			if (nameCharPos == 0) {
				if (showCursor) {
					GameData.drawChar(graphics, enteredName[0], 59, lineY);
				}
			} else {
				GameData.drawChar(graphics, enteredName[0], 59, lineY);
			}
			if (nameCharPos == 1) {
				if (showCursor) {
					GameData.drawChar(graphics, enteredName[1], 91, lineY);
				}
			} else {
				GameData.drawChar(graphics, enteredName[1], 91, lineY);
			}
			if (nameCharPos == 2) {
				if (showCursor) {
					GameData.drawChar(graphics, enteredName[2], 122, lineY);
				}
			} else {
				GameData.drawChar(graphics, enteredName[2], 122, lineY);
			}
			firstFrame = false;
		}
	}

	/**
	 * Wraps the text for the current help state to 172 px once and restarts at its first line.
	 * Then, like the high score table, it draws from textScrollPos under the title image at
	 * titleY.
	 */
	private static final void drawHelp(Graphics graphics) {
		if (null == textLines) {
			switch (state) {
			case 8:
				textLines = GameData.wrapText(GameData.strings[42], 172);
				break;
			case 9:
				textLines = GameData.wrapText(GameData.strings[43] + "\n" + GameData.strings[44] + "\n" + GameData.strings[45] + "\n" + GameData.strings[46] + "\n" + GameData.strings[47] + "\n" + GameData.strings[20] + "\n" + GameData.strings[48] + "\n", 172);
				break;
			case 10:
				textLines = GameData.wrapText(GameData.strings[49], 172);
				break;
			case 11:
				// The version line is read from the MIDlet-Version descriptor attribute.
				textLines = GameData.wrapText(GameData.strings[39] + " :\n    " + midlet.getAppProperty("MIDlet-Version") + "\n\n" + GameData.strings[37] + " :\n    " + GameData.strings[38] + "\n\n" + GameData.strings[40] + " :\n    " + GameData.strings[41], 172);
				break;
			default:
				break;
			}
			textScrollPos = 0;
		}
		if (firstFrame) {
			graphics.setClip(0, 0, 176, 204);
			graphics.setColor(-9568091);
			graphics.fillRect(0, 0, 176, 204);
			if (titleImg == null) {
				titleImg = GameData.loadImage("/L");
			}
			graphics.drawImage(titleImg, 88, titleY, Graphics.HCENTER | Graphics.TOP);
			int lineY = titleY + titleImg.getHeight();
			int infoBarYPos = 204 - (GameData.glyphHeight + 2);
			GameData.drawText(graphics, 0, GameData.strings[9], 2, infoBarYPos, -1007408);
			infoBarYPos--;
			int itemIndex = textScrollPos;
			atScrollBottom = false;
			boolean canScrollUp = itemIndex > 0;
			boolean canScrollDown = true;
			do {
				GameData.drawText(graphics, 0, textLines[itemIndex++], 2, lineY, -1007408);
				lineY += GameData.glyphHeight + 1;
			} while (itemIndex < textLines.length && lineY + GameData.glyphHeight < infoBarYPos);
			if (itemIndex == textLines.length) {
				atScrollBottom = true;
				canScrollDown = false;
			}

			Image scrollArrowImg = GameData.loadImage("/M");
			int scrollArrowX = 176 - scrollArrowImg.getWidth() >> 1;
			int scrollArrowY = 204 - (scrollArrowImg.getHeight() + 2);
			if (canScrollUp && canScrollDown) {
				graphics.setClip(scrollArrowX, scrollArrowY, scrollArrowImg.getWidth(), scrollArrowImg.getHeight());
			} else if (canScrollUp) {
				graphics.setClip(scrollArrowX, scrollArrowY, scrollArrowImg.getWidth() >> 1, scrollArrowImg.getHeight());
			} else if (canScrollDown) {
				graphics.setClip(scrollArrowX + (scrollArrowImg.getWidth() >> 1), scrollArrowY, scrollArrowImg.getWidth() >> 1, scrollArrowImg.getHeight());
			}
			if (canScrollUp || canScrollDown) {
				graphics.drawImage(scrollArrowImg, scrollArrowX, scrollArrowY, Graphics.TOP | Graphics.LEFT);
			}
			firstFrame = false;
			return;
		}
	}

	/**
	 * Also resets the highlight animation; gc runs only when there was text to free.
	 */
	private static final void cleanupTextState() {
		highlightOffset = 0;
		menuMoving = false;
		if (textLines == null) {
			return;
		}
		textLines = null;
		System.gc();
	}

	// Draws a progress bar filled to the given percentage
	private static final void drawBar(Graphics graphics, int x, int y, int width, int height, int backColor,
			int percent, int fillColor) {
		// The background colour fills the whole bar first, so a lower percent clears the previous
		// fill.
		graphics.setColor(backColor);
		graphics.fillRect(x, y, width, height);

		// The fill width is rounded down; e.g. 50 percent of 176 gives 88 px.
		int filledWidth = percent * width / 100;
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, filledWidth, height);
	}
}
