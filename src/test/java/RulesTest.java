/*
 * Checks single game rules on a level-1 race that is loaded and then paused, by calling the
 * racers' update, interact and useItem methods directly. RacerGame, GameData and GameState are
 * also called directly. The racers are positioned by hand. Level 1's map and items are the
 * fixtures, and items are found by sprite type and row. All tests share one running game, so a
 * change to a static in one test can carry into the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a level that is loaded and paused. */
public class RulesTest {
    /**
     * Runs once before all tests. It pauses with SOFT1 so that the game's own ticks leave the
     * actors where the tests put them. It then sets the race phase back to running.
     */
    @BeforeClass
    public static void startPausedRace() throws Exception {
        Handset.start();
        Handset.menu("the language menu", 3);
        Handset.keys("SELECT", "SELECT");
        Handset.waitFor("the race", 20000, () -> GameState.state == 13);
        Handset.keys("SOFT1");
        assertEquals(14, GameState.state);
        RacerGame.gameState = RacerGame.STATE_RUNNING;
    }

    /** Puts the racer with its body over the given column, its column scan already there. */
    static void placeAt(Actor racer, int column) throws Exception {
        // Places the left edge of the racer's body (x plus offX) at (column - 1) * 16, so column
        // 32 puts it at 496.
        racer.x = column * 16 - 16 - racer.offX;
        java.lang.reflect.Field scan = Actor.class.getDeclaredField("scanCol");
        scan.setAccessible(true);
        // Sets scanCol to the column one before the one under the body's centre. This places the
        // scan as if the racer had already run up to here.
        scan.setInt(racer, (racer.x + racer.offX + racer.halfWidths[0]) / 16 - 1);
    }

    /**
     * Returns the first active item of the given sprite type on the given row. If level 1 has
     * none, it throws AssertionError.
     */
    static int item(int type, int row) {
        for (int k = 0; k < RacerGame.itemCount; k++) {
            if (RacerGame.itemActive[k] && RacerGame.spriteTypes[RacerGame.itemKinds[k]] == type && RacerGame.itemY[k] == row) {
                return k;
            }
        }
        throw new AssertionError("no item " + type);
    }

    @Test
    public void wrapTextBreaksOnNewlinesAndSpacesButKeepsLongWords() {
        // A blank line between newlines is kept as an empty entry. A word wider than 172 stays
        // whole on its own line. A string of only spaces gives one empty line, and null gives
        // null.
        assertArrayEquals(new String[] {"one two", "", "three"}, GameData.wrapText("one two\n\nthree", 172));
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        assertArrayEquals(new String[] {"a", word, "b"}, GameData.wrapText("a " + word + " b", 172));
        assertArrayEquals(new String[] {""}, GameData.wrapText("  ", 172));
        assertNull(GameData.wrapText(null, 172));
    }

    @Test
    public void splitImageJoinsItsTwoParts() {
        // The two parts joined in the right order make a 176 by 40 image. In swapped order they
        // give null.
        Image hills = GameData.loadSplitImage("/hills1.dat", "/hills2.dat");
        assertEquals(176, hills.getWidth());
        assertEquals(40, hills.getHeight());
        assertNull(GameData.loadSplitImage("/hills2.dat", "/hills1.dat"));
    }

    /**
     * Every field gets a value different from the one loaded back later. Each field must then have
     * come from the saved record and not from memory. This overwrites this run's saved settings.
     */
    @Test
    public void settingsRecordReadsBackFieldForField() {
        GameState.tutorialOn = false;
        GameState.hintsOn = false;
        GameState.saveLevel = 7;
        GameState.racerChoiceUnlocked = true;
        GameState.levelsReached = 6;
        GameState.savedScore = 123456;
        GameState.savedPlayAsPink = false;
        GameState.highScores[4] = 42;
        GameData.saveSettings();
        GameState.tutorialOn = GameState.hintsOn = GameState.savedPlayAsPink = true;
        GameState.saveLevel = GameState.levelsReached = 0;
        GameState.savedScore = GameState.highScores[4] = 0;
        GameState.racerChoiceUnlocked = false;
        assertTrue(GameData.loadSettings());
        assertFalse(GameState.tutorialOn || GameState.hintsOn || GameState.savedPlayAsPink);
        assertTrue(GameState.racerChoiceUnlocked);
        assertEquals(7, GameState.saveLevel);
        assertEquals(6, GameState.levelsReached);
        assertEquals(123456, GameState.savedScore);
        assertEquals(42, GameState.highScores[4]);
    }

    @Test
    public void tileAtMirrorsTilesAndClampsRows() {
        // The same row reads 0x80 at column 3 and 0xC0 at column 26. A y of 1000 gives the same
        // 0x80 as row 3 at column 26, and a y above the map gives 0.
        assertEquals((byte) 0x80, RacerGame.tileAt(3 * 16, 3 * 16));
        assertEquals((byte) 0xC0, RacerGame.tileAt(26 * 16, 3 * 16));
        assertEquals((byte) 0x80, RacerGame.tileAt(26 * 16, 1000));
        assertEquals(0, RacerGame.tileAt(26 * 16, -40));
    }

