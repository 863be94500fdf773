package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the saved progress, through BTB's own methods. No game canvas is built here: its
 * thread would run the splash branch of run() and raise verifyState.
 */
public class BTBTest {
    @BeforeClass
    public static void emulator() {
        Emu.init();
    }

    @After
    public void restore() {
        // The flags and slots are static, so each test leaves them as a fresh start would.
        Arrays.fill(Assets.clearedStages, false);
        GameCanvas.pickUnlockedSlots();
    }

    /**
     * The game's store. MIDP hands out the one instance per name, so this also reopens the handle
     * ScoreStore keeps, which saveFlags closes after each save.
     */
    static RecordStore store() throws Exception {
        return RecordStore.openRecordStore("Score.btb", true);
    }

    static boolean[] savedFlags() throws Exception {
        RecordStore rs = store();
        // Saves overwrite record 1 and never add a record.
        assertEquals(1, rs.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // One boolean per stage, 20 stages.
        boolean[] f = new boolean[20];
        for (int i = 0; i < 20; i++) f[i] = in.readBoolean();
        // -1 confirms that nothing follows the 20 flags.
        assertEquals(-1, in.read());
        return f;
    }

    @Test
    public void startEndsAtTheIntegrityCheck() throws Exception {
        BTB b = Emu.create(BTB.class);
        // no /_bb: the splash finds no strings and ends the MIDlet, then setCurrent finds no display
        assertThrows(NullPointerException.class, () -> MIDletBridge.getMIDletAccess(b).startApp());
        // A null context means the MIDlet was ended.
        assertNull(MIDletBridge.getMIDletContext(b));
        assertEquals(0, BTB.startCount);
        // the number rules that ask the check are refused
        FixedVector two = FixedVector.TWO;
        assertThrows(NullPointerException.class, () -> two.multiply(two));
        assertThrows(NullPointerException.class, () -> two.divideChecked(two));
        assertThrows(NullPointerException.class, () -> two.isNonPositive());
    }

    @Test
    public void quitSavesTheFlagsThatTheNextStartLoads() throws Exception {
        BTB b = Emu.create(BTB.class);
        // Opening the store first gives ScoreStore a handle to load from and save to.
        store();
        new ScoreStore(); // as initialize does first
        Arrays.fill(Assets.clearedStages, false); // it loads what another test saved
        Assets.clearedStages[0] = true;
        Assets.clearedStages[1] = true;
        Assets.clearedStages[3] = true;
        boolean[] cleared = Assets.clearedStages.clone();
        // Quitting saves the flags, as a real exit would.
        b.destroyApp(true);
        assertArrayEquals(cleared, savedFlags());
        Arrays.fill(Assets.clearedStages, false);
        new ScoreStore();
        assertArrayEquals(cleared, Assets.clearedStages);
        Field slots = GameCanvas.class.getDeclaredField("unlockedSlots");
        slots.setAccessible(true);
        // Cleared stages 0, 1 and 3 yield the slots 2, 4 and 5.
        assertArrayEquals(new byte[] { 2, 4, 5 }, (byte[]) slots.get(null));
    }

    @Test
    public void laterSavesOverwriteRecordOne() throws Exception {
        store();
        new ScoreStore();
        Assets.clearedStages[7] = true;
        ScoreStore.saveFlags(1);
        // Reopened, because saveFlags closed the handle after the first save.
        store();
        Assets.clearedStages[7] = false;
        Assets.clearedStages[8] = true;
        ScoreStore.saveFlags(1);
        assertArrayEquals(Assets.clearedStages, savedFlags());
    }
}
