import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the built game in MicroEmulator's headless mode as the README's start command does: the
 * emulator and target/rally.jar on one class path, the game's classes loaded unchanged
 * (--usesystemclassloader), the jar's manifest as the MIDlet's properties. Each start has a class
 * loader of its own that holds both, so it begins from fresh static state and from the record
 * stores, files under ~/.microemulator, as a new start of the phone does. Sends keys to the game
 * and reads its state.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, ZERO = '0';

    /** The start whose game threads are not ended yet. */
    private static Phone running;

    final ClassLoader loader;
    final Object midlet;
    private final Object display;
    /** The game's Timer and the thread that runs its ticks. */
    private final Timer timer;
    private final Thread ticking;

    private Phone() {
        // Only one start runs at a time. The previous game's threads are ended first so they
        // cannot keep ticking or writing the record store files.
        if (running != null)
            running.end();
        running = this;
        try {
            // A null parent keeps the game's and the emulator's classes out of the test's own
            // loader. Fields and methods are therefore reached by reflection, by name.
            loader = new URLClassLoader(new URL[] {new File("target/microemulator.jar").toURI().toURL(),
                    new File("target/rally.jar").toURI().toURL()}, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        invoke(gameClass("org.microemu.app.Headless"), null, "main", (Object) new String[] {"--usesystemclassloader",
                "--rms", "file", "--propertiesjad", "target/META-INF/MANIFEST.MF", "Rally"});
        midlet = invoke(gameClass("org.microemu.MIDletBridge"), null, "getCurrentMIDlet");
        Object access = invoke(gameClass("org.microemu.MIDletBridge"), null, "getMIDletAccess", midlet);
        display = invoke(gameClass("org.microemu.MIDletAccess"), access, "getDisplayAccess");
        try {
            timer = (Timer) field(midlet.getClass(), "timer").get(midlet);
            // A task scheduled on the game's Timer reports the thread that runs its ticks, so
            // end() can interrupt and join it.
            final BlockingQueue<Thread> probe = new ArrayBlockingQueue<Thread>(1);
            timer.schedule(new TimerTask() {
                public void run() {
                    probe.add(Thread.currentThread());
                }
            }, 0L);
            // Waits 5 s at most. Null means the Timer never ran the task.
            ticking = probe.poll(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (ticking == null)
            throw new AssertionError("the game's Timer runs no task");
    }

    /** The first start after the game is installed: no record store is there yet. */
    static Phone newInstall() {
        // Deleting the store files of this suite gives the state of a first start after install.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++)
            stores[i].delete();
        return start();
    }

    static Phone start() {
        Phone phone = new Phone();
        // A start returns only once the game has reached state 808.
        phone.expect(808);
        return phone;
    }

    /** From a new install through the sound question and the title screen to the main menu. */
    static Phone atMainMenu() {
        Phone phone = newInstall();
        phone.keys(SELECT, SELECT);
        phone.expect(2);
        return phone;
    }

    /** New game, a single race on the first track, up to its start lights. */
    static Phone inSingleRace() {
        Phone phone = atMainMenu();
        phone.keys(SELECT, SELECT);
        phone.expect(36);
        phone.keys(SELECT);
        phone.expect(801);
        phone.keys(SELECT);
        phone.expect(10);
        return phone;
    }

    /** Holds up through the start lights, until the race clock runs. */
    void driveOffAtGreen() {
        hold(UP, 2000);
        // A countdown of 2 ticks is where the race clock starts.
        waitFor("canvas.gameState.countdownTicks", 2);
    }

    void expect(int state) {
        waitFor("canvas.state", state);
    }

    void stop() {
        invoke(midlet.getClass(), midlet, "notifyDestroyed");
        end();
    }

    /**
     * Ends the game's threads, its Timer and the title tune, as the end of the MIDlet does on a
     * phone, and waits until they have ended.
     */
    private void end() {
        running = null;
        timer.cancel();
        // after the game's own Exit, MicroEmulator leaves a tick waiting in serviceRepaints: the interrupt ends that wait
        ticking.interrupt();
        try {
            // The tune field is read before sounds are stopped. When no tune plays it is null and
            // is skipped below.
            Thread tune = (Thread) field(gameClass("Effects"), "tune").get(null);
            call("Effects.stopSounds");
            for (Thread thread : new Thread[] {ticking, tune}) {
                if (thread == null)
                    continue;
                thread.join(5000);
                // A thread still alive after 5 s fails the test instead of carrying into the next
                // start.
                if (thread.isAlive())
                    throw new AssertionError(thread + " runs on after the game's end");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Each key is pressed and held for a few frames, then released. */
    void keys(int... codes) {
        for (int code : codes)
            hold(code, 120);
    }

    void hold(int code, long millis) {
        Class<?> type = gameClass("org.microemu.DisplayAccess");
        invoke(type, display, "keyPressed", code);
        sleep(millis);
        invoke(type, display, "keyReleased", code);
        // The pause after the release lets the game see the next press as a new one.
        sleep(120);
    }

    /** Waits until the value at path equals the expected one, for ten seconds at most. */
    void waitFor(String path, Object expected) {
        long end = System.currentTimeMillis() + 10000;
        // Comparing the String forms makes 2 match a Byte, Short, Integer or Long 2, and true
        // match a Boolean.
        while (!String.valueOf(expected).equals(String.valueOf(get(path)))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(path + " is " + get(path) + ", not " + expected);
            sleep(20);
        }
    }

    /** Drives the player's car over the finish line of the race's last lap. */
    void finishRace() {
        set("RaceScreen.lapCount", (int) (Short) get("Game.totalLaps") - 1);
        crossTheLine();
        waitFor("canvas.gameState.raceOver", true);
    }

    /** Drives the player's car to the end of the track and over the start line. */
    void crossTheLine() {
        set("RaceScreen.distance", (Integer) get("RaceScreen.loopLength") - 1);
        set("RaceScreen.speed", 4096);
        // The game must first see the car finish the lap. The car is then moved past the line and
        // finished must clear, so a later crossing counts again.
        waitFor("RaceScreen.finished", true);
        set("RaceScreen.distance", 3276800);
        waitFor("RaceScreen.finished", false);
    }

    /**
     * A field of the game: "canvas.gameState.trackIndex" starts at the MIDlet, "RaceScreen.lapCount"
     * at a class; "ScreenRenderer.strings[2]" reads an array's element.
     */
    Object get(String path) {
        String[] names = path.split("\\.");
        // A capitalised first name is a class, and its field is static, read with a null object.
        boolean atClass = Character.isUpperCase(names[0].charAt(0));
        Object object = atClass ? null : midlet;
        Class<?> type = atClass ? gameClass(names[0]) : midlet.getClass();
        for (int i = atClass ? 1 : 0; i < names.length; i++) {
            // Splits "strings[2]" into "strings" and "2", and "a[1][2]" into "a", "1" and "2".
            String[] parts = names[i].split("\\[|\\]\\[?");
            try {
                // getField finds only public fields, including inherited ones.
                object = type.getField(parts[0]).get(object);
            } catch (Exception e) {
                throw new AssertionError(path + ": " + e);
            }
            for (int k = 1; k < parts.length; k++)
                object = Array.get(object, Integer.parseInt(parts[k]));
            type = object == null ? null : object.getClass();
        }
        return object;
    }

    void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        // A capitalised owner with no dot is a class, so the field is static. Otherwise the owner
        // is a path to an object.
        boolean atClass = owner.indexOf('.') < 0 && Character.isUpperCase(owner.charAt(0));
        Object target = atClass ? null : get(owner);
        try {
            (atClass ? gameClass(owner) : target.getClass()).getField(path.substring(dot + 1)).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(path + ": " + e);
        }
    }

    /** Calls a public method of the game's: call("ScoreTable.add", 50, "AB"), call("canvas.gameState.encodeOpponentScores"). */
    Object call(String path, Object... args) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        boolean atClass = owner.indexOf('.') < 0 && Character.isUpperCase(owner.charAt(0));
        Object target = atClass ? null : get(owner);
        return invoke(atClass ? gameClass(owner) : target.getClass(), target, path.substring(dot + 1), args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        // Takes the first public method with the name and the number of arguments. Overloads of
        // equal length are not told apart, and boxed arguments are unboxed by Method.invoke.
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    throw new AssertionError(type.getName() + "." + name + ": " + e);
                }
            }
        throw new AssertionError("no method " + type.getName() + "." + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Lets the private timer field of the MIDlet be read.
        field.setAccessible(true);
        return field;
    }

    /** A class of this start's: the game's or the emulator's. */
    private Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
