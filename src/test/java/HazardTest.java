/*
 * Plays single stages and checks hazards by reading, and sometimes writing, the game's static
 * per-object short arrays while its loop thread runs. All tests share one game, brought to the
 * main menu once. Each test starts a stage through play, and GameTest's @After step walks back to
 * the menu afterwards. Checks either wait on a value in the live arrays or sample pixels of the
 * device screen. Writes to the arrays go through paused, so no tick runs halfway through them.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Guards, cameras, lasers, switches, gates, plates and obstacles in the shipped levels. */
public class HazardTest extends GameTest {
    /**
     * RGB of an empty floor pixel; screen samples are compared with their alpha byte masked off.
     */
    static final int FLOOR = 0x202830;

    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    /** Game over, with the text of id text as its reason. */
    static void over(int text) throws InterruptedException {
        waitScene(20);
        assertEquals(text, screen.gameOverText);
    }

    @Test
    public void guardsPatrolPauseAndLookRoundAndWallsCutTheirCones() throws Exception {
        play(5);
        short[] g = GameScreen.enemies[0], h = GameScreen.enemies[1]; // on paths y 190, x 200
        int[] cut = new int[2]; // view cut off: in the open, by the wall at x 304
        // Until guard 0 first faces left (g[3] 2), and while it faces right (3), the largest g[10]
        // is kept separately for x under 200 and for x 200 on; the asserts then expect a small
        // value in the open and a large one near the wall.
        waitFor("guard 0 to turn", () -> {
            int i = g[0] < 200 ? 0 : 1;
            if (g[3] == 3) cut[i] = Math.max(cut[i], g[10]);
            return g[3] == 2;
        });
        assertTrue("open", cut[0] < 4);
        assertTrue("cut", cut[1] > 12);
        // Facing left, the cone is 30 degrees either side of 180.
        assertArrayEquals("cone", new short[] { 150, 210 }, new short[] { g[5], g[6] });
        // Forces guard 1's state h[2] to 8 + h[3]. The waits then expect it to pass to 20 + h[3]
        // and back to 8 + h[3] with h[1] unchanged, so the guard stood still while looking round.
        paused(() -> h[2] = (short) (8 + h[3])); // no level has a pausing guard
        int y = h[1];
        waitFor("it to look round", () -> h[2] == 20 + h[3]);
        waitFor("to pause again", () -> h[2] == 8 + h[3]);
        assertEquals("standing", y, h[1]);
    }

    @Test
    public void aGuardThatSeesThePlayerRaisesTheAlarm() throws Exception {
        play(0);
        short[] g = GameScreen.enemies[0]; // y 150, x 150-260
        // Waits until the guard walks left near the right end of its path, so that it comes
        // towards the player placed at x 176.
        waitFor("the guard", () -> g[3] == 2 && g[0] > 235);
        place(176, 146, 2);
        act(LEFT);
        // Throughout these tests, g[2] at 32 or above is taken as the alarm.
        waitFor("the alarm", () -> g[2] >= 32);
        assertTrue("seen, not touched", g[0] >= GameScreen.playerX + 24);
        over(73);
    }

    @Test
    public void aGuardBumpedIntoTurnsToThePlayer() throws Exception {
        play(0);
        short[] g = GameScreen.enemies[0];
        waitFor("the guard", () -> g[3] == 2 && g[0] > 205 && g[0] < 230);
        // Placed 36 pixels to the right of a guard that faces left, the player is behind it, and
        // walking left bumps into it.
        place(g[0] + 36, 146, 2); // behind it
        hold(LEFT, () -> g[2] >= 32);
        assertArrayEquals("faces him", new short[] { 3, 330, 30 }, new short[] { g[3], g[5], g[6] });
        over(73);
    }

    @Test
    public void aConeAcross0DegreesSeesOnlyInsideIt() throws Exception {
        play(5);
        short[] g = GameScreen.enemies[0]; // faces right: cone 330-30
        // State 23 is 20 + facing 3, the looking-round state seen in the patrol test, so the guard
        // stays facing right with a cone from 330 to 30 degrees.
        paused(() -> { g[2] = 23; g[19] = 999; }); // looks round, standing
        int x = g[0], y = g[1];
        place(x + 14, y + 32, 0);
        act(UP); // at 300-320 degrees
        ticks(10);
        // Still 23 after ten ticks: a cone that wraps past 360 must not cover the angles between
        // 30 and 330.
        assertEquals("not seen", 23, g[2]);
        place(x + 31, y, 2);
        act(LEFT); // at 340-352 degrees
        waitFor("the alarm", () -> g[2] >= 32);
        over(73);
    }

