import java.util.TimerTask;

// Drives the game: Rally schedules it every 50 ms, and each run paints the next frame.
public final class GameTicker extends TimerTask
{

    public GameTicker(RallyCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private RallyCanvas canvas;
}
