/*
 * Shows one piece of script text at a time and reports when it is done. show wraps the text into
 * lines, groups them into pages of maxLines, and picks the face and options. It also decides
 * whether the text holds the scene: held text pauses it and sets useFaceCount to 1, and update
 * then turns pages only on FIRE or -6, while arrows move the option cursor on the last page.
 * Unheld free text turns a page every PAGE_TICKS updates. Leaving the last page clears showing and
 * resumes the scene if it was held.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The dialogue box, the "choose" options and the free text ("ftext"), paged into maxLines lines
 * of maxWidth pixels; it also draws the touch bar under the scene.
 */
public final class MessageBox {
    /**
     * Free text that waits for FIRE like a box; otherwise it turns its pages by itself.
     */
    public boolean blocking;
    public boolean freeText;
    public int textPosX;
    public int textPosY;
    /**
     * A maxLines of 0 or below still counts as one line per page wherever pages are computed.
     */
    public int maxLines;
    public int maxWidth;
    /**
     * The option picked in the last "choose", 0-based; "if|choice=N" reads it.
     */
    public int choice;
    private GameScene scene;
    private Vector lines = new Vector();
    private String name;
    private FrameSet face;
    private int faceFrame;
    private String[] options;
    private int cursor;
    private int page;
    private int pageCount;
    private boolean showing;
    /**
     * Taken from freeText when the text is shown, so a later "ftext" does not redraw it in a box.
     */
    private boolean free;
    /**
     * True while this text holds the script and the map (useFaceCount, pauseScene).
     */
    private boolean held;
    private int pageTicks;

    /**
     * Updates a page of non-blocking free text stays up.
     */
    private static final int PAGE_TICKS = 40;
    private static final int SCENE_HEIGHT = 299;

    public MessageBox(GameScene scene) {
        this.scene = scene;
        this.maxLines = GameData.textMaxLine;
        this.maxWidth = GameData.textMaxWidth;
        this.textPosX = GameData.textPosX;
        this.textPosY = GameData.textPosY;
    }

    /**
     * speaker is a sprite id (or -1, -2 for none); spriteSpeaker false means the face is always
     * faceIcon. effectName carries the "choose" options, split at '/'.
     */
    public void show(String name, int speaker, String text, String effectName, boolean surroundInfo, boolean spriteSpeaker, int faceIcon) {
        this.wrap(text);
        this.name = surroundInfo ? null : name;
        // The first row of the split result becomes the option list. A blank effectName means no
        // choice, and choice then keeps its old value.
        this.options = effectName == null || effectName.trim().length() == 0 ? null : (String[]) GameData.split(effectName, '\n', '/')[0];
        this.cursor = 0;
        this.page = 0;
        this.pageTicks = 0;
        int rows = Math.max(1, this.maxLines);
        // This is ceiling division: 7 lines with 3 rows gives (7 + 2) / 3 = 3 pages, and the last
        // page holds one line.
        this.pageCount = (this.lines.size() + rows - 1) / rows;

        // A loaded "say_head" resource overrides the per-speaker faces and always shows frame 0.
        this.face = DisplayLock.getResource("say_head");
        this.faceFrame = 0;
        if (this.face == null) {
            this.face = GameData.faceFrames;
            SceneSprite sprite = spriteSpeaker && speaker >= 0 ? this.scene.engine.textBank.getSprite(speaker) : null;
            this.faceFrame = sprite != null ? sprite.face : faceIcon;
        }

        this.free = this.freeText;
        // A choice cannot be made on text that turns its own pages, so options always wait.
        boolean hold = !this.free || this.blocking || this.options != null;
        // The scene is paused or resumed only when hold changes. Two held texts in a row pause it
        // once, and a following unheld free text resumes it.
        if (hold && !this.held) {
            this.scene.pauseScene();
        } else if (!hold && this.held) {
            this.scene.resumeScene();
        }

        this.held = hold;
        // ManualController and SaveManager.keyReleased check useFaceCount, so 1 keeps them off the
        // keys until nextPage clears it.
        this.scene.useFaceCount = hold ? 1 : 0;
        this.showing = true;
        // The release that started the talk must not turn the first page at once.
        if (hold) {
            Bank.takeReleased();
        }
    }

    public boolean isFinished() {
        return !this.showing;
    }

    public void update() {
        if (!this.showing) {
            return;
        }

        if (!this.held) {
            // At 40 ticks per page, a three-page free text stays up for 120 updates.
            if (++this.pageTicks >= PAGE_TICKS) {
                this.pageTicks = 0;
                this.nextPage();
            }

            return;
        }

        // Every release is taken here, so none reaches the map while the text waits.
        int key = Bank.takeReleased();
        // lastPage is computed before the key is handled, so a FIRE on the last page first records
        // the cursor as choice and then ends the text.
        boolean lastPage = this.page == this.pageCount - 1;
        if (key == Canvas.FIRE || key == -6) {
            if (lastPage && this.options != null) {
                this.choice = this.cursor;
            }

            this.nextPage();
        } else if (lastPage && this.options != null) {
            this.cursor = GameData.select(this.cursor, this.options.length, key);
        }
    }

    private void nextPage() {
        if (++this.page < this.pageCount) {
            return;
        }

        // Stepping past the last page ends the text. For unheld text, held is false, so the scene
        // and useFaceCount are left as they are.
        this.showing = false;
        if (this.held) {
            this.held = false;
            this.scene.useFaceCount = 0;
            this.scene.resumeScene();
        }
    }

