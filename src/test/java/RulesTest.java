/*
 * Checks the rules beneath the jobs in the running game, each test starting its own Phone and
 * stopping it afterwards: lap counting and the race's end, the verge and crashes, pause
 * accounting, qualifying order and points, the save text, record stores, the controls check, the
 * name keyboard and text loading. Several tests set fields or call game methods directly through
 * Phone to reach a case quickly, then read back the state the game derives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on, tried in the running game. */
public class RulesTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, SELECT = Phone.SELECT;
    Phone phone;

    @After
    public void stop() {
        // Ends the game's threads, so the next test's start has none left running.
        phone.stop();
    }

    @Test
    public void lapsCountAtTheLineAndTheRaceEndsOnTheLastOrWhenLapped() {
        phone = Phone.inSingleRace();
        phone.driveOffAtGreen();
        // One crossing after the green counts lap 1 without ending the race.
        phone.crossTheLine();
        assertEquals(1, phone.get("RaceScreen.lapCount"));
        assertEquals(false, phone.get("canvas.gameState.raceOver"));
        // The first rival's row is edited so it completes a lap at once: its entry 3, set to 2
        // here, reads 3 afterwards, and raceOver follows though the player has not finished.
        int[] leader = ((int[][]) phone.get("RaceScreen.carData"))[0];
        leader[3] = 2;
        leader[7] = 1;
        leader[0] = 3276800 - leader[1] / 2;
        phone.waitFor("canvas.gameState.raceOver", true);
        assertEquals(3, leader[3]);
        phone.expect(100);
    }

    @Test
    public void vergeAndCrashesSlowTheCar() {
        phone = Phone.inSingleRace();
        phone.driveOffAtGreen();
        // carX 0 puts the car off the road; within 200 ms speed must fall below the 100000 set.
        phone.set("RaceScreen.carX", 0);
        phone.set("RaceScreen.speed", 100000);
        Phone.sleep(200);
        assertTrue((Integer) phone.get("RaceScreen.speed") < 100000);
        // A rival placed 440000 ahead, with the player at carX 82 and speed 80000, must be hit:
        // speed drops to a quarter or less, 20000.
        int[] rival = ((int[][]) phone.get("RaceScreen.carData"))[0];
        phone.set("RaceScreen.carX", 82);
        phone.set("RaceScreen.speed", 80000);
        rival[1] = 0;
        rival[2] = 0;
        rival[0] = (Integer) phone.get("RaceScreen.distance") + 440000;
        Phone.sleep(100);
        assertTrue((Integer) phone.get("RaceScreen.speed") <= 20000);
    }

    @Test
    public void pausesCountOnlyOnceTheLightsAreGreenAndForEveryCar() {
        phone = Phone.inSingleRace();
        phone.hold(Phone.ZERO, 150);
        phone.expect(2);
        phone.keys(DOWN, SELECT);
        phone.expect(10);
        // A pause during the lights adds nothing to the pause total.
        assertEquals(0L, phone.get("canvas.gameState.totalPauseMillis"));
        phone.waitFor("canvas.gameState.countdownTicks", 2);
        phone.hold(Phone.ZERO, 150);
        phone.expect(2);
        Phone.sleep(1000);
        phone.keys(DOWN, SELECT);
        phone.expect(10);
        // The pause lasts at least the second slept, and every rival's entry 2 in carTimes holds
        // the same total, so every car's clock loses it equally.
        long pause = (Long) phone.get("canvas.gameState.totalPauseMillis");
        assertTrue(pause >= 1000);
        long[][] times = (long[][]) phone.get("RaceScreen.carTimes");
        for (int i = 0; i < 9; i++)
            assertEquals(pause, times[i][2]);
    }

    @Test
    public void resultsAfterQualifyingAreInTimeOrderAndPointsCountForEveryone() {
        phone = Phone.atMainMenu();
        // A trackIndex left at 3 must go back to 0 when a championship starts.
        phone.set("canvas.gameState.trackIndex", 3);
        phone.keys(SELECT, DOWN, DOWN, DOWN, SELECT);
        phone.expect(803);
        assertEquals(0, phone.get("canvas.gameState.trackIndex"));
        // Laps down to one, then through the track and weather screens to setup.
        phone.keys(LEFT, LEFT, SELECT, SELECT, SELECT);
        phone.expect(807);
        phone.keys(DOWN, DOWN, DOWN, SELECT, SELECT);
        phone.expect(10);
        phone.finishRace();
        phone.expect(100);
        // Types "A" and confirms, as typeNameAndConfirm does.
        phone.keys(SELECT, DOWN, DOWN, LEFT, SELECT);
        phone.expect(811);
        phone.keys(SELECT);
        phone.expect(10);
        phone.finishRace();
        phone.expect(100);
        phone.keys(SELECT);
        phone.expect(85);
        int rank = (Integer) phone.get("RaceScreen.playerRank");
        int[] order = (int[]) phone.get("RaceScreen.rankOrder");
        int[] points = (int[]) phone.get("RaceScreen.pointsTable");
        long[][] times = (long[][]) phone.get("RaceScreen.carTimeSnapshot");
        assertEquals(9, order[rank - 1]);
        long last = 0;
        // Leaving out the player, rivals follow in rising order of their snapshot times.
        for (int i = 0; i < 10; i++)
            if (order[i] != 9) {
                assertTrue(times[order[i]][0] >= last);
                last = times[order[i]][0];
            }
        int score = (Integer) phone.get("canvas.gameState.score");
        // After one round, the score is the points for the player's place.
        assertEquals(points[rank - 1], score);
        int rivals = 0;
        for (int i = 0; i < 9; i++)
            rivals += (Integer) phone.get("RaceScreen.racers[" + i + "].value");
        // Points for the ten places add up to 307, and all of them are handed out.
        assertEquals(50 + 40 + 35 + 32 + 30 + 28 + 26 + 24 + 22 + 20, rivals + score);
        int row = (Integer) phone.get("canvas.gameState.playerIndex");
        // The rival at the player's row scores no more than the player, and the rival above it
        // scores more.
        assertTrue(row == 9 || (Integer) phone.get("RaceScreen.racers[" + row + "].value") <= score);
        assertTrue(row == 0 || (Integer) phone.get("RaceScreen.racers[" + (row - 1) + "].value") > score);
    }

    @Test
    public void saveTextReadsBackIntoTheChampionship() {
        phone = Phone.atMainMenu();
        // Track 2, name ZED, score 57, then the rivals' scores 1 to 9, each with a comma before
        // it.
        phone.call("canvas.gameState.loadRaceState", "2#ZED@57,1,2,3,4,5,6,7,8,9,");
        assertEquals(2, phone.get("canvas.gameState.trackIndex"));
        assertEquals("ZED", phone.get("KeyboardLayout.typedName"));
        assertEquals(57, phone.get("canvas.gameState.score"));
        assertEquals(7, phone.get("RaceScreen.racers[6].value"));
        // Encoding gives the rival part back exactly, commas included.
        assertEquals(",1,2,3,4,5,6,7,8,9,", phone.call("canvas.gameState.encodeOpponentScores"));
        // Loading moves the game to state 75 with gameType 32.
        assertEquals(75, phone.get("canvas.state"));
        assertEquals((byte) 32, phone.get("canvas.gameState.gameType"));
    }

    @Test
    public void recordStoresKeepWhatTheGameSaves() {
        phone = Phone.newInstall();
        // assertSame: an empty store gives the literal "" itself, not just an equal string.
        assertSame("", phone.call("SaveStore.loadGame"));
        phone.call("SaveStore.saveGame", "1#A@50,");
        assertEquals("1#A@50,", phone.call("SaveStore.loadGame"));
        // Saving "" reads back as that literal too, because loadGame maps empty text to it.
        phone.call("SaveStore.saveGame", "");
        assertSame("", phone.call("SaveStore.loadGame"));

        // Unused places in the high-score table read "---".
        assertEquals("---", phone.call("ScoreTable.getName", 3));
        phone.call("ScoreTable.add", 30, "A");
        phone.call("ScoreTable.add", 50, "B");
        phone.call("ScoreTable.add", 40, "C");
        // After reset the table still reads B, C and 30 in score order.
        phone.call("ScoreTable.reset");
        assertEquals("B", phone.call("ScoreTable.getName", 0));
        assertEquals("C", phone.call("ScoreTable.getName", 1));
        assertEquals(30, phone.call("ScoreTable.getScore", 2));
        // Seven 60s on top of three scores fill all ten places, 30 last; the 10 then added falls
        // off.
        for (int i = 0; i < 7; i++)
            phone.call("ScoreTable.add", 60, "D");
        phone.call("ScoreTable.add", 10, "E");
        assertEquals(30, phone.call("ScoreTable.getScore", 9));

        // Default keys; setInt for keyDown lands in slots[5].
        assertEquals(-5, phone.call("Settings.getInt", "keyFire"));
        assertEquals(52, phone.call("Settings.getInt", "keyLeft"));
        phone.call("Settings.setInt", "keyDown", 35);
        assertEquals(35, ((int[]) phone.get("Settings.slots"))[5]);
    }

    @Test
    public void controlsAreLeftOnlyWithEveryKeySet() {
        phone = Phone.atMainMenu();
        phone.keys(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
        phone.expect(200);
        ((int[]) phone.get("Settings.slots"))[2] = 0;
        // With slot 2 cleared, leaving the controls screen is refused and a hint shows.
        phone.keys(UP, SELECT);
        assertEquals(200, phone.get("canvas.state"));
        assertEquals(true, phone.get("canvas.menuScreen.showHint"));
        ((int[]) phone.get("Settings.slots"))[2] = 54;
        // Once the slot is set again, SELECT leaves for the options screen.
        phone.keys(SELECT);
        phone.expect(15);
    }

    @Test
    public void nameKeyboardMovesTypesDeletesAndConfirms() {
        phone = Phone.atMainMenu();
        String key = "KeyboardLayout.handleKey";
        // LEFT from column 0 wraps to (0 + 9) % 10 = 9.
        assertEquals(false, phone.call(key, 0));
        assertEquals(9, phone.get("KeyboardLayout.cursorColumn"));
        // UP from row 0 wraps to (0 + 2) % 3 = 2.
        phone.call(key, 2);
        assertEquals(2, phone.get("KeyboardLayout.cursorRow"));
        // Row 2, column 9 is OK, which returns false while the name is empty.
        assertEquals(false, phone.call(key, 4));
        // DOWN to row 0 and RIGHT to column 0; of the twelve "A"s typed, only ten are kept.
        phone.call(key, 3);
        phone.call(key, 1);
        for (int i = 0; i < 12; i++)
            phone.call(key, 4);
        assertEquals("AAAAAAAAAA", phone.get("KeyboardLayout.typedName"));
        phone.call(key, 2);
        // Two LEFTs move to column 8, the delete key, which removes one letter.
        phone.call(key, 0);
        phone.call(key, 0);
        phone.call(key, 4);
        assertEquals("AAAAAAAAA", phone.get("KeyboardLayout.typedName"));
        phone.call(key, 1);
        // RIGHT to column 9: OK now confirms the name, which is not empty.
        assertEquals(true, phone.call(key, 4));
    }

    @Test
    public void textFilesLoseTheirFirstLineAndLineEnds() {
        phone = Phone.atMainMenu();
        String[] lines = new String[50];
        // Fills the array from index 0 and returns the count: 26 lines for help.
        assertEquals(26, phone.call("canvas.menuScreen.loadTextLines", "help", lines, 0));
        assertEquals("RALLY", lines[0]);
        // Each line comes without its line-end characters.
        for (int i = 0; i < 26; i++)
            assertFalse(lines[i].indexOf('\r') >= 0 || lines[i].indexOf('\n') >= 0);
        assertEquals(5, phone.call("canvas.menuScreen.countLines", "about"));
        // The texts file gives 139 lines.
        assertEquals(139, phone.call("canvas.menuScreen.loadTextLines", "texts", new String[400], 0));
    }
}
