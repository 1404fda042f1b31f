/*
 * Keeps the chosen language code as a UTF string in record 1 of the "LangSettings" record store,
 * and caches it in a static field. getLanguage reads the store once, opening and closing it around
 * the read. setLanguage writes record 1 and updates the cache even if the write fails. A new empty
 * store is seeded with "en", but that step leaves the cache unset, so getLanguage on a fresh store
 * returns null unless setLanguage ran earlier.
 */
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LanguageSettings
{

    private LanguageSettings()
    {
    }

    /**
     * Serialises "en" with writeUTF and adds it as a record. An encoding or store failure closes
     * the store, which leaves store null.
     */
    private static void writeDefaultLanguage()
    {
        java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dataOutputStream = new java.io.DataOutputStream(byteArrayOutputStream);
        try
        {
            byte data[];
            try
            {
                dataOutputStream.writeUTF("en");
                data = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
            }
            catch(IOException e)
            {
                System.out.println(e);
                throw new RecordStoreException();
            }
            // On an empty store this becomes record 1, the id the other methods read and
            // overwrite.
            store.addRecord(data, 0, data.length);
        }
        catch(RecordStoreException e)
        {
            closeLanguageStore();
            System.out.println(e);
        }
    }

    /**
     * Opens or creates the store and leaves it open; callers close it with closeLanguageStore.
     */
    private static void openLanguageStore()
    {
        try
        {
            store = RecordStore.openRecordStore("LangSettings", true);
            // Once loaded, later calls only reopen the store, which setLanguage needs before
            // writing record 1.
            if(loaded)
                return;
            if(store.getNumRecords() == 0)
            {
                writeDefaultLanguage();
            } else
            {
                byte data[];
                if((data = store.getRecord(1)) != null)
                {
                    try
                    {
                        java.io.ByteArrayInputStream byteArrayInputStream = new java.io.ByteArrayInputStream(data);
                        java.io.DataInputStream dataInputStream;
                        language = (dataInputStream = new java.io.DataInputStream(byteArrayInputStream)).readUTF();
                        dataInputStream.close();
                        // An empty saved code is replaced by "en" and written back through
                        // setLanguage, which uses the store opened here.
                        if(language.equals(""))
                        {
                            language = "en";
                            setLanguage(language);
                        }
                    }
                    catch(IOException e) { }
                }
            }
            // Set even after a read failure, so no later call reads the store again.
            loaded = true;
        }
        catch(RecordStoreException e)
        {
            System.out.println(e);
        }
    }

    /**
     * Closing sets store to null, which is how setLanguage tells whether it must open the store
     * itself.
     */
    private static void closeLanguageStore()
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException e) { }
            store = null;
        }
    }

    public static void setLanguage(String language)
    {
        try
        {
            byte data[];
            try
            {
                java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream dataOutputStream;
                (dataOutputStream = new java.io.DataOutputStream(byteArrayOutputStream)).writeUTF(language);
                data = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
            }
            catch(IOException e)
            {
                throw new RecordStoreException();
            }
            // With no open store, setLanguage opens it, writes and closes it in finally. A fresh
            // store gets the default record first, and this write then replaces it.
            if(store == null)
            {
                openLanguageStore();
                try
                {
                    store.setRecord(1, data, 0, data.length);
                }
                finally
                {
                    closeLanguageStore();
                }
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch(RecordStoreException e) { }
        // The cache takes the new code even when the record could not be written.
        LanguageSettings.language = language;
    }

    /**
     * Loads lazily once; after that it returns the cached code, which may be null.
     */
    public static String getLanguage()
    {
        if(!loaded)
        {
            openLanguageStore();
            closeLanguageStore();
        }
        return language;
    }

    public static RecordStore store;
    public static boolean loaded = false;
    public static String language;
}
