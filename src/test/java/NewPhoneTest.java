/*
 * Starts with null names and scores, so no table is saved, and answers No to the sound question.
 * a_ checks that no tune plays through the cutscene or on the menu. b_ relies on a_ leaving the
 * game on the menu, and checks that the table shows three default AAAA entries at 0.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The game on a phone with no records; sound answered No. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewPhoneTest extends GameTest {
    @BeforeClass
    public static void start() throws Exception {
        startGame(null, null);
    }

    @Test
    public void a_soundQuestionNoTurnsSoundOffAndNoMusicPlays() throws Exception {
        waitScene(2);
        press(NO);
        assertFalse(GameScreen.soundOn);
        waitScene(3);
        waitFor("the cutscene to end", () -> GameScreen.cutsceneStep == 1);
        // -1 means no tune is playing, even once the cutscene is over.
        assertEquals(-1, tunePlaying());
        press(SELECT);
        waitScene(4);
        assertEquals(-1, tunePlaying());
    }

    @Test
    public void b_highScoresOnANewPhone() throws Exception {
        open(2, 7);
        assertEquals("AAAA=0 AAAA=0 AAAA=0", table());
        press(BACK);
        waitScene(4);
    }
}
