package app.map;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The game in MicroEmulator, headless, in this JVM (surefire forks one JVM per test class). The
 * emulator loads its own copy of the game's classes: read and call them through cls, get and call.
 */
public final class Emu {
    private static ClassLoader loader;
    private static Displayable hidden;

    /** Starts the emulator (first call only) and waits for MainMIDlet. */
    public static synchronized void start() throws Exception {
        if (loader == null) {
            launch(() -> org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes",
                "--resizableDevice", "180", "320", "--rms", "memory", "app.map.MainMIDlet", "--propertiesjad", "target/game.jad"}));
        }
    }

    /** After the game quit: starts it again (classes and statics anew, the same record stores). */
    public static synchronized void restart() throws Exception {
        waitFor("the MIDlet to quit", 5000, () -> !running());
        launch(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
    }

    private static void launch(Runnable starter) throws Exception {
        ClassLoader old = loader;
        new Thread(starter, "emu-start").start();
        waitFor("MainMIDlet to start", 20000, () -> running() && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != old);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** True while MainMIDlet runs (after notifyDestroyed the emulator's launcher is current). */
    public static boolean running() {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("app.map.MainMIDlet");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, 48..57, 42, 35. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        frames();
        display().keyReleased(code);
        frames();
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames();
        display().pointerReleased(x, y);
        frames();
    }

    /** Waits until the game loop has run two more frames, or the game has quit. */
    public static void frames() throws Exception {
        for (int i = 0; i < 2; i++) {
            int t = get("Camera", "totalTime");
            waitFor("a frame", 10000, () -> (int) get("Camera", "totalTime") != t || !running());
        }
    }

    /** Covers the canvas with another screen (hideNotify runs); show() puts it back (showNotify). */
    public static void hide() throws Exception {
        hidden = display().getCurrent();
        display().setCurrent(new Form(""));
        Thread.sleep(200);
    }

    public static void show() throws Exception {
        display().setCurrent(hidden);
        Thread.sleep(200);
    }

    /** A class as the emulator loaded it ("Camera" means app.map.Camera). */
    public static Class<?> cls(String name) throws Exception {
        return Class.forName("app.map." + name, true, loader);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    /** A static field, also private: get("Camera", "totalTime"). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String cls, String name) throws Exception {
        return (T) field(cls(cls), name).get(null);
    }

    /** From the start through the first-run screens to the main menu: language 0, then sound on (0) or off (1). */
    public static void toMainMenu(int soundItem) throws Exception {
        waitFor("the language list or the sound question", 10000, () -> (int) get("GameStateScreen", "currentState") >= 2);
        if ((int) get("GameStateScreen", "currentState") == 2) {
            key(-5);
        }
        waitField("GameStateScreen", "currentState", 3);
        if (soundItem == 1) {
            key(-2);
        }
        key(-5);
        waitField("GameStateScreen", "currentState", 6);
        key(-5);
        waitField("GameState2", "currentState", 25);
        key(-5);
        waitField("GameState2", "currentState", 0);
        settle();
    }

    /** In a menu, moves the selection down to index and confirms it. */
    public static void choose(int index) throws Exception {
        settle();
        for (int i = 0; i < 10 && (int) get("GameState2", "selectedIndex") != index; i++) {
            key(-2);
        }
        key(-5);
        settle();
    }

    /** From the main menu: a new game in the first slot, named "A", at the first difficulty. */
    public static void newGame() throws Exception {
        newGame(0);
    }

    /** The same at difficulty 0, 1 or 2 (1, 2 or 4 in the slot). */
    public static void newGame(int difficulty) throws Exception {
        choose(0);
        choose(0);
        if ((int) get("GameState2", "currentState") == 11) {
            choose(1);
        }
        key(-4);
        key(-5);
        choose(difficulty);
        waitField("Camera", "currentSceneId", 3);
        frames();
    }

    /** Holds a key down until cond holds (what, for a failure), then lets it go. */
    public static void holdUntil(int code, String what, Callable<Boolean> cond) throws Exception {
        display().keyPressed(code);
        try {
            waitFor(what, 10000, cond);
        } finally {
            display().keyReleased(code);
        }
        frames();
    }

    /** Holds a key down for ms, then lets it go. */
    public static void hold(int code, long ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        frames();
    }

    /** Stops the game loop (as a pause does, without the pause screen) so a test can set a scene up. */
    public static void freeze() throws Exception {
        set("Camera", "paused", true);
        Thread.sleep(100);
    }

    public static void thaw() throws Exception {
        set("Camera", "paused", false);
        // the pause screen left a redraw pending; a repaint lets the loop go on
        call((Object) get("Camera", "instance"), "repaint");
        frames();
    }

    /** Waits until the menu panel has stopped moving, when the menu takes keys again. */
    public static void settle() throws Exception {
        waitFor("the menu panel to settle", 10000, () -> {
            Object scene = get("Camera", "currentScene");
            return !cls("GameScreen").isInstance(scene) || (int) get(scene, "animStep") == -1;
        });
    }

    /** An instance field (also inherited) of an object the game holds. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object obj, String name) throws Exception {
        return (T) field(obj.getClass(), name).get(obj);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    /** Calls a public method of an object the game holds, by name and number of arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object obj, String name, Object... args) throws Exception {
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return (T) m.invoke(obj, args);
            }
        }
        throw new NoSuchMethodException(obj.getClass().getName() + "." + name);
    }

    /** Calls a public static method whose parameters are ints or bytes: call("StringTable", "get", 94). */
    @SuppressWarnings("unchecked")
    public static <T> T call(String cls, String name, Object... args) throws Exception {
        for (Method m : cls(cls).getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return (T) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Wraps an emulator interface: records the first argument of every call to method, passes every call on. */
    @SuppressWarnings("unchecked")
    public static <T> T spy(Class<T> type, T target, String method, List<Object> calls) {
        return (T) Proxy.newProxyInstance(Emu.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) {
                calls.add(args[0]);
            }
            return m.invoke(target, args);
        });
    }

    /** Polls cond every 20 ms; fails naming what after ms. */
    public static void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !Boolean.TRUE.equals(cond.call()); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Waits until a static field equals value (an int field compares with an Integer). */
    public static void waitField(String cls, String name, Object value) throws Exception {
        waitFor(cls + "." + name + " == " + value, 10000, () -> Objects.equals(get(cls, name), value));
    }
}
