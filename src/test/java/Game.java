import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host with the phone's device profile, as the README's
 * start command does in a window, and reaches the MIDlet's classes through its class loader.
 * Keys go in through GameScreen.keyPressed and keyReleased with the phone's key codes.
 */
public final class Game {
    /**
     * Navigation and soft keys use negative codes; digits and star are passed as their characters,
     * as '5'.
     */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    /**
     * Values of the scene's state field; the first screen has -1.
     */
    public static final int MENU = 2, MATCH = 3;
    public static ClassLoader loader;

    /** Starts the MIDlet and waits for its first screen. */
    public static void start() throws Exception {
        // Headless runs on its own thread so this one can poll.
        new Thread(() -> Headless.main(new String[] {"--device", "device/phone.xml", "--appclasspath", "target/classes", "Main"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && get("Main", "gameScreen") != null, 20000);
        // Reflection goes through the MIDlet's class loader; a class of the same name from the
        // test classpath can have separate statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> screenState() == -1 && ((Boolean)call(get("Main", "gameScreen"), "isShown")).booleanValue(), 10000);
    }

    /** Answers the sound question and waits through the title and intro for the menu. */
    public static void toMenu() throws Exception {
        key(SOFT_LEFT);
        waitFor(() -> screenState() == MENU, 20000);
    }

    /** Starts the MIDlet and a match from the menu's first entry. */
    public static void startMatch() throws Exception {
        start();
        toMenu();
        choose(0);
        waitFor(() -> screenState() == MATCH, 10000);
    }

    /** From the menu, moves the selection down `entry` times and chooses it with fire. */
    public static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    public static Object scene() {
        return get(get("Main", "gameScreen"), "scene");
    }

    public static int screenState() {
        Object screen = get("Main", "gameScreen");
        // -9 lets waits keep polling before the game screen exists; the scene must already be set.
        return screen == null ? -9 : ((Integer)get(get(screen, "scene"), "state")).intValue();
    }

    public static int state() {
        return ((Byte)get("GameState", "state")).intValue();
    }

    public static String text(int index) {
        return ((String[])get("GameState", "texts"))[index];
    }

    /** Whether the speech bubble on the pitch shows one of texts[from..to], names put in. */
    public static boolean bubbleShows(int from, int to) {
        String shown = (String)get(scene(), "text");
        for (int i = from; shown != null && i <= to; i++) {
            // The limit -1 keeps an empty last piece, so a text ending in a name still gives the
            // right suffix.
            String[] parts = text(i).split("&[123]&", -1);
            // Without names the text must match exactly; with names only the start and end are
            // compared.
            if (parts.length == 1 ? shown.equals(parts[0])
                    : shown.startsWith(parts[0]) && shown.endsWith(parts[parts.length - 1])) {
                return true;
            }
        }
        return false;
    }

    /** Holds a key down for a few frames, then lets it go. */
    public static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    public static void press(int code) throws Exception {
        call(get("Main", "gameScreen"), "keyPressed", Integer.valueOf(code));
        // Three frames give the game a whole frame that sees the key down.
        frames(3);
    }

    public static void release(int code) throws Exception {
        call(get("Main", "gameScreen"), "keyReleased", Integer.valueOf(code));
        frames(3);
    }

    /** Waits until the frame loop has run the given number of times. */
    public static void frames(int count) throws Exception {
        long start = frame();
        waitFor(() -> frame() >= start + count, 10000);
    }

    public static long frame() {
        return ((Long)get("GameState", "frameCount")).longValue();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; fails after the given milliseconds. */
    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // The condition is tried at least once, even with no time left.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(5);
        }
    }

    public static Object get(String className, String field) {
        try {
            return get(loader(className), null, field);
        } catch (Exception e) {
            // Checked exceptions are wrapped so getters work inside plain expressions.
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object target, String field) {
        return get(target.getClass(), target, field);
    }

    public static void set(String className, String field, Object value) throws Exception {
        field(loader(className), field).set(null, value);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /** Calls a method by name and argument count, private ones included. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class as target means a static method; superclasses are searched too.
        for (Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                // Only name and argument count are matched; among same-count overloads, whichever
                // is listed first wins.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Class<?> loader(String className) throws ClassNotFoundException {
        // Before start has set the loader, a MIDlet must already be running.
        ClassLoader cl = loader != null ? loader : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return cl.loadClass(className);
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a superclass one.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
