/**
 * Sound loader made by Factory. Sounds are keyed resources (0x80000000 | file number).
 */
public interface SoundLoader {
    /**
     * res carries the key bit; LoaderImpl masks it off to get the file number.
     */
    public void loadSound(int res);

    public void play(int res, int loops);

    public void stopAll();

    public void setSoundEnabled(boolean enabled);
}
