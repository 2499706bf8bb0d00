/**
 * ComponentFactory — creates the parts GameMIDlet wires together at start-up.
 */
final class ComponentFactory {
    static final CommandQueue createCanvas() {
        return new CommandQueue();
    }

    static final MusicPlayer createMusicPlayer() {
        return new MusicPlayer();
    }

    static final LeaderboardSync createGameScene() {
        return new LeaderboardSync();
    }
}
