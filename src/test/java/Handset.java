import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the suite in MicroEmulator's headless host on the handset stand-in, and
 * presses the handset's buttons the way its keypad does.
 */
public class Handset {
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts PP from the suite's descriptor; extra arguments go to MicroEmulator first. */
    public static void start(String... extra) throws Exception {
        // Extras come first and six fixed arguments follow. For example, start("--rms", "file")
        // builds eight, with PP and its descriptor last.
        String[] args = new String[extra.length + 6];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "--device";
        args[extra.length + 2] = "handset/device.xml";
        args[extra.length + 3] = "PP";
        args[extra.length + 4] = "--propertiesjad";
        // The jad system property picks another descriptor; without it the one in target is used.
        args[extra.length + 5] = System.getProperty("jad", "target/racer.jad");
        org.microemu.app.Headless.main(args);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. The condition is checked before the deadline, so a zero wait still
        // passes a condition that already holds.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + GameState.state + "/" + RacerGame.gameState);
            }
            Thread.sleep(10);
        }
        // A player presses a key only once the screen is up: the tick that changed it has ended.
        long tick = ((Long) field(GameState.class, "nextUpdateTime")).longValue();
        // Outside the race (state 13) this condition holds at once; in the race the settle lasts
        // until nextUpdateTime moves on. Flag 0 leaves no key to wait for.
        settle(0, () -> GameState.state != 13 || ((Long) field(GameState.class, "nextUpdateTime")).longValue() != tick);
    }

    private static Display display;

    /**
     * Waits, as a player watches the screen, until the game has taken the key of the given flag
     * and drawn what it did: in the race a tick has used it, in the menus the move has ended.
     */
    static void settle(int flag, Condition more) throws Exception {
        // Once the suite is destroyed there is no game to wait on.
        if (field(PP.class, "gameState") == null) {
            return;
        }
        if (display == null) {
            display = Display.getDisplay((PP) field(GameState.class, "midlet"));
        }
        CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the key press has reached the
        // canvas before polling starts.
        display.callSerially(delivered::countDown);
        delivered.await(5, TimeUnit.SECONDS);
        // Gives up after five seconds without failing, and the caller's own checks report a stuck
        // game.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int state = GameState.state;
            GameState canvas = (GameState) field(PP.class, "gameState");
            boolean menu = state == 3 || state == 4 || state == 6 || state == 7 || state == 12 || state == 14 || state >= 18;
            boolean taken = (((Integer) field(GameState.class, "pressedKeys")).intValue() & flag) == 0;
            // name entry sets firstFrame on every pass while a key it does not use is pending
            boolean drawn = state == 17 || !((Boolean) field(GameState.class, "firstFrame")).booleanValue();
            boolean moved = !menu || !((Boolean) field(GameState.class, "menuMoving")).booleanValue() && field(GameState.class, "activeMenu") != null;
            // States below 3, loading (15), fade (16) and a hidden canvas need no wait. The race
            // waits for its pending flags and the extra condition; other screens wait for the key
            // to be taken, the frame drawn and the menu still.
            if (canvas == null || !canvas.isShown() || state < 3 || state == 15 || state == 16
                    || (state == 13 ? RacerGame.pendingFlags == 0 && more.holds() : taken && drawn && moved)) {
                break;
            }
            Thread.sleep(5);
        }
        Thread.sleep(30);
    }

    /** Waits until the menu of the given screen is drawn, as a player waits to see it. */
    public static void menu(String what, int state) throws Exception {
        waitFor(what, 20000, () -> GameState.state == state);
    }

    /** Reads a field of a game class, private ones too. */
    public static Object field(Class cls, String name) throws Exception {
        // Reads only fields declared by cls itself, and only static ones, since the value is read
        // with no instance.
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Presses each button in turn, giving the game time to take each one. */
    public static void keys(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            press(names[i]);
        }
    }

    /**
     * Plays the current race as a player would until it leaves the running phase: with win set
     * it runs fast and jumps what lies ahead in its lane, otherwise it only runs.
     */
    public static void race(boolean win) throws Exception {
        waitFor("the race to start", 20000, () -> GameState.state == 13 && RacerGame.gameState == RacerGame.STATE_RUNNING);
        long end = System.currentTimeMillis() + 90000;
        while (RacerGame.gameState == RacerGame.STATE_RUNNING && System.currentTimeMillis() < end) {
            Actor me = RacerGame.frontRacer;
            // Acts only while the racer is in state 0; in any other state no keys are pressed.
            if (win && me != null && me.state == 0) {
                if (me.curMode == 2 && me.nextMode == 2) {
                    press("RIGHT");
                } else if (ahead(me)) {
                    press("SELECT");
                }
            }
            Thread.sleep(15);
        }
    }

    private static boolean ahead(Actor me) {
        // This is the front edge of the body. Columns are 16 px wide and are scanned from it up to
        // 40 px ahead, never past the track; a front of 100 scans columns 6 to 8.
        int front = me.x + me.offX + me.widths[0];
        int row = me.footY / 16;
        for (int c = front / 16; c <= (front + 40) / 16 && c * 16 < RacerGame.trackLength; c++) {
            // A tile with any of the bits 0x78 within 50 px of the body middle calls for a jump.
            if ((RacerGame.tileAt(c * 16, me.footY) & 0x78) != 0 && c * 16 - (me.x + me.offX + me.halfWidths[0]) < 50) {
                return true;
            }
            byte[] kinds = RacerGame.itemKinds;
            for (int k = 0; kinds != null && k < RacerGame.itemCount; k++) {
                if (RacerGame.itemActive[k] && RacerGame.itemX[k] == c && RacerGame.itemY[k] == row) {
                    int type = RacerGame.spriteTypes[kinds[k]];
                    // Items of type 3, 9 or 12, or flipped ones, in the racer's own row call for a
                    // jump once they are within 30 px.
                    if (type == 3 || type == 9 || type == 12 || RacerGame.itemFlipped[k]) {
                        return c * 16 - front < 30;
                    }
                }
            }
        }
        return false;
    }

    /** Presses and releases the named button (UP, SELECT, SOFT1, 5, #, ...). */
    public static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                // A full tap is a press and a release before settling, so the game sees one
                // keystroke.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                Method toFlag = GameState.class.getDeclaredMethod("keyToFlag", int.class);
                toFlag.setAccessible(true);
                // The game flag comes from the absolute key code, so negative codes map like
                // positive ones; settle then waits for that flag to clear.
                settle(((Integer) toFlag.invoke(null, Math.abs(button.getKeyCode()))).intValue(), () -> true);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }
}