    @Test
    public void aCameraSweepsBetweenItsLimitsAndSeesThePlayer() throws Exception {
        play(1);
        short[] c = GameScreen.cameraData[0]; // at 296, 200, facing 180: sweeps 150-210
        // c[5] is the angle the camera faces and c[6] one sweep limit; reaching that limit and
        // then moving more than 2 degrees past it shows the sweep turns back.
        waitFor("a limit", () -> c[5] <= c[6]);
        waitFor("the way back", () -> c[5] > c[6] + 2);
        place(222, 192, 2);
        act(LEFT);
        // c[3] at 2 or above is the camera's alarm, and 0 is off, as switch kind 3 sets it.
        waitFor("the alarm", () -> c[3] >= 2);
        over(74);
    }

    @Test
    public void aCameraWhoseConeSpans0DegreesSeesThePlayer() throws Exception {
        play(1);
        short[] c = GameScreen.cameraData[0];
        place(206, 276, 2);
        act(LEFT);
        // moved 50 left of his middle, facing right and sweeping 350-10: its cone runs from 330-350 to 10-30
        paused(() -> { c[1] = 158; c[2] = 284; c[5] = 0; c[6] = 350; c[7] = 10; });
        waitFor("the alarm", () -> c[3] >= 2);
        over(74);
    }

    @Test
    public void switchKind3FiresWhenFacedAndTurnsItsCameraOff() throws Exception {
        play(1);
        short[] s = GameScreen.triggerData[0], c = GameScreen.cameraData[0]; // switch at 16, 120
        place(22, 118, 3);
        // Facing right, the press must not fire. act(LEFT) then only turns him, as playerX staying
        // 22 shows, and only the second press fires.
        press(KEY5);
        assertEquals("facing away", 0, s[4]);
        act(LEFT);
        assertEquals("turned", 22, GameScreen.playerX);
        press(KEY5);
        assertEquals("fired", 1, s[4]);
        assertEquals("camera off", 0, c[3]);
        place(222, 192, 2);
        act(LEFT);
        // The facing angle c[5] must not change over ten ticks, so the camera neither sweeps nor
        // sees him standing where the alarm test was raised.
        int facing = c[5];
        ticks(10);
        assertEquals("no sweep", facing, c[5]);
        assertEquals("not seen", 14, GameScreen.sceneState);
    }

    @Test
    public void switchKind4SwapsItsLasersTravelOnce() throws Exception {
        play(3);
        short[] l = GameScreen.laserData[0]; // type 3 at y 200, travel 0 up, 40 down
        // Waits until the offset l[10] passes 10, so the switch is pressed partway through a
        // slide.
        waitFor("a slide", () -> l[10] > 10);
        place(22, 298, 2); // at the switch at 16, 300
        press(KEY5);
        // 240 is the base y of 200 plus the down travel of 40; the travels l[8] and l[9] change
        // places.
        assertArrayEquals("at its far end, swapped", new short[] { 240, 40, 0 }, new short[] { l[2], l[8], l[9] });
        int offset = l[10];
        waitFor("a slide up", () -> l[10] < offset - 4);
        press(KEY5);
        assertEquals("once only", 40, l[8]);
    }

    @Test
    public void switchKind2TurnsOffTheLasersOfItsLinkOnly() throws Exception {
        play(4);
        short[] a = GameScreen.laserData[0], b = GameScreen.laserData[1]; // rotating, link 9
        // Moves laser 1 to link 5 via b[11], so the switch on link 9 must leave it running.
        paused(() -> b[11] = 5);
        place(22, 118, 2); // at the switch at 16, 120
        press(KEY5);
        assertEquals("off", 9, a[5]);
        assertNotEquals("other link", 9, b[5]);
        int angle = a[4];
        // Standing in laser 0's reach for ten ticks while its angle stays put and the scene stays
        // 14 shows that a switched-off laser neither turns nor ends the stage.
        place(72, 272, 2); // on it
        ticks(10);
        assertEquals("still", angle, a[4]);
        assertEquals(14, GameScreen.sceneState);
    }

