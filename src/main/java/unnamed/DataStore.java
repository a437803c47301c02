/*
 * Runs the shop over the map. keyReleased moves the cursor over the listed items and buys or sells
 * on confirm, and paint draws a header showing the gold, then the list. The static shopOpen picks
 * the mode for both, and the list is rebuilt on every key and paint, so it always follows the
 * current owned counts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameScene state 2, the shop that the "shop" command opens: it sells shopItems when shopOpen is
 * set, and otherwise buys the owned items back for half their price.
 */
public final class DataStore extends GameState {
    public static boolean shopOpen;
    public Vector shopItems = new Vector();
    private int selected;

    public void loadResources() {
        this.selected = 0;
    }

    /**
     * The items on offer: the shop's, or the owned ones when selling.
     */
    private Vector listed() {
        return shopOpen ? this.shopItems : DisplayLock.ownedItems();
    }

    public void keyReleased(int key) {
        GameScene scene = this.engine.gameScene;
        // The open message box takes this key from Bank.
        if (scene.useFaceCount > 0) {
            return;
        }

        int action = this.toKeyCode(key);
        if (action == -7) {
            // Bank is cleared first, so this release does not reach the map.
            scene.hideMenu();
            scene.switchState(4);
            return;
        }

        Vector list = this.listed();
        if (list.size() == 0) {
            return;
        }

        // Selling the last of an item shortens the list under the cursor.
        this.selected = GameData.select(Math.min(this.selected, list.size() - 1), list.size(), action);
        if (action != Canvas.FIRE && action != -6) {
            return;
        }

        ItemData item = (ItemData) list.elementAt(this.selected);
        if (!shopOpen) {
            // Selling pays half the price, rounded down, so an item priced 15 gives 7 gold.
            scene.gold += item.price / 2;
            DisplayLock.addItem(item.id, -1);
        } else if (scene.gold >= item.price) {
            scene.gold -= item.price;
            DisplayLock.addItem(item.id, 1);
        } else {
            // Text 12 reports too little gold.
            scene.say(-1, GameData.textInfo[12], null, false);
        }
    }

    public void paint(Graphics g) {
        // The map stays loaded behind this state and shows, still, under the menu.
        this.engine.textBank.paint(g);
        int lineHeight = GameData.menuRowHeight();
        String[] head = {GameData.textInfo[shopOpen ? 10 : 11], GameData.textInfo[7] + ": " + this.engine.gameScene.gold};
        GameData.drawMenu(g, head, -1, 8, 8, 224);
        Vector list = this.listed();
        String[] entries = new String[Math.max(1, list.size())];
        // With nothing listed, the single row shows the empty label; otherwise the loop overwrites
        // it.
        entries[0] = GameData.textInfo[15];
        for (int i = 0; i < list.size(); i++) {
            ItemData item = (ItemData) list.elementAt(i);
            entries[i] = shopOpen ? item.name + "  " + item.price : item.name + " x" + item.count + "  " + item.price / 2;
        }

        // The header box runs from y 8 to 12 plus two rows, so the list starts 8 pixels below it.
        GameData.drawMenu(g, entries, list.size() == 0 ? -1 : Math.min(this.selected, list.size() - 1), 8, 16 + 2 * lineHeight + 4, 224);
    }
}
