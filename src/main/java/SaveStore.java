// The championship in progress (track#name@score,opponents...), one text record in a record store.
public final class SaveStore
{

    private SaveStore()
    {
    }

    public static void saveGame(String data)
    {
        SettingsStore.writeText("RallySave", data);
    }

    // The menu tests the result against "" by identity: nothing saved gives that literal
    public static String loadGame()
    {
        String data = SettingsStore.readText("RallySave");
        if(data == null || data.length() == 0)
            return "";
        return data;
    }
}
