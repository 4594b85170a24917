/**
 * The game's sound player: tunes start only while the sound option is on (GameScreen.soundOn is
 * that option's flag).
 */
public class MenuSoundPlayer extends SoundPlayer {

    /**
     * The screen is not kept; the sound flag is read statically.
     */
    public MenuSoundPlayer(GameScreen screen, int slots) {
        super(slots);
    }

    protected boolean canPlay() {
        return GameScreen.soundOn && super.canPlay();
    }
}
