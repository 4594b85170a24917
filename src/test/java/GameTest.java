import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One game per test class (Surefire gives each class a fresh JVM): GameMIDlet started on
 * MicroEmulator's headless device, its loop thread ticking every 100 ms, driven by key presses.
 */
abstract class GameTest {
    /**
     * Key codes as the device reports them; NO and BACK are both -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, YES = -6, NO = -7, BACK = -7, KEY5 = 53;
    static GameMIDlet midlet;
    static GameScreen screen;

    /** Starts the game on a new phone, or on one holding a saved high-score table (names, scores). */
    static void startGame(String[] names, int[] scores) throws Exception {
        // Set before the game can open a player, so javax.sound.midi picks this synthesizer class.
        System.setProperty("javax.sound.midi.Synthesizer", "SilentMidi");
        Emu.init();
        // The stores belong to the JVM, so clearing them gives each start a new phone.
        MIDletBridge.getRecordStoreManager().deleteStores();
        // Written before the MIDlet exists so the game finds it when it starts.
        if (names != null) storeRecord(names, scores);
        midlet = Emu.midlet(GameMIDlet::new);
        midlet.startApp();
        // setCurrent is queued on MicroEmulator's event thread
        waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() != null);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** Press and release, then wait until the tick after the one that takes the press has begun. */
    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        screen.keyReleased(key);
        ticks(2);
    }

    /** Waits for n more ticks of the game loop (updateGame counts them in bobTimer). */
    static void ticks(int n) throws InterruptedException {
        // end is fixed before waiting, so n counts from now on the loop thread's static counter.
        int end = GameScreen.bobTimer + n;
        waitFor(n + " ticks", () -> GameScreen.bobTimer >= end);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait fails the test after 10 s instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the scene, then a tick, so that entering it has run to its end. */
    static void waitScene(int scene) throws InterruptedException {
        waitFor("scene " + scene, () -> GameScreen.sceneState == scene);
        ticks(1);
    }

    /** Starts the game on a new phone, answers No to the sound question, goes on to the menu. */
    static void startToMenu() throws Exception {
        startGame(null, null);
        waitScene(2);
        press(NO);
        waitFor("the cutscene's end", () -> GameScreen.cutsceneStep == 1);
        press(SELECT);
        waitScene(4);
    }

    /** After each test, unless the game has ended: back to the main menu from any scene. */
    @After
    public void backToMenu() throws InterruptedException {
        // At most 9 steps, so a scene this cannot leave fails later waits instead of looping. It
        // runs only in scenes above 3 other than 4, the menu, and only while the MIDlet still has
        // a context.
        for (int i = 0; i < 9 && GameScreen.sceneState != 4 && GameScreen.sceneState > 3
                && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            int s = GameScreen.sceneState;
            if (s == 12) { press(UP); press(SELECT); } // Quit
            else if (s == 16) press(SELECT);
            else if (s == 13) ticks(5);
            else press(BACK);
        }
    }

    /** Puts the player at a map position, facing as he does. */
    static void place(int x, int y) throws InterruptedException {
        place(x, y, GameScreen.playerFacing);
    }

    /** Holds key until done holds (at most 200 ticks), then lets go. */
    static void hold(int key, BooleanSupplier done) throws InterruptedException {
        screen.keyPressed(key);
        // Capped at 200 ticks so a condition that never holds still lets go of the key; callers
        // then check where the player ended up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) ticks(1);
        screen.keyReleased(key);
        // Two ticks so the release is taken before the caller reads positions.
        ticks(2);
    }

    /** From the main menu: Play, past the story, to stage select. */
    static void toStageSelect() throws InterruptedException {
        open(0, 21);
        waitFor("the story", () -> screen.hasNext);
        press(SELECT);
        waitScene(22);
    }

    /** From the main menu (cursor 0), moves down to entry and selects it. */
    static void open(int entry, int scene) throws InterruptedException {
        // Six presses at most; a cursor that never reaches entry fails.
        for (int i = 0; GameScreen.cursor != entry; i++) {
            assertTrue("menu cursor stuck at " + GameScreen.cursor, i < 6);
            press(DOWN);
        }
        press(SELECT);
        waitScene(scene);
    }

    /** Runs r with the game loop held between two ticks. */
    static void paused(Runnable r) throws InterruptedException {
        screen.setActive(false);
        // 150 ms is longer than one 100 ms tick.
        Thread.sleep(150);
        r.run();
        screen.setActive(true);
    }

    /** From the main menu, stage s (0-8) loaded by the intro scene, as stage select starts it. */
    static void play(int s) throws InterruptedException {
        paused(() -> {
            GameScreen.stage = s;
            // Stages 6 and up start with bonusLevel 4.
            GameScreen.bonusLevel = s >= 6 ? 4 : 0;
            GameScreen.nextScene = 14;
            GameScreen.sceneState = 13;
            screen.enterState();
        });
        waitScene(14);
    }

    /** Puts the player at x, y facing 0 up, 1 down, 2 left or 3 right. */
    static void place(int x, int y, int facing) throws InterruptedException {
        // Set while paused so no tick sees x changed and y not.
        paused(() -> { GameScreen.playerX = x; GameScreen.playerY = y; GameScreen.playerFacing = facing; });
        ticks(1);
    }

    /** Presses key until the player has turned or moved (a tick under 50 ms takes no step). */
    static void act(int key) throws InterruptedException {
        int x = GameScreen.playerX, y = GameScreen.playerY, f = GameScreen.playerFacing;
        // Up to 5 presses, because a press can fall into a tick that takes no step.
        for (int i = 0; i < 5 && x == GameScreen.playerX && y == GameScreen.playerY && f == GameScreen.playerFacing; i++) {
            press(key);
        }
    }

    /** Slot of the tune SoundPlayer has started, -1 for none (a private field: read by reflection). */
    static int tunePlaying() throws ReflectiveOperationException {
        Field sound = GameScreen.class.getDeclaredField("sound");
        Field playing = SoundPlayer.class.getDeclaredField("playing");
        sound.setAccessible(true);
        playing.setAccessible(true);
        return playing.getInt(sound.get(screen));
    }

    /** The device screen's rows y..y+h-1, once two repaints agree. */
    static int[] screenRows(int y, int h) throws InterruptedException {
        int[] last = null;
        // Up to 20 samples 60 ms apart; two equal ones in a row count as settled.
        for (int i = 0; i < 20; i++) {
            int[] rows = Emu.screenshot().getRGB(0, y, 240, h, null, 0, 240);
            if (Arrays.equals(rows, last)) return rows;
            last = rows;
            Thread.sleep(60);
        }
        fail("the screen does not settle");
        return null;
    }

    static String table(String[] names, int[] scores) {
        return names[0] + "=" + scores[0] + " " + names[1] + "=" + scores[1] + " " + names[2] + "=" + scores[2];
    }

    /** The high-score table in memory. */
    static String table() {
        return table(GameScreen.labels, GameScreen.rankScores);
    }

    // The game's record (store "GameData", record 1): stages unlocked, the 9 stage codes, 3 names
    // (char count, then 2 bytes a char), 3 scores.

    static void storeRecord(String[] names, int[] scores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 3 stages unlocked, then the 9 codes 20..28: 10 ints, the 40 bytes savedTable skips.
        out.writeInt(3);
        for (int code = 20; code <= 28; code++) out.writeInt(code);
        // A name "AB" takes 6 bytes: a 2-byte length, then 2 bytes per char.
        for (String name : names) { out.writeShort(name.length()); out.writeChars(name); }
        for (int score : scores) out.writeInt(score);
        RecordStore rs = RecordStore.openRecordStore("GameData", true);
        // The first record added to a store gets id 1, the one savedTable reads.
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** The high-score table as saved on the phone. */
    static String savedTable() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GameData", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.skipBytes(40);
        String[] names = new String[3];
        int[] scores = new int[3];
        for (int i = 0; i < 3; i++) {
            char[] name = new char[in.readShort()];
            for (int c = 0; c < name.length; c++) name[c] = in.readChar();
            names[i] = new String(name);
        }
        for (int i = 0; i < 3; i++) scores[i] = in.readInt();
        return table(names, scores);
    }
}
