package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens as the program joins them: keys into GameCanvas and its own loop thread, behind the
 * integrity check, which stops play where the first body is built.
 */
public class GameTest {
    private BTB m;
    private GameCanvas c;

    /**
     * Brings the game to where it stands once the splash is over. Without /_bb no splash canvas
     * runs, so the first game canvas takes its part through the program's own code: its run()
     * finds the splash phase unfinished and ends it, as the splash loop does last, and it is
     * hidden when the next canvas shows, as the splash is. FixedVector.multiply still refuses.
     */
    @BeforeClass
    public static void splashOver() throws Exception {
        Emu.init();
        BTB first = Emu.create(BTB.class);
        first.initialize();
        GameCanvas splash = BTB.canvas;
        // The first canvas's loop ends the splash phase and stops. Waits up to 5 s.
        field(splash, "gameThread", Thread.class).join(5000);
        // Showing a canvas hides the first one, as the splash would be hidden.
        first.showGameScreen();
        Emu.sync(first);
        first.initialize();
        first.showGameScreen();
        Emu.sync(first);
        // That canvas's loop is stopped, so each test starts from a canvas of its own.
        stopLoop(BTB.canvas);
    }

    private static <T> T field(GameCanvas canvas, String name, Class<T> type) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(canvas));
    }

    private static void stopLoop(GameCanvas canvas) throws Exception {
        GameCanvas.debugMode = true;
        GameCanvas.stopRequested = true;
        field(canvas, "gameThread", Thread.class).join(5000);
        // Both flags are static, so they are cleared again or the next canvas's loop would stop
        // too.
        GameCanvas.stopRequested = false;
        GameCanvas.debugMode = false;
    }

    /** Builds the game as BTB does once the splash is over, and waits for the menu. */
    private void play() throws Exception {
        m = Emu.create(BTB.class);
        m.initialize();
        // The store is shared by every test, so whatever initialize loaded is wiped.
        Arrays.fill(Assets.clearedStages, false); // the store may hold flags of another test
        GameCanvas.pickUnlockedSlots();
        c = BTB.canvas;
        m.showGameScreen();
        Emu.sync(m);
        waitScreen(1);
    }

    @After
    public void stop() throws Exception {
        if (c != null) {
            stopLoop(c);
        }
        Arrays.fill(Assets.clearedStages, false);
        GameCanvas.pickUnlockedSlots();
        KeyInput.reset();
    }

    private Object get(String name) throws Exception {
        return field(c, name, Object.class);
    }

    private int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private void waitScreen(int s) throws Exception {
        // Polls for up to 300 × 10 ms = 3 s.
        for (int i = 0; i < 300 && num("screenState") != s; i++) Thread.sleep(10);
        assertEquals(s, num("screenState"));
    }

    private void keys(int... codes) throws Exception {
        for (int k : codes) Emu.key(m, k);
    }

    /** Runs a private step of the canvas that keys cannot reach past the check. */
    private void call(String name, Class<?>[] types, Object... args) throws Throwable {
        Method f = GameCanvas.class.getDeclaredMethod(name, types);
        f.setAccessible(true);
        try {
            f.invoke(c, args);
        } catch (InvocationTargetException e) {
            // Unwrapped, so callers see the step's own exception.
            throw e.getCause();
        }
    }

    private void cleared() throws Throwable {
        // The parameter is a primitive byte, so byte.class is needed to find the method.
        call("changeState", new Class<?>[] { byte.class }, (byte) 5);
    }

    /** Presses a key that starts loading and returns what ends the loop thread. */
    private Throwable loadStops(int key) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        Thread t = (Thread) get("gameThread");
        // The handler is set before the key is pressed, so it cannot miss the exception. An array
        // is used because the lambda cannot assign a local.
        t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        Emu.key(m, key);
        t.join(5000);
        // The loop must have ended, not timed out.
        assertFalse(t.isAlive());
        return thrown[0];
    }

    @Test
    public void menuWrapsOpensEachEntryAndQuits() throws Exception {
        play();
        // The menu has entries 0 to 3. -2 moves down and wraps from 3 to 0, and -1 wraps back.
        keys(-2, -2, -2);
        assertEquals(3, num("menuIndex"));
        keys(-2);
        assertEquals(0, num("menuIndex"));
        keys(-1);
        assertEquals(3, num("menuIndex"));
        keys(-2, -5);
        assertEquals(16, num("screenState"));
        // -7 returns to the menu with the index kept, then -2 moves on to the next entry.
        keys(-7, -2, -5);
        assertEquals(9, num("screenState"));
        keys(-7, -2, -5);
        assertEquals(14, num("screenState"));
        keys(-7, -2);
        // The flag is set and the store reopened so that quitting has a change to save and an open
        // handle to save it through.
        Assets.clearedStages[4] = true;
        BTBTest.store();
        // quitting ends the MIDlet and its event thread, so no sync after this key
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(-5);
        // Waits up to 2 s for the MIDlet to end.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(m) != null; i++) Thread.sleep(10);
        assertNull(MIDletBridge.getMIDletContext(m));
        assertArrayEquals(Assets.clearedStages, BTBTest.savedFlags());
        Thread loop = (Thread) get("gameThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void tutorialPagesLeadToStageSelect() throws Exception {
        play();
        keys(-5);
        assertEquals(16, num("screenState"));
        Object page = get("teachImage");
        assertNotNull(page);
        keys(-3);
        assertEquals(0, num("teachIndex"));
        // Seven presses against pages 0 to 6: the last press stays on page 6.
        for (int i = 1; i <= 7; i++) {
            keys(-4);
            assertEquals(Math.min(i, 6), num("teachIndex"));
            // The image is replaced on every press, even the one that stays on page 6.
            assertNotSame(page, get("teachImage"));
            page = get("teachImage");
            assertNotNull(page);
        }
        keys(-3, -5);
        assertEquals(6, num("teachIndex"));
        keys(-5);
        assertEquals(13, num("screenState"));
        assertEquals(0, num("stageIndex"));
        keys(-7, -5, -4, -6);
        assertEquals(13, num("screenState"));
        assertEquals(0, num("teachIndex"));
    }

    @Test
    public void helpScrollsToTheEndOfItsText() throws Exception {
        play();
        keys(-2, -5);
        assertEquals(9, num("screenState"));
        assertNotNull(get("helpBackImage"));
        // 221 characters, 63 in view: 18 steps of 9
        for (int i = 0; i < 19; i++) keys(-2);
        assertEquals(162, num("helpScroll"));
        for (int i = 0; i < 19; i++) keys(-1);
        assertEquals(0, num("helpScroll"));
        // Leaving help resets the scroll to 0.
        keys(-2, -7);
        assertEquals(1, num("screenState"));
        assertEquals(0, num("helpScroll"));
    }

    @Test
    public void aboutPaintsItsLines() throws Exception {
        play();
        keys(-2, -2, -5);
        assertEquals(14, num("screenState"));
        // 176 × 208, the canvas size used throughout.
        Image screen = Image.createImage(176, 208);
        c.paint(screen.getGraphics());
        // each line is outlined in white, one below the other from y 45, on a dark background
        int step = Assets.smallFontHeight + 10;
        int[] band = new int[176 * Assets.smallFontHeight];
        for (int i = 0; i < Assets.aboutLines.length; i++) {
            screen.getRGB(band, 0, 176, 0, 45 + i * step, 176, Assets.smallFontHeight);
            int light = 0;
            // A pixel whose red channel is above 0xC0 counts as light. More than 20 light pixels
            // means the line was drawn.
            for (int p : band) if ((p >> 16 & 0xFF) > 0xC0) light++;
            assertTrue("line " + i, light > 20);
        }
    }

    @Test
    public void stageSelectOpensOnlyUnlockedStagesAndResets() throws Exception {
        play();
        Assets.clearedStages[0] = true;
        Assets.clearedStages[1] = true;
        GameCanvas.pickUnlockedSlots(); // opens 2, 3 and 4
        keys(-5, -6);
        keys(-3);
        assertEquals(0, num("stageIndex"));
        // Six presses stop at 4, the last unlocked stage.
        for (int i = 0; i < 6; i++) keys(-4);
        assertEquals(4, num("stageIndex"));
        keys(-3);
        assertEquals(3, num("stageIndex"));
        // 42 is Canvas.KEY_STAR. It opens the reset menu with entry 1 selected.
        keys(42);
        assertTrue((Boolean) get("resetMenuOpen"));
        assertEquals(1, num("menuSelection"));
        c.paint(Image.createImage(176, 208).getGraphics()); // the reset menu has its images
        // -7 closes the menu without resetting: the flags stay.
        keys(-7);
        assertFalse((Boolean) get("resetMenuOpen"));
        assertTrue(Assets.clearedStages[0]);
        keys(42, -1);
        assertEquals(0, num("menuSelection"));
        // Confirming entry 0 clears every flag and returns to stage 0 with slots 0, 1 and 2.
        keys(-5);
        assertFalse((Boolean) get("resetMenuOpen"));
        assertArrayEquals(new boolean[20], Assets.clearedStages);
        assertEquals(0, num("stageIndex"));
        assertArrayEquals(new byte[] { 0, 1, 2 }, (byte[]) get("unlockedSlots"));
    }

    /** The NullPointerException of FixedVector.multiply asking the check. */
    private static void assertRefusedByCheck(Throwable e) {
        assertTrue(String.valueOf(e), e instanceof NullPointerException);
        boolean multiply = false;
        for (StackTraceElement f : e.getStackTrace())
            multiply |= f.getClassName().equals("main.FixedVector") && f.getMethodName().equals("multiply");
        // The exception must come through FixedVector.multiply.
        assertTrue(multiply);
    }

    @Test
    public void loadingAStageStopsAtTheCheck() throws Throwable {
        play();
        keys(-5, -6);
        // Nulled so the check below shows the loop read it again.
        Assets.ballInfo = null;
        Throwable e = loadStops(-5);
        assertEquals(11, num("screenState"));
        // the loop reads stage 1 through the game's own reader, then the check stops it at the
        // goal's T shape, the first thing it builds
        assertArrayEquals(new short[] { 22, 53, 1, 0 }, Assets.ballInfo);
        assertArrayEquals(new short[] { 135, 193, 1 }, Assets.finishInfo);
        assertRefusedByCheck(e);
        assertNull(get("goalBody"));
        // startLevel builds the level from the tables as far as the ball, its first body
        try {
            call("startLevel", new Class<?>[0]);
            fail();
        } catch (NullPointerException stopped) {
            assertRefusedByCheck(stopped);
        }
        // the goal's home spot is the finish row over 1.3636, the start view the start pair doubled
        assertEquals(99, ((FixedVector) get("goalHomeX")).value());
        // 135 / 1.3636 ≈ 99.0 and 193 / 1.3636 ≈ 141.5, truncated to 141. 22 and 53 doubled give
        // 44 and 106.
        assertEquals(141, ((FixedVector) get("goalHomeY")).value());
        assertEquals(44, num("startX"));
        assertEquals(106, num("startY"));
    }

    @Test
    public void clearedScreenGoesToTheNextStageOrBackToSelect() throws Throwable {
        play();
        Arrays.fill(Assets.clearedStages, true);
        keys(-5, -6);
        // With every stage cleared, 19 presses reach stage 19, the last of 20.
        for (int i = 0; i < 19; i++) keys(-4);
        assertEquals(19, num("stageIndex"));
        cleared();
        // There is no stage after the last, so confirming returns to stage select (13).
        keys(-5);
        assertEquals(13, num("screenState"));
        // From stage 18, confirming the cleared screen loads stage 19.
        keys(-3);
        cleared();
        Throwable e = loadStops(-5);
        assertEquals(11, num("screenState"));
        // the next stage is read, and its level stops at the check like the first
        assertEquals(19, num("stageIndex"));
        // Two entries per stage: stage 19 uses 38 and 39.
        assertEquals(Assets.startPositions[38], Assets.ballInfo[0]);
        assertEquals(Assets.startPositions[39], Assets.ballInfo[1]);
        assertRefusedByCheck(e);
    }

    @Test
    public void hidingPausesUntilAKey() throws Exception {
        play();
        keys(-2, -5);
        c.hideNotify();
        assertEquals(18, num("screenState"));
        assertFalse(GameCanvas.isVisible);
        // While hidden, a key does not resume play.
        keys(-5);
        Thread.sleep(50);
        assertEquals(18, num("screenState"));
        assertEquals(0, num("frameCounter")); // the loop is idle
        c.showNotify();
        // Once shown again, a key resumes the screen that was paused.
        keys(-5);
        assertEquals(9, num("screenState"));
    }
}
