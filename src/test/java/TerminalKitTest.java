/*
 * Drives the running game through GameTest helpers (play, place, press, hold, waitFor, ticks,
 * waitScene) and checks GameScreen's static state, the digit game and screenshot pixels. The tests
 * run in name order and share one game, brought to the menu once before the first test. The
 * helpers build on each other: hack stands the player at a terminal and opens the digit game,
 * solve starts it and types the code, drain measures one crystal loss, and rgb and playerRgb read
 * colours at map points.
 */
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The terminal, the disguise kit and the bonus stages in the shipped levels; each test ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerminalKitTest extends GameTest {
    /**
     * Plain 24-bit colours; each pixel read is masked to 24 bits before it is compared with these.
     */
    static final int MARKER = 0xFF8000, PLAYER = 0x40C040, GUARD = 0xC04040, CODE = 0x40D0D0;

    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    /** The colour shown at a map point. */
    static int rgb(int x, int y) {
        // Subtracting the camera's view origin turns map coordinates into screenshot coordinates,
        // and the mask drops the alpha byte.
        return Emu.screenshot().getRGB(x - screen.camera.getViewX(), y - screen.camera.getViewY()) & 0xFFFFFF;
    }

    /**
     * Samples 8 pixels right of and 4 below the player's position.
     */
    static int playerRgb() { return rgb(GameScreen.playerX + 8, GameScreen.playerY + 4); }

    /** Crystals lost in one drain. */
    static int drain() throws Exception {
        // The first change only lines the test up with a drain, so c1 is a count just after one;
        // the second change is then a whole drain. For example, 100 to 99 then 99 to 98 returns 1.
        int c0 = GameScreen.crystalCount;
        waitFor("a drain", () -> GameScreen.crystalCount != c0);
        int c1 = GameScreen.crystalCount;
        waitFor("a drain", () -> GameScreen.crystalCount != c1);
        return c1 - GameScreen.crystalCount;
    }

    static DigitGameScreen hack(int x) throws Exception {
        // The row is fixed at 66; UP faces the terminal and KEY5 uses it, so the digit game must
        // exist afterwards.
        place(x, 66);
        press(UP);
        press(KEY5);
        assertNotNull(GameScreen.digitGame);
        return GameScreen.digitGame;
    }

    /** 5, then each digit as the cursor reaches its slot. */
    static void solve(DigitGameScreen d) throws Exception {
        press(KEY5);
        assertTrue(DigitGameScreen.active);
        // Each digit is typed only after the cursor leaves the slot it was on. The 10-pass cap
        // stops a hang if entries fail, and the loop ends once five digits are in. Key code 48 is
        // '0', so 48 plus the digit gives its key.
        for (int i = 0; i < 10 && d.digitsEntered < 5; i++) {
            int slot = d.currentSlot;
            waitFor("the cursor", () -> d.currentSlot != slot);
            press(48 + d.digits[d.currentSlot]);
        }
        waitFor("the close", () -> GameScreen.digitGame == null);
        // Two ticks let play settle after the digit game is dropped.
        ticks(2);
    }

    static void takeKit() throws Exception {
        // DOWN is held until the player's lower edge, 16 below playerY, passes kitY.
        hold(DOWN, () -> GameScreen.playerY + 16 > GameScreen.kitY);
        press(KEY5);
        assertEquals("disguised", 1, GameScreen.disguiseMode);
    }

    @Test
    public void a_terminalOpensTheDigitGameAndCrystalsDrain() throws Exception {
        play(4);
        place(268, 66);
        // Waits until the marker colour shows above the terminal before hacking, so the later
        // check that it is gone means something.
        waitFor("the marker", () -> rgb(276, 26) == MARKER);
        assertFalse(GameScreen.dirty);
        hack(268);
        assertTrue(GameScreen.dirty);
        assertFalse("not started", DigitGameScreen.active);
        assertEquals("stage 4: 1 a second", 1, drain());
    }

    @Test
    public void b_fiveRightDigitsCloseTheTerminal() throws Exception {
        play(4);
        solve(hack(268));
        assertTrue("refilled", GameScreen.crystalCount >= 101);
        assertTrue("+300 - secondsLeft", GameScreen.elapsedSeconds >= 210);
        assertEquals("used look", 1, screen.terminalSprite.getAnimation());
        assertNotEquals("no marker", MARKER, rgb(276, 26));
        // The first DOWN only turns the player; the second moves him from 66 to 72.
        press(DOWN); // turns
        press(DOWN);
        assertEquals("play goes on", 72, GameScreen.playerY);
    }

    @Test
    public void c_terminalTimerOutIsTimeOver77() throws Exception {
        play(4);
        DigitGameScreen d = hack(268);
        press(KEY5);
        // Cutting the countdown to 2 seconds lets the timeout come quickly.
        d.secondsLeft = 2;
        waitScene(20);
        assertEquals(77, screen.gameOverText);
    }

    @Test
    public void d_kindThreeObjectSwitchesItsSprites() throws Exception {
        play(5);
        place(280, 118);
        press(UP);
        press(UP);
        // Two UP presses leave playerY at 118, so the unused object stops movement; after KEY5 one
        // UP moves it to 112.
        assertEquals("it blocks", 118, GameScreen.playerY);
        press(KEY5);
        assertTrue(GameScreen.dirty);
        assertEquals("next set", 9, screen.objectSprites[0].getAnimation());
        press(UP);
        assertEquals("used, it lets pass", 112, GameScreen.playerY);
    }

    @Test
    public void e_kindTwoDirtiesStage8Draining9ToTimeOver76() throws Exception {
        play(8);
        place(200, 78);
        press(UP);
        press(KEY5);
        assertTrue(GameScreen.dirty);
        assertTrue("103", GameScreen.crystalCount >= 94);
        assertEquals(9, drain());
        // Ten crystals at 9 a drain run out within two drains, so the loss ends play before any
        // other timeout.
        GameScreen.crystalCount = 10;
        waitScene(20);
        assertEquals("not c's 77", 76, screen.gameOverText);
    }

    @Test
    public void f_kitGivesTheGuardLookAfterABlink() throws Exception {
        play(5);
        takeKit();
        assertTrue("held while changing", GameScreen.playerFrozen);
        boolean shown = false, hidden = false;
        // Samples the player's colour every tick while disguiseTimer is above 184; a blink needs
        // both the player's colour and one that is neither player nor guard.
        while (GameScreen.disguiseTimer > 184) {
            int c = playerRgb();
            shown |= c == PLAYER;
            hidden |= c != PLAYER && c != GUARD;
            ticks(1);
        }
        assertTrue("blinks", shown && hidden);
        waitFor("the guard's look", () -> playerRgb() == GUARD);
        assertFalse(GameScreen.playerFrozen);
    }

    @Test
    public void g_disguisedIsIgnoredAndABumpHoldsTheGuard() throws Exception {
        play(7);
        place(280, 58);
        press(UP);
        press(KEY5);
        assertEquals("stage 7: 2 a second", 2, drain());
        place(40, 40);
        takeKit();
        waitFor("the change", () -> GameScreen.disguiseTimer < 180);
        place(152, 60); // under the camera
        short[] cam = GameScreen.cameraData[0], guard = GameScreen.enemies[0];
        // Waits until cameraData[0][5] is within 10 of 270, then lets 10 more ticks pass before
        // reading the flag at index 3.
        waitFor("the camera", () -> Math.abs(cam[5] - 270) < 10);
        ticks(10);
        assertEquals("unseen", 1, cam[3]);
        waitFor("a walk left", () -> guard[3] == 2 && guard[0] > 200 && guard[0] < 260);
        // Places the player 24 pixels left of the guard, on his row, while he walks left. The
        // first RIGHT closes in; the second is the bump, and it must leave both x positions
        // unchanged and keep enemies[0][2] below 32.
        place(guard[0] - 24, guard[1]);
        press(RIGHT);
        int x = GameScreen.playerX, gx = guard[0];
        press(RIGHT);
        assertEquals("the step stops", x, GameScreen.playerX);
        assertEquals("the guard is held", gx, guard[0]);
        assertTrue("no alarm", guard[2] < 32);
        assertTrue("last 20 ticks", GameScreen.disguiseTimer <= 20);
        waitScene(20);
        assertEquals("then he is seen", 73, screen.gameOverText);
    }

    @Test
    public void h_bonusStageEndsThroughTheExitPlate49Unlocks() throws Exception {
        // Nine items are set before the stage select, which two RIGHT presses and SELECT turn into
        // stage 6 with bonusLevel 4.
        GameScreen.itemCount = 9;
        toStageSelect();
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        waitScene(14);
        assertEquals(6, GameScreen.stage);
        assertEquals(4, GameScreen.bonusLevel);
        place(200, 150);
        assertEquals("gate sheet 11266", 0xC0A060, rgb(244, 180));
        short[] exit = GameScreen.objectData[1], plate = GameScreen.plateData[0];
        assertEquals(4, exit[4]);
        place(264, 298);
        press(DOWN);
        ticks(3);
        // Pressing DOWN on the locked exit leaves sceneState at 14.
        assertEquals("the exit is locked", 14, GameScreen.sceneState);
        DigitGameScreen d = hack(158);
        press(KEY5);
        // Starting the digit game turns the plate off, value 2 at index 5, and solving it sets
        // that value back to 0.
        assertEquals("stage 6: 3 a second", 3, drain());
        assertEquals("plate off", 2, plate[5]);
        solve(d);
        assertEquals("the used terminal re-arms", 0, plate[5]);
        place(40, 276);
        hold(DOWN, () -> GameScreen.plateShowing);
        // KEY5 is pressed at most 30 times, stopping once plateData[0][7] turns nonzero.
        for (int i = 0; i < 30 && plate[7] == 0; i++) press(KEY5); // once the exit is shown
        waitFor("the pan back", () -> plate[5] == 2);
        assertEquals("unlocked", 1, exit[7]);
        place(264, 292);
        hold(DOWN, () -> GameScreen.sceneState != 14);
        waitScene(16);
    }

    @Test
    public void i_digitDrawsHaveNoRepeats() {
        // Runs the digit game's draw methods directly, without driving the game. Two draws on one
        // used mask must give ten distinct digits, five each.
        DigitGameScreen d = new DigitGameScreen(screen);
        d.resetUsedMask();
        for (int n = 0; n < 50; n++) {
            d.resetDigits();
            int[] first = d.digits.clone();
            d.resetDigits();
            assertEquals("two rolls on one mask: 10 digits", 10,
                    IntStream.concat(IntStream.of(first), IntStream.of(d.digits)).distinct().count());
        }
        // Clears the mask again so later draws start fresh.
        d.resetUsedMask();
    }

    @Test
    public void j_wrongKeyRerollsAllFiveAndShowsOnlyTheNewCodeQuitDropsTheGame() throws Exception {
        play(4);
        DigitGameScreen d = hack(268);
        press(KEY5);
        int slot = d.currentSlot;
        waitFor("the cursor", () -> d.currentSlot != slot);
        press(48 + d.digits[d.currentSlot]);
        assertEquals(1, d.digitsEntered);
        int[] old = d.digits.clone();
        // Presses the smallest digit 0 to 9 that is not in the old code; five digits out of ten
        // always leave one, so the key is always wrong.
        press(48 + IntStream.range(0, 10).filter(k -> IntStream.of(old).noneMatch(v -> v == k)).min().getAsInt());
        assertEquals(0, d.digitsEntered);
        assertArrayEquals(new byte[5], d.digitStates);
        assertFalse("rerolled", java.util.Arrays.equals(old, d.digits));
        // The scene's frame covers the screen: the new code's bars alone, one cursor, no map
        int[] rows = screenRows(0, 180);
        int cursors = 0;
        for (int i = 0; i < 5; i++) {
            int x = 38 + 42 * i, lit = 0;
            for (int y = 100; y < 169; y++) lit += (rows[y * 240 + x] & 0xFFFFFF) == CODE ? 1 : 0;
            assertEquals("slot " + i + " shows the new digit only", 4 * (d.digits[i] + 1), lit);
            cursors += (rows[174 * 240 + x] & 0xFFFFFF) == CODE ? 1 : 0;
        }
        assertEquals("one cursor", 1, cursors);
        // Pixel (5, 5) must be the plain background colour, not the map.
        assertEquals("no map", 0x102030, rows[5 * 240 + 5] & 0xFFFFFF);
        backToMenu(); // Quit from the pause menu
        assertNull(GameScreen.digitGame);
    }

    @Test
    public void k_disguiseEndsAfter200TicksWithABlink() throws Exception {
        play(5);
        takeKit();
        // bobTimer serves as a tick count, so the disguise must last between 190 and 210 ticks.
        int start = GameScreen.bobTimer;
        waitFor("the guard's look", () -> playerRgb() == GUARD);
        boolean hidden = false;
        for (int i = 0; i < 260 && GameScreen.disguiseMode == 1; i++) {
            int c = playerRgb();
            // A blink counts only while disguiseTimer is below 19, and only if the colour is
            // neither the guard's nor the player's.
            hidden |= GameScreen.disguiseTimer < 19 && c != GUARD && c != PLAYER;
            ticks(1);
        }
        int took = GameScreen.bobTimer - start;
        assertTrue("200 ticks: " + took, took >= 190 && took <= 210);
        assertTrue("blinks", hidden);
        assertEquals(2, GameScreen.disguiseMode);
        waitFor("the player's look", () -> playerRgb() == PLAYER);
        assertEquals("facing down", 1, screen.playerSprite.getAnimation());
        // After the disguise ends, disguiseMode stays 2, so KEY5 does not start another.
        press(KEY5);
        assertEquals("used up", 2, GameScreen.disguiseMode);
    }
}
