import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the keyed MIDI files over MMAPI: one prefetched player per file, at most one sounding at
 * a time. While sound is disabled play does nothing.
 */
public class LoaderImpl implements SoundLoader {
    private Player[] players = new Player[32];
    private boolean soundEnabled = true;

    public void loadSound(int res) {
        try {
            byte[] data = ResourceLoader.loadBytes(res);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // Realizing and prefetching here leaves less to do when start is called.
            player.realize();
            player.prefetch();
            // The mask drops the key bit and keeps the file number, which must be below 32.
            this.players[res & 0x7FFF] = player;
        } catch (Exception exception) {
            // the sound stays silent
        }
    }

    public void play(int res, int loops) {
        if (!this.soundEnabled) {
            return;
        }
        // Stops every other player first, so at most one sounds.
        this.stopAll();
        try {
            // A sound never loaded leaves its slot null; the exception is caught and nothing
            // plays.
            Player player = this.players[res & 0x7FFF];
            player.setLoopCount(loops);
            // Rewinds, so each play starts from the beginning.
            player.setMediaTime(0L);
            player.start();
        } catch (Exception exception) {
            // the sound stays silent
        }
    }

    public void stopAll() {
        for (int n = 0; n < this.players.length; ++n) {
            try {
                if (this.players[n] != null) {
                    this.players[n].stop();
                }
            } catch (Exception exception) {
                // a player that cannot stop is not playing
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        // Called every frame from the menu, so players are only stopped when sound turns off.
        if (this.soundEnabled && !enabled) {
            this.stopAll();
        }
        this.soundEnabled = enabled;
    }
}
