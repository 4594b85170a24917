/*
 * Plays one game from the menu through stage select, moving, pausing, finishing stage 1, game over
 * and the ending. The tests run in name order, and backToMenu is left empty so each test starts
 * where the last one stopped. Scene numbers used: 22 stage select, 13 then 14 play, 12 pause, 16
 * stage finished, 20 game over, 27 ending, then 15 and the table, 7. Some steps set static fields
 * directly, such as itemCount or nextScene, to skip play.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** New game, stage select, play, pause, finishing stage 1 and game over, on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest extends GameTest {
    /**
     * 54 is the character code of '6', which MIDP uses as the key code for the 6 key; here it
     * moves right.
     */
    static final int KEY6 = 54;

    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    /** The tests go on from where the one before left the game. */
    @Override
    public void backToMenu() {
    }

    @Test
    public void a_newGameShowsTheStoryThenStageSelectWithOnlyStageOneOpen() throws Exception {
        // viewedPage is the page shown and selectedPage the page that can be played; RIGHT changes
        // only the first, because page 1 is locked.
        toStageSelect();
        press(RIGHT);
        assertEquals("the next page shows", 1, GameScreen.viewedPage);
        assertEquals("but stays locked", 0, GameScreen.selectedPage);
        press(SELECT);
        assertEquals("a locked page starts nothing", 22, GameScreen.sceneState);
        press(LEFT);
        press(DOWN);
        assertEquals("only stage 1 is open on its page", 0, GameScreen.cursor);
        press(SELECT);
        waitScene(13);
        waitScene(14);
        assertEquals(0, GameScreen.stage);
        // The mask drops the alpha byte. The map colour is read at (2, 100) and the player's
        // colour 8 px right of its position.
        assertEquals("the map is drawn", 0x606060, Emu.screenshot().getRGB(2, 100) & 0xFFFFFF);
        assertEquals("so is the player", 0x40C040, Emu.screenshot().getRGB(GameScreen.playerX + 8, GameScreen.playerY) & 0xFFFFFF);
    }

    @Test
    public void b_keysTurnFirstThenStepAndTheViewAndClockFollow() throws Exception {
        int x = GameScreen.playerX, seconds = GameScreen.elapsedSeconds;
        // A tick shorter than 50 ms takes no step: press until the press has acted
        for (int i = 0; i < 20 && GameScreen.playerFacing != 3; i++) {
            // Capped at 20 presses so the test fails instead of hanging if facing never becomes 3
            // (right).
            press(KEY6);
        }
        assertEquals("the first press turns right", 3, GameScreen.playerFacing);
        assertEquals("without a step", x, GameScreen.playerX);
        hold(KEY6, () -> GameScreen.playerX > 90);
        assertTrue(GameScreen.playerX > 90);
        hold(DOWN, () -> GameScreen.playerY > 160);
        // The view moves down only once the player has gone far enough down; here that is past y
        // 160.
        assertTrue("the view follows down", screen.camera.getViewY() > 0);
        assertTrue("the clock counts", GameScreen.elapsedSeconds > seconds);
    }

    @Test
    public void c_backOrAPhonePauseOpensThePauseMenu() throws Exception {
        press(BACK);
        waitScene(12);
        press(SELECT);
        waitScene(14);
        // Calling pauseApp directly gives the pause scene 12. startApp does not resume play, and
        // SELECT does.
        midlet.pauseApp();
        assertEquals(12, GameScreen.sceneState);
        midlet.startApp();
        press(SELECT);
        waitScene(14);
    }

    @Test
    public void d_theOpenExitEndsTheStageAndUnlocksTheNext() throws Exception {
        // From the wall at the left, down over the note to plate 49, whose pan opens the exit
        hold(LEFT, () -> GameScreen.playerX < 40);
        // Stops at whichever comes first: the plate appears, or y passes 280.
        hold(DOWN, () -> GameScreen.plateShowing || GameScreen.playerY > 280);
        // Repeats while field 5 of either plate entry is 1. Each round waits for the pan to bring
        // the scroll back to 0, lets 3 ticks pass, then presses KEY5.
        while (GameScreen.plateData[0][5] == 1 || GameScreen.plateData[1][5] == 1) {
            waitFor("the pan", () -> GameScreen.scrollX == 0 && GameScreen.scrollY == 0);
            ticks(3);
            press(KEY5);
        }
        // Field 3 of the first gate becomes 7 when the exit opens.
        waitFor("the exit to open", () -> GameScreen.gateData[0][3] == 7);
        hold(DOWN, () -> GameScreen.playerY > 300);
        hold(RIGHT, () -> GameScreen.sceneState != 14);
        waitScene(16);
        assertTrue("the score", GameScreen.score > 0);
        // itemCount counts the open stages: finishing stage index 0 raises it from 1 to 2.
        assertEquals("stage 2 is open", 2, GameScreen.itemCount);
        press(SELECT);
        waitScene(14);
        // Stage indexes start at 0, so 1 is stage 2.
        assertEquals(1, GameScreen.stage);
    }

    @Test
    public void e_gameOverShowsItsReasonRetriesOrGoesBack() throws Exception {
        // Stage 2's laser at x 100, y 180-240
        place(92, 200);
        waitScene(20);
        // Text id 75 is the game-over reason shown for a laser.
        assertEquals("touched a laser", 75, screen.gameOverText);
        waitFor("the text", () -> screen.hasNext);
        press(SELECT);
        waitScene(14);
        // SELECT on game over retries the same stage; BACK instead returns to the menu (scene 4).
        assertEquals("the same stage again", 1, GameScreen.stage);
        place(92, 200);
        waitScene(20);
        press(BACK);
        waitScene(4);
    }

    @Test
    public void f_stagesThreeAndSixGoToTheNextPageAndNineToTheEndingAndTheTable() throws Exception {
        // With all nine stages open, the cursor can reach any entry on a page.
        GameScreen.itemCount = 9;
        toStageSelect();
        // Two DOWNs pick the third entry on page 0, stage index 2.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitScene(14);
        assertEquals(2, GameScreen.stage);
        // Setting nextScene to 16 ends the stage without playing it.
        GameScreen.nextScene = 16;
        waitScene(16);
        press(SELECT);
        // After stage 3, the game returns to stage select already on its second page (selectedPage
        // 1).
        waitScene(22);
        assertEquals("stage select on its second page", 1, GameScreen.selectedPage);
        // RIGHT goes to the third page, and two DOWNs pick its third entry, stage index 8.
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitScene(14);
        assertEquals(8, GameScreen.stage);
        assertEquals("a bonus stage", 4, GameScreen.bonusLevel);
        GameScreen.nextScene = 16;
        waitScene(16);
        // The score is read before the ending, because the table entry made after the name screen
        // must equal it.
        int score = GameScreen.score;
        press(SELECT);
        waitScene(27);
        waitFor("the ending", () -> screen.hasNext);
        press(SELECT);
        waitScene(15);
        press(SELECT);
        waitScene(7);
        // No name is typed, so the new entry is ANON at the top, and the same table is saved on
        // the phone.
        assertEquals("ANON=" + score + " AAAA=0 AAAA=0", table());
        assertEquals(table(), savedTable());
    }
}
