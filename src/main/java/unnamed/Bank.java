/*
 * Latches keys between input events and their readers. setKey records presses and releases,
 * heldKey lets a reader act on the held key and marks it spent, and takeReleased hands out each
 * release only once. A press already acted on through heldKey swallows its own release, so one
 * press never acts twice.
 */
package unnamed;

/**
 * Key state that GameScene fills from key and touch events, in game actions (1 up, 2 left, 5
 * right, 6 down, 8 fire) or soft keys (-6, -7), and that the message box and the hero's
 * controller read.
 */
public final class Bank {
    /**
     * The key held down, 0 for none.
     */
    public static int pressedKey;
    /**
     * The last released key not yet taken, 0 for none.
     */
    public static int releasedKey;
    /**
     * Set once the held key has acted, so its release does not act a second time.
     */
    private static boolean pressedUsed;

    public static void setKey(boolean released, int code) {
        if (!released) {
            pressedKey = code;
            pressedUsed = false;
            return;
        }

        // Releasing a key other than the held one leaves the held key in place, and that release
        // is still latched below.
        if (code == pressedKey) {
            pressedKey = 0;
            if (pressedUsed) {
                return;
            }
        }

        releasedKey = code;
    }

    /**
     * The held key, marked as used.
     */
    public static int heldKey() {
        pressedUsed = true;
        return pressedKey;
    }

    /**
     * Takes the released key: it is returned once, then cleared.
     */
    public static int takeReleased() {
        int key = releasedKey;
        releasedKey = 0;
        return key;
    }

    public static void clear() {
        pressedKey = 0;
        releasedKey = 0;
        pressedUsed = false;
    }
}
