/*
 * Plays each of the game's jobs end to end through Phone: every test starts the game in the
 * emulator, presses keys, waits for canvas.state to reach a screen number, and reads or sets the
 * game's fields by path. The helpers chain: startChampionship ends in qualifyForTheNextTrack,
 * playChampionshipRound takes one round to the championship table, and typeNameAndConfirm works
 * the name keyboard. Screen numbers match the game's states, such as 2 for the main menu, 10 for
 * racing and 100 for name entry. Each test's phone is stopped afterwards, so the next start has no
 * game thread left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One test for each job of the game, played with the phone's keys from a new install. */
public class JobsTest {
    /**
     * Phone's key codes: the game keys are negative, while digit keys are sent as their
     * characters.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, SELECT = Phone.SELECT;
    /**
     * Assigned by every test, because stop uses it after each one.
     */
    Phone phone;

    @After
    public void stop() {
        // Sends notifyDestroyed and joins the tick and tune threads before the next test starts
        // its own phone.
        phone.stop();
    }

    /** From the name entry's first key: types the letter under the cursor, then moves to OK and confirms. */
    void typeNameAndConfirm() {
        // Traced on the keyboard from row 0, column 0: SELECT types "A", two DOWNs reach row 2,
        // LEFT wraps column 0 to (0 + 9) % 10 = 9, which is OK, and SELECT confirms because the
        // name is not empty.
        phone.keys(SELECT, DOWN, DOWN, LEFT, SELECT);
    }

    /** New game, championship over one lap, to its first qualifying lap. */
    void startChampionship() {
        phone = Phone.atMainMenu();
        // On the main menu, SELECT opens the game types (31); three DOWNs reach the fourth, the
        // championship, which leads to the laps screen (803).
        phone.keys(SELECT, DOWN, DOWN, DOWN, SELECT);
        phone.expect(803);
        // Two LEFTs leave one lap, so finishRace sets lapCount to 1 - 1 = 0 and a single crossing
        // ends each race.
        phone.keys(LEFT, LEFT, SELECT);
        assertEquals((short) 1, phone.get("Game.totalLaps"));
        qualifyForTheNextTrack();
    }

    /** From the track screen (800) through weather, setup and intro to the qualifying lap. */
    void qualifyForTheNextTrack() {
        // The track screen (800), then the weather (801) and setup (807) screens.
        phone.expect(800);
        phone.keys(SELECT);
        phone.expect(801);
        phone.keys(SELECT);
        phone.expect(807);
        // Forcing the selection to the first entry makes the three DOWNs land on the same entry on
        // every track, whatever was chosen before.
        phone.set("canvas.menuScreen.selected", 0);
        phone.keys(DOWN, DOWN, DOWN, SELECT);
        phone.expect(810);
        phone.keys(SELECT);
        phone.expect(10);
        // 34 is the gameType of the championship's qualifying lap.
        assertEquals((byte) 34, phone.get("canvas.gameState.gameType"));
    }

    /** A championship round from its qualifying lap to the championship table (90). */
    void playChampionshipRound() {
        // Ends the qualifying lap.
        phone.finishRace();
        // The name is asked only in the first track's round; later tracks go straight to the grid.
        if ((Integer) phone.get("canvas.gameState.trackIndex") == 0) {
            phone.expect(100);
            typeNameAndConfirm();
        }
        // 811 follows qualifying; SELECT starts the race itself, run with all nine rivals, where
        // qualifying had none.
        phone.expect(811);
        phone.keys(SELECT);
        phone.expect(10);
        assertEquals(9, phone.get("RaceScreen.racerCount"));
        phone.finishRace();
        if ((Integer) phone.get("canvas.gameState.trackIndex") == 0) {
            phone.expect(100);
            // One SELECT is enough here because the test relies on the keyboard's static cursor
            // still resting on OK and on the name typed in qualifying.
            phone.keys(SELECT);
        }
        // 85 shows the race's result before the championship table (90).
        phone.expect(85);
        phone.keys(SELECT);
        phone.expect(90);
    }

