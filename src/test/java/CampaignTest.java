/*
 * Plays one campaign through the handset keypad in a single running game, so every test starts
 * from the screen the test before it left. Test methods run in name order, and each one assumes
 * the state that its predecessor reached. Screens are told apart by GameState.state and race
 * phases by RacerGame.gameState, both read as statics. Key presses go through Handset, which waits
 * after each key until the game has taken it. Some fields are read by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One campaign played in order, each step a job: race, win, pause, continue, codes, level 10, name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    /**
     * Presses POUND and then the first three characters one key at a time, so code("502") presses
     * POUND, 5, 0, 2. A string shorter than three characters throws
     * StringIndexOutOfBoundsException, and any characters past the third are ignored.
     */
    static void code(String digits) throws Exception {
        Handset.keys("POUND", digits.substring(0, 1), digits.substring(1, 2), digits.substring(2, 3));
    }

    @Test
    public void t1Job04NewGameLoadsLevelOne() throws Exception {
        // Starts the suite once for the whole class; every later test drives this same running
        // game.
        Handset.start();
        Handset.menu("the language menu", 3);
        // The first SELECT takes the highlighted language and the second takes the highlighted
        // main-menu entry, which starts the game.
        Handset.keys("SELECT", "SELECT");
        Handset.waitFor("the loading screen", 5000, () -> GameState.state == 15);
        // Loading (state 15) is awaited before the countdown (state 13), so a jump straight past
        // the loading screen would time out the first wait.
        Handset.waitFor("the countdown", 20000, () -> GameState.state == 13);
        assertEquals(1, RacerGame.level);
        assertEquals(3200, RacerGame.trackLength);
    }

    @Test
    public void t2Job05RaceKeysMoveTheRacer() throws Exception {
        assertEquals(RacerGame.STATE_COUNTDOWN, RacerGame.gameState);
        Handset.waitFor("the start", 5000, () -> RacerGame.gameState == RacerGame.STATE_RUNNING);
        // The racer is held in a local so that the lambdas below can capture it, since lambdas
        // need an effectively final variable.
        Actor me = RacerGame.frontRacer;
        Handset.keys("UP");
        // UP is expected to move the racer to lane 0 and DOWN back to lane 1. Each wait allows up
        // to two seconds.
        Handset.waitFor("the far lane", 2000, () -> me.lane == 0);
        Handset.keys("DOWN");
        Handset.waitFor("the near lane", 2000, () -> me.lane == 1);
        Handset.keys("RIGHT");
        Handset.waitFor("running faster", 2000, () -> me.speed == 13);
        Handset.keys("SELECT");
        Handset.waitFor("a jump", 2000, () -> me.state == 1);
        assertTrue(RacerGame.backRacer.x > 100);
    }

    @Test
    public void t3Job06WinALevel() throws Exception {
        Handset.race(true);
        // A player may lose to the far racer: then it plays level 1 again, as a player would.
        for (int tries = 1; RacerGame.gameState != RacerGame.STATE_TRACK_COMPLETE && tries < 4; tries++) {
            Handset.waitFor("total stats", 30000, () -> RacerGame.gameState == RacerGame.STATE_TOTAL_STATS);
            Handset.keys("SELECT");
            // A score high enough for name entry gives state 17, and SOFT1 is pressed until the
            // game leaves it. A lower score skips this loop.
            while (GameState.state == 17) {
                Handset.keys("SOFT1");
            }
            Handset.keys("SELECT", "SELECT");
            Handset.race(true);
        }
        assertEquals(RacerGame.STATE_TRACK_COMPLETE, RacerGame.gameState);
        Handset.waitFor("level stats", 20000, () -> RacerGame.gameState == RacerGame.STATE_ROUND_STATS);
        // Winning level 1 saves level 2 as the resume point, together with the score, and counts
        // one level reached.
        assertEquals(2, GameState.saveLevel);
        assertEquals(RacerGame.score, GameState.savedScore);
        assertEquals(1, GameState.levelsReached);
        // Records the score before leaving the stats screen, so that level 2 can be checked to
        // carry it over rather than start from zero.
        int score = RacerGame.score;
        Handset.keys("SELECT");
        Handset.waitFor("level 2", 20000, () -> GameState.state == 13 && RacerGame.level == 2);
        assertEquals(score, RacerGame.score);
    }

    @Test
    public void t4Job15PauseResumeHideAndQuit() throws Exception {
        Handset.waitFor("the countdown", 5000, () -> RacerGame.gameState == RacerGame.STATE_COUNTDOWN);
        Handset.keys("SOFT1");
        assertEquals(14, GameState.state);
        Handset.keys("SELECT");
        assertEquals(13, GameState.state);
        // The canvas and the midlet sit in private static fields and are read by reflection.
        GameState canvas = (GameState) Handset.field(PP.class, "gameState");
        Display display = Display.getDisplay((PP) Handset.field(GameState.class, "midlet"));
        // Showing another Displayable hides the canvas. The game is expected to drop into the
        // pause menu (state 14) and set busy until the canvas is shown again.
        display.setCurrent(new Form("call"));
        Handset.waitFor("the pause menu", 3000, () -> GameState.state == 14 && canvas.busy);
        display.setCurrent(canvas);
        Handset.waitFor("the canvas back", 3000, () -> !canvas.busy);
        // UP wraps the pause menu selection to another entry, and SELECT leads to state 20. The
        // SELECT after that returns to the main menu (state 4).
        Handset.keys("UP", "SELECT");
        assertEquals(20, GameState.state);
        Handset.keys("SELECT");
        assertEquals(4, GameState.state);
    }

    @Test
    public void t5Job10ContinueResumesTheSavedLevel() throws Exception {
        // From the main menu, SELECT resumes the level saved by t3 with its saved score, not a new
        // level 1.
        Handset.keys("SELECT");
        Handset.waitFor("the saved level", 20000, () -> GameState.state == 13);
        assertEquals(2, RacerGame.level);
        assertEquals(GameState.savedScore, RacerGame.score);
    }

    @Test
    public void t6Job17CodesInTheRace() throws Exception {
        // Code 502 turns the frame counter on. Pressing ASTERISK by itself then flips the tutorial
        // flag whatever its current value.
        code("502");
        assertTrue(GameState.fpsRunning);
        boolean tutorial = GameState.tutorialOn;
        Handset.keys("ASTERISK");
        assertEquals(!tutorial, GameState.tutorialOn);
        // a key that is no digit takes its place as 0: 9, select, 7 is 907
        Handset.keys("POUND", "9", "SELECT", "7");
        assertTrue(GameState.racerChoiceUnlocked);
        for (int level = 3; level <= 10; level++) {
            // A fresh final copy of the loop counter for the lambda to capture. Code 233 is
            // entered eight times, once for each of levels 3 to 10.
            final int next = level;
            code("233");
            Handset.waitFor("level " + next, 20000, () -> GameState.state == 13 && RacerGame.level == next);
        }
    }

    @Test
    public void t7Job08WinningLevelTenShowsTimeOut() throws Exception {
        // Cleared first, so that the wait below can only pass if winning level 10 sets the flag
        // again.
        GameState.racerChoiceUnlocked = false;
        code("233");
        // Code 233 on level 10 completes the track before it returns, so the phase is checked at
        // once, with no wait.
        assertEquals(RacerGame.STATE_TRACK_COMPLETE, RacerGame.gameState);
        Handset.waitFor("the time-out screen", 20000, () -> RacerGame.gameState == RacerGame.STATE_TIME_OUT);
        Handset.waitFor("the unlock", 2000, () -> GameState.racerChoiceUnlocked);
        // After the final level the save slot drops to 0, while levelsReached keeps 10.
        assertEquals(0, GameState.saveLevel);
        assertEquals(10, GameState.levelsReached);
    }

    @Test
    public void t8Job09HighScoreNameEntry() throws Exception {
        int score = RacerGame.score;
        // Name entry (state 17) is only reached with a score above 600, as LoseTest also checks.
        assertTrue(score > 600);
        Handset.keys("SELECT");
        assertEquals(17, GameState.state);
        // A pause of a second after a tap moves the cursor on by itself. The 3 of the last code
        // is still pending as a letter key: it puts a D first, and back returns to it.
        Handset.Condition timerOut = () -> !((Boolean) Handset.field(GameState.class, "letterTimerOn")).booleanValue();
        Handset.waitFor("the letter timer", 3000, timerOut);
        // next right after a tap moves on one letter, and the tap's timer does not move on again
        Handset.keys("SOFT2", "6", "SOFT1");
        // Sleeps longer than the one-second letter timer, to show that the timer from the tap does
        // not move the cursor past position 1.
        Thread.sleep(1500);
        assertEquals(1, ((Byte) Handset.field(GameState.class, "nameCharPos")).intValue());
        Handset.keys("2");
        Handset.waitFor("the letter timer", 3000, timerOut);
        // on the last letter the cursor stays, so taps there can take their time
        Handset.keys("2", "2", "SOFT1");
        assertEquals(5, GameState.state);
        // The taps above are expected to spell MBC. The message prints the whole table if the name
        // is missing.
        int at = java.util.Arrays.asList(GameState.highScoreNames).indexOf("MBC");
        assertTrue(java.util.Arrays.toString(GameState.highScoreNames), at >= 0);
        assertEquals(score, GameState.highScores[at]);
        // The high-score table must stay ordered from highest to lowest after the insert.
        for (int i = 1; i < GameState.highScores.length; i++) {
            assertTrue(GameState.highScores[i - 1] >= GameState.highScores[i]);
        }
        Handset.keys("SELECT");
        assertEquals(4, GameState.state);
    }

    @Test
    public void t9Job11LevelSelectStartsFromZero() throws Exception {
        // DOWN then SELECT on the main menu opens state 19, and SELECT there opens the level list
        // (state 21).
        Handset.keys("DOWN", "SELECT");
        assertEquals(19, GameState.state);
        Handset.keys("SELECT");
        assertEquals(21, GameState.state);
        // UP from entry 0 wraps to entry 10, the last one, which scrolls the list. DOWN wraps back
        // to 0 and resets the scroll to the top.
        Handset.keys("UP");
        assertEquals(10, ((Byte) Handset.field(GameState.class, "menuSelection")).intValue());
        assertTrue(((Byte) Handset.field(GameState.class, "menuScrollTop")).intValue() > 0);
        Handset.keys("DOWN");
        assertEquals(0, ((Byte) Handset.field(GameState.class, "menuScrollTop")).intValue());
        // Two DOWNs from entry 0 reach entry 2, which starts level 3. A level picked this way
        // starts with a score of 0.
        Handset.keys("DOWN", "DOWN", "SELECT");
        Handset.waitFor("level 3", 20000, () -> GameState.state == 13 && RacerGame.level == 3);
        assertEquals(0, RacerGame.score);
        assertTrue(GameState.levelSelect);
        // Pause, move to the quit entry, confirm, and land on the main menu, the same path as t4.
        Handset.keys("SOFT1", "UP", "SELECT", "SELECT");
        assertEquals(4, GameState.state);
    }

    @Test
    public void u0Job12RacerChoice() throws Exception {
        Handset.keys("SELECT");
        assertEquals(19, GameState.state);
        // The second entry of the screen at state 19 races with racerTwo in front, which is not
        // the pink racer.
        Handset.keys("DOWN", "SELECT");
        Handset.waitFor("the race", 20000, () -> GameState.state == 13);
        assertSame(RacerGame.racerTwo, RacerGame.frontRacer);
        assertFalse(RacerGame.frontRacer.pink);
    }
}
