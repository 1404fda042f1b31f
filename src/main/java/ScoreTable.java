/*
 * Keeps the rankings in two parallel arrays that are loaded on first use: add, getName and
 * getScore each call reset while the arrays are still null. add finds the insertion row and shifts
 * lower rows down, then rewrites all ten name and score pairs to "RallyScores" in the order reset
 * reads them back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The ten best championship scores, highest first, kept in a record store.
public final class ScoreTable
{

    private ScoreTable()
    {
    }

    // Reads the table back from its record store; a new install has ten empty rows
    public static void reset()
    {
        names = new String[10];
        scores = new int[10];
        for(int i = 0; i < 10; i++)
            names[i] = "---";
        DataInputStream in = SettingsStore.read("RallyScores");
        try
        {
            // A missing store leaves the defaults, and a short or damaged record stops at the
            // failed read, keeping what was read before it.
            for(int i = 0; in != null && i < 10; i++)
            {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        }
        catch(IOException e) { }
    }

    public static void add(int score, String name)
    {
        if(names == null)
            reset();
        int row = 10;
        // Walks up while the new score beats the row above, so an equal score goes below the old
        // one; with scores 50,40,30,0 and a score of 35, the walk stops at row 2.
        while(row > 0 && scores[row - 1] < score)
            row--;
        // Row 10 means the score does not beat the last row, so nothing changes and nothing is
        // written.
        if(row == 10)
            return;
        for(int i = 9; i > row; i--)
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[row] = name;
        scores[row] = score;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(int i = 0; i < 10; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
        }
        catch(IOException e) { }
        SettingsStore.write("RallyScores", bytes.toByteArray());
    }

    public static String getName(int row)
    {
        if(names == null)
            reset();
        return names[row];
    }

    public static int getScore(int row)
    {
        if(names == null)
            reset();
        return scores[row];
    }

    private static String names[];
    private static int scores[];
}