    @Test
    public void startLoadsTheSplashAsksAboutSoundAndReachesTheMainMenu() throws Exception {
        phone = Phone.newInstall();
        // Once start has seen state 808, loading has reached step 7 and the images are expected to
        // be loaded.
        assertEquals(7, phone.get("canvas.loadStep"));
        assertNotNull(phone.get("canvas.menuScreen.splashImage"));
        assertNotNull(phone.get("RaceScreen.bannerImages[4]"));
        // DOWN, SELECT takes the sound question's second answer, which turns sound off.
        phone.keys(DOWN, SELECT);
        assertEquals(false, phone.get("canvas.gameState.soundOn"));
        // State 1, the title screen; SELECT leads on to the main menu.
        phone.expect(1);
        phone.keys(SELECT);
        phone.expect(2);
        // The English string shows which language is loaded.
        assertEquals("Main menu", phone.get("ScreenRenderer.strings[2]"));
        Object canvas = phone.get("canvas");
        // the phone resumes the game after a pause
        phone.midlet.getClass().getMethod("startApp").invoke(phone.midlet);
        // assertSame checks identity: a second startApp must keep the canvas from the first start,
        // not build a new one.
        assertSame(canvas, phone.get("canvas"));
    }

    @Test
    public void singleRaceEndsWithTheNameAndTheResults() {
        phone = Phone.atMainMenu();
        phone.keys(SELECT);
        phone.expect(31);
        phone.keys(SELECT);
        phone.expect(36);
        // On the track screen (36), RIGHT steps from track 0 to track 1.
        phone.keys(RIGHT);
        assertEquals(1, phone.get("canvas.gameState.trackIndex"));
        phone.keys(SELECT);
        phone.expect(801);
        phone.keys(SELECT);
        phone.expect(10);
        // Holds UP through the lights and waits until countdownTicks reaches 2, when the race
        // clock runs.
        phone.driveOffAtGreen();
        assertEquals(9, phone.get("RaceScreen.racerCount"));
        assertEquals(((int[]) phone.get("RaceScreen.minimapOffsets"))[1], phone.get("RaceScreen.loopLength"));
        // The held UP has made the car move.
        assertTrue((Integer) phone.get("RaceScreen.speed") > 0);
        phone.finishRace();
        phone.expect(100);
        typeNameAndConfirm();
        // 80 is the single race's results screen, reached after the name is confirmed.
        phone.expect(80);
        assertEquals("A", phone.get("KeyboardLayout.typedName"));
        int rank = (Integer) phone.get("RaceScreen.playerRank");
        // Car 9 is the player: rank counts from 1, so its entry in rankOrder sits at rank - 1.
        assertEquals(9, ((int[]) phone.get("RaceScreen.rankOrder"))[rank - 1]);
        phone.keys(SELECT);
        phone.expect(2);
    }

    @Test
    public void timeTrialHasWeatherAndSetupAndNoEnd() {
        phone = Phone.atMainMenu();
        // The second game type, the time trial.
        phone.keys(SELECT, DOWN, SELECT);
        phone.expect(36);
        phone.keys(SELECT);
        // 802 is the weather screen; two RIGHTs from the first weather reach snow.
        phone.expect(802);
        phone.keys(RIGHT, RIGHT);
        assertEquals(true, phone.get("RaceScreen.snowing"));
        phone.keys(SELECT);
        phone.expect(807);
        // This sequence on the setup screen is expected to leave the body 46 high and 44 wide,
        // with the screen still on 807.
        phone.keys(UP, UP, SELECT, RIGHT, SELECT, DOWN, SELECT, LEFT, SELECT);
        phone.expect(807);
        assertEquals(46, phone.get("RaceScreen.bodyHeight"));
        assertEquals(44, phone.get("RaceScreen.bodyWidth"));
        phone.keys(DOWN, SELECT);
        assertEquals(false, phone.get("RaceScreen.active"));
        phone.keys(DOWN, SELECT);
        phone.expect(10);
        // The time trial runs with no rivals.
        assertEquals(0, phone.get("RaceScreen.racerCount"));
        // Starting at lap 5, one crossing gives 6, and raceOver stays false because a time trial
        // has no last lap.
        phone.set("RaceScreen.lapCount", 5);
        phone.crossTheLine();
        assertEquals(6, phone.get("RaceScreen.lapCount"));
        assertEquals(false, phone.get("canvas.gameState.raceOver"));
        // Holding 0 pauses the race and returns to the main menu.
        phone.hold(Phone.ZERO, 200);
        phone.expect(2);
    }

