/*
 * Moves its sprite at random: each update has a 1 in 20 chance of a step in one of four
 * directions, chosen evenly.
 */
package unnamed;

/**
 * Wanders: now and then a step in a random direction, refused like any other step when the tile
 * is taken.
 */
public class AutoController extends Controller {
    public AutoController(GameScene scene) {
        super(scene);
    }

    public void update(SceneSprite sprite) {
        // About one step every 20 updates, under two seconds at the canvas's tick.
        if (GameData.random(20) == 0) {
            sprite.step(GameData.random(4));
        }
    }
}
