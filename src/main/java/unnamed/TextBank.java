/*
 * Holds the map state of GameScene. loadScene reads a scene stream into tile, collision and event
 * tables and puts the hero on it. Each update halts the hero after leaveScene, handles the menu
 * and talk keys, moves the sprites and then moves the camera. paint draws the tiles in view, the
 * sprites in draw order and an optional tint. Sprites reach back here through their controller for
 * isTaken, and findScript resolves scripts by event type and parameter: 0 talk by sprite id, 1
 * step by tile index, 2 encounter by a random number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameScene state 4, the map: the scene's tiles and sprites, the camera, and the hero's events
 * (step, encounter, talk) and menu key. The scene lives across loadResources/unload, which run
 * each time the menu, shop or battle hands back to the map, so only loadScene replaces it.
 */
public final class TextBank extends GameState {
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 299;

    /**
     * Row-major tile indices, read as unsigned when drawn.
     */
    public byte[] tileMap;
    /**
     * Non-zero: blocked.
     */
    public byte[] collision;
    public int columns;
    public int rows;
    public int sceneId;
    public Object[] startScript;
    public boolean saveEnabled;
    /**
     * x, y pairs of tiles where saving is refused.
     */
    public int[] noSaveTiles = new int[0];
    /**
     * Steps the hero has walked.
     */
    public int counter;
    /**
     * Screen = view + world pixels.
     */
    public int viewX;
    public int viewY;
    /**
     * The camera follows it; null keeps the camera where centerOn put it.
     */
    public SceneSprite focusSprite;
    /**
     * Image tags of the sprites "csprite" placed, removed with the scene.
     */
    public Vector spriteNames = new Vector();
    /**
     * Set by leaveScene: the hero drops its step and input once.
     */
    public boolean interrupted;
    public boolean alphaEnabled;
    /**
     * DisplayLock tag of the tile FrameSet; the battle draws the scene's tiles with it.
     */
    public String tileImage;

    /**
     * List order decides who acts first in moveSprites, whom spriteAt finds first, and the draw
     * order of ties.
     */
    private Vector sprites = new Vector();
    /**
     * eventTypes, eventParams and eventScripts are parallel: one index is one event.
     */
    private int[] eventTypes = new int[0];
    private int[] eventParams = new int[0];
    private Object[] eventScripts = new Object[0];
    private boolean shown = true;
    private boolean paused;

    /**
     * Reads /scene<n> and puts the hero, sprite 0, on (x, y) facing dir.
     */
    public void loadScene(DataInputStream in, int sceneId, int x, int y, int dir) throws IOException {
        String tag = in.readUTF();
        // The old tile image is freed only when the new scene names another one.
        if (this.tileImage != null && !this.tileImage.equals(tag)) {
            DisplayLock.removeImage(this.tileImage);
        }

        this.tileImage = tag;
        DisplayLock.loadGrid(tag, GameData.tileSize, GameData.tileSize);
        // Read as unsigned bytes, so a map has at most 255 columns and 255 rows.
        this.columns = in.readUnsignedByte();
        this.rows = in.readUnsignedByte();
        this.tileMap = new byte[this.columns * this.rows];
        in.readFully(this.tileMap);
        this.collision = new byte[this.columns * this.rows];
        in.readFully(this.collision);
        this.saveEnabled = in.readBoolean();
        // The stored number counts pairs, so it is doubled; each coordinate is one unsigned byte.
        this.noSaveTiles = new int[in.readUnsignedByte() * 2];
        for (int i = 0; i < this.noSaveTiles.length; i++) {
            this.noSaveTiles[i] = in.readUnsignedByte();
        }

        String script = in.readUTF();
        // An empty start script becomes null.
        this.startScript = script.length() == 0 ? null : GameData.split(script, '\n', '|');
        int count = in.readUnsignedByte();
        this.eventTypes = new int[count];
        this.eventParams = new int[count];
        this.eventScripts = new Object[count];
        for (int i = 0; i < count; i++) {
            this.eventTypes[i] = in.readByte();
            this.eventParams[i] = in.readShort();
            this.eventScripts[i] = GameData.split(in.readUTF(), '\n', '|');
        }

        this.sceneId = sceneId;
        // The previous scene's "csprite" images are freed; the hero's image is loaded again just
        // below.
        for (int i = 0; i < this.spriteNames.size(); i++) {
            DisplayLock.removeImage((String) this.spriteNames.elementAt(i));
        }

        this.spriteNames.removeAllElements();
        // Every sprite is dropped, the old hero too; a new hero is built below.
        this.sprites.removeAllElements();

        GameScene scene = this.engine.gameScene;
        String name = scene.party.size() > 0 ? ((CharacterData) scene.party.elementAt(0)).name : null;
        DisplayLock.loadGrid(scene.spriteName, GameData.tileSize2, GameData.heroHeight);
        // Layer 1, the layer the scenes give their people, so the hero and they overlap by row.
        SceneSprite hero = new SceneSprite(0, name, x, y, (byte) dir, (byte) 0, (byte) 1, (byte) 0, DisplayLock.getSheet(GameData.controlName), scene.spriteName, DisplayLock.getController("manual"), null, (byte) 0, null, GameData.heroHeight);
        // Only the hero is wired to the map here.
        hero.setMap(this.collision, this.columns, this.rows);
        this.sprites.addElement(hero);
        this.focusSprite = hero;
        // GameScene treats a freshly loaded scene as shown.
        this.shown = true;
        // The camera is placed at once, so the first paint does not use the old scene's view.
        this.follow();
    }

