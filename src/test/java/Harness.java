import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet headless in this JVM and reads the game's own objects
public class Harness {
    private static BillingServer billing;

    // the billing stand-in, started once in this JVM; it answers unpaid until a test sets it paid
    public static void startBilling() {
        // Binding the same port twice would fail, so only the first call builds the server.
        if (billing == null) {
            try {
                billing = new BillingServer();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static BubbleGame start() {
        // a phone starts with fresh statics; a restart in this JVM does not
        Device.setListener(null);
        Device.closePopup();
        Device.busy = false;
        // The system class loader lets the test share the MIDlet's classes and statics.
        Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "BubbleMIDlet" });
        // Start is done once the game has registered as Device's listener.
        waitFor(() -> Device.getListener() != null);
        return (BubbleGame) Device.getListener();
    }

    // sound off, then waits out the splash for the activation prompt
    public static BubbleGame startToPrompt() {
        BubbleGame game = start();
        game.keyPressed(-7);
        waitFor(Device::isPopupShowing);
        return game;
    }

    // activates through the paid stand-in and waits for the main menu
    public static BubbleGame startToMainMenu() {
        startBilling();
        BillingServer.setPaid(true);
        BubbleGame game = startToPrompt();
        game.keyPressed(-6);
        // Menu state 2 is the main menu.
        waitFor(() -> menuState(game) == 2 && !Device.isPopupShowing());
        return game;
    }

    public static boolean midletRunning() {
        // True only while a BubbleMIDlet is the current MIDlet, so false after it exits.
        return MIDletBridge.getCurrentMIDlet() instanceof BubbleMIDlet;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 seconds, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            GameUtil.sleep(20);
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getStatic(Class type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        // Walks up the superclasses, since getDeclaredField sees only the class's own fields.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        // The message names the missing field.
        throw new RuntimeException(name);
    }

    public static int menuState(BubbleGame game) {
        return (Integer) get(get(game, "menu"), "menuState");
    }
}
