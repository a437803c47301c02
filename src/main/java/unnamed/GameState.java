/*
 * Defines the shared life cycle of every screen: id and engine tie a state to its canvas, which
 * forwards resource loading, per-frame update and paint, key and pointer events and visibility
 * changes to whichever state is active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every UiCanvas screen and every GameScene state. The defaults do nothing, so a screen
 * overrides only the calls it needs.
 */
public abstract class GameState {
    /**
     * Slot index given by UiCanvas.addScreen.
     */
    public byte id;
    /**
     * toKeyCode and every screen's navigation go through this canvas, so it must be set before any
     * key arrives.
     */
    public UiCanvas engine;

    public void loadResources() {
    }

    public void unload() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    /**
     * false lets UiCanvas draw its own loading view.
     */
    public boolean paintLoading(Graphics g) {
        return false;
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    /**
     * Soft keys stay raw (-6, -7); other keys become game actions (1 up, 2 left, 5 right, 6 down,
     * 8 fire).
     */
    public int toKeyCode(int key) {
        return this.engine.getGameAction(key);
    }
}
