/*
 * Maps each key name to the slot at its position in names, so slot 0 is never used by a real name;
 * an unknown name reads and writes slot 0, which is never stored. The store is read once, on the
 * first get or set, and setInt then writes slots 1 to 5 as ints in the order load reads them back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The player's keys, kept in a record store: keyLeft keyRight keyFire keyUp keyDown in slots[1..5].
// keyFire starts at 8 and the others at 0, until the canvas sets them.
public final class Settings
{

    private Settings()
    {
    }

    public static int getInt(String name)
    {
        load();
        return slots[indexOf(name)];
    }

    public static void setInt(String name, int value)
    {
        load();
        slots[indexOf(name)] = value;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(int i = 1; i < slots.length; i++)
                out.writeInt(slots[i]);
        }
        catch(IOException e) { }
        SettingsStore.write("RallyKeys", bytes.toByteArray());
    }

    private static int indexOf(String name)
    {
        for(int i = 1; i < names.length; i++)
            if(names[i].equals(name))
                return i;
        return 0;
    }

    private static void load()
    {
        if(loaded)
            return;
        loaded = true;
        DataInputStream in = SettingsStore.read("RallyKeys");
        try
        {
            // A missing or short record keeps the defaults for the slots it does not reach.
            for(int i = 1; in != null && i < slots.length; i++)
                slots[i] = in.readInt();
        }
        catch(IOException e) { }
    }

    private static final String names[] = {
        null, "keyLeft", "keyRight", "keyFire", "keyUp", "keyDown"
    };
    public static int slots[] = {
        0, 0, 0, 8, 0, 0
    };
    private static boolean loaded = false;
}
