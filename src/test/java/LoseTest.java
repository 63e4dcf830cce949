import static org.junit.Assert.*;

import org.junit.Test;

/** A level lost: the far racer drives on to the finish, total stats, then game over. */
public class LoseTest {
    @Test
    public void job07LoseALevel() throws Exception {
        Handset.start();
        Handset.menu("the language menu", 3);
        Handset.keys("SELECT", "SELECT");
        // Runs without jumps or speed-ups, so the far racer finishes first and the zoom-in
        // follows.
        Handset.race(false);
        assertEquals(RacerGame.STATE_ZOOM_IN, RacerGame.gameState);
        Handset.waitFor("the far racer driving on", 20000, () -> RacerGame.gameState == RacerGame.STATE_DRIVE_FORWARD);
        Handset.waitFor("total stats", 20000, () -> RacerGame.gameState == RacerGame.STATE_TOTAL_STATS);
        int score = RacerGame.score;
        Handset.keys("SELECT");
        // A score over 600 goes to name entry (17), any other to the main menu (4).
        assertEquals(score > 600 ? 17 : 4, GameState.state);
        // A lost game leaves no level to continue.
        assertEquals(0, GameState.saveLevel);
    }
}
