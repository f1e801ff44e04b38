import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the real GameMidlet in MicroEmulator's Headless host and presses keys as the device does
final class Phone {
    /**
     * Negative key codes, passed as they stand to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static DanceGameCanvas start() {
        // a game that an earlier test started ends first, and the host's launcher takes over
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
            ((DanceGameCanvas) current()).running = false;
        }
        until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 5000);
        // The system class loader makes the MIDlet's classes the same ones the tests use, as the
        // casts to DanceGameCanvas and the reflective reads need; the screen is 240 by 320.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
        // Waits for the canvas itself to be current, as the MIDlet may be current before its
        // canvas is.
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && current() instanceof DanceGameCanvas, 5000);
        return (DanceGameCanvas) current();
    }

    private static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // Answers the sound question (LEFT_SOFT: YES, RIGHT_SOFT: NO) and waits out the splash screens
    static DanceGameCanvas menu(int soundAnswer) {
        DanceGameCanvas canvas = start();
        press(soundAnswer);
        until(() -> canvas.state == 0, 10000);
        return canvas;
    }

    // Moves the menu selection down to item n and selects it
    static void select(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Held over two frames, so that the game loop and the GameCanvas key states take it
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The 50 ms gap after release keeps two presses of the same key apart.
        sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(50);
    }

    static void until(BooleanSupplier condition, long millis) {
        // The condition is checked before the time limit, so one that already holds passes even
        // with a limit of 0.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // Finds only fields declared on the object's own class, not on its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object owner, String name, int argument) {
        try {
            // Finds only a method taking exactly one int.
            Method method = owner.getClass().getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            return method.invoke(owner, argument);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
