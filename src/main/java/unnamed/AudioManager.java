/*
 * Runs the in-game menu over the map. keyReleased moves a cursor over five entries, opens the
 * status, save and load pages, and runs save, load, sound and quit. paint draws the map, the entry
 * list and whichever page is open. The page, cursor and slot indices carry state between key
 * presses and painting, and loadResources resets all three. Saving and loading go through
 * GameScene with record numbers 1 to 3, and the results are shown with scene.say.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameScene state 1, the in-game menu that -7 opens on the map: status, save, load, sound and
 * quit.
 */
public final class AudioManager extends GameState {
    /**
     * 0 the entry list, 1 the status page, 2 the save slots, 3 the load slots.
     */
    private int page;
    private int selected;
    private int slot;

    public void loadResources() {
        this.page = 0;
        this.selected = 0;
        this.slot = 0;
    }

    public void keyReleased(int key) {
        GameScene scene = this.engine.gameScene;
        // The open message box takes this key from Bank.
        if (scene.useFaceCount > 0) {
            return;
        }

        int action = this.toKeyCode(key);
        // The soft key -6 confirms just as FIRE does.
        boolean fire = action == Canvas.FIRE || action == -6;
        if (action == -7) {
            if (this.page == 0) {
                // Bank is cleared first, so this release does not reach the map.
                scene.hideMenu();
                scene.switchState(4);
            } else {
                // On a sub-page, -7 only returns to the entry list.
                this.page = 0;
            }

            return;
        }

        if (this.page == 0) {
            // The five entries wrap, so UP on entry 0 lands on entry 4.
            this.selected = GameData.select(this.selected, 5, action);
            if (fire) {
                this.choose(scene);
            }
        } else if (this.page == 1) {
            if (fire) {
                this.page = 0;
            }
        } else {
            // Slot indices 0 to 2 stand for record numbers 1 to 3 in the calls below.
            this.slot = GameData.select(this.slot, 3, action);
            if (!fire) {
                return;
            }

            if (this.page == 2) {
                // saveRecord answers whether it wrote: text 13 reports success and text 14 reports
                // that saving is refused here.
                scene.say(-1, GameData.textInfo[scene.saveRecord(this.slot + 1, false) ? 13 : 14], null, false);
            } else if (!LoadScreen.hasRecord(this.slot + 1) || !scene.loadRecord(this.slot + 1)) {
                // A slot that was never written holds 4 bytes; loadRecord would read part of it
                // into the dialogue colours before failing. A loaded record enters the map itself.
                scene.say(-1, GameData.textInfo[15], null, false);
            }
        }
    }

    private void choose(GameScene scene) {
        switch (this.selected) {
            case 0:
                this.page = 1;
                break;
            case 1:
            case 2:
                // Entry 1 opens page 2 (save) and entry 2 opens page 3 (load), each starting on
                // the first slot.
                this.page = this.selected + 1;
                this.slot = 0;
                break;
            case 3:
                SessionManager player = this.engine.sessionManager;
                // Turning sound off also stops the player at once.
                if (player.sound == 1) {
                    player.sound = 0;
                    player.stop();
                } else {
                    player.sound = 1;
                }

                break;
            default:
                // Entry 4 quits.
                scene.quit();
        }
    }

    public void paint(Graphics g) {
        // The map stays loaded behind this state and shows, still, under the menu.
        this.engine.textBank.paint(g);
        String[] entries = new String[5];
        // The first five labels are copied, so the on/off mark added below never changes textInfo
        // itself.
        System.arraycopy(GameData.textInfo, 0, entries, 0, 5);
        entries[3] += this.engine.sessionManager.sound == 1 ? "  开" : "  关";
        // While a sub-page is open, the entry list shows no highlight (-1).
        GameData.drawMenu(g, entries, this.page == 0 ? this.selected : -1, 8, 8, 80);
        if (this.page == 1) {
            GameData.drawMenu(g, this.statusLines(), -1, 8, 8, 224);
        } else if (this.page > 1) {
            String[] slots = new String[3];
            for (int i = 0; i < 3; i++) {
                // Each label is textInfo 1 or 2 (save or load) followed by the slot number.
                slots[i] = GameData.textInfo[this.page - 1] + " " + (i + 1);
            }

            int lineHeight = GameData.menuRowHeight();
            // The slot box sits right of the entry list, level with the entry that opened it: page
            // 2 lines up with row 1 and page 3 with row 2.
            GameData.drawMenu(g, slots, this.slot, 96, 8 + (this.page - 1) * lineHeight, 96);
        }
    }

    /**
     * Per member its name, HP and MP, and skills; then the gold and the owned items.
     */
    private String[] statusLines() {
        Vector lines = new Vector();
        Vector party = this.engine.gameScene.party;
        for (int i = 0; i < party.size(); i++) {
            CharacterData member = (CharacterData) party.elementAt(i);
            lines.addElement(member.name);
            // Part 3 is the effective value, so this shows current HP over max HP, then MP the
            // same way.
            lines.addElement("  HP " + member.getAttribute(3, 3) + "/" + member.getAttribute(2, 3) + "   MP " + member.getAttribute(5, 3) + "/" + member.getAttribute(4, 3));
            String skills = "";
            for (int n = 0; n < member.skills.length; n++) {
                // Skill id 0 is an empty slot and an id outside the item table yields null; both
                // are skipped.
                ItemData skill = member.skills[n] != 0 ? DisplayLock.getItem(member.skills[n]) : null;
                if (skill != null) {
                    skills += " " + skill.name;
                }
            }

            // A member with no skills shows the empty label, text 15.
            lines.addElement("  " + GameData.textInfo[9] + ":" + (skills.length() > 0 ? skills : " " + GameData.textInfo[15]));
        }

        lines.addElement(GameData.textInfo[7] + ": " + this.engine.gameScene.gold);
        // Items are wrapped several to a line, so a long list still fits the page.
        String line = GameData.textInfo[8] + ":";
        Vector owned = DisplayLock.ownedItems();
        for (int i = 0; i < owned.size(); i++) {
            ItemData item = (ItemData) owned.elementAt(i);
            String piece = " " + item.name + "x" + item.count;
            // A new line starts once the text would pass 212 pixels. The first item always joins
            // the header line, so a long first name never leaves the header on its own.
            if (i > 0 && GameData.stringWidth(line + piece) > 212) {
                lines.addElement(line);
                // Continuation lines are indented under the header.
                line = "   ";
            }

            line += piece;
        }

        // The last line is always added; with nothing owned it carries the empty label.
        lines.addElement(owned.size() == 0 ? line + " " + GameData.textInfo[15] : line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