    @Test
    public void aLockedGatePansToItsSwitchWhichUnlocksIt() throws Exception {
        play(2);
        short[] gate = GameScreen.gateData[1]; // kind 1 at 144, 176; its switch at 280, 24
        short exit = GameScreen.gateData[0][3];
        place(150, 156, 1);
        act(DOWN);
        assertEquals("locked", 2, gate[3]);
        // The hint pan is detected once the view has moved right to x 64 or more with scrollX back
        // at 0.
        waitFor("the pan", () -> screen.camera.getViewX() >= 64 && GameScreen.scrollX == 0);
        assertEquals("the hint", 1, GameScreen.panning);
        press(KEY5);
        assertEquals("5 pans back", 4, gate[3]);
        waitFor("the pan back", () -> GameScreen.panning == 0 && screen.camera.getViewX() < 64);
        place(280, 40, 0);
        press(KEY5);
        assertEquals("unlocked", 0, gate[3]);
        assertEquals("other link", exit, GameScreen.gateData[0][3]);
    }

    @Test
    public void aDoorOpensWhilePushedAndClosesBehind() throws Exception {
        play(6);
        short[] d = GameScreen.gateData[0]; // kind 1 at 240, 176
        Sprite s = screen.gateSprites[0];
        place(244, 146, 1);
        // He is held above y 170 while the door opens (d[3] 1, frame 17). He then walks through,
        // and the door returns to state 0 with animation 7.
        hold(DOWN, () -> d[3] == 1);
        assertTrue("held back", GameScreen.playerY < 170);
        assertEquals("open", 17, s.getFrame());
        hold(DOWN, () -> GameScreen.playerY > 230);
        waitFor("it to close", () -> d[3] == 0 && s.getAnimation() == 7);
    }

    @Test
    public void platesShowTheirTextAndPlate49PansToTheExitAndOpensIt() throws Exception {
        play(0);
        place(44, 80, 1);
        act(DOWN); // onto plate 46 at 40, 100
        assertTrue(GameScreen.plateShowing);
        // Scrolling down only moves while the text has more lines than the pane, so the expected
        // scrollLine is 1 or 0.
        int below = GameScreen.textLines > GameScreen.paneLines ? 1 : 0;
        press(DOWN);
        assertEquals("scrolls while text is below", below, GameScreen.scrollLine);
        press(UP);
        assertEquals(0, GameScreen.scrollLine);
        press(KEY5);
        assertEquals("closed", 2, GameScreen.plateData[0][5]);
        assertFalse(GameScreen.plateShowing);
        place(44, 276, 1);
        act(DOWN); // onto plate 49 at 40, 296: target the exit at 256, 304
        waitFor("the pan", () -> screen.camera.getViewX() >= 64 && (GameScreen.scrollX | GameScreen.scrollY) == 0);
        press(KEY5);
        // gateData[0][3] at 7 with the plate closed means the exit is open; walking right into it
        // then leaves scene 14 for scene 16.
        waitFor("the exit open", () -> GameScreen.gateData[0][3] == 7 && !GameScreen.plateShowing);
        place(250, 312, 3);
        hold(RIGHT, () -> GameScreen.sceneState != 14);
        waitScene(16);
    }

    @Test
    public void anUpDownExitLeftWhileClosingStandsClosed() throws Exception {
        play(1);
        Sprite exit = screen.gateSprites[0]; // kind 7 at 256, 16, shown by plate 49 at 240, 190
        place(244, 170, 1);
        act(DOWN);
        // Pressed while the exit runs animation 5, the pan back must still end with the exit on
        // animation 7.
        waitFor("it closing", () -> exit.getAnimation() == 5);
        press(KEY5);
        waitFor("the pan back", () -> GameScreen.plateData[0][5] == 2);
        assertEquals("closed", 7, exit.getAnimation());
    }

    @Test
    public void obstaclesAreDrawnAndStopThePlayer() throws Exception {
        play(1); // obstacle at 60, 330, 48 x 16
        place(20, 330, 3);
        // Holding right for 12 ticks from x 20 must stop him between x 30 and 48, short of the
        // obstacle at x 60.
        screen.keyPressed(RIGHT);
        ticks(12);
        screen.keyReleased(RIGHT);
        assertTrue("stopped", GameScreen.playerX > 30 && GameScreen.playerX < 48);
        // Samples map point 84, 338 inside the obstacle, turned into screen coordinates by
        // subtracting the camera's view position.
        int y = 338 - screen.camera.getViewY();
        assertNotEquals("drawn", FLOOR, screenRows(y, 1)[84 - screen.camera.getViewX()] & 0xFFFFFF);
    }

