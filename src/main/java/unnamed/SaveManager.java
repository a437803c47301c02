/*
 * Runs a turn-based battle inside GameScene. load reads the reward and the fighter places,
 * placeCharacter adds the party and then the enemies, and loadResources resets the menu. Each
 * update checks for the end. No living enemy pays the reward and switches to state 4; no living
 * member queues the defeat text and a reset. Otherwise it keeps the scene's script delayed. A
 * confirmed attack picks a target, the party strikes, and every living enemy strikes back. A run
 * may succeed by chance unless mapId is negative.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameScene state 3, the battle that the "fight" command starts: the party against the enemies
 * placed after it, one turn per choice of 攻击 or 逃跑. While it runs, the calling script waits.
 */
public final class SaveManager extends GameState {
    /**
     * The "fight" map index; below 0 the battle cannot be run from.
     */
    public int mapId;
    /**
     * The scene's tile map, drawn as the background.
     */
    public byte[] mapData;
    /**
     * Gold for a win, from the mapdata entry.
     */
    private int reward;
    /**
     * Fighter places, x and y pairs in screen pixels, in placement order.
     */
    private short[] places = new short[0];
    private Vector fighters = new Vector();
    private int selected;
    /**
     * The enemy chosen to hit, an index into fighters; -1 while the menu has the keys.
     */
    private int target = -1;
    /**
     * Set once the battle is lost: the defeat text and the reset are queued, nothing acts.
     */
    private boolean over;

    /**
     * Reads a mapdata entry: int reward gold; byte count + (short x, short y) places. A missing
     * or short entry leaves no reward and fallback places.
     */
    public void load(DataInputStream in) {
        this.fighters.removeAllElements();
        this.reward = 0;
        this.places = new short[0];
        try {
            this.reward = in.readInt();
            // The count is an unsigned byte, so an entry holds up to 255 places, each read as two
            // shorts. For example, 2 gives 4 shorts: x0, y0, x1, y1.
            short[] read = new short[in.readUnsignedByte() * 2];
            for (int i = 0; i < read.length; i++) {
                read[i] = in.readShort();
            }

            // places is replaced only after every short is read, so a short entry keeps the empty
            // array and paint falls back to its row layout.
            this.places = read;
            in.close();
        } catch (Exception e) {
            System.out.println("mapdata:" + e);
        }
    }

    /**
     * Adds a fighter at the next place; GameScene places the party first, then the enemies.
     */
    public void placeCharacter(CharacterData character) {
        // Order matters: a fighter's index here is also its index into places, and target and
        // nextLiving work on that index.
        this.fighters.addElement(character);
    }

    public void loadResources() {
        this.selected = 0;
        this.target = -1;
        this.over = false;
    }

    public void update() {
        if (this.over) {
            return;
        }

        GameScene scene = this.engine.gameScene;
        // Victory is checked before defeat, so if both sides are gone at once the battle counts as
        // won.
        if (this.nextLiving(-1, true) < 0) {
            scene.gold += this.reward;
            scene.hideMenu();
            scene.switchState(4);
        } else if (this.nextLiving(-1, false) < 0) {
            this.over = true;
            scene.hideMenu();
            // Both go to the front of the queue, so the defeat text shows before the reset.
            scene.enqueue(new String[]{"reset"}, true);
            scene.enqueue(new String[]{"say", "-1", GameData.textInfo[17]}, true);
        } else if (scene.delayFrames < 2) {
            // GameScene counts the delay down before it runs the script, so 2 keeps it waiting.
            scene.delayFrames = 2;
        }
    }

    public void keyReleased(int key) {
        GameScene scene = this.engine.gameScene;
        if (this.over || scene.useFaceCount > 0) {
            return;
        }

        int action = this.toKeyCode(key);
        boolean fire = action == Canvas.FIRE || action == -6;
        // With a target chosen, arrows cycle through the living enemies, back (-7) returns to the
        // menu, and confirm runs one full round.
        if (this.target >= 0) {
            if (action == -7) {
                this.target = -1;
            } else if (fire) {
                this.partyStrike();
                // target is cleared after the party's strikes, so the menu has the keys again once
                // the enemies have struck.
                this.target = -1;
                this.enemiesStrike();
            } else if (action == Canvas.UP || action == Canvas.LEFT) {
                this.target = this.nextLiving(this.target, true, -1);
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                this.target = this.nextLiving(this.target, true, 1);
            }

            return;
        }

        // Index 0 is the attack entry and 1 is the run entry, drawn from textInfo[5] and
        // textInfo[6].
        this.selected = GameData.select(this.selected, 2, action);
        if (!fire) {
            return;
        }

        if (this.selected == 0) {
            this.target = this.nextLiving(-1, true);
        } else if (this.mapId >= 0) {
            // runAway is compared with GameData.random(100), so it acts as a percent chance. A
            // failed run costs the turn, because the enemies then strike.
            if (GameData.random(100) < GameData.runAway) {
                // halt goes ahead of the rest of the calling script and drops it.
                scene.enqueue(new String[]{"halt"}, true);
                scene.hideMenu();
                scene.switchState(4);
            } else {
                this.enemiesStrike();
            }
        }
    }

    /**
     * Every living member hits the chosen enemy, then the next living one once it falls.
     */
    private void partyStrike() {
        // The loop stops once target turns -1, which happens when the last enemy falls, so the
        // remaining members do not strike.
        for (int i = 0; i < this.fighters.size() && this.target >= 0; i++) {
            CharacterData member = (CharacterData) this.fighters.elementAt(i);
            if (!member.enemy && isLiving(member)) {
                CharacterData enemy = (CharacterData) this.fighters.elementAt(this.target);
                strike(member, enemy);
                if (!isLiving(enemy)) {
                    this.target = this.nextLiving(this.target, true, 1);
                }
            }
        }
    }

