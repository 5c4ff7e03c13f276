import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI players made from ResourceLoader entries. Any failure,
 * such as a machine without audio, leaves the sound silent.
 */
public final class SoundManager {

    private final Hashtable players = new Hashtable();

    private boolean enabled = true;

    public final void loadSound(int id) {
        try {
            Integer key = new Integer(id);
            if (players.get(key) == null) {
                Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readEntry(id, "r")),
                    "audio/x-wav");
                player.realize();
                player.prefetch();
                players.put(key, player);
            }
        } catch (Throwable t) {
        }
    }

    public final void playSound(int id, int loops) {
        if (!enabled) {
            return;
        }
        try {
            loadSound(id);
            Player player = (Player) players.get(new Integer(id));
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Closes every player; playSound makes them again when the loop runs after a resume.
     */
    public final void release() {
        for (java.util.Enumeration e = players.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).close();
            } catch (Throwable t) {
            }
        }
        players.clear();
    }
}
