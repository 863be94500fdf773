package main;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** MicroEmulator, set up once per JVM as org.microemu.app.Headless does: no window, records in memory. */
public final class Emu {
    private static boolean ready;

    public static synchronized void init() {
        // no MIDlet named: only the launcher starts
        if (!ready) {
            // --quiet with no MIDlet starts only the launcher, headless.
            Headless.main(new String[] { "--quiet" });
            // ready is set only after start-up. The method is synchronized, so parallel callers
            // start the emulator once.
            ready = true;
        }
    }

    /** Constructs the MIDlet in a fresh MIDlet context, as Common.startMidlet does, and makes it current. */
    static <T extends MIDlet> T create(Class<T> cls) throws Exception {
        init();
        // The MIDlet constructor finds its context through the thread. Clearing it in finally
        // keeps later code on this thread from inheriting it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            T m = cls.getDeclaredConstructor().newInstance();
            MIDletBridge.setCurrentMIDlet(m);
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Waits until the event thread has run what is queued (setCurrent, keys) and the paints it queued. */
    static void sync(MIDlet m) throws InterruptedException {
        // A destroyed MIDlet has no event thread to answer, so waiting would only time out.
        if (MIDletBridge.getMIDletContext(m) == null) return; // destroyed: its event thread is gone
        Display d = Display.getDisplay(m);
        // Three round trips, so work that the queued work queues has also run.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            d.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            // Fail instead of hanging the build.
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("emulator event thread did not answer in 5 s");
        }
    }

    /** Press and release as the keypad sends them, on the event thread, then sync(). */
    static void key(MIDlet m, int keyCode) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        sync(m);
    }
}
