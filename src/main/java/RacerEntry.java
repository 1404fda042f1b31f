/**
 * Pairs an int value with a text label; Game keeps each racer's score in value.
 */
public final class RacerEntry
{

    public RacerEntry(int value, String label)
    {
        this.value = value;
        this.label = label;
    }

    public int value;
    public String label;
}
