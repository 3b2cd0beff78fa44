/**
 * settings is the single record of store "s", holding the music and sound
 * effects flags (1 = on). flag stays 0.
 */
public class GameData {
    static byte[] settings = {1, 1};
    static int flag;
}