    @Test
    public void staticAndBlinkingBeamsEndTheStageOnTouch() throws Exception {
        play(1);
        short[] l = GameScreen.laserData[0]; // type 0 at 100, 180-240: on for ticks 0-6 of 0-18
        waitFor("the beam on", () -> l[6] == 0);
        // Ten ticks after l[6] is 0 it must read 1 to 3, so the counter does not advance on every
        // tick.
        ticks(10);
        assertTrue("a tick every fifth frame", l[6] >= 1 && l[6] <= 3);
        place(80, 200, 3);
        act(RIGHT);
        over(75);
        // Called here because play expects the main menu, and the @After step runs only once the
        // test is over.
        backToMenu();
        play(2); // type 1 at 20-120, 260: shown every third tick
        place(60, 290, 0);
        int seen = 0; // 1: a frame without it, 2: with it
        // Samples the beam's row every 20 ms, at most 100 times, until both bits are set: 1 for a
        // floor pixel, 2 for a red one.
        for (int i = 0; i < 100 && seen != 3; i++, Thread.sleep(20)) {
            int rgb = Emu.screenshot().getRGB(70, 261 - screen.camera.getViewY()) & 0xFFFFFF;
            seen |= rgb == FLOOR ? 1 : rgb == 0xFF0000 ? 2 : 0;
        }
        assertEquals("shown and hidden", 3, seen);
        // Walking up from y 290 takes him into the beam at y 260.
        hold(UP, () -> GameScreen.sceneState != 14);
        over(75);
    }

    @Test
    public void slidingAndRotatingBeamsMoveAndEndTheStageOnTouch() throws Exception {
        play(2);
        short[] s = GameScreen.laserData[1]; // type 2 at 200, 230-290, travel 30, 30
        // s[10] is the slide offset; reaching +30 and then -30 shows the beam runs its full travel
        // both ways.
        waitFor("a limit", () -> s[10] == 30);
        waitFor("the other", () -> s[10] == -30);
        place(190, 250, 1);
        over(75);
        backToMenu();
        play(4);
        short[] a = GameScreen.laserData[0], b = GameScreen.laserData[1]; // types 4, 5
        int[] angles = { a[4], b[4] };
        ticks(3);
        // Adding 359 before % 360 passes only a change of 1 to 9 degrees in the named direction,
        // also across 0. For example, from 5 to 358 gives (5 - 358 + 359) % 360 = 6.
        assertTrue("type 4 turns clockwise", (angles[0] - a[4] + 359) % 360 < 9);
        assertTrue("type 5 anticlockwise", (b[4] - angles[1] + 359) % 360 < 9);
        place(104, 272, 1); // in reach of type 4 at 80, 280
        over(75);
    }

    @Test
    public void anglesAndAngleToAgree() {
        for (int a = 0; a < 360; a++) {
            // The point at radius 1000 built with scaleSin and scaleCos must give back the same
            // whole degree from angleTo, for each of the 360.
            assertEquals(a, BaseScreen.angleTo(BaseScreen.scaleSin(1000, a), BaseScreen.scaleCos(1000, a), 0, 0, 1));
        }
        assertEquals("90 is up", 90, BaseScreen.angleTo(0, -10, 0, 0, 1));
    }

    @Test
    public void traceShotStopsAtWallsObstaclesGatesAndThePlayer() throws Exception {
        play(1); // no other tracer
        int[][] shots = { { 30, 300, 150, 300 }, { 150, 100, 260, 100 }, { 20, 338, 150, 338 }, { 150, 288, 240, 288 },
                { 48, 100, 48, 20 } };
        int[] r = new int[5]; // hit * 1000 + where it stopped: x, or y for the last
        // All five traces run between two ticks, so rayStopX and rayStopY are read before the loop
        // can trace again.
        paused(() -> {
            for (int i = 0; i < 5; i++) {
                int[] s = shots[i];
                // Packs the result and the stop point into one int. For example, 1195 is result 1
                // stopped at x 195. The last, vertical shot stores y, and its range 2041-2055 asks
                // for result 2.
                r[i] = screen.traceRay(s[0], s[1], s[2], s[3], 4) * 1000 + (i < 4 ? GameScreen.rayStopX : GameScreen.rayStopY);
            }
        });
        assertEquals("clear", 0, r[0] / 1000);
        assertTrue("wall at x 192", r[1] >= 1192 && r[1] < 1200);
        assertTrue("obstacle at x 60", r[2] > 1060 && r[2] < 1068);
        assertTrue("door at x 176", r[3] > 1176 && r[3] < 1184);
        assertTrue("player at y 40-56", r[4] > 2040 && r[4] < 2056);
    }
}
