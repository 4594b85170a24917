import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the front end rests on, on a GameScreen whose loop is not started. */
public class RulesTest {
    private static GameScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // The loop is never started; the tests call pollKeys, layout and transferRecords
        // themselves.
        screen = new GameScreen(Emu.midlet(GameMIDlet::new));
    }

    /** The lines WrappedText lays out for text at a width, with a font of 5 px glyphs (6 px a char). */
    private static List<String> wrap(String text, int width) {
        Map<Integer, StringBuilder> drawn = new TreeMap<>();
        // 95 glyphs cover chars 32 to 126. Each glyph's draw appends its char under its y, so the
        // drawn lines can be read back row by row.
        Entity[] glyphs = new Entity[95];
        for (int i = 0; i < glyphs.length; i++) {
            char c = (char) (32 + i);
            glyphs[i] = new Entity() {
                public void draw(Graphics g, int x, int y, int frame) {
                    drawn.computeIfAbsent(y, k -> new StringBuilder()).append(c);
                }
            };
            // Slots in the order fields() reads them: frameWidth 5 and frameHeight 10, so line i
            // is drawn at y = i * 10.
            glyphs[i].setSlots(new short[] { 0, 0, 0, 0, 5, 10, 0, 0, 0, 0 });
        }
        WrappedText wrapped = new WrappedText(screen);
        int count = wrapped.layout(Font.fromSprites(glyphs), text, width);
        wrapped.draw(Image.createImage(240, 320).getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
        List<String> lines = new ArrayList<>();
        // A line with nothing drawn on it, such as the empty line between CRLF and a newline,
        // reads as "".
        for (int i = 0; i < count; i++) lines.add(String.valueOf(drawn.getOrDefault(i * 10, new StringBuilder())));
        return lines;
    }

    /**
     * The timeout stops a layout that never moves past a glyph wider than the line.
     */
    @Test(timeout = 10000)
    public void textWrapsAtTheLastBreakThatFits() {
        // At 6 px a char, 60 px holds 10 chars: "aaaa bbbb" is 9, and adding " cccc" would make
        // 14.
        assertEquals("a space breaks and is dropped", Arrays.asList("aaaa bbbb", "cccc"), wrap("aaaa bbbb cccc", 60));
        assertEquals("a hyphen breaks and stays", Arrays.asList("aaaa-", "bbbbbbb"), wrap("aaaa-bbbbbbb", 60));
        assertEquals("a minus sign stays on its number", Arrays.asList("ab", "cd-123456"), wrap("ab cd-123456", 60));
        // Twelve chars: the first 10 fill the 60 px and the last 2 go to the next line.
        assertEquals("a word wider than the line is cut", Arrays.asList("aaaaaaaaaa", "aa"), wrap("aaaaaaaaaaaa", 60));
        assertEquals("newlines break, CRLF once", Arrays.asList("ab", "cd", "", "ef"), wrap("ab\ncd\r\n\nef", 60));
        // At 3 px not even one 5 px glyph fits, yet each glyph still takes its own line. The
        // leading space is dropped.
        assertEquals("a glyph wider than the line stands alone", Arrays.asList("a", "b"), wrap(" ab", 3));
    }

    @Test
    public void spriteTableReaderUnpacksEachFieldColumn() throws Exception {
        // Table asset 0x0400 | 999: its header's image 0x000B plus the pack bits 0x0400 is the
        // logo, 1035. Low flags are inverted: bits 0-2 clear = all three slot groups present;
        // bits 5-14 set = one byte for each slot, clear = two (slots 1 and 2 here). High flags:
        // two entities. Then each slot's column: one value per entity.
        byte[] table = {
            0x00, 0x0B, 0, 0, 28, 0x7F, 0x20, 0, 2,
            -3, 4,                  // offX, one signed byte
            -1, -2, 0, 7,           // offY, two bytes
            1, 44, 0, 0,            // srcX, two bytes: 300
            (byte) 200, 7, 5, 6, 8, 9, // srcY, w, h: one byte, unsigned
            -1, 0, 2, -2,           // boxX, boxY: one signed byte
            3, 4, (byte) 250, 1 };  // boxW, boxH: one byte, unsigned
        // 0x0400 | 999 is 1024 + 999 = 2023, so the table is written as a/2023 beside the test
        // classes.
        File assets = new File(new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "a");
        assets.mkdirs();
        Files.write(new File(assets, String.valueOf(0x0400 | 999)).toPath(), table);

        Entity[] e = ResourceLoader.getSprites(0x0400 | 999);
        assertEquals(2, e.length);
        assertArrayEquals(new int[] { -3, -2, 300, 200, 5, 8, -1, 2, 3, 250 }, fields(e[0]));
        assertArrayEquals(new int[] { 4, 7, 0, 7, 6, 9, 0, -2, 4, 1 }, fields(e[1]));
        // The same Image object comes back for both entities and for the direct call, so the
        // loader hands out one image per id.
        assertSame(ResourceLoader.getImage(1035), e[0].image);
        assertSame(e[0].image, e[1].image);
    }

    private static int[] fields(Entity e) {
        return new int[] { e.offX, e.offY, e.srcX, e.srcY, e.frameWidth, e.frameHeight, e.boxX, e.boxY, e.boxW, e.boxH };
    }

    @Test
    public void recordsRoundTrip() {
        // transferRecords(1) stores the records and transferRecords(0) reads them back, as the
        // asserts below show.
        GameScreen.recordCount = 9; // as the game's start sets them
        GameScreen.optionCodes = new int[] { 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        GameScreen.itemCount = 4;
        // A space, an empty name, a score over 16 bits and a negative score must all survive the
        // round trip.
        GameScreen.labels = new String[] { "JO", "A B", "" };
        GameScreen.rankScores = new int[] { 70000, 300, -5 };
        screen.transferRecords(1);
        // Everything is cleared before the read, so the asserts can only pass from the stored
        // copy.
        GameScreen.itemCount = 0;
        GameScreen.optionCodes = new int[9];
        GameScreen.labels = new String[] { "x", "x", "x" };
        GameScreen.rankScores = new int[3];
        screen.transferRecords(0);
        assertEquals(4, GameScreen.itemCount);
        assertArrayEquals(new int[] { 20, 21, 22, 23, 24, 25, 26, 27, 28 }, GameScreen.optionCodes);
        assertArrayEquals(new String[] { "JO", "A B", "" }, GameScreen.labels);
        assertArrayEquals(new int[] { 70000, 300, -5 }, GameScreen.rankScores);
    }

    @Test
    public void onePressActsOnce() {
        // Each tick takes the keys (pollKeys); a menu tick ends with requestRepaint.
        screen.keyPressed(-2);
        screen.pollKeys();
        assertTrue("the tick sees down", screen.isKeyDown((byte) 6));
        // Ending the tick marks the held key as used, so the next poll does not report it again.
        screen.requestRepaint();
        screen.pollKeys();
        assertFalse("still held, but already used", screen.isKeyDown((byte) 6));
        screen.keyReleased(-2);
        // Pressed and released between two polls: the press must still reach exactly one tick.
        screen.keyPressed(-5);
        screen.keyReleased(-5);
        screen.pollKeys();
        assertTrue("a press released within the tick still counts", screen.isKeyDown((byte) 8));
        screen.pollKeys();
        assertFalse("once", screen.isKeyDown((byte) 8));
    }
}
