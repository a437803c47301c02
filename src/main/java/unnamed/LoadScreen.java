/*
 * Lists the three save slots, marks which hold data, and on confirm hands the chosen slot to the
 * game scene. loadResources probes the record store once each time the screen loads, so saved and
 * entries stay fixed while it is up. keyPressed then moves the cursor and either returns to the
 * title menu or starts the scene.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Screen 2, the continue screen: the three save slots of RecordStore "record".
 */
public final class LoadScreen extends GameState {
    private boolean[] saved = new boolean[3];
    private String[] entries = new String[3];
    private int selected;

    public void loadResources() {
        for (int i = 0; i < 3; i++) {
            // Menu slot i reads record id i + 1, because RecordStore ids start at 1.
            this.saved[i] = hasRecord(i + 1);
            // An empty slot gets a space and textInfo[15] after its number; a saved slot shows
            // only the number.
            this.entries[i] = "记录" + (i + 1) + (this.saved[i] ? "" : " " + GameData.textInfo[15]);
        }
    }

    /**
     * saveRecord fills the two slots it does not write with four zero bytes, so only a longer
     * record holds a save.
     */
    static boolean hasRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("record", false);
            try {
                return store.getRecordSize(slot) > 4;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // no store or no such record yet: the slot is empty
            return false;
        }
    }

    public void keyPressed(int key) {
        int action = this.toKeyCode(key);
        this.selected = GameData.select(this.selected, 3, action);
        // The raw soft key -7 goes back to the title menu whatever the cursor is on; confirming on
        // an empty slot does nothing.
        if (action == -7) {
            this.engine.setActiveScreen(this.engine.menuScreen);
        } else if ((action == Canvas.FIRE || action == -6) && this.saved[this.selected]) {
            // GameScene's first state loads this slot once the scene is up.
            this.engine.gameScene.spareSlot = this.selected + 1;
            this.engine.setActiveScreen(this.engine.gameScene);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameData.drawMenu(g, this.entries, this.selected, 70, 120, 100);
    }
}
