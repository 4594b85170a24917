/*
 * Builds a GameScreen whose loop is never run, paints it once off screen, and writes a small text
 * level as asset 99 next to the compiled test classes. Before each test, the level is loaded again
 * from that file. The tests then set static fields by hand and call single steps directly:
 * updateScroll for the view, updatePlay for one tick, insertScore and transferRecords. The map is
 * 17 columns by 19 rows of 16 px cells, with walls along the border and down column 3 (x 48 to
 * 63).
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the stage flow rests on, on a GameScreen whose loop stands still. */
public class StageRulesTest {
    private static GameScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        screen = new GameScreen(Emu.midlet(GameMIDlet::new));
        // Event 0 is dispatched and the screen made inactive before painting once onto a 240 x 320
        // image, with no display involved.
        screen.dispatchEvent(0);
        screen.setActive(false);
        screen.paintState(Image.createImage(240, 320).getGraphics());
        // 17 x 19 cells of 16 px (272 x 304), a wall down column 3, two paths
        StringBuilder level = new StringBuilder("# a test level\ncell 16 16\nmap\n");
        for (int row = 0; row < 19; row++) {
            // Rows 0 and 18 are all wall. Every other row has walls only at columns 0, 3 and 16,
            // which are 17 characters wide.
            level.append(row == 0 || row == 18 ? "#################" : "#..#............#").append('\n');
        }
        // The laser line gives ten values; the loader pads its row to twelve with zeros, as the
        // first test checks.
        level.append("end\nplayer 100 120 2\nlaser 2 150 100 48 0 0 0 0 32 32\nwaypoint 1 1 40 40 3\n")
                .append("object 200 40 32 24 1 0\nswitch 0 4 200 200\n");
        // The asset folder "a" sits at the root of the test classes, and the file is named by the
        // decimal id.
        File assets = new File(new File(StageRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "a");
        assets.mkdirs();
        Files.write(new File(assets, "99").toPath(), level.toString().getBytes());
    }

    @Before
    public void loadTheLevel() {
        // Reloading before each test puts the player and tables back to the file's values after a
        // test has moved them.
        screen.loadLevel(99);
        screen.loadResources();
        screen.updateScroll();
        screen.resetLevel();
    }

    @Test
    public void theLoaderFillsTheMapTablesAndSpritesFromTheLevel() {
        assertEquals(17, GameScreen.mapColumns);
        assertEquals(19, GameScreen.mapRows);
        // blocked is indexed by column then row: column 3 is wall at row 5, and column 4 is floor.
        assertTrue(screen.blocked[3][5]);
        assertFalse(screen.blocked[4][5]);
        assertEquals(100, GameScreen.playerX);
        assertEquals("facing left", 2, GameScreen.playerFacing);
        assertArrayEquals("a row's missing columns are 0", new short[] { 2, 150, 100, 48, 0, 0, 0, 0, 32, 32, 0, 0 }, GameScreen.laserData[0]);
        assertEquals("paths are counted from the waypoints", 2, GameScreen.pathCount);
        assertEquals(1, GameScreen.objectCount);
        assertEquals(0, GameScreen.enemies.length);
        assertNotNull("the terminal's sprite", screen.terminalSprite);
        assertEquals("one sprite a switch", 1, screen.triggerSprites.length);
    }

    @Test
    public void theViewFollowsThePlayerButStaysOnTheMap() {
        GameScreen.playerX = 140;
        GameScreen.playerY = 150;
        screen.updateScroll();
        // The player is centred in a 240 x 288 view: x less 120 gives 20, and y less 144 gives 6.
        assertEquals(140 - 120, screen.camera.getViewX());
        assertEquals(150 - 144, screen.camera.getViewY());
        GameScreen.playerX = 5;
        GameScreen.playerY = 900;
        screen.updateScroll();
        // Clamped to the map: 5 - 120 is below 0, so 0, and 900 - 144 is past the foot, so 304 -
        // 288 = 16.
        assertEquals(0, screen.camera.getViewX());
        assertEquals("the map's foot less the 288 px view", 304 - 288, screen.camera.getViewY());
    }

    /** One step left from x; the player's position after it. */
    private static int stepLeftFrom(int x) {
        GameScreen.playerX = x;
        GameScreen.playerY = 120;
        GameScreen.playerFacing = 2;
        screen.updateScroll();
        // The sprite is placed at the player's position relative to the view, so the step starts
        // from x.
        screen.playerSprite.setX(x - screen.camera.getViewX());
        screen.playerSprite.setY(120 - screen.camera.getViewY());
        screen.keyPressed(-3);
        screen.pollKeys();
        // animFrame is set to 50 before the single updatePlay tick that takes the step.
        GameScreen.animFrame = 50;
        screen.updatePlay();
        // Releasing and polling again clears the left key, so it does not carry into the next
        // call.
        screen.keyReleased(-3);
        screen.pollKeys();
        return GameScreen.playerX;
    }

    @Test
    public void aStepWhoseProbeLandsInAWallIsCancelled() {
        // A step is 6 px: from 80 the player reaches 74. From 66 the probe falls inside the wall,
        // so the player stays at 66.
        assertEquals("the probe 4 px ahead is on the floor", 74, stepLeftFrom(80));
        assertEquals("the probe is in the wall at x 48-63", 66, stepLeftFrom(66));
    }

    @Test
    public void finishingTheHighestOpenStageOpensTheNextAndKeepsIt() {
        GameScreen.itemCount = 3;
        GameScreen.stage = 1;
        // nextScene 16 makes updatePlay treat the stage as finished.
        GameScreen.nextScene = 16;
        screen.updatePlay();
        // With three stages open, index 2 is the highest open stage; finishing index 1 leaves the
        // count at 3.
        assertEquals("a stage below the highest opens nothing", 3, GameScreen.itemCount);
        GameScreen.stage = 2;
        GameScreen.nextScene = 16;
        screen.updatePlay();
        assertEquals(4, GameScreen.itemCount);
        // Lowering the count and then loading with transferRecords(0) shows that finishing the
        // stage already saved 4.
        GameScreen.itemCount = 1;
        screen.transferRecords(0);
        assertEquals("kept on the phone", 4, GameScreen.itemCount);
    }

    @Test
    public void scoresEnterTheTableInOrderAndTiesDoNotDisplace() {
        GameScreen.labels = new String[] { "A", "B", "C" };
        GameScreen.rankScores = new int[] { 900, 500, 100 };
        GameScreen.playerName = "NEW";
        GameScreen.score = 700;
        screen.insertScore();
        assertArrayEquals(new String[] { "A", "NEW", "B" }, GameScreen.labels);
        assertArrayEquals(new int[] { 900, 700, 500 }, GameScreen.rankScores);
        GameScreen.playerName = "TIE";
        GameScreen.score = 500;
        // A tie goes below the equal score already in the table, so TIE at 500 falls off the end
        // and B stays third.
        screen.insertScore();
        assertArrayEquals(new int[] { 900, 700, 500 }, GameScreen.rankScores);
        assertEquals("B", GameScreen.labels[2]);
    }
}
