/*
 * Drives a sprite from its CommandQueue, one command at a time, and the map calls it only while
 * the sprite stands and has no moveTo walk. The remaining steps and direction are kept on the
 * sprite, so one controller can serve many sprites.
 */
package unnamed;

/**
 * Runs the sprite's serial queue (from "cserial"), one command after the previous one ended:
 * "<dir>,<steps>" walks steps tiles that way, "face,<dir>" turns. An empty queue stands.
 */
public class SerialController extends Controller {
    public SerialController(GameScene scene) {
        super(scene);
    }

    public void update(SceneSprite sprite) {
        // A new command is read only when the previous one has no steps left.
        if (sprite.serialSteps <= 0) {
            String[] command = sprite.serial == null ? null : (String[]) sprite.serial.next();
            // A missing or short command leaves the sprite standing this update; the queue is
            // asked again next time.
            if (command == null || command.length < 2) {
                return;
            }

            if (command[0].equals("face")) {
                // A turn uses the whole update and takes no step.
                sprite.direction = Integer.parseInt(command[1]);
                return;
            }

            sprite.serialDirection = Integer.parseInt(command[0]);
            sprite.serialSteps = Integer.parseInt(command[1]);
            // A step count of 0 or less reads as a finished command, so the next update reads the
            // next one.
            if (sprite.serialSteps <= 0) {
                return;
            }
        }

        // A refused step still counts, so a blocked route ends instead of holding the queue.
        sprite.serialSteps--;
        // For "2,3", three calls each start a step right; each call comes only after the previous
        // step's four updates end.
        sprite.step(sprite.serialDirection);
    }
}
