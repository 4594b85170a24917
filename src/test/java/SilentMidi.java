import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A MIDI synthesizer that plays to nowhere, for a machine with no sound line: with it (system
 * property javax.sound.midi.Synthesizer=SilentMidi) MicroEmulator's MIDI players open and run
 * their real sequencer, so the game's tunes start and stop as on a phone.
 */
public class SilentMidi extends MidiDeviceProvider {
    /**
     * Anonymous subclass, since MidiDevice.Info's constructor is protected. The device reports
     * this same instance.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "test", "silent synthesizer", "1") { };

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { INFO };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        // Accepts every MIDI message and drops it.
        Receiver receiver = (Receiver) Proxy.newProxyInstance(Receiver.class.getClassLoader(),
                new Class<?>[] { Receiver.class }, (p, m, a) -> null);
        return (MidiDevice) Proxy.newProxyInstance(Synthesizer.class.getClassLoader(), new Class<?>[] { Synthesizer.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getDeviceInfo": return INFO;
                    case "getReceiver": return receiver;
                    // -1 means any number of receivers.
                    case "getMaxReceivers": return -1;
                    case "getMaxTransmitters": return 0;
                    // Always open, so the players never need open() to succeed.
                    case "isOpen": return true;
                    case "getMaxPolyphony": return 32;
                    case "getLatency": case "getMicrosecondPosition": return 0L;
                    // The proxy has no state, so identity alone decides hashCode and equals.
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return p == a[0];
                    case "toString": return "SilentMidi";
                    // Methods returning other primitives must be listed above: a proxy handler
                    // that returns null for a primitive return type throws NullPointerException.
                    default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