    /**
     * Puts the camera's centre on the world pixel (px, py + offsetY) and keeps it there until
     * "scenter" names a sprite to follow again.
     */
    public void centerOn(int px, int py, int offsetY) {
        // With no focus sprite, update no longer moves the camera.
        this.focusSprite = null;
        this.place(px, py + offsetY);
    }

    public SceneSprite getSprite(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            SceneSprite sprite = (SceneSprite) this.sprites.elementAt(i);
            if (sprite.id == id) {
                return sprite;
            }
        }

        return null;
    }

    /**
     * Replaces a sprite with the same id.
     */
    public void addSprite(SceneSprite sprite) {
        // The replacement goes to the end of the list, so it acts and ties in drawing last.
        this.removeSprite(sprite.id);
        this.sprites.addElement(sprite);
    }

    public void removeSprite(int id) {
        SceneSprite sprite = this.getSprite(id);
        if (sprite != null) {
            this.sprites.removeElement(sprite);
        }
    }

    public void setSpriteVisible(int id, boolean visible) {
        SceneSprite sprite = this.getSprite(id);
        if (sprite != null) {
            sprite.visible = visible;
        }
    }

    /**
     * The hero's image; "splayer" sets it before any scene exists, so it is loaded either way.
     */
    public void setSpriteName(String tag) {
        DisplayLock.loadGrid(tag, GameData.tileSize2, GameData.heroHeight);
        SceneSprite hero = this.getSprite(0);
        if (hero != null) {
            hero.tag = tag;
        }
    }

    public void changeMap(int x, int y, int tile, int blocked) {
        // The hero shares this collision array, so a changed tile blocks or frees its steps at
        // once; loadScene replaces the change with the stored map.
        int index = y * this.columns + x;
        this.tileMap[index] = (byte) tile;
        this.collision[index] = (byte) blocked;
    }

    /**
     * false paints the map black.
     */
    public void setVisible(boolean visible) {
        this.shown = visible;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * A talk (event 0) runs the sprite's own script before the scene's; null when none.
     */
    public Object[] findScript(int event, int param) {
        // For a talk the parameter is a sprite id, and that sprite's own script wins; otherwise
        // the first table entry with the same type and parameter is used.
        if (event == 0) {
            SceneSprite sprite = this.getSprite(param);
            if (sprite != null && sprite.eventScript != null) {
                return sprite.eventScript;
            }
        }

        for (int i = 0; i < this.eventTypes.length; i++) {
            if (this.eventTypes[i] == event && this.eventParams[i] == param) {
                return (Object[]) this.eventScripts[i];
            }
        }

        return null;
    }

    /**
     * true when a visible solid sprite other than mover holds tile (x, y).
     */
    boolean isTaken(int x, int y, SceneSprite mover) {
        // solid true: sprites with flag bit 0 set never block.
        return this.spriteAt(x, y, mover, true) != null;
    }

    public void update() {
        SceneSprite hero = this.getSprite(0);
        // The hero is halted before keys are read, so it stands before any input is handled.
        if (this.interrupted) {
            if (hero != null) {
                hero.halt();
            }

            this.interrupted = false;
        }

        // While paused no key or sprite is handled, but the camera still follows.
        if (!this.paused && !this.handleKeys(hero)) {
            this.moveSprites(hero);
        }

        if (this.focusSprite != null) {
            this.follow();
        }
    }

    /**
     * Talk and menu keys; true when they ran a script or left the map, so nothing else moves in
     * this update.
     */
    private boolean handleKeys(SceneSprite hero) {
        GameScene scene = this.engine.gameScene;
        // While locked, the released key is left in place for a later update.
        if (DisplayLock.locked || scene.useFaceCount > 0) {
            return false;
        }

        int key = Bank.releasedKey;
        // Key -7 is taken and switches GameScene to state 1.
        if (key == -7) {
            Bank.takeReleased();
            scene.switchState(1);
            return true;
        }

        // A press during a step is kept for the update the step ends in.
        if ((key == Canvas.FIRE || key == -6) && hero != null && hero.moving == 0) {
            Bank.takeReleased();
            int[] offset = SceneSprite.offset(hero.direction);
            // solid false, so a sprite that can be walked through can still be talked to.
            SceneSprite sprite = this.spriteAt(hero.tileX + offset[0], hero.tileY + offset[1], hero, false);
            if (sprite != null) {
                // 3 - direction turns the sprite to face the hero: a hero facing right (2) sees it
                // turn left (1).
                sprite.direction = 3 - hero.direction;
                // If no sprite stands in front, the key is still taken and sprites move this
                // update.
                return scene.triggerEvent(0, sprite.id);
            }
        }

        return false;
    }

    /**
     * The first visible sprite other than except on tile (x, y); solid skips those that can be
     * walked through.
     */
    private SceneSprite spriteAt(int x, int y, SceneSprite except, boolean solid) {
        for (int i = 0; i < this.sprites.size(); i++) {
            SceneSprite sprite = (SceneSprite) this.sprites.elementAt(i);
            // A hidden sprite is never found, so it neither blocks nor talks.
            if (sprite != except && sprite.visible && (!solid || (sprite.flags & 1) == 0) && sprite.tileX == x && sprite.tileY == y) {
                return sprite;
            }
        }

        return null;
    }

    /**
     * Runs each sprite's step, walk and controller. An event script may load another scene or
     * remove sprites, so the walk over the list ends once one has run.
     */
    private void moveSprites(SceneSprite hero) {
        GameScene scene = this.engine.gameScene;
        for (int i = 0; i < this.sprites.size(); i++) {
            SceneSprite sprite = (SceneSprite) this.sprites.elementAt(i);
            // A step that ends this update fires the landing tile's event before the sprite walks
            // on.
            if (sprite.update() && sprite == hero) {
                this.counter++;
                // The tile index is row-major: with 20 columns, the hero at (3, 2) fires event 1
                // with 43.
                boolean ran = scene.triggerEvent(1, hero.tileY * this.columns + hero.tileX);
                // A tile's own event goes first; the encounter waits for a later step.
                if (!ran && GameData.befallRate > 0 && this.counter % GameData.befallRate == 0) {
                    // Math.max(1, ...) keeps the range passed to random at least 1.
                    ran = scene.triggerEvent(2, GameData.random(Math.max(1, GameData.befallRange)));
                }

                if (ran) {
                    return;
                }
            }

            // A moveTo walk takes the turn before the controller, and only a standing sprite gets
            // either.
            if (sprite.moving == 0 && !sprite.followPath() && sprite.controller != null) {
                sprite.controller.update(sprite);
            }
        }
    }

    /**
     * Centres the camera on the focus sprite's tile, as drawn.
     */
    private void follow() {
        SceneSprite sprite = this.focusSprite;
        int size = GameData.tileSize;
        // Adding the step offset lets the camera glide with the walk; size / 2 centres on the
        // tile's middle.
        this.place(sprite.tileX * size + sprite.offsetX() + size / 2, sprite.tileY * size + sprite.offsetY() + size / 2);
    }

    /**
     * Centres the view on world pixel (px, py), kept inside the map; a map narrower or lower
     * than the view is centred in it.
     */
    private void place(int px, int py) {
        // With tileSize 16 and 30 columns, least is 240 - 480 = -240: px 100 gives 120 - 100 = 20,
        // clamped to 0; px 470 gives -350, clamped to -240.
        this.viewX = clamp(VIEW_WIDTH / 2 - px, VIEW_WIDTH - this.columns * GameData.tileSize);
        this.viewY = clamp(VIEW_HEIGHT / 2 - py, VIEW_HEIGHT - this.rows * GameData.tileSize);
    }

    /**
     * view between least (the map's far edge on the view's) and 0; least > 0 means the map is
     * smaller than the view.
     */
    private static int clamp(int view, int least) {
        if (least > 0) {
            // The spare space is split: 10 columns of 16 leave least 80, so viewX is 40.
            return least / 2;
        }

        return Math.max(least, Math.min(0, view));
    }

    public void paint(Graphics g) {
        g.setColor(0);
        // The screen is cleared black first, so a hidden or missing map paints black.
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (!this.shown || this.tileMap == null) {
            return;
        }

        int size = GameData.tileSize;
        FrameSet tiles = DisplayLock.getResource(this.tileImage);
        if (tiles != null) {
            // Only tiles in view are drawn: viewX -40 with size 16 gives first column 2 and last
            // (240 + 40 + 15) / 16 = 18.
            int firstColumn = Math.max(0, -this.viewX / size);
            int lastColumn = Math.min(this.columns, (VIEW_WIDTH - this.viewX + size - 1) / size);
            int firstRow = Math.max(0, -this.viewY / size);
            int lastRow = Math.min(this.rows, (VIEW_HEIGHT - this.viewY + size - 1) / size);
            for (int y = firstRow; y < lastRow; y++) {
                for (int x = firstColumn; x < lastColumn; x++) {
                    tiles.draw(g, this.tileMap[y * this.columns + x] & 0xff, this.viewX + x * size, this.viewY + y * size);
                }
            }
        }

        SceneSprite[] order = this.drawOrder();
        for (int i = 0; i < order.length; i++) {
            SceneSprite sprite = order[i];
            FrameSet frames = DisplayLock.getResource(sprite.tag);
            if (frames != null) {
                // The frame is centred on the tile across, and its bottom sits on the tile's
                // bottom.
                int x = sprite.tileX * size + sprite.offsetX() + (size - frames.getWidth()) / 2;
                int y = sprite.tileY * size + sprite.offsetY() + size - sprite.height;
                frames.draw(g, sprite.frame(), this.viewX + x, this.viewY + y);
            }
        }

        if (this.alphaEnabled) {
            this.paintTint(g);
        }
    }

    /**
     * The visible sprites by layer, then by row (as drawn), so lower sprites cover higher ones.
     */
    private SceneSprite[] drawOrder() {
        Vector visible = new Vector(this.sprites.size());
        for (int i = 0; i < this.sprites.size(); i++) {
            SceneSprite sprite = (SceneSprite) this.sprites.elementAt(i);
            if (sprite.visible) {
                visible.addElement(sprite);
            }
        }

        SceneSprite[] order = new SceneSprite[visible.size()];
        visible.copyInto(order);
        // An insertion sort, which keeps sprites with equal layer and row in list order.
        for (int i = 1; i < order.length; i++) {
            SceneSprite sprite = order[i];
            int n = i - 1;
            while (n >= 0 && drawnAfter(order[n], sprite)) {
                order[n + 1] = order[n];
                n--;
            }

            order[n + 1] = sprite;
        }

        return order;
    }

    private static boolean drawnAfter(SceneSprite a, SceneSprite b) {
        if (a.layer != b.layer) {
            return a.layer > b.layer;
        }

        // Rows compare as drawn, step offset included, so a sprite walking down is sorted by where
        // it appears.
        return a.tileY * GameData.tileSize + a.offsetY() > b.tileY * GameData.tileSize + b.offsetY();
    }

    private void paintTint(Graphics g) {
        // The tint's strength comes from GameData.screenAlpha.
        GameData.fillAlpha(g, GameData.tint(GameData.screenAlpha));
    }
}
