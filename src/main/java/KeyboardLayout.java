// The name-entry keyboard of state 100: a cursor over three rows of ten keys.
// The last two keys of the third row, drawn by /k.png, delete a letter and confirm the name.
public final class KeyboardLayout
{

    private KeyboardLayout()
    {
    }

    // 0 left, 1 right, 2 up, 3 down, 4 select; true once the name is confirmed
    public static boolean handleKey(int key)
    {
        switch(key)
        {
        case 0:
            cursorColumn = (cursorColumn + 9) % 10;
            break;

        case 1:
            cursorColumn = (cursorColumn + 1) % 10;
            break;

        case 2:
            cursorRow = (cursorRow + 2) % 3;
            break;

        case 3:
            cursorRow = (cursorRow + 1) % 3;
            break;

        case 4:
            if(cursorRow == 2 && cursorColumn == 9)
                return typedName.length() > 0;
            if(cursorRow == 2 && cursorColumn == 8)
            {
                if(typedName.length() > 0)
                    typedName = typedName.substring(0, typedName.length() - 1);
            } else
            if(typedName.length() < 10)
                typedName = (new StringBuffer(typedName)).append(keys[cursorRow][cursorColumn]).toString();
            break;
        }
        return false;
    }

    public static String keys[][] = {
        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
        {"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"},
        {"U", "V", "W", "X", "Y", "Z", "-", ".", "<", "OK"}
    };
    public static int cursorRow = 0;
    public static int cursorColumn = 0;
    public static String typedName = "";
}
