import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One campaign, played in order: a new game, a won level, the codes, level 10, name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @Test
    public void job04NewGameLoadsLevelOne() throws Exception {
        Handset.start();
        Handset.waitFor("the language menu", 20000, () -> GameState.state == 3);
        Handset.keys("SELECT", "SELECT");
        Handset.waitFor("the loading screen", 5000, () -> GameState.state == 15 || GameState.state == 13);
        Handset.waitFor("the countdown", 20000, () -> GameState.state == 13);
        assertEquals(1, RacerGame.lastInput);
        assertEquals(3200, RacerGame.trackLength);
    }

    @Test
    public void job06WinALevel() throws Exception {
        Handset.race(true);
        System.out.println("after race gs=" + RacerGame.gameState + " front=" + RacerGame.frontRacer.x + " back=" + RacerGame.backRacer.x + " score=" + RacerGame.inputValue);
        assertEquals(RacerGame.STATE_TRACK_COMPLETE, RacerGame.gameState);
        Handset.waitFor("level stats", 20000, () -> RacerGame.gameState == RacerGame.STATE_ROUND_STATS);
        assertEquals(2, GameState.saveLevel);
        assertEquals(RacerGame.inputValue, GameState.savedScore);
        assertEquals(1, GameState.totalLevels);
        int score = RacerGame.inputValue;
        Handset.keys("SELECT");
        Handset.waitFor("level 2", 20000, () -> GameState.state == 13 && RacerGame.lastInput == 2);
        assertEquals(score, RacerGame.inputValue);
    }
}
