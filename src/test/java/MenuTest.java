/*
 * Starts the game once with a saved table of BOB 900, AL 500 and ZOE 100, then drives the front
 * end with key presses and checks the static GameScreen fields and the screen. The tests run in
 * name order and share one game, so each depends on the state the one before left. Sound stays on
 * from a_, f_ clears the table, and g_ expects that cleared table when it checks the save on exit.
 * Scenes seen here are 0 title, 2 sound question, 3 cutscene, 4 menu, 6 help, 7 high scores, 8
 * settings, 9 about, 11 exit question and 18 reset question.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The front end on a phone that holds a saved high-score table; sound answered Yes. Each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {
    /**
     * Time taken just after startGame returns, so a_ can check how long the title stayed.
     */
    private static long started;

    @BeforeClass
    public static void start() throws Exception {
        // Names and scores are parallel arrays in rank order, saved on the phone before the game
        // starts.
        startGame(new String[] { "BOB", "AL", "ZOE" }, new int[] { 900, 500, 100 });
        started = System.currentTimeMillis();
    }

    @Test
    public void a_titleThenSoundQuestionThenCutsceneThenMenu() throws Exception {
        assertEquals("title", 0, GameScreen.sceneState);
        waitScene(2);
        // Measured from after startup, so this is a lower bound on the title's time, with 500 ms
        // of slack below 2.5 s.
        assertTrue("the title stays about 2.5 s", System.currentTimeMillis() - started > 2000);
        press(YES);
        assertTrue("Yes turns sound on", GameScreen.soundOn);
        waitScene(3);
        assertEquals("music plays", 0, tunePlaying());
        waitFor("the cutscene to end", () -> GameScreen.cutsceneStep == 1);
        // Twelve more ticks after the cutscene ends show that it does not go on to the menu by
        // itself.
        ticks(12);
        assertEquals("the cutscene waits for select", 3, GameScreen.sceneState);
        press(SELECT);
        waitScene(4);
        assertEquals(0, GameScreen.cursor);
        assertEquals("music plays", 0, tunePlaying());
    }

    @Test
    public void b_menuCursorMovesAndWraps() throws Exception {
        press(UP);
        // The menu has entries 0 to 5, so UP from 0 goes to 5 and DOWN from 5 goes back to 0.
        assertEquals("up from the top wraps to Exit", 5, GameScreen.cursor);
        press(DOWN);
        assertEquals("down from the bottom wraps to Play", 0, GameScreen.cursor);
        // A raw press held over six ticks, unlike press(), shows that a key still held does not
        // repeat.
        screen.keyPressed(DOWN);
        ticks(6);
        screen.keyReleased(DOWN);
        ticks(2);
        assertEquals("a held key moves one step", 1, GameScreen.cursor);
        press(UP);
        assertEquals(0, GameScreen.cursor);
    }

    @Test
    public void c_helpAndAboutShowTheirTextAndScrollWithinIt() throws Exception {
        // menu entry, scene, text id, lines down scrolls (the help runs past its pane, the about text fits)
        int[][] entries = { { 1, 6, 35, 1 }, { 4, 9, 36, 0 } };
        for (int[] e : entries) {
            open(e[0], e[1]);
            // Checking textLines as well as the id waits until the text has been laid out, not
            // just chosen.
            waitFor("text " + e[2], () -> GameScreen.scrollTextId == e[2] && GameScreen.textLines > 0);
            // scrollLine: lines scrolled
            press(DOWN);
            assertEquals("down scrolls one line while text is below", e[3], GameScreen.scrollLine);
            press(UP);
            assertEquals("up scrolls back", 0, GameScreen.scrollLine);
            press(BACK);
            waitScene(4);
        }
    }

    @Test
    public void d_highScoresShowThePhonesRecords() throws Exception {
        open(2, 7);
        // table() gives NAME=score pairs in rank order, separated by spaces.
        assertEquals("BOB=900 AL=500 ZOE=100", table());
        press(BACK);
        waitScene(4);
    }

    @Test
    public void e_settingsSoundEntryTogglesItsLabelAndTheMusic() throws Exception {
        open(3, 8);
        int[] labelOn = screenRows(130, 30); // the Sound entry, first row of the list
        press(SELECT);
        assertFalse(GameScreen.soundOn);
        assertFalse("the label follows", Arrays.equals(labelOn, screenRows(130, 30)));
        press(BACK);
        waitScene(4);
        // A result of -1 means no tune, and 0 is the tune that plays on the menu.
        assertEquals("no music while sound is off", -1, tunePlaying());
        open(3, 8);
        press(SELECT);
        assertTrue(GameScreen.soundOn);
        assertArrayEquals("the label follows", labelOn, screenRows(130, 30));
        press(BACK);
        waitScene(4);
        assertEquals("music again", 0, tunePlaying());
    }

    @Test
    public void f_settingsResetScoresAsksThenYesClearsAndSaves() throws Exception {
        open(3, 8);
        // DOWN moves from Sound to the second settings entry, whose SELECT asks in scene 18.
        press(DOWN);
        press(SELECT);
        waitScene(18);
        press(NO);
        waitScene(4);
        assertEquals("No keeps the scores", "BOB=900 AL=500 ZOE=100", table());
        open(3, 8);
        press(DOWN);
        press(SELECT);
        waitScene(18);
        press(YES);
        // Yes goes on to the high-score screen (scene 7) rather than back to settings.
        waitScene(7);
        assertEquals("AAAA=0 AAAA=0 AAAA=0", table());
        // Both the table in memory and the saved one hold three AAAA entries at 0.
        assertEquals("AAAA=0 AAAA=0 AAAA=0", savedTable());
        press(BACK);
        waitScene(4);
    }

    @Test
    public void g_exitAsksNoReturnsYesSavesAndEnds() throws Exception {
        // UP from Play wraps to Exit, as b_ showed.
        press(UP);
        press(SELECT);
        waitScene(11);
        press(NO);
        waitScene(4);
        // The table still holds the entries f_ reset, so the first saved entry can only become
        // WIN=1234 through the save on exit.
        GameScreen.labels[0] = "WIN"; // a score this session has not saved yet
        GameScreen.rankScores[0] = 1234;
        press(UP);
        press(SELECT);
        waitScene(11);
        screen.keyPressed(YES); // not press(): the loop stops
        screen.keyReleased(YES);
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertEquals("WIN=1234 AAAA=0 AAAA=0", savedTable());
        // bobTimer is used as a tick counter: if it does not change over 200 ms, the loop no
        // longer runs.
        int ticks = GameScreen.bobTimer;
        Thread.sleep(200);
        assertEquals("the loop stopped", ticks, GameScreen.bobTimer);
    }
}