    @Test
    public void grandPrixQualifiesThenRacesFromTheGrid() {
        phone = Phone.atMainMenu();
        phone.keys(SELECT, DOWN, DOWN, SELECT);
        phone.expect(36);
        phone.keys(SELECT);
        phone.expect(801);
        phone.keys(SELECT);
        phone.expect(807);
        phone.keys(DOWN, DOWN, DOWN, SELECT);
        phone.expect(810);
        phone.keys(SELECT);
        phone.expect(10);
        // 40 is the grand prix's qualifying; its race below runs as 42.
        assertEquals((byte) 40, phone.get("canvas.gameState.gameType"));
        assertEquals(0, phone.get("RaceScreen.racerCount"));
        phone.finishRace();
        phone.expect(100);
        typeNameAndConfirm();
        phone.expect(811);
        int[] order = (int[]) phone.get("RaceScreen.rankOrder");
        long[][] times = (long[][]) phone.get("RaceScreen.carTimeSnapshot");
        // finishRace ends the lap almost at once, so the player's time is the shortest and car 9
        // leads rankOrder.
        assertEquals(9, order[0]);
        // Every later car's time in carTimeSnapshot[car][0] is no less than the one before it.
        for (int i = 1; i < 10; i++)
            assertTrue(times[order[i]][0] >= times[order[i - 1]][0]);
        phone.keys(SELECT);
        phone.expect(10);
        assertEquals((byte) 42, phone.get("canvas.gameState.gameType"));
        assertEquals(9, phone.get("RaceScreen.racerCount"));
        phone.finishRace();
        phone.expect(100);
        // The name was typed in qualifying, so one SELECT confirms it.
        phone.keys(SELECT);
        phone.expect(80);
    }

    @Test
    public void championshipRunsOverFourTracksIntoTheHighScores() throws Exception {
        startChampionship();
        // Tracks 0 to 3; after each round's table (90), SELECT leaves it.
        for (int track = 0; track < 4; track++) {
            assertEquals(track, phone.get("canvas.gameState.trackIndex"));
            playChampionshipRound();
            // The frame is checked only once, on the first table.
            if (track == 0)
                assertTheTableIsFramed();
            phone.keys(SELECT);
            // After the fourth track there is no further qualifying: the championship ends at the
            // main menu.
            if (track < 3)
                qualifyForTheNextTrack();
        }
        phone.expect(2);
        int points = (Integer) phone.get("canvas.gameState.score");
        // At least 19 points per round: 4 * 19 = 76 over the four rounds.
        assertTrue(points >= 4 * 19);
        // The championship's score enters the high-score table at the top, under the typed name.
        assertEquals("A", phone.call("ScoreTable.getName", 0));
        assertEquals(points, phone.call("ScoreTable.getScore", 0));
    }

