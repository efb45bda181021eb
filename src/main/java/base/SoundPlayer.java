package base;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public Player player;
    private VolumeControl volume;
    
    public static boolean enabled = false;
    
    public final void play(final String fileName, final String contentType, final int loopCount) {
        // Closing first keeps at most one Player open.
        close();
        final InputStream stream = this.getClass().getResourceAsStream("/sound/" + fileName);
        try {
            this.player = Manager.createPlayer(stream, contentType);
            this.player.realize();
            this.player.prefetch();
            // The caller's loop count; -1 repeats without end.
            this.player.setLoopCount(loopCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A player that could not be realized or prefetched is not kept.
            close();
        }
        if (player != null) {
            // The volume is set to 60 (of 0-100) only while sound is on.
            // The short name is the one every host answers; MMAPI reads it as javax.microedition.media.control.
            this.volume = (VolumeControl)this.player.getControl("VolumeControl");
            if (GameCanvas.sound > 0) {
                this.volume.setLevel(60);
            }
        }
    }
    
    public final void stop() {
        if (player != null) {
            // Only a STARTED player is stopped; in any other state this returns.
            if (player.getState() != Player.STARTED) {
                return;
            }
            try {
                this.player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void restart() {
        // Runs only with sound on and a PREFETCHED player, that is, one that is stopped.
        if (GameCanvas.sound != 0 && player != null && player.getState() == Player.PREFETCHED) {
            try {
                this.player.stop();
                this.player.start();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void close() {
        if (player == null) {
            return;
        }
        // Nulling the player makes further close or stop calls do nothing.
        this.player.close();
        this.player = null;
    }
    
}
