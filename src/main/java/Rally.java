/*
 * Runs as the MIDlet entry point. On first start it creates the canvas and a timer that ticks
 * GameTicker every 50 ms, resolves the UI language, then loads the texts and builds the Game
 * state. The language comes from the saved setting, then the device locale, then the
 * default-locale property, then the first entry of the language list. A saved or device-locale
 * code is checked against its texts file before use. On destroy it writes the car, sound,
 * auto-accelerate and body-size settings in the layout Game's constructor reads back, and saves
 * the language and key settings.
 */
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Rally extends MIDlet
{
    public Display display;
    public RallyCanvas canvas;
    private Timer timer;
    private GameTicker ticker;

    /**
     * Only looks up the Display; the canvas is built on the first startApp.
     */
    public Rally()
    {
        display = Display.getDisplay(this);
    }

    public final void createGameCanvas()
    {
        canvas = new RallyCanvas(this);
        timer = new Timer();
        ticker = new GameTicker(canvas);
        // Zero delay and a 50 ms period give about 20 ticks a second. The timer runs on its own
        // thread, so ticks can fire while the rest of this method is still running.
        timer.schedule(ticker, 0L, 50L);
        String lang;
        // null means no language was saved or the store gave no readable code.
        if((lang = LanguageSettings.getLanguage()) == null)
        {
            String micro_locale;
            if((micro_locale = System.getProperty("microedition.locale")) == null)
            {
                String x_default_locale;
                if((x_default_locale = System.getProperty("x-default-locale")) == null)
                {
                    if(canvas.menuScreen.languageNames[0] != null)
                    {
                        String lang_code = canvas.menuScreen.languageNames[0];
                        // Entries in languageNames carry the code after the first comma (char 44);
                        // for example, "English,en" gives "en".
                        canvas.menuScreen.languageCode = lang_code.substring(lang_code.indexOf(44) + 1, lang_code.length());
                    } else
                    {
                        System.out.println("No Lang found");
                    }
                } else
                {
                    // Only the first two letters are kept, for example "en-US" becomes "en"; this
                    // branch does no file probe.
                    canvas.menuScreen.languageCode = x_default_locale.substring(0, 2);
                }
            } else
            {
                canvas.menuScreen.languageCode = micro_locale.substring(0, 2);
                try
                {
                    // Probe that a text file exists for this language; falls back to the first entry otherwise
                    DataInputStream probe;
                    (probe = new DataInputStream(getClass().getResourceAsStream(String.valueOf((new StringBuffer("/")).append("texts").append(".").append(canvas.menuScreen.languageCode).append(".txt").toString())))).read(new byte[1000]);
                    probe.close();
                }
                catch(Exception e)
                {
                    // getResourceAsStream returns null for a missing file, so the read throws and
                    // this fallback to the first list entry runs.
                    if(canvas.menuScreen.languageNames[0] != null)
                    {
                        String lang_code = canvas.menuScreen.languageNames[0];
                        canvas.menuScreen.languageCode = lang_code.substring(lang_code.indexOf(44) + 1, lang_code.length());
                        System.out.println( lang_code );
                    } else
                    {
                        System.out.println("No Lang found");
                    }
                }
            }
        } else
        {
            // A saved code is used as-is, but still goes through the same file probe and fallback.
            canvas.menuScreen.languageCode = lang;
            try
            {
                // Probe that a text file exists for this language; falls back to the first entry otherwise
                DataInputStream probe;
                (probe = new DataInputStream(getClass().getResourceAsStream(String.valueOf((new StringBuffer("/")).append("texts").append(".").append(canvas.menuScreen.languageCode).append(".txt").toString())))).read(new byte[1000]);
                probe.close();
            }
            catch(Exception e)
            {
                if(canvas.menuScreen.languageNames[0] != null)
                    {
                        String lang_code = canvas.menuScreen.languageNames[0];
                        canvas.menuScreen.languageCode = lang_code.substring(lang_code.indexOf(44) + 1, lang_code.length());
                        System.out.println( lang_code );
                    } else
                    {
                        System.out.println("No Lang found");
                    }
            }
        }
        // Fills ScreenRenderer.strings from index 0 with the "texts" resource; Game and destroyApp
        // read entries from that array by index.
        canvas.menuScreen.stringCount = canvas.menuScreen.loadTextLines("texts", ScreenRenderer.strings, 0);
        // the saved car is matched by its name, so the settings are read again once the texts are there
        canvas.gameState = new Game(canvas);
        System.out.println((new StringBuffer("No. of strings : ")).append(canvas.menuScreen.stringCount).toString());
    }

    public final void startApp()
    {
        // startApp runs again when the paused game resumes: it goes on with its canvas and timer
        if(canvas == null)
        {
            // Three zero entries go into pitStopLaps before the canvas exists. Being inside the
            // null check, they are added only on the first start.
            RaceScreen.pitStopLaps.addElement(new Integer(0));
            RaceScreen.pitStopLaps.addElement(new Integer(0));
            RaceScreen.pitStopLaps.addElement(new Integer(0));
            createGameCanvas();
        }
        display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        String sound = "";
        String autoAccel = "";
        // The sound and auto-accelerate words are text entries 28 and 29. They are joined below as
        // car*sound:accel#width!height, the layout Game's constructor parses.
        if(canvas.gameState.soundOn)
             sound = ScreenRenderer.strings[28];
        else
             sound = ScreenRenderer.strings[29];

        if(canvas.gameState.autoAccel)
             autoAccel = ScreenRenderer.strings[28];
        else
            autoAccel = ScreenRenderer.strings[29];

        String s = (new StringBuffer(String.valueOf(canvas.carName))).append("*").append(sound).append(":").append(autoAccel).append("#").append(RaceScreen.bodyWidth).append("!").append(RaceScreen.bodyHeight).toString();
        SettingsStore.saveSettings(s);
        // Saving the code makes the next launch take the saved-language branch of
        // createGameCanvas.
        LanguageSettings.setLanguage(canvas.menuScreen.languageCode);
        System.out.println((new StringBuffer("destroying & Saving Setting [")).append(s).append("]").toString());
        canvas.loadKeys();
        canvas.saveKeys();
        display.setCurrent(null);
    }

    public final void exitMIDlet()
    {
        // Saves everything through destroyApp, then tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The EXIT command only saves state; exitMIDlet is the path that also calls
        // notifyDestroyed.
        if(command.getCommandType() == Command.EXIT)
            destroyApp(true);
    }
}