    public void paint(Graphics g) {
        if (this.showing) {
            g.setFont(UiCanvas.FONT);
            if (this.free) {
                g.setColor(GameData.colors[2]);
                this.drawPage(g, this.textPosX, this.textPosY);
            } else {
                this.drawBox(g);
            }
        }

        this.drawTouchBar(g);
    }

    private void drawBox(Graphics g) {
        int lineHeight = UiCanvas.FONT.getHeight() + 2;
        int rows = Math.max(1, this.maxLines);
        if (this.options != null) {
            // lastLines counts the lines on the final page. For example, 5 lines with 3 rows gives
            // 5 - 1 * 3 = 2, so two options need max(3, 4) = 4 rows and the box grows to fit them
            // below the text.
            int lastLines = this.lines.size() - (this.pageCount - 1) * rows;
            rows = Math.max(rows, lastLines + this.options.length);
        }

        int width = Math.min(240, this.maxWidth + 16);
        int height = rows * lineHeight + 8;
        int x = (240 - width) / 2;
        // The box hugs the top edge when drawInfoBoxTop is set; otherwise its bottom sits on the
        // touch bar's top edge at 299.
        int y = GameData.drawInfoBoxTop ? 0 : SCENE_HEIGHT - height;
        // Face and name sit on the edge of the box that faces the scene.
        int faceWidth = 0;
        if (this.face != null && this.faceFrame >= 0) {
            faceWidth = this.face.getWidth();
            // A faceFrame below zero draws no face. faceWidth then stays 0 and the name plate
            // starts at the box's left edge.
            this.face.draw(g, this.faceFrame, x, GameData.drawInfoBoxTop ? y + height : y - this.face.getHeight());
        }

        if (this.name != null) {
            int plateWidth = GameData.stringWidth(this.name) + 12;
            int plateHeight = lineHeight + 4;
            int plateY = GameData.drawInfoBoxTop ? y + height : y - plateHeight;
            this.drawFrame(g, x + faceWidth, plateY, plateWidth, plateHeight);
            g.setColor(GameData.colors[2]);
            g.drawString(this.name, x + faceWidth + 6, plateY + 3, Graphics.TOP | Graphics.LEFT);
        }

        this.drawFrame(g, x, y, width, height);
        g.setColor(GameData.colors[2]);
        this.drawPage(g, x + 8, y + 4);
        if (this.page < this.pageCount - 1) {
            GameData.drawArrow(g, x + width - 8, y + height - 3, 8, 5, 2);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(GameData.colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(GameData.colors[1]);
        // width - 1 and height - 1 keep the outline inside the filled area, since drawRect covers
        // one pixel more than fillRect.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * The lines of the current page, and on the last page the options under them, in the colour
     * already set.
     */
    private void drawPage(Graphics g, int x, int y) {
        int lineHeight = UiCanvas.FONT.getHeight() + 2;
        int rows = Math.max(1, this.maxLines);
        int first = this.page * rows;
        int end = Math.min(this.lines.size(), first + rows);
        for (int i = first; i < end; i++) {
            g.drawString((String) this.lines.elementAt(i), x, y + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (this.options == null || this.page < this.pageCount - 1) {
            return;
        }

        int color = g.getColor();
        for (int i = 0; i < this.options.length; i++) {
            int optionY = y + (end - first + i) * lineHeight;
            g.drawString(this.options[i], x + 12, optionY, Graphics.TOP | Graphics.LEFT);
            if (i == this.cursor) {
                // The marker triangle uses the text colour and the outline uses colors[1]. The
                // saved colour is then restored for the next option.
                g.fillTriangle(x + 2, optionY + 2, x + 2, optionY + lineHeight - 4, x + 8, optionY + lineHeight / 2 - 1);
                g.setColor(GameData.colors[1]);
                g.drawRect(x + 10, optionY - 1, GameData.stringWidth(this.options[i]) + 4, lineHeight - 1);
                g.setColor(color);
            }
        }
    }

    /**
     * The bar under the scene: OK left, the arrow cells (left, right, up, down) between, back
     * right, where GameData.inOkRect, hitIndex and inBackRect look for touches.
     */
    private void drawTouchBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (GameScene.barImage != null) {
            for (int x = 0; x < 240; x += GameScene.barImage.getWidth()) {
                g.drawImage(GameScene.barImage, x, SCENE_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Without a bar image, the 21 pixels below the scene are cleared to black.
            g.setColor(0);
            g.fillRect(0, SCENE_HEIGHT, 240, 320 - SCENE_HEIGHT);
        }

        if (GameScene.okImage != null) {
            g.drawImage(GameScene.okImage, 0, SCENE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }

        if (GameScene.menuImage != null) {
            g.drawImage(GameScene.menuImage, 40, SCENE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }

        if (GameScene.ceImage != null) {
            g.drawImage(GameScene.ceImage, 200, SCENE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks the text at '\n' and, since Chinese text has no spaces, at any character that would
     * pass maxWidth.
     */
    private void wrap(String text) {
        this.lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                this.lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }

            // A character that would push the line past maxWidth starts a new line, but never on
            // an empty line, so a single too-wide character still gets a line of its own.
            if (line.length() > 0 && GameData.stringWidth(line.toString() + c) > this.maxWidth) {
                this.lines.addElement(line.toString());
                line.setLength(0);
            }

            line.append(c);
        }

        // Empty text still yields one empty line, so pageCount is at least 1. A trailing newline
        // adds no extra empty line.
        if (line.length() > 0 || this.lines.isEmpty()) {
            this.lines.addElement(line.toString());
        }
    }
}