    /**
     * Every living enemy hits a random living member.
     */
    private void enemiesStrike() {
        for (int i = 0; i < this.fighters.size(); i++) {
            CharacterData enemy = (CharacterData) this.fighters.elementAt(i);
            if (!enemy.enemy || !isLiving(enemy)) {
                continue;
            }

            int count = 0;
            for (int n = 0; n < this.fighters.size(); n++) {
                CharacterData member = (CharacterData) this.fighters.elementAt(n);
                if (!member.enemy && isLiving(member)) {
                    count++;
                }
            }

            // With no member left, the remaining enemies skip their turns, and the next update
            // reports the defeat.
            if (count == 0) {
                return;
            }

            // pick + 1 calls of nextLiving from -1 walk to the pick-th living member, counting
            // from 0. For example, pick 1 with members alive at 0 and 2 makes two calls and gives
            // index 2.
            int index = -1;
            for (int pick = GameData.random(count); pick >= 0; pick--) {
                index = this.nextLiving(index, false, 1);
            }

            strike(enemy, (CharacterData) this.fighters.elementAt(index));
        }
    }

    private static void strike(CharacterData attacker, CharacterData defender) {
        // Damage is the attacker's attribute 6 minus the defender's attribute 7, at least 1. For
        // example, 10 against 12 still deals 1, and a doubleHurt roll doubles it to 2.
        int damage = Math.max(1, attacker.getAttribute(6, 3) - defender.getAttribute(7, 3));
        if (GameData.random(100) < GameData.doubleHurt) {
            damage *= 2;
        }

        // HP never goes below 0. Death is then decided by reading attribute 3 back with the
        // argument 3 after the write.
        defender.setAttribute(3, 0, Math.max(0, defender.getAttribute(3, 0) - damage), true);
        if (defender.getAttribute(3, 3) <= 0) {
            defender.dead = true;
        }
    }

    private static boolean isLiving(CharacterData fighter) {
        return !fighter.dead && fighter.getAttribute(3, 3) > 0;
    }

    private int nextLiving(int from, boolean enemy) {
        return this.nextLiving(from, enemy, 1);
    }

    /**
     * The index of the next living enemy (or member) after from, going round by step; -1 when
     * there is none.
     */
    private int nextLiving(int from, boolean enemy, int step) {
        int count = this.fighters.size();
        for (int i = 1; i <= count; i++) {
            // The double modulo keeps the index in 0..count-1 when stepping backward. For example,
            // from 0 with step -1 and count 5, (-1 % 5 + 5) % 5 = 4. Because i runs up to count,
            // from itself is checked last.
            int index = ((from + step * i) % count + count) % count;
            CharacterData fighter = (CharacterData) this.fighters.elementAt(index);
            if (fighter.enemy == enemy && isLiving(fighter)) {
                return index;
            }
        }

        return -1;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 299);
        TextBank map = this.engine.textBank;
        FrameSet tiles = map.tileImage == null ? null : DisplayLock.getResource(map.tileImage);
        int size = GameData.tileSize;
        if (tiles != null && this.mapData != null && size > 0) {
            for (int y = 0; y * size < 299; y++) {
                for (int x = 0; x * size < 240; x++) {
                    int column = this.engine.gameScene.mapX + x;
                    int row = this.engine.gameScene.mapY + y;
                    // Tiles are looked up row by row in mapData, starting from the scene's mapX
                    // and mapY.
                    int index = row * map.columns + column;
                    // Cells outside the map or past the end of mapData are left black.
                    if (column >= 0 && column < map.columns && row >= 0 && row < map.rows && index < this.mapData.length) {
                        // & 0xff reads the byte unsigned, so tile numbers 128 to 255 are not
                        // negative.
                        tiles.draw(g, this.mapData[index] & 0xff, x * size, y * size);
                    }
                }
            }
        }

        int fontHeight = UiCanvas.FONT.getHeight();
        for (int i = 0; i < this.fighters.size(); i++) {
            CharacterData fighter = (CharacterData) this.fighters.elementAt(i);
            if (!isLiving(fighter)) {
                continue;
            }

            // Fighters beyond the entry's places stand in a row: the party low, the enemies high.
            int x = i * 2 < this.places.length ? this.places[i * 2] : 30 + i % 4 * 60;
            int y = i * 2 < this.places.length ? this.places[i * 2 + 1] : (fighter.enemy ? 80 : 210);
            g.setColor(fighter.enemy ? 0xc04040 : 0x40a0e0);
            g.fillRect(x - 12, y - 12, 24, 24);
            g.setColor(0xffffff);
            g.drawRect(x - 12, y - 12, 24, 24);
            drawLabel(g, fighter.name, x, y - 14 - fontHeight);
            drawLabel(g, "HP " + fighter.getAttribute(3, 3) + "/" + fighter.getAttribute(2, 3), x, y + 14);
            if (i == this.target) {
                g.setColor(0xffff00);
                GameData.drawArrow(g, x, y - 16 - fontHeight, 12, 8, 2);
            }
        }

        // The menu is hidden once the battle is lost, and always when showFightMenu is 0.
        if (GameData.showFightMenu != 0 && !this.over) {
            GameData.drawMenu(g, new String[]{GameData.textInfo[5], GameData.textInfo[6]}, this.selected, GameData.fightMenuX, GameData.fightMenuY, 64);
        }
    }

    /**
     * Centred text with a dark shadow, readable on any tile.
     */
    private static void drawLabel(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
