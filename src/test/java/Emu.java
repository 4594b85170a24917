/*
 * Builds a headless 240x320 MicroEmulator device once per JVM, then lets tests create MIDlets on
 * it and read back what it draws. init wires up an EmulatorContext: its display is a no-UI
 * component, its resources come from the test classpath and it refuses every platform request. It
 * then configures Common with in-memory record stores. midlet calls init itself, so it can be used
 * alone. screenshot reads from the display that init stores, so it needs init to have run.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator's 240x320 device without a window, set up once per JVM the way org.microemu.app.Headless does. */
final class Emu {
    /**
     * Non-null once init has finished. It doubles as the done-once flag, which is why it is
     * assigned last.
     */
    private static NoUiDisplayComponent screen;

    static synchronized void init() {
        if (screen != null) return;
        // Set before any device or AWT class is built, so the emulator runs with no display
        // attached.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);   // registers itself with MIDletBridge
        // The "--rms memory" option keeps record stores in memory, so GameTest can wipe them each
        // time it starts a game; the resizable device is given the 240 by 320 size.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Binds the record store manager to the emulator before any test opens a store.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDletBridge.setCurrentMIDlet(common.getLauncher()); // so Image.createImage("/x.png") finds resources
        screen = display;
    }

    /** Creates a MIDlet in a fresh MIDlet context and makes it the current one (Image.createImage("/x.png") needs one). */
    static <T extends MIDlet> T midlet(java.util.concurrent.Callable<T> constructor) throws Exception {
        init();
        // Done before the constructor runs, so the new MIDlet is not created in a context left on
        // this thread by an earlier one.
        MIDletBridge.setThreadMIDletContext(null);
        T midlet = constructor.call();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** What the device screen shows after the last repaint of the current Displayable (null before any). */
    static BufferedImage screenshot() {
        // The cast relies on the J2SE device that init installs.
        J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }
}
