/*
 * Base map-sprite controller. GameScene calls update for sprites at rest, and subclasses override
 * it to start steps; this one does nothing, so its sprite never moves.
 */
package unnamed;

/**
 * Moves a map sprite; this base one, registered as "still", keeps it standing. One instance
 * serves every sprite that names it, so what a sprite needs between updates lives in the sprite.
 */
public class Controller {
    GameScene scene;

    public Controller(GameScene scene) {
        this.scene = scene;
    }

    /**
     * Called on each update the sprite stands on a tile and the map is not paused; a step started
     * here runs on its own until it ends.
     */
    public void update(SceneSprite sprite) {
    }
}