    /** Draws the championship table into an image of the screen's size: the bottom edge of its frame is there. */
    void assertTheTableIsFramed() throws Exception {
        // Image is loaded through this start's class loader, so the drawing uses the emulator's
        // classes.
        Class<?> image = Class.forName("javax.microedition.lcdui.Image", true, phone.loader);
        Object screen = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 204);
        phone.call("canvas.menuScreen.drawChampionshipTable", image.getMethod("getGraphics").invoke(screen));
        int[] pixel = new int[1];
        // getRGB(data, offset 0, scanlength 1, x 50, y 177, width 1, height 1) reads a single
        // pixel into pixel[0]; the mask below drops its alpha byte.
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(screen, pixel, 0, 1, 50, 177, 1, 1);
        assertEquals(0x797979, pixel[0] & 0xffffff);
    }

    @Test
    public void pauseLeavesThePauseOutOfTheRaceClock() {
        phone = Phone.inSingleRace();
        phone.driveOffAtGreen();
        // Race time so far: now minus the race's startTime.
        long before = System.currentTimeMillis() - (Long) phone.get("canvas.gameState.startTime");
        // Holding 0 pauses to the main menu, while inProgress keeps the race for resuming.
        phone.hold(Phone.ZERO, 150);
        phone.expect(2);
        assertEquals(true, phone.get("canvas.gameState.inProgress"));
        Phone.sleep(2000);
        // After a 2 s pause, DOWN, SELECT on the main menu resumes the race.
        phone.keys(DOWN, SELECT);
        phone.expect(10);
        // The clock takes off totalPauseMillis, so the two paused seconds must not show: it may
        // have moved less than 1.5 s past the time read before.
        long clock = System.currentTimeMillis() - (Long) phone.get("canvas.gameState.startTime")
                - (Long) phone.get("canvas.gameState.totalPauseMillis");
        assertTrue("race clock " + clock + " after " + before, clock - before < 1500);
        int speed = (Integer) phone.get("RaceScreen.speed");
        Phone.sleep(500);
        // No key is held after resuming, so fireHeld is not true and the car must not speed up.
        assertFalse(phone.get("canvas.gameState.fireHeld").equals(true));
        assertTrue((Integer) phone.get("RaceScreen.speed") <= speed);
    }

    @Test
    public void pausedChampionshipIsSavedAndResumedAfterARestart() {
        startChampionship();
        playChampionshipRound();
        phone.keys(SELECT);
        qualifyForTheNextTrack();
        // On track 1 no name is asked, so 811 follows qualifying directly.
        phone.finishRace();
        phone.expect(811);
        phone.keys(SELECT);
        phone.expect(10);
        int points = (Integer) phone.get("canvas.gameState.score");
        assertTrue(points > 0);
        phone.hold(Phone.ZERO, 150);
        phone.expect(2);
        // UP wraps to the menu's last entry, Exit; 700 asks to confirm, and SELECT ends the game
        // with the championship saved.
        phone.keys(UP, SELECT);
        phone.expect(700);
        phone.keys(SELECT);
        // A new start with fresh static state and the record stores kept.
        phone = Phone.start();
        phone.keys(SELECT, SELECT);
        phone.expect(2);
        // With a championship saved, DOWN, SELECT on the main menu goes back into the race, not to
        // help as after a new install.
        phone.keys(DOWN, SELECT);
        phone.expect(10);
        // Track, name, points and gameType 32 all come back from the saved text.
        assertEquals(1, phone.get("canvas.gameState.trackIndex"));
        assertEquals("A", phone.get("KeyboardLayout.typedName"));
        assertEquals(points, phone.get("canvas.gameState.score"));
        assertEquals((byte) 32, phone.get("canvas.gameState.gameType"));
    }

    @Test
    public void helpScrollsWithUpAndDown() {
        phone = Phone.atMainMenu();
        phone.keys(DOWN, SELECT);
        phone.expect(3);
        // Waits until the first help line has been loaded.
        phone.waitFor("canvas.menuScreen.helpLines[0]", "RALLY");
        phone.keys(DOWN, DOWN, UP);
        // Each key moves the text by 8: two DOWNs give -16, and the UP brings it back to -8.
        assertEquals(-8, phone.get("canvas.menuScreen.scrollOffset"));
        phone.keys(SELECT);
        phone.expect(2);
    }

    @Test
    public void highScoresShowTheKeptScores() {
        phone = Phone.newInstall();
        // The score is written by a start that is then stopped, so the next start must read it
        // back from the record store.
        phone.call("ScoreTable.add", 120, "EVE");
        phone.stop();
        phone = Phone.start();
        // Past the sound question and title; the third main menu entry is the high scores (5).
        phone.keys(SELECT, SELECT, DOWN, DOWN, SELECT);
        phone.expect(5);
        assertEquals("EVE", phone.call("ScoreTable.getName", 0));
        assertEquals(120, phone.call("ScoreTable.getScore", 0));
    }

    @Test
    public void optionsChangeSoundLanguageControlsAndCar() {
        phone = Phone.atMainMenu();
        phone.keys(DOWN, DOWN, DOWN, SELECT);
        phone.expect(15);
        // atMainMenu answered the sound question with its first choice, so the first options entry
        // turns sound off.
        phone.keys(SELECT);
        assertEquals(false, phone.get("canvas.gameState.soundOn"));
        // The fifth options entry turns off auto-acceleration.
        phone.keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(false, phone.get("canvas.gameState.autoAccel"));
        // UP three times to the second entry, the language screen (19), where the second language
        // is German.
        phone.keys(UP, UP, UP, SELECT);
        phone.expect(19);
        phone.keys(DOWN, SELECT);
        phone.expect(15);
        assertEquals("Hauptmen\u00fc", phone.get("ScreenRenderer.strings[2]"));
        // The first language brings English back.
        phone.keys(SELECT, SELECT);
        phone.expect(15);
        assertEquals("Main menu", phone.get("ScreenRenderer.strings[2]"));
        phone.keys(DOWN, DOWN, SELECT);
        phone.expect(200);
        // SELECT on the controls screen (200), then the key '1', which becomes the left key.
        phone.keys(SELECT, '1');
        assertEquals((int) '1', phone.get("canvas.savedLeftKey"));
        phone.keys(UP, SELECT);
        phone.expect(15);
        phone.keys(DOWN, DOWN, DOWN, SELECT);
        phone.expect(16);
        // The third car sets its name and the speed a hit takes off, 3538.
        phone.keys(DOWN, DOWN, SELECT);
        phone.expect(15);
        assertEquals("Turbo", phone.get("canvas.carName"));
        assertEquals(3538, phone.get("canvas.hitSpeedLoss"));
    }

    @Test
    public void aboutShowsTheMidletNameVersionAndText() {
        phone = Phone.atMainMenu();
        phone.keys(UP, UP, SELECT);
        phone.expect(4);
        // The about screen begins with the MIDlet's name and version, then its text.
        assertEquals("Rally", phone.get("canvas.menuScreen.textLines[0]"));
        assertEquals("1.0", phone.get("canvas.menuScreen.textLines[1]"));
        assertEquals("A racing game for", phone.get("canvas.menuScreen.textLines[2]"));
    }

    @Test
    public void exitSavesTheSettingsThatTheNextStartRestores() {
        phone = Phone.atMainMenu();
        phone.keys(DOWN, DOWN, DOWN, SELECT);
        phone.expect(15);
        phone.keys(SELECT, DOWN, DOWN, DOWN, DOWN, SELECT, UP, SELECT);
        phone.expect(16);
        phone.keys(DOWN, SELECT, DOWN, SELECT);
        phone.expect(19);
        phone.keys(DOWN, SELECT, DOWN, SELECT);
        phone.expect(200);
        phone.keys(SELECT, '1', UP, SELECT);
        phone.expect(15);
        // Set directly, with no key path, to check that bodyWidth is saved as well.
        phone.set("RaceScreen.bodyWidth", 60);
        phone.keys(UP, SELECT);
        phone.expect(2);
        // Exit from the main menu writes the settings that the start below reads back.
        phone.keys(UP, SELECT);
        phone.expect(700);
        phone.keys(SELECT);
        phone = Phone.start();
        assertEquals("Sport", phone.get("canvas.carName"));
        assertEquals(100000, phone.get("canvas.rivalBaseSpeed"));
        assertEquals(false, phone.get("canvas.gameState.soundOn"));
        assertEquals(false, phone.get("canvas.gameState.autoAccel"));
        assertEquals("de", phone.get("canvas.menuScreen.languageCode"));
        // The strings themselves are German again, not just the language code.
        assertNotEquals("Main menu", phone.get("ScreenRenderer.strings[2]"));
        assertEquals((int) '1', phone.get("canvas.savedLeftKey"));
        assertEquals(60, phone.get("RaceScreen.bodyWidth"));
    }
}
