import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built game (target/rally.jar with its manifest) in MicroEmulator's headless mode, as the
 * README's start command does, sends keys to it and reads its state. Each start loads the game's
 * classes anew, as a new start of the phone would; the record stores are files under
 * ~/.microemulator, so that what the game keeps outlives an Exit and the next start.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, ZERO = '0';

    final MIDlet midlet;

    private Phone() {
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/rally.jar",
                "--propertiesjad", "target/META-INF/MANIFEST.MF", "Rally"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The first start after the game is installed: no record store is there yet. */
    static Phone newInstall() {
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++)
            stores[i].delete();
        return start();
    }

    static Phone start() {
        Phone phone = new Phone();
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
        waitFor("canvas.gameState.countdownTicks", 2);
    }

    void expect(int state) {
        waitFor("canvas.state", state);
    }

    void stop() {
        midlet.notifyDestroyed();
    }

    /** Each key is pressed and held for a few frames, then released. */
    void keys(int... codes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int code : codes) {
            display.keyPressed(code);
            sleep(120);
            display.keyReleased(code);
            sleep(120);
        }
    }

    void hold(int code, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        sleep(millis);
        display.keyReleased(code);
        sleep(120);
    }

    /** Waits until the value at path equals the expected one, for ten seconds at most. */
    void waitFor(String path, Object expected) {
        long end = System.currentTimeMillis() + 10000;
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
        waitFor("canvas.gameState.countdownActive", true);
    }

    /** Drives the player's car to the end of the track and over the start line. */
    void crossTheLine() {
        set("RaceScreen.distance", (Integer) get("RaceScreen.loopLength") - 1);
        set("RaceScreen.speed", 4096);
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
        boolean atClass = Character.isUpperCase(names[0].charAt(0));
        Object object = atClass ? null : midlet;
        Class<?> type = atClass ? gameClass(names[0]) : midlet.getClass();
        for (int i = atClass ? 1 : 0; i < names.length; i++) {
            String[] parts = names[i].split("\\[|\\]\\[?");
            try {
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
        boolean atClass = owner.indexOf('.') < 0 && Character.isUpperCase(owner.charAt(0));
        Object target = atClass ? null : get(owner);
        try {
            (atClass ? gameClass(owner) : target.getClass()).getField(path.substring(dot + 1)).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(path + ": " + e);
        }
    }

    /** Calls a public method of the game's: call("ScoreTable.add", 50, "AB"), call("canvas.gameState.getExtraData"). */
    Object call(String path, Object... args) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        boolean atClass = owner.indexOf('.') < 0 && Character.isUpperCase(owner.charAt(0));
        Object target = atClass ? null : get(owner);
        for (Method method : (atClass ? gameClass(owner) : target.getClass()).getMethods())
            if (method.getName().equals(path.substring(dot + 1)) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    throw new AssertionError(path + ": " + e);
                }
            }
        throw new AssertionError("no method " + path);
    }

    private Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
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
