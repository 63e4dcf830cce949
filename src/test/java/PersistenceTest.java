import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Settings written in one run of the phone are read back by the next (record store "pINK" in files). */
public class PersistenceTest {
    /** The first run, in its own JVM: picks French and turns the sound off. */
    public static void main(String[] args) throws Exception {
        // With --rms file the record store is written under user.home, which the test points at a
        // temporary directory.
        Handset.start("--rms", "file");
        Handset.menu("the language menu", 3);
        Handset.keys("DOWN", "SELECT", "DOWN", "DOWN", "SELECT", "SELECT");
        // Exit code 0 only if sound ended up off.
        System.exit(GameState.musicOn ? 1 : 0);
    }

    @Test
    public void job18SettingsLastAcrossRuns() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // A JVM of its own, so the second run can get the settings only from the files and not
        // from static fields left in memory.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-Djad=" + System.getProperty("jad"),
                "-cp", System.getProperty("java.class.path"), "PersistenceTest").inheritIO().start();
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        // Same home as the first run, so the same record files are read.
        System.setProperty("user.home", home.getPath());
        Handset.start("--rms", "file");
        Handset.menu("the main menu", 4);
        assertEquals(1, GameData.selectedLanguage);
        assertEquals("Nouvelle partie", GameData.strings[35]);
        assertFalse(GameState.musicOn);
    }
}
