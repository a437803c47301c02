/*
 * Runs the start of play once per entry into this state: loadResources clears started, and the
 * first update after it either loads the slot chosen earlier or queues a trigger of event 0.
 */
package unnamed;

/**
 * GameScene state 0, the start of play: "init" enters it once the events are loaded. It loads the
 * slot chosen on LoadScreen, or else starts a new game with event 0.
 */
public final class Settings extends GameState {
    private boolean started;

    public void loadResources() {
        this.started = false;
    }

    public void update() {
        if (this.started) {
            return;
        }

        // Set before any work, so the start runs once even when loading fails.
        this.started = true;
        GameScene scene = this.engine.gameScene;
        if (scene.spareSlot > 0) {
            int slot = scene.spareSlot;
            // The slot is cleared before loading, so a later entry into this state starts a new
            // game.
            scene.spareSlot = 0;
            // A record that cannot be read goes on as a new game.
            if (scene.loadRecord(slot)) {
                return;
            }
        }

        scene.enqueue(new String[]{"trigger", "0"}, false);
    }
}
