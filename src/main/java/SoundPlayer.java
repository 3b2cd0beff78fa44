import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound id from the resource "/w<id>": 5 is the title music, under sound[0]; 0..4 are the
 * effects, under sound[1]. sound is GameData.settings once it is loaded.
 */
public class SoundPlayer {
    static byte[] sound;
    static Player[] players = new Player[6];

    public static void playSound(int id, boolean loop) {
        if (sound[id == 5 ? 0 : 1] == 0) {
            return;
        }
        stopSound(id);
        try {
            players[id] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/w" + id), "audio/x-wav");
            players[id].setLoopCount(loop ? -1 : 1);
            players[id].start();
        } catch (Exception e) {
        }
    }

    public static void stopSound(int id) {
        try {
            players[id].close();
        } catch (Exception e) {
        }
        players[id] = null;
    }
}
