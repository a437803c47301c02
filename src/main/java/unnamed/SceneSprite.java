/*
 * Keeps one map sprite's tile, facing, drawing mode and movement state, and turns them into the
 * pixel offset and frame the map paints. A step sets tileX/tileY at once in tryStep and sets
 * moving to STEP_UPDATES. Each call to update counts moving down, and offsetX/offsetY pull the
 * drawn position back toward the old tile by the updates left. The map calls update each frame,
 * then followPath for a moveTo walk, and lets the controller act only when both leave the sprite
 * standing. setMap must run before a step can succeed, since canEnter refuses every tile while
 * columns and rows are 0.
 */
package unnamed;

/**
 * A sprite on the map: a person, a monster or the hero (id 0). It stands on a tile and walks one
 * tile at a time; while a step runs, tileX/tileY already name the tile it walks to, so other
 * sprites see that tile as taken, and the drawn position lags behind by a pixel offset.
 */
public final class SceneSprite {
    /**
     * Updates a step of one tile takes.
     */
    static final int STEP_UPDATES = 4;

    public int id;
    public String name;
    public int tileX;
    public int tileY;
    /**
     * 0 down, 1 left, 2 right, 3 up.
     */
    public int direction;
    /**
     * Face icon the message box shows when this sprite speaks.
     */
    public byte face;
    /**
     * One entry per sheet mode: the mode setMode(i) draws.
     */
    public byte[] modes;
    /**
     * Hidden sprites are skipped by the map's drawing, its talk lookup and its tile-taken test.
     */
    public boolean visible = true;
    /**
     * Its own talk script (from "cevent"), found before the scene's.
     */
    public Object[] eventScript;

    /**
     * Draw order: lower layers first.
     */
    byte layer;
    /**
     * Bit 0 set: others may walk through it.
     */
    byte flags;
    /**
     * With no sheet, modes stays null, setMode does nothing and frame() always returns 0.
     */
    SpriteSheet sheet;
    /**
     * DisplayLock tag of its image.
     */
    String tag;
    /**
     * Controllers are shared between sprites, and canEnter also reaches the scene through this
     * one.
     */
    Controller controller;
    CommandQueue serial;
    /**
     * Image height; the sprite's bottom stands on its tile's bottom.
     */
    int height;
    /**
     * The sheet mode passed to sheet.frame, taken from modes by setMode.
     */
    int mode;
    /**
     * Updates left in the running step (0: standing) and the tile offset it walks by.
     */
    int moving;
    /**
     * Tile offset of the running step, each -1, 0 or 1; offsetX/offsetY scale it by the updates
     * left.
     */
    private int stepX;
    private int stepY;
    /**
     * Counts updates spent walking, for the walking frame; 0 while standing.
     */
    private int walked;

    // moveTo's target, walked before the controller acts again
    private boolean pathActive;
    private int pathX;
    private int pathY;
    private int pathDirection;

    // The serial controller's running "<dir>,<steps>" command; kept here because controllers are
    // shared by every sprite.
    int serialDirection;
    int serialSteps;

    /**
     * The scene's own collision array, so a tile the map changes later is seen here at once.
     */
    private byte[] collision;
    private int columns;
    private int rows;

    /**
     * frame is the mode it starts drawn in; property has no use on this map.
     */
    public SceneSprite(int id, String name, int x, int y, byte direction, byte frame, byte layer, byte flags, SpriteSheet sheet, String tag, Controller controller, CommandQueue serial, byte property, Object[] eventScript, byte height) {
        this.id = id;
        this.name = name;
        this.tileX = x;
        this.tileY = y;
        this.direction = direction;
        this.layer = layer;
        this.flags = flags;
        this.tag = tag;
        this.controller = controller;
        this.serial = serial;
        this.eventScript = eventScript;
        this.height = height;
        this.face = (byte) GameData.defaultFaceIcon;
        // setSheet resets modes and mode, so it must run before setMode or the starting mode would
        // be lost.
        this.setSheet(sheet);
        this.setMode(frame);
    }

    public void setMode(int mode) {
        // An index outside modes, or no sheet, keeps the current mode: with modes {0,1,2},
        // setMode(5) changes nothing.
        if (this.modes != null && mode >= 0 && mode < this.modes.length) {
            this.mode = this.modes[mode];
        }
    }

