import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MIDI tunes held in numbered slots; one tune plays at a time. Every media failure is swallowed:
 * a slot whose tune cannot be played stays silent.
 */
public class SoundPlayer {

    private final int[] tuneIds;
    private final int[] loopCounts;
    private final Player[] players;
    private final boolean[] failed;
    /** Slot whose tune was started last, -1 for none. */
    private int playing = -1;
    private boolean enabled = true;

    public SoundPlayer(int slots) {
        tuneIds = new int[slots];
        loopCounts = new int[slots];
        players = new Player[slots];
        failed = new boolean[slots];
        for (int i = 0; i < slots; i++) {
            // -1 marks an empty slot; start skips any slot whose tune id is below 0.
            tuneIds[i] = -1;
        }
    }

    /** Loads tune tuneId into slot without starting it; loopCount -1 loops forever; x is unused. */
    public void playTrack(int slot, int tuneId, int loopCount, int x) {
        load(slot, tuneId, loopCount);
    }

    /** Same as playTrack: loads only; the game starts the slot afterwards. */
    public void play(int slot, int tuneId, int loopCount, int x) {
        load(slot, tuneId, loopCount);
    }

    /** Starts slot's tune on channel 0, the only channel. */
    public void play(int channel, int slot) {
        start(slot);
    }

    /** Starts slot's tune. */
    public void play(int slot) {
        start(slot);
    }

    /** 0 stops whatever tune plays; another slot stops only if its tune is the one playing. */
    public void stop(int slot) {
        if (slot == 0 || slot == playing) {
            stopPlaying();
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
        // Disabling stops the current tune, but enabling starts nothing: a slot has to be started
        // again.
        if (!on) {
            stopPlaying();
        }
    }

    /** Whether a tune may start now. */
    protected boolean canPlay() {
        return enabled;
    }

    private void load(int slot, int tuneId, int loopCount) {
        if (slot < 0 || slot >= tuneIds.length) {
            return;
        }
        // Loading the same tune again keeps its player and its failed mark, so a tune that failed
        // stays silent until a different tune id is loaded into the slot.
        if (tuneIds[slot] != tuneId) {
            if (playing == slot) {
                stopPlaying();
            }
            release(slot);
            tuneIds[slot] = tuneId;
            failed[slot] = false;
        }
        // A loop count of 0 becomes 1, because Player.setLoopCount rejects 0.
        loopCounts[slot] = loopCount == 0 ? 1 : loopCount;
    }

    private void start(int slot) {
        if (slot < 0 || slot >= tuneIds.length || tuneIds[slot] < 0 || failed[slot]
                || !canPlay()) {
            return;
        }
        // Stopping first keeps to one tune at a time, even when the same slot is started again.
        stopPlaying();
        try {
            Player p = players[slot];
            // a player that ran to its end may have closed itself
            if (p != null && p.getState() == Player.CLOSED) {
                release(slot);
                p = null;
            }
            if (p == null) {
                byte[] data = ResourceLoader.getBytes(tuneIds[slot]);
                p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                players[slot] = p;
                // A new player must be UNREALIZED; any other state goes to the catch and marks the
                // slot failed.
                if (p.getState() != Player.UNREALIZED) {
                    throw new MediaException("player not opened");
                }
                p.realize();
            }
            p.setLoopCount(loopCounts[slot]);
            p.prefetch();
            // Rewinding makes a restarted tune begin at its start, not where stop left it.
            p.setMediaTime(0);
            p.start();
            // Set only after start returned; on any failure the catch puts it back to -1.
            playing = slot;
        } catch (Throwable t) {
            // no sound for this slot (no MIDI device, bad data, ...)
            failed[slot] = true;
            release(slot);
            playing = -1;
        }
    }

    private void stopPlaying() {
        if (playing < 0) {
            return;
        }
        Player p = players[playing];
        // Cleared before stop and deallocate so it is -1 even if they throw.
        playing = -1;
        if (p != null) {
            try {
                p.stop();
                // Deallocate keeps the player open for the next start, which prefetches it again;
                // only release closes it.
                p.deallocate();
            } catch (Throwable t) {
                // already stopped or closed
            }
        }
    }

    private void release(int slot) {
        Player p = players[slot];
        players[slot] = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
                // nothing to release
            }
        }
    }
}
