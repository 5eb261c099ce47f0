/**
 * Sound loader made by Factory. Sounds are keyed resources (0x80000000 | file number).
 */
public interface Loader2 {
    public void loadSound(int var1);

    public void play(int var1, int var2);

    public void stopAll();

    public void setSoundEnabled(boolean var1);
}