    public void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;
        this.modes = null;
        this.mode = 0;
        if (sheet != null) {
            // Entry i draws sheet mode i until code writes other values into modes.
            this.modes = new byte[sheet.modes];
            for (int i = 0; i < this.modes.length; i++) {
                this.modes[i] = (byte) i;
            }
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * A new queue replaces the old one and its unfinished command.
     */
    public void setSerial(CommandQueue serial) {
        this.serial = serial;
        // With no steps left, SerialController reads a fresh command from the new queue on its
        // next turn.
        this.serialSteps = 0;
    }

    public void setMap(byte[] collision, int columns, int rows) {
        this.collision = collision;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Walks to (x, y) tile by tile, x first, then faces dir. A refused step ends the walk there,
     * so a blocked path never holds the sprite for good.
     */
    public void moveTo(int x, int y, byte dir) {
        // A new call replaces any earlier target; the walk begins in the next update in which the
        // sprite stands.
        this.pathX = x;
        this.pathY = y;
        this.pathDirection = dir;
        this.pathActive = true;
    }

    /**
     * One step back against its facing; the facing stays.
     */
    public void backward() {
        // 3 - direction maps 0 to 3 and 1 to 2, the opposite way: facing right (2) steps by
        // offset(1), {-1, 0}.
        int[] offset = offset(3 - this.direction);
        this.tryStep(offset[0], offset[1]);
    }

    /**
     * Turns to dir and steps that way when the tile is free; false when only turned.
     */
    boolean step(int dir) {
        // The facing changes even when the step is refused.
        this.direction = dir;
        int[] offset = offset(dir);
        return this.tryStep(offset[0], offset[1]);
    }

    private boolean tryStep(int dx, int dy) {
        // A step never starts while another runs, and a refused step leaves position and state
        // untouched.
        if (this.moving > 0 || !this.canEnter(this.tileX + dx, this.tileY + dy)) {
            return false;
        }

        // The tile changes before the animation, so others see the target taken and the old tile
        // free at once.
        this.tileX += dx;
        this.tileY += dy;
        this.stepX = dx;
        this.stepY = dy;
        this.moving = STEP_UPDATES;
        return true;
    }

    private boolean canEnter(int x, int y) {
        // Tiles off the map are refused; with columns and rows still 0 this refuses every tile.
        if (x < 0 || y < 0 || x >= this.columns || y >= this.rows) {
            return false;
        }

        if (this.collision != null && this.collision[y * this.columns + x] != 0) {
            return false;
        }

        // The controller is the only way back to the scene from here.
        return this.controller == null || !this.controller.scene.engine.textBank.isTaken(x, y, this);
    }

    /**
     * Advances the running step; true on the update that ends it.
     */
    boolean update() {
        // Clearing walked on a standing update makes the next walk start at the first walking
        // frame.
        if (this.moving == 0) {
            this.walked = 0;
            return false;
        }

        // After a step, moving goes 4, 3, 2, 1, 0, and the fourth call returns true.
        this.moving--;
        this.walked++;
        return this.moving == 0;
    }

    /**
     * Takes the next step of moveTo's walk; false when there is no walk.
     */
    boolean followPath() {
        if (!this.pathActive) {
            return false;
        }

        int dir = -1;
        // x is walked before y, using the direction codes: from (3, 5) to (1, 2) it steps left
        // twice, then up three times.
        if (this.tileX != this.pathX) {
            dir = this.pathX > this.tileX ? 2 : 1;
        } else if (this.tileY != this.pathY) {
            dir = this.pathY > this.tileY ? 0 : 3;
        }

        // Arriving (dir -1) or a refused step ends the walk and applies the final facing.
        if (dir == -1 || !this.step(dir)) {
            this.direction = this.pathDirection;
            this.pathActive = false;
        }

        // True on the ending update too, so the controller does not also act in that update.
        return true;
    }

    /**
     * Drops the running step (it ends on the tile it walked to) and any walk.
     */
    void halt() {
        // tileX/tileY already name the target, so zeroing moving snaps the drawing onto it.
        this.moving = 0;
        this.walked = 0;
        this.pathActive = false;
        this.serialSteps = 0;
    }

    /**
     * Pixel offset of the drawn position from the tile, x or y.
     */
    int offsetX() {
        // With tileSize 16, a right step (stepX 1) at moving 3 gives -1 * 3 * 16 / 4 = -12, drawn
        // 12 pixels left of the new tile; at moving 0 the offset is 0.
        return -this.stepX * this.moving * GameData.tileSize / STEP_UPDATES;
    }

    int offsetY() {
        return -this.stepY * this.moving * GameData.tileSize / STEP_UPDATES;
    }

    /**
     * The frame to draw: the walking frame changes every two updates while it walks.
     */
    int frame() {
        if (this.sheet == null) {
            return 0;
        }

        // walked keeps counting across steps that follow each other without a standing update, so
        // walked 5, 6, 7, 8 give steps 2, 3, 3, 4, and the sheet wraps them by its frame count.
        return this.sheet.frame(this.mode, this.direction, this.moving > 0 ? this.walked / 2 : 0);
    }

    /**
     * Tile offset {dx, dy} of a direction.
     */
    static int[] offset(int dir) {
        // default covers 3 and any other value, so an unknown direction moves up.
        switch (dir) {
            case 0:
                return new int[]{0, 1};
            case 1:
                return new int[]{-1, 0};
            case 2:
                return new int[]{1, 0};
            default:
                return new int[]{0, -1};
        }
    }
}