    @Test
    public void randomBelowStaysInRangeAndRefusesEmptyRanges() {
        for (int i = 0; i < 200; i++) {
            // Draws 200 values per bound to check that every result falls in 0 to bound - 1. A
            // bound of 0 must throw rather than return.
            int power = RacerGame.randomInt(8);
            int other = RacerGame.randomInt(10);
            assertTrue(power >= 0 && power < 8 && other >= 0 && other < 10);
        }
        try {
            RacerGame.randomInt(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void coinsScoreAndTheFifthStarStuns() throws Exception {
        Actor me = RacerGame.frontRacer;
        // Uses the first coin (type 0) on row 5. One update over it removes the coin and adds 500
        // to the score.
        int coin = item(0, 5);
        placeAt(me, RacerGame.itemX[coin]);
        int score = RacerGame.score;
        me.update();
        assertFalse(RacerGame.itemActive[coin]);
        assertEquals(score + 500, RacerGame.score);

        int star = item(17, 5);
        // A starCount of 4 makes the star picked up here the fifth. That stuns the racer and sets
        // nextMode to 4.
        me.starCount = 4;
        placeAt(me, RacerGame.itemX[star]);
        me.update();
        assertEquals(5, me.starCount);
        assertTrue(me.stunned);
        assertEquals(4, me.nextMode);
    }

    /** A fresh near racer, running, its body over the given column. */
    static Actor runnerAt(int column) throws Exception {
        // A new near racer is used for each case, so no state carries over between cases.
        Actor racer = new Actor(true);
        racer.reset(true);
        placeAt(racer, column);
        return racer;
    }

    @Test
    public void eachItemKindHasItsEffect() throws Exception {
        // Each pair holds an item sprite type and the racer state that one update over it must
        // produce.
        int[][] kindAndState = {{3, 2}, {9, 2}, {12, 10}, {13, 8}, {15, 7}, {16, 5}};
        for (int i = 0; i < kindAndState.length; i++) {
            int k = item(kindAndState[i][0], 5);
            Actor racer = runnerAt(RacerGame.itemX[k]);
            racer.update();
            assertEquals("kind " + kindAndState[i][0], kindAndState[i][1], racer.state);
        }
        Actor boosted = runnerAt(RacerGame.itemX[item(14, 5)]);
        boosted.update();
        assertEquals(4, boosted.nextMode);
        int shot = item(21, 5);
        Actor holder = runnerAt(RacerGame.itemX[shot]);
        holder.update();
        // Running over type 21 makes the racer hold that item's kind instead of reacting to it.
        assertEquals(RacerGame.itemKinds[shot], holder.heldObj);

        // a held drop is placed behind its racer and trips the next one over it: 25 skids, 26 spins, 27 spins out
        int[][] dropAndState = {{25, 3}, {26, 12}, {27, 13}};
        for (int i = 0; i < dropAndState.length; i++) {
            // From column 170 the body's left edge is at 169 * 16 = 2704, so the drop must land in
            // column 2704 / 16 - 1 = 168.
            Actor dropper = runnerAt(170);
            dropper.heldObj = RacerGame.itemKinds[item(dropAndState[i][0], 5)];
            dropper.useItem();
            // useItem appends the drop as the newest item, so it sits at index itemCount - 1.
            assertTrue(RacerGame.itemFlipped[RacerGame.itemCount - 1]);
            assertEquals((dropper.x + dropper.offX) / 16 - 1, RacerGame.itemX[RacerGame.itemCount - 1]);
            Actor victim = runnerAt(RacerGame.itemX[RacerGame.itemCount - 1]);
            victim.update();
            assertEquals("drop " + dropAndState[i][0], dropAndState[i][1], victim.state);
            // The drop is used up once it has tripped a racer.
            assertFalse(RacerGame.itemActive[RacerGame.itemCount - 1]);
        }
    }

    @Test
    public void tileFlagsTripSlowAndSink() throws Exception {
        // Columns 32 and 104 each give state 2, column 56 sets nextMode 1, and column 80 gives
        // state 10.
        Actor racer = runnerAt(32);
        racer.update();
        assertEquals(2, racer.state);
        racer = runnerAt(104);
        racer.update();
        assertEquals(2, racer.state);
        racer = runnerAt(56);
        racer.update();
        assertEquals(1, racer.nextMode);
        racer = runnerAt(80);
        racer.update();
        assertEquals(10, racer.state);
        // At column 80 the racer's x is set to 80 * 16 - 16 = 1264, ignoring offX.
        assertEquals(80 * 16 - 16, racer.x);
    }

    @Test
    public void aHeldShotFliesAndHitsTheOtherRacerInItsLane() throws Exception {
        Actor me = RacerGame.frontRacer;
        Actor other = RacerGame.backRacer;
        me.reset(true);
        other.reset(true);
        // Puts the other racer on the far side, which the test names as the front racer's lane.
        other.farSide = true;
        other.nearSide = false;
        me.heldObj = RacerGame.itemKinds[item(18, 5)];
        me.useItem();
        assertEquals(-1, me.heldObj);
        // The shot starts at the centre of the body for the racer's current action.
        assertEquals(me.x + me.offX + me.halfWidths[me.actionId], me.shotX);
        // Places the other racer 20 pixels ahead of the shot, so a single update of the shooter
        // reaches it. The hit then gives state 6 and adds 200 to the score.
        other.x = me.shotX + 20;
        int score = RacerGame.score;
        me.update();
        assertEquals(6, other.state);
        assertEquals(-1, me.shotObj);
        assertEquals(score + 200, RacerGame.score);
    }

    @Test
    public void farRacerSpeedsUpWhenLeftBehind() {
        Actor far = RacerGame.backRacer;
        far.state = 0;
        far.curMode = 2;
        far.nextMode = 2;
        // 100 pixels behind the front racer, the far racer switches from mode 2 to mode 3. 100
        // pixels ahead, it switches from mode 3 back to mode 2.
        far.x = RacerGame.frontRacer.x - 100;
        far.interact();
        assertEquals(3, far.nextMode);
        far.curMode = 3;
        far.x = RacerGame.frontRacer.x + 100;
        far.interact();
        assertEquals(2, far.nextMode);
    }
}
