import org.junit.Test;
public class ProbeTest {
    @Test public void probe() throws Exception {
        Handset.start();
        Handset.waitFor("menu", 20000, () -> GameState.state == 3 || GameState.state == 4);
        System.out.println("state " + GameState.state + " strings " + GameData.stringCount);
        Handset.press("DOWN");
        Thread.sleep(300);
        Handset.press("SELECT");
        Thread.sleep(300);
        System.out.println("state " + GameState.state + " lang " + GameData.selectedLanguage);
        Handset.press("SELECT");
        Handset.waitFor("race", 20000, () -> GameState.state == 13);
        Thread.sleep(3000);
        System.out.println("race gs " + RacerGame.gameState + " x " + RacerGame.frontRacer.x + " len " + RacerGame.trackLength);
        Handset.press("SOFT1");
        Thread.sleep(300);
        System.out.println("state " + GameState.state);
    }
}
