/*
 * Tests three shared parts: EventList, the Collision pools and the KeyInput bits. EventList is
 * checked for growth to 30 items, index shifts after removal, null searches, bounds errors and
 * toArray sizing. The pool test shows that released sweeps and pairs are handed out again, and
 * that an emptied sweep pool falls back to copies until recycle. The key test shows that each key
 * code sets or clears one state bit. Collision and KeyInput hold static state, so the pools are
 * reset at the start of their test and the keys after every test.
 */
package main;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Body;
import unnamed.CircleShape;
import unnamed.ContactPair;
import unnamed.StaticBody;
import unnamed.Sweep;

/** The list, the pools and the held keys that the engine and the screens rest on. */
public class PartsTest {
    @BeforeClass
    public static void emulator() {
        Emu.init(); // FixedVector uses Assets, which makes its fonts
    }

    @After
    public void restore() {
        // KeyInput state is static, so clearing it here keeps held keys from leaking into the next
        // test.
        KeyInput.reset();
    }

    @Test
    public void eventListGrowsAndShifts() {
        EventList l = new EventList();
        for (int i = 0; i < 30; i++) l.add(Integer.valueOf(i));
        assertEquals(30, l.size());
        assertEquals(Integer.valueOf(29), l.get(29));
        // Removing index 1 returns the value 1 and shifts later items down, so index 1 now holds
        // 2.
        assertEquals(Integer.valueOf(1), l.removeAt(1));
        assertEquals(Integer.valueOf(2), l.get(1));
        assertTrue(l.remove(Integer.valueOf(2)));
        assertEquals(Integer.valueOf(3), l.get(1));
        assertFalse(l.remove(Integer.valueOf(99)));
        assertEquals(28, l.size());
        // Two items are gone and 28 remain, so 29 has moved from index 29 to 27.
        assertEquals(27, l.indexOf(Integer.valueOf(29)));
        assertEquals(-1, l.indexOf(null));
        l.set(0, null);
        assertEquals(0, l.indexOf(null));
        assertTrue(l.contains(null));
        assertEquals(1, l.indexOf(Integer.valueOf(3))); // searches on past the null
        assertTrue(l.remove(null));
        assertEquals(Integer.valueOf(3), l.get(0));
        assertThrows(IndexOutOfBoundsException.class, () -> l.get(27));
        assertThrows(IndexOutOfBoundsException.class, () -> l.set(28, "x"));
        assertThrows(IndexOutOfBoundsException.class, () -> l.set(-1, "x"));
        // The array is larger than the 27 items, so it is filled in place and index 27 is left
        // null.
        Object[] big = l.toArray(new Object[30]);
        assertEquals(Integer.valueOf(29), big[26]);
        assertNull(big[27]);
        // The array is too small, so a new one of exactly 27 items comes back.
        Object[] small = l.toArray(new Object[1]);
        assertEquals(27, small.length);
        assertEquals(Integer.valueOf(29), small[26]);
    }

    @Test
    public void poolsHandOutAndTakeBack() {
        Collision.initPools();
        FixedVector x = new FixedVector(1), y = new FixedVector(2);
        Sweep a = Collision.newVector(x, y);
        assertSame(x, a.x);
        Sweep b = Collision.createSweep(a);
        assertSame(x, b.x);
        assertSame(y, b.y);
        Sweep c = Collision.newVector(x, y);
        // a released sweep is the next one handed out, from the head or from the middle
        Collision.releaseSweep(c);
        assertSame(c, Collision.newVector(x, y));
        Collision.releaseSweep(b);
        assertSame(b, Collision.createSweep(null));
        // These calls empty the pool, so the next newVector returns a copy rather than x itself.
        for (int i = 3; i < 2000; i++) Collision.newVector(x, y);
        assertNotSame(x, Collision.newVector(x, y).x); // used up: a plain copy
        Collision.recycle();
        assertSame(x, Collision.newVector(x, y).x);

        Body s = new StaticBody(new CircleShape(FixedVector.ONE));
        assertNull(Collision.createPair(s, null));
        ContactPair p = Collision.createPair(s, s);
        // A flag of 1 marks a pooled pair in use, and releasing it sets the flag to -1.
        assertEquals(1, p.flag);
        Collision.releasePair(new ContactPair(s, s)); // not pooled: ignored
        Collision.releasePair(p);
        assertEquals(-1, p.flag);
        assertSame(p, Collision.createPair(s, s));
    }

    @Test
    public void keyBitsFollowPressAndRelease() {
        // Each row holds two codes and the bit they share. Pressing -1 sets 0x1, and releasing 50
        // then clears it.
        int[][] keys = { { -1, 50, 0x1 }, { -2, 56, 0x2 }, { -3, 52, 0x4 }, { -4, 54, 0x8 } };
        for (int[] k : keys) {
            KeyInput.press(k[0]);
            assertEquals(k[2], KeyInput.getState());
            KeyInput.release(k[1]);
            assertEquals(0, KeyInput.getState());
            KeyInput.press(k[1]);
            assertEquals(k[2], KeyInput.getState());
            KeyInput.release(k[0]);
        }
        KeyInput.press(42);
        KeyInput.press(35);
        KeyInput.press(53);
        KeyInput.press(-5);
        // The four presses set only bits 0x20 and 0x40, and releasing 42 clears 0x20 alone.
        assertEquals(0x60, KeyInput.getState());
        KeyInput.release(42);
        assertEquals(0x40, KeyInput.getState()); // '#' still held
        KeyInput.press(-1);
        KeyInput.reset();
        assertEquals(0, KeyInput.getState());
    }
}
