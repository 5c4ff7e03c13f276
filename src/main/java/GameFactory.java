/**
 * Creates the parts GameMIDlet wires together at start-up.
 */
public final class GameFactory {

    public static GameCanvas createCanvas() {
        return new GameCanvas();
    }

    public static SoundManager createSound() {
        return new SoundManager();
    }

    public static LeaderboardClient createLeaderboard() {
        return new LeaderboardClient();
    }
}
