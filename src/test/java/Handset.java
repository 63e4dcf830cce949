import java.util.Enumeration;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the suite in MicroEmulator's headless host on the handset stand-in, and
 * presses the handset's buttons the way its keypad does.
 */
public class Handset {
    public interface Condition {
        boolean holds();
    }

    /** Starts PP from the suite's descriptor; extra arguments go to MicroEmulator first. */
    public static void start(String... extra) throws Exception {
        String[] args = new String[extra.length + 6];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "--device";
        args[extra.length + 2] = "handset/device.xml";
        args[extra.length + 3] = "PP";
        args[extra.length + 4] = "--propertiesjad";
        args[extra.length + 5] = System.getProperty("jad", "target/racer.jad");
        org.microemu.app.Headless.main(args);
    }

    public static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases the named button (UP, SELECT, SOFT1, 5, #, ...). */
    public static void press(String name) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                Thread.sleep(60);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }
}
