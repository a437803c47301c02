/*
 * Turns the key state kept in Bank into steps of the sprite it drives, once per update. A waiting
 * message box or a running effect suppresses walking. Otherwise a pressed arrow takes priority
 * over a pending release, and a release is consumed when it is used.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Walks a sprite (the hero) by the arrow keys in Bank: a held arrow steps again each time a step
 * ends, a released one not yet acted on gives one step.
 */
public class ManualController extends Controller {
    public ManualController(GameScene scene) {
        super(scene);
    }

    public void update(SceneSprite sprite) {
        // While a message box waits, the keys belong to it.
        if (this.scene.useFaceCount > 0) {
            return;
        }

        // An arrow released while an effect runs is dropped, so it does not walk afterwards.
        if (DisplayLock.locked) {
            if (direction(Bank.releasedKey) >= 0) {
                Bank.takeReleased();
            }

            return;
        }

        // heldKey marks the key used, which swallows its release; only arrows may be marked, or a
        // held FIRE would never reach the map as a release.
        int dir = direction(Bank.pressedKey);
        if (dir >= 0) {
            Bank.heldKey();
        } else {
            dir = direction(Bank.releasedKey);
            if (dir < 0) {
                return;
            }

            Bank.takeReleased();
        }

        sprite.step(dir);
    }

    /**
     * The walking direction of a game action; -1 for other keys.
     */
    private static int direction(int key) {
        // The cases are game action codes, so Bank's keys are compared as game actions, not raw
        // key codes. For example, Canvas.LEFT gives 1, while FIRE or a soft key gives -1 and is
        // left for others.
        switch (key) {
            case Canvas.UP:
                return 3;
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.DOWN:
                return 0;
            default:
                return -1;
        }
    }
}
