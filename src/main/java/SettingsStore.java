/*
 * Keeps text in MIDP record stores: loadSettings and saveSettings use the RallySettings store, and
 * readText and writeText also serve SaveStore's RallySave store. Text is held as a length-prefixed
 * UTF string in record 1. Each call opens the store, creating it if absent, and closes it again,
 * so no store stays open between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The settings text (car*sound:option#width!height), one record in a record store.
// Its record helpers serve the game's other record stores too.
public final class SettingsStore
{

    private SettingsStore()
    {
    }

    public static String loadSettings()
    {
        return readText("RallySettings");
    }

    public static void saveSettings(String settings)
    {
        writeText("RallySettings", settings);
    }

    // The text kept in a store, or null when it holds none
    static String readText(String storeName)
    {
        DataInputStream in = read(storeName);
        try
        {
            // A store with no record gives a null stream and so null; a record that is not a valid
            // UTF string also gives null.
            return in == null ? null : in.readUTF();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    static void writeText(String storeName, String text)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            // writeUTF puts a two-byte length before the modified UTF-8 bytes, so "AB" becomes 4
            // bytes, the form readUTF in readText expects.
            new DataOutputStream(bytes).writeUTF(text);
        }
        catch(IOException e) { }
        write(storeName, bytes.toByteArray());
    }

    // The store's record, or null when it holds none
    static DataInputStream read(String storeName)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is read; an empty store, which openRecordStore has just created,
            // yields null.
            byte data[] = store.getNumRecords() == 0 ? null : store.getRecord(1);
            // The store can be closed first because the stream reads the array that getRecord
            // returned.
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        }
        catch(RecordStoreException e)
        {
            System.out.println(e);
            return null;
        }
    }

    static void write(String storeName, byte data[])
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                // The first write adds the record, which becomes record 1 in a new store; later
                // writes overwrite it.
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            finally
            {
                // Closes the store even when adding or setting the record fails.
                store.closeRecordStore();
            }
        }
        catch(RecordStoreException e)
        {
            // Errors are printed and dropped, so the game goes on without the write.
            System.out.println(e);
        }
    }
}
