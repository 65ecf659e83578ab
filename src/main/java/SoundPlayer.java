import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer.java
 *
 * Plays MIDI, WAV, and AMR audio files using the J2ME Manager/Player API.
 * Loops playback infinitely (loop count = -1).
 */
public final class SoundPlayer {

    // =========================================================================
    // STATE
    // =========================================================================

    /** The J2ME Player for audio playback */
    private Player player;

    /** Volume control interface */
    private VolumeControl volumeControl;

    /** Current volume (0-100) */
    private byte volume = 100;

    // =========================================================================
    // PLAYBACK
    // =========================================================================

    /**
     * Load and prepare an audio file for playback.
     * Supports MIDI (.mid), WAV (.wav), and AMR (.amr).
     * Loops infinitely by default.
     *
     * @param audioPath Path to the audio file in resources
     */
    public final void load(String audioPath) {
        try {
            // Release any existing player
            if (player != null) {
                stop();
                release();
            }

            // Load audio data
            byte[] audioData;
            audioData = Util.readBytes(audioPath, true);
            if (audioData == null) {
                return;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(audioData);

            // Create player based on file type
            if (audioPath.toLowerCase().endsWith(".mid")) {
                player = Manager.createPlayer(bais, "audio/midi");
            } else if (audioPath.toLowerCase().endsWith(".wav")) {
                player = Manager.createPlayer(bais, "audio/x-wav");
            } else if (audioPath.toLowerCase().endsWith(".amr")) {
                player = Manager.createPlayer(bais, "audio/amr");
            }

            player.realize();
            player.setLoopCount(-1);  // Infinite loop
            player.prefetch();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the loop count for the current player.
     *
     * @param count Number of loops (-1 for infinite)
     */
    public final void setLoop(int count) {
        if (player != null) {
            player.setLoopCount(count);
        }
    }

    /**
     * Set the playback volume.
     *
     * @param vol Volume level (0-100)
     */
    public final void setVolume(int vol) {
        volume = (byte) vol;
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Start playback.
     */
    public final void start() {
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop playback.
     */
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release the player and free resources.
     * The player is closed unless GameConfig.notUseMusicClose is set.
     */
    public final void release() {
        if (player != null) {
            player.deallocate();
            if (!GameConfig.notUseMusicClose) {
                player.close();
            }
            player = null;
        }
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
