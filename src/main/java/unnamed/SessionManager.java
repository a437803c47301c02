/*
 * Plays at most one MIDI resource at a time through an MMAPI Player. play records the sound id and
 * loop count, and resume builds the player from /sound/<id>.mid. pause closes the player but keeps
 * soundId so resume can rebuild it, while stop also forgets the id. Failures are printed and leave
 * player null, so a later resume tries again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: one MIDI from /sound at a time. A media failure leaves silence, never a
 * crash.
 */
public final class SessionManager {
    /**
     * 0 to 100.
     */
    public int volume = 50;
    /**
     * 1 on, 0 off: with sound off nothing plays.
     */
    public int sound = 1;
    private Player player;
    /**
     * The sound that plays, kept so resume can start it again; -1 for none.
     */
    private int soundId = -1;
    private int loopCount;

    public void play(int id, int loop) {
        // The old player is closed before a new sound is chosen.
        this.stop();
        // stop has already cleared soundId, so with sound off a later resume also plays nothing.
        if (this.sound == 0) {
            return;
        }

        this.soundId = id;
        this.loopCount = loop;
        this.resume();
    }

    public void stop() {
        this.close();
        this.soundId = -1;
    }

    public void setVolume(int level) {
        // The level is clamped and stored even with no player, so resume applies it: 150 becomes
        // 100 and -5 becomes 0.
        this.volume = Math.max(0, Math.min(100, level));
        try {
            if (this.player != null) {
                ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
            }
        } catch (Exception e) {
            System.out.println("volume:" + e);
        }
    }

    /**
     * Stops the player but keeps the sound, for resume.
     */
    public void pause() {
        this.close();
    }

    public void resume() {
        // Returns when there is nothing to play or a player already exists, so a second resume
        // never makes a second player.
        if (this.soundId < 0 || this.player != null) {
            return;
        }

        InputStream in = this.getClass().getResourceAsStream("/sound/" + this.soundId + ".mid");
        // MicroEmulator makes a player from a null stream: a missing file must stay silent.
        if (in == null) {
            return;
        }

        try {
            this.player = Manager.createPlayer(in, "audio/midi");
            // MMAPI controls such as VolumeControl can be used only once the player is realized,
            // so realize comes first; setLoopCount must come before start, and -1 loops forever.
            this.player.realize();
            this.player.setLoopCount(this.loopCount);
            this.setVolume(this.volume);
            this.player.start();
        } catch (Throwable e) {
            System.out.println("sound:" + e);
            // Closing frees a partly built player and resets it to null; soundId stays, so a later
            // resume retries.
            this.close();
        }
    }

    public void close() {
        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Exception ignored) {
        }

        // Cleared even if close threw, so resume can build a new player.
        this.player = null;
    }
}
