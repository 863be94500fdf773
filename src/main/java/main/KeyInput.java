package main;

import javax.microedition.lcdui.Canvas;

/**
 * Held keys as bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x20 for '*' and 0x40 for '#'.
 * A bit stays set from its key's press until its release.
 */
public final class KeyInput {
    private static int state = 0;

    // Arrow keys and the digits 2, 8, 4, 6 share bits. Any other code gives 0.
    private static int bitFor(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                return 0x1;
            case -2:
            case Canvas.KEY_NUM8:
                return 0x2;
            case -3:
            case Canvas.KEY_NUM4:
                return 0x4;
            case -4:
            case Canvas.KEY_NUM6:
                return 0x8;
            case Canvas.KEY_STAR:
                return 0x20;
            case Canvas.KEY_POUND:
                return 0x40;
            default:
                return 0;
        }
    }

    public static void press(int keyCode) {
        // An unmapped key gives 0, so the OR leaves the state unchanged.
        state |= bitFor(keyCode);
    }

    public static void release(int keyCode) {
        // Because the digit 2 and the up arrow share 0x1, releasing either one clears the bit even
        // while the other is still held.
        state &= ~bitFor(keyCode);
    }

    public static int getState() {
        return state;
    }

    // Clears every bit, so keys still held when a stage starts are ignored until pressed again.
    public static void reset() {
        state = 0;
    }
}
