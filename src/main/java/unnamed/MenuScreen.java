/*
 * Draws the title and five entries and acts on confirm: it starts a new game, opens the continue
 * screen, shows help or about text, or quits. Arrows only move the cursor through GameData.select,
 * and choosing happens on FIRE or the raw soft key -6.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 0, the title menu.
 */
public final class MenuScreen extends GameState {
    private static final String[] ENTRIES = {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    private int selected;

    public void keyPressed(int key) {
        int action = this.toKeyCode(key);
        this.selected = GameData.select(this.selected, ENTRIES.length, action);
        if (action != Canvas.FIRE && action != -6) {
            return;
        }

        switch (this.selected) {
        case 0:
            // Unlike LoadScreen, this path sets no spareSlot before entering the scene.
            this.engine.setActiveScreen(this.engine.gameScene);
            break;
        case 1:
            this.engine.setActiveScreen(this.engine.loadScreen);
            break;
        case 2:
        case 3:
            // Help shows help.bin's first text, about its second.
            this.engine.helpScreen.showFirstText = this.selected == 2;
            this.engine.setActiveScreen(this.engine.helpScreen);
            break;
        // Index 4, the last entry, and any other index end the program.
        default:
            Midlet.exit();
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString(GameData.heroTitle, 120, 80, Graphics.HCENTER | Graphics.TOP);
        GameData.drawMenu(g, ENTRIES, this.selected, 70, 140, 100);
    }
}
