import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MusicPlayer — plays MIDI sequences via javax.microedition.media.
 */
public final class MusicPlayer implements PlayerListener {

    private Player player = null;
    private boolean enabled = true;
    private boolean playing = false;
    private int lastTrack = -1;
    private int lastLoopCount;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) stopAll();
    }

    /** Play a MIDI track by resource index with the given loop count (-1 = infinite). */
    public final void playTrack(int trackIndex, int loopCount) {
        // Track -1 or disabled music skips playback, but the one-second wait below still happens.
        if (enabled && trackIndex != -1) {
            lastTrack = trackIndex;
            lastLoopCount = loopCount;
            stopPlayback();
            playing = true;
            startPlayer(trackIndex, loopCount);
        }

        try {
            // Blocks the caller for up to one second after starting; nothing in this class calls
            // notify, so it always waits the full time.
            synchronized (this) { this.wait(1000L); }
        } catch (InterruptedException e) {}
    }

    /** Play the last track again unless it is still playing. */
    public final void resume() {
        if (!playing) playTrack(lastTrack, lastLoopCount);
    }

    /** Release any idle player that isn't currently playing. */
    public final void releaseIdle() {
        if (this.player != null && !this.playing) {
            closePlayer();
        }
    }

    public final void stopPlayback() {
        if (this.player != null && this.playing) {
            closePlayer();
        }
        this.playing = false;
    }

    public final void stopAll() {
        this.stopPlayback();
        this.releaseIdle();
    }

    // =========================================================================
    // PLAYER LISTENER
    // =========================================================================
    public final void playerUpdate(Player player, String event, Object arg) {
        // Event strings are compared by identity with the interned constant names. State 400 is
        // Player.STARTED: lost audio stops a running player, and once the device is available again
        // the player is restarted if it is stopped while still marked as playing.
        if (event == "deviceUnavailable" && player.getState() == 400 && this.playing && this.player != null) {
            try { this.player.stop(); } catch (Exception e) {}
        }
        if (event == "deviceAvailable" && player.getState() != 400 && this.playing) {
            try { this.player.start(); } catch (Exception e) {}
        }
    }

    private void startPlayer(int trackIndex, int loopCount) {
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(Resources.getBytes(trackIndex)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();

            VolumeControl volume;
            if ((volume = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                // Volume is set to 50 of the 0 to 100 range when the device offers a volume
                // control.
                volume.setLevel(50);
            }

            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {}
    }

    private void closePlayer() {
        try { this.player.close(); } catch (Exception e) {}
        this.player = null;
    }
}
