/*
 * Holds the shared state of a race session and drives each frame. renderFrame advances the
 * RaceScreen in raceLogic once the start countdown ends. When the race finishes, it runs a finish
 * sequence that ranks the results and picks the next canvas state, and it paints the result box
 * and the start-light gantry over the race. startRace, resetGame and loadRaceState each build a
 * fresh RaceScreen and reset the countdown and pause clocks; they differ in how they set
 * trackIndex, the racer count and the scores. The constructor restores car, sound, auto-accelerate
 * and body size from the saved settings string. accumulatePause credits pause time to the racers,
 * and formatTime turns milliseconds into mm:ss:hh text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{

    /**
     * Every flag and counter gets its default first. The try block then overwrites them from the
     * saved settings. If any parse step throws, the fields already set keep their values.
     */
    public Game(RallyCanvas canvas)
    {
        settingsText = "";
        raceOver = false;
        raceEnded = false;
        soundOn = true;
        autoAccel = true;
        showHud = false;
        pauseRequested = false;
        trackIndex = 0;
        inProgress = false;
        wasPaused = false;
        vibrateEnabled = false;
        lowQuality = false;
        fullScreen = false;
        gameOver = false;
        score = 0;
        playerIndex = 10;
        flashFrames = 0;
        // Starting at 30 gives ten frames of the gantry dropping in (30 down to 21), then the
        // light countdown down to 2, when racing begins.
        countdownTicks = 30;
        pauseTime = 0L;
        resumeTime = 0L;
        totalPauseMillis = 0L;
        this.canvas = canvas;
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.canvas.setCarType((byte)0);
        try
        {
            effects = new Effects();
            // The expected layout is car*sound:accel#width!height. For example, "X*On:Off#12!7"
            // yields car X, sound on, auto-accelerate off, width 12 and height 7. A null string or
            // a missing separator throws, and the catch below handles it.
            settingsText = SettingsStore.loadSettings();
            canvas.carName = settingsText.substring(0, settingsText.indexOf('*'));
            // The car type is chosen by comparing the name with two entries of the text strings;
            // any other name keeps type 0.
            if(canvas.carName.equals(ScreenRenderer.strings[83]))
                canvas.setCarType((byte)2);
            else if(canvas.carName.equals(ScreenRenderer.strings[84]))
                canvas.setCarType((byte)1);
            RaceScreen.bodyWidth = Integer.parseInt(settingsText.substring(settingsText.indexOf('#') + 1, settingsText.indexOf('!')));
            RaceScreen.bodyHeight = Integer.parseInt(settingsText.substring(settingsText.indexOf('!') + 1, settingsText.length()));
            // Only the exact text "On" turns a flag on; anything else between the separators turns
            // it off.
            if(settingsText.substring(settingsText.indexOf('*') + 1, settingsText.indexOf(':')).equals("On"))
                soundOn = true;
            else
                soundOn = false;
            if(settingsText.substring(settingsText.lastIndexOf(':') + 1, settingsText.indexOf('#')).equals("On"))
                autoAccel = true;
            else
                autoAccel = false;
            System.out.println((new StringBuffer("Saved Settings [")).append(settingsText).append("]").toString());
            System.out.println((new StringBuffer("isAutoAccel ")).append(autoAccel).toString());
        }
        catch(Exception e1)
        {
            // Only soundOn is reset here; the car type, body size and autoAccel keep whatever was
            // assigned before the failing step.
            soundOn = true;
            System.out.println((new StringBuffer("Here is an exception in reading Game settings")).append(e1).toString());
        }
    }

    /**
     * Called once per tick. Within a frame the order is: advance the race or the finish sequence,
     * draw the race, draw the finish box, then draw the start lights, which also count
     * countdownTicks down.
     */
    public final void renderFrame(Graphics g)
    {
        // Race logic is held back until the countdown reaches 2, the frame the lights turn green.
        if(!raceOver)
        {
            if(countdownTicks <= 2)
                raceLogic.updateRace();
        } else
        {
            // finishFrame counts the frames since raceOver was set. At 0 the results are built
            // once: types 34 and 40 take default results, and other types snapshot the cars and
            // sort them by time.
            if(0 == canvas.finishFrame)
            {
                System.out.println((new StringBuffer("race type ")).append(gameType).toString());
                if(34 == gameType || 40 == gameType)
                {
                    raceLogic.setDefaultResults();
                    System.out.println("AI LIST CREATED");
 		}
                else
                {
                    System.out.println("INITIALIZED !!!!!!!!");
                    RaceScreen.snapshotCars();
                    raceLogic.sortByTime();
                }
            }

            // The race keeps updating for finish frames 0 to 24, then stays frozen while the
            // result box shows.
            if(canvas.finishFrame < 25)
                raceLogic.updateRace();

            // Type 32 scores the race on the first finish frame. Once finishFrame passes 30, it
            // moves to state 100 on trackIndex 0 and to state 85 otherwise.
            if(gameType == 32)
            {
                if(0 == canvas.finishFrame)
                {
                    raceLogic.setScore();
                    raceLogic.setTotalScores();
                }
                if(canvas.finishFrame > 30)
                {
                    if(trackIndex == 0)
                        canvas.state = 100;
                    else
                        canvas.state = 85;
                }
            }
            else if(canvas.finishFrame > 30)
            {
                // Other types go to state 100, except type 34 with a nonzero trackIndex, which
                // goes to 811.
                if(trackIndex == 0 || 34 != gameType)
                    canvas.state = 100;
                else
                    canvas.state = 811;
            }

            // Once finishFrame passes 30, the sequence ends: raceOver is cleared and
            // resetRequested is raised. finishFrame is zeroed, and the increment below leaves it
            // at 1.
            if(canvas.finishFrame > 30)
            {
                resetRequested = true;
                raceOver = false;
                canvas.finishFrame = 0;
            }

            canvas.finishFrame++;
        }

        raceLogic.render(g);
        if(raceOver)
        {
            // Type 32 shows one line, in a wider 120-pixel box from trackIndex 3 on. Types 34 and
            // 40 show two lines. Every other type shows one line plus the player's rank, formatted
            // as text " = " rank.
            if(gameType == 32)
            {
                if(trackIndex < 3)
                {
                    g.setColor(255, 255, 0);
                    g.fillRoundRect(48, 50, 80, 44, 5, 5);
                    g.setColor(255, 0, 0);
                    g.drawString(ScreenRenderer.strings[128], 88, 60, 17);
                }
                else
                {
                    g.setColor(255, 255, 0);
                    g.fillRoundRect(28, 50, 120, 44, 5, 5);
                    g.setColor(255, 0, 0);
                    g.drawString(ScreenRenderer.strings[25], 88, 60, 17);
                }
            }
            else
            if(gameType == 34 || 40 == gameType)
            {
                g.setColor(255, 255, 0);
                g.fillRoundRect(48, 50, 80, 44, 5, 5);
                g.setColor(255, 0, 0);
                g.drawString(ScreenRenderer.strings[126], 88, 55, 17);
                g.drawString(ScreenRenderer.strings[127], 88, 70, 17);
            } else
            {
                g.setColor(255, 255, 0);
                g.fillRoundRect(48, 50, 80, 44, 5, 5);
                g.setColor(255, 0, 0);
                g.drawString(ScreenRenderer.strings[128], 88, 55, 17);
                g.drawString((new StringBuffer(String.valueOf(ScreenRenderer.strings[129]))).append(" = ").append(RaceScreen.playerRank).toString(), 88, 70, 17);
            }
        }
        // After green, flashFrames 1 to 19 lift the green gantry two pixels a frame, from y 28 to
        // y -8, then return to 0 and stop.
        if(flashFrames > 0)
        {
            g.setColor(0, 0, 0);
            g.fillRect(68, 30 - flashFrames * 2, 52, 5);
            g.fillRect(68, 0, 5, 30 - flashFrames * 2);
            g.fillRect(115, 0, 5, 30 - flashFrames * 2);
            for(int i = 0; i < 5; i++)
            {
                g.setColor(0, 0, 0);
                g.fillArc((68 + i * 10) - 1, (30 - flashFrames * 2) - 1, 11, 11, 0, 360);
                g.setColor(0, 255, 0);
                g.fillArc(68 + i * 10, 30 - flashFrames * 2, 10, 10, 0, 360);
            }

            flashFrames++;
            if(flashFrames >= 20)
                flashFrames = 0;
        }
        // Ticks 20 down to 3 hold the red gantry at y 30 while flashFrames is 0, painting lights
        // green one by one: 20-17 one, 16-13 two, 12-9 three, 8-5 four, 4-3 five.
        if(countdownTicks > 2 && countdownTicks <= 20)
        {
            g.setColor(0, 0, 0);
            g.fillRect(68, 30 - flashFrames * 2, 52, 5);
            g.fillRect(68, 0, 5, 30 - flashFrames * 2);
            g.fillRect(115, 0, 5, 30 - flashFrames * 2);
            for(int i = 0; i < 5; i++)
            {
                g.setColor(0, 0, 0);
                g.fillArc((68 + i * 10) - 1, 29, 11, 11, 0, 360);
                g.setColor(255, 0, 0);
                g.fillArc(68 + i * 10, 30, 10, 10, 0, 360);
            }

            g.setColor(0, 255, 0);
            if(countdownTicks >= 17)
                g.fillArc(68, 30, 10, 10, 0, 360);
            else
            if(countdownTicks >= 13)
            {
                g.fillArc(68, 30, 10, 10, 0, 360);
                g.fillArc(78, 30, 10, 10, 0, 360);
            }
            else
            if(countdownTicks >= 9)
            {
                g.fillArc(68, 30, 10, 10, 0, 360);
                g.fillArc(78, 30, 10, 10, 0, 360);
                g.fillArc(88, 30, 10, 10, 0, 360);
            }
            else
            if(countdownTicks >= 5)
            {
                g.fillArc(68, 30, 10, 10, 0, 360);
                g.fillArc(78, 30, 10, 10, 0, 360);
                g.fillArc(88, 30, 10, 10, 0, 360);
                g.fillArc(98, 30, 10, 10, 0, 360);
            }
            else
            if(countdownTicks >= 3)
            {
                g.fillArc(68, 30, 10, 10, 0, 360);
                g.fillArc(78, 30, 10, 10, 0, 360);
                g.fillArc(88, 30, 10, 10, 0, 360);
                g.fillArc(98, 30, 10, 10, 0, 360);
                g.fillArc(108, 30, 10, 10, 0, 360);
            }
            countdownTicks--;
            // Reaching 2 starts the race: the start clock is taken, all five lights are painted
            // green and the lift-off begins. This branch and the one below need more than 2 ticks,
            // so the countdown stops here.
            if(countdownTicks == 2)
            {
                flashFrames = 1;
                startTime = System.currentTimeMillis();
                for(int i = 0; i < 5; i++)
                {
                    g.setColor(0, 0, 0);
                    g.fillArc((68 + i * 10) - 1, 29, 11, 11, 0, 360);
                    g.setColor(0, 255, 0);
                    g.fillArc(68 + i * 10, 30, 10, 10, 0, 360);
                }

            }
        } else
        if(countdownTicks > 20)
        {
            g.setColor(0, 0, 0);
            g.fillRect(68, 70 - countdownTicks * 2, 52, 5);
            g.fillRect(68, 0, 5, 70 - countdownTicks * 2);
            g.fillRect(115, 0, 5, 70 - countdownTicks * 2);
            for(int i = 0; i < 5; i++)
            {
                g.setColor(0, 0, 0);
                g.fillArc((68 + i * 10) - 1, (70 - countdownTicks * 2) - 1, 11, 11, 0, 360);
                g.setColor(255, 0, 0);
                g.fillArc(68 + i * 10, 70 - countdownTicks * 2, 10, 10, 0, 360);
            }

            countdownTicks--;
        }
        g.setColor(255, 0, 0);
    }

    /**
     * Splits the time into zero-padded minutes, seconds and hundredths. For example, 83456 ms
     * gives 1 minute, 83 % 60 = 23 seconds and 8345 % 100 = 45 hundredths, so "01:23:45". Minutes
     * above 99 print in full. The static buffer is reused on every call, and the returned String
     * is a separate copy.
     */
    public static String formatTime(long timeMillis)
    {
        long minutes = timeMillis / 60000L;
        long seconds = timeMillis / 1000L % 60L;
        long hundredths = timeMillis / 10L % 100L;
        timeBuffer.setLength(0);
        if(minutes <= 9L)
            timeBuffer.append('0');
        timeBuffer.append(minutes);
        timeBuffer.append(":");
        if(seconds <= 9L)
            timeBuffer.append('0');
        timeBuffer.append(seconds);
        timeBuffer.append(":");
        if(hundredths <= 9L)
            timeBuffer.append('0');
        timeBuffer.append(hundredths);
        return timeBuffer.toString();
    }

    /**
     * Adds the last pause length to column 2 of each racer's time row and returns it. For example,
     * paused at 10000 and resumed at 12500 adds 2500. pauseTime and resumeTime must both be set
     * for the same pause first; totalPauseMillis is not changed here.
     */
    public final long accumulatePause()
    {
        long delta = resumeTime - pauseTime;
        for(int i = 0; i < RaceScreen.racerCount; i++)
            RaceScreen.carTimes[i][2] += delta;

        return delta;
    }

    /**
     * Sets up the next type-32 race: a new RaceScreen, trackIndex advanced by one after it is
     * logged, and the clocks and countdown reset. score and the racer values are left as they are.
     */
    public final void resetGame()
    {
        gameType = 32;
        flashFrames = 0;
        raceOver = false;
        raceEnded = false;
        raceLogic = null;
        raceLogic = new RaceScreen(this, gameType, null);
        System.out.println((new StringBuffer("resetGame : trackIndex = ")).append(trackIndex).toString());
        trackIndex++;
        pauseTime = 0L;
        resumeTime = 0L;
        totalPauseMillis = 0L;
        countdownTicks = 30;
        // playerIndex equals racerCount, for example 9 after startRace with an ordinary type.
        playerIndex = RaceScreen.racerCount;
    }

    /**
     * Starts a race of the given type with a fresh RaceScreen. Types 50, 34 and 40 run with
     * racerCount 0; every other type runs with 9.
     */
    public final void startRace(byte type)
    {
        resetRequested = true;
        raceOver = false;
        raceEnded = false;
        gameType = type;
        raceLogic = new RaceScreen(this, type, null);
        if(50 == type || 34 == type || 40 == type)
        {
          RaceScreen.racerCount = 0;
	}
        else
	{
		System.out.println("NUMIO!");
        	RaceScreen.racerCount = 9;
	}
        flashFrames = 0;
        pauseTime = 0L;
        resumeTime = 0L;
        totalPauseMillis = 0L;
        countdownTicks = 30;
        canvas.playerName = "player";
        // Scores are cleared only at the start of a series. For types 32 and 34 that means
        // trackIndex 0; for any other type they are always cleared. For example, type 32 at
        // trackIndex 2 keeps score and the racer values.
        if((type != 32 || trackIndex == 0) && (type != 34 || trackIndex == 0))
        {
            // racers must hold at least racerCount entries.
            for(int i = 0; i < RaceScreen.racerCount; i++)
                RaceScreen.racers[i].value = 0;

            score = 0;
            playerIndex = RaceScreen.racerCount;
        }
        System.out.println((new StringBuffer("score:")).append(score).toString());
        System.out.println("STARTING ACTUAL GAME");
    }

    /**
     * Restores a type-32 series from text laid out as trackIndex#name@score,v1,v2,... For example,
     * "2#P@150,40,35," sets trackIndex 2, the name P, score 150, racers[0] 40 and racers[1] 35,
     * then switches the canvas to state 75.
     */
    public final void loadRaceState(String data)
    {
        raceOver = false;
        raceEnded = false;
        flashFrames = 0;
        gameType = 32;
        raceLogic = null;
        raceLogic = new RaceScreen(this, gameType, null);
        trackIndex = Integer.parseInt(data.substring(0, data.indexOf('#')));
	KeyboardLayout.typedName = canvas.playerName = data.substring(data.indexOf('#') + 1, data.indexOf('@'));
        System.out.println((new StringBuffer("trackIndex = ")).append(trackIndex).append(" Gc.playerName = ").append(canvas.playerName).toString());
        int field = 0;
        int start = 0;
        // Each comma closes one number: the first is the player's score, and each later one is the
        // value of the next racer. Digits after the last comma are never parsed, so the list must
        // end with a comma.
        for(int pos = data.indexOf('@') + 1; pos < data.length(); pos++)
	{
            if(field == 0 && data.charAt(pos) == ',')
            {
                score = Integer.parseInt(data.substring(data.indexOf('@') + 1, pos));
                System.out.println((new StringBuffer("score = ")).append(score).toString());
                field++;
		start = pos + 1;
            } else
            if(data.charAt(pos) == ',')
            {
                RaceScreen.racers[field - 1].value = Integer.parseInt(data.substring(start, pos));
                System.out.println((new StringBuffer("opp score = ")).append(RaceScreen.racers[field - 1].value).toString());
		start = pos + 1;
                field++;
            }
	}

        pauseTime = 0L;
        resumeTime = 0L;
        totalPauseMillis = 0L;
        countdownTicks = 30;
        canvas.state = 75;
        playerIndex = RaceScreen.racerCount;
    }

    /**
     * Returns each racer value followed by a comma, after one leading comma. For example,
     * ",40,35," for two racers, or just "," with racerCount 0. This matches the layout
     * loadRaceState reads after the score.
     */
    public final String encodeOpponentScores()
    {
        String data = ",";
        for(int i = 0; i < RaceScreen.racerCount; i++)
            data = (new StringBuffer(String.valueOf(data))).append(RaceScreen.racers[i].value).append(",").toString();

        return data;
    }

    public static short totalLaps = 3;

    public RallyCanvas canvas;
    public Image backgroundImage;
    public Image carSprite;
    public Image hillImage;
    public Image skyImage;
    public Image nightSkyImage;
    public Image treeImage;
    public Image carMarker;
    public Image finishImage;
    public Image pitImage;
    /**
     * The raw saved settings string, as loaded by the constructor.
     */
    public String settingsText;
    /**
     * renderFrame runs the finish sequence while this is set and clears it when the sequence ends.
     */
    public boolean raceOver;
    public boolean raceEnded;
    public boolean soundOn;
    public boolean autoAccel;
    public boolean showHud;
    public boolean pauseRequested;
    public boolean inProgress;
    public boolean wasPaused;
    public boolean vibrateEnabled;
    public boolean lowQuality;
    public boolean fullScreen;
    public boolean gameOver;
    /**
     * Raised by startRace and at the end of the finish sequence; nothing in this class lowers it.
     */
    public boolean resetRequested;
    public RaceScreen raceLogic;
    /**
     * Race type code; the branches here treat 32, 34, 40 and 50 specially.
     */
    public byte gameType;
    public Effects effects;
    public Font titleFont;
    public Font smallFont;
    public Font largeFont;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean zeroHeld;
    public boolean keyPending;
    public boolean releasePending;
    /**
     * 0 when idle, 1 to 19 while the green gantry lifts away.
     */
    public int flashFrames;
    /**
     * Set to 30 at race setup; 30 to 21 lowers the gantry, 20 to 3 counts down the lights, and 2
     * means racing.
     */
    public int countdownTicks;
    public static StringBuffer timeBuffer = new StringBuffer(12);
    /**
     * System clock readings of the last pause and resume, as read by accumulatePause.
     */
    public long pauseTime;
    public long resumeTime;
    public long totalPauseMillis;
    /**
     * System clock reading taken when the lights turn green.
     */
    public long startTime;
    /**
     * Position within a series: resetGame advances it, loadRaceState restores it, and a trackIndex
     * of 0 decides whether scores are reset.
     */
    public int trackIndex;
    public int score;
    public int playerIndex;
}
