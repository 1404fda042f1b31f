import javax.microedition.media.Manager;

// The game's sounds, played with MIDP's tones: the title tune, a click, and the crash sound.
// Where the device has no sound, they stay silent and the game goes on.
public final class Effects implements Runnable
{

    public Effects()
    {
    }

    public static void startMusic()
    {
        if(tune != null)
            return;
        tune = new Thread(new Effects());
        tune.start();
    }

    public static void stopSounds()
    {
        tune = null;
    }

    public static void playClick()
    {
        playTone(84, 60);
    }

    public static void playSound()
    {
        long now = System.currentTimeMillis();
        if(now - lastCrash < 200L)
            return;
        lastCrash = now;
        playTone(40, 150);
    }

    private static void playTone(int note, int duration)
    {
        try
        {
            Manager.playTone(note, duration, 80);
        }
        catch(Throwable e)
        {
            System.out.println((new StringBuffer("no sound: ")).append(e).toString());
        }
    }

    // Plays the title tune over and over until stopSounds is called
    public final void run()
    {
        Thread self = Thread.currentThread();
        for(int i = 0; tune == self; i = (i + 1) % titleTune.length)
        {
            playTone(titleTune[i], 180);
            try
            {
                Thread.sleep(220L);
            }
            catch(InterruptedException e) { }
        }
    }

    private static final int titleTune[] = {
        67, 72, 76, 79, 76, 72, 74, 77, 81, 77, 74, 71
    };
    private static Thread tune;
    private static long lastCrash;
}
