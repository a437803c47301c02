/*
 * Runs one timed screen effect at a time, plus a lasting widescreen-bar setting. start records the
 * effect and locks input through DisplayLock, update counts ticks and unlocks at the end, and
 * paint draws the effect's current frame and then the bars. update must be called once per tick
 * for the lock to be released. Effect 7 also switches the map's own tint drawing through
 * textBank.alphaEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen effects over the 240 x 299 scene: 0 opens and 1 closes a black frame around a point
 * (scene change), 2 a white flash (battle start), 3 a fade from black, 4 black blinds x pixels
 * high, 6 a fade from white, 5 widescreen bars, 7 a fade of the "salpha" tint. A timed effect
 * keeps the hero's input off until it ends.
 */
public final class EffectLayer {
    private UiCanvas engine;
    private int effect;
    private int x;
    private int y;
    private int tick;
    private int duration;
    private boolean running;
    /**
     * Height of the widescreen bars; 0 draws none.
     */
    private int barHeight;
    private static final int WIDTH = 240;
    private static final int HEIGHT = 299;

    public EffectLayer(UiCanvas engine) {
        this.engine = engine;
    }

    /**
     * For 5, x is the bar height; for 7, x is the target alpha and y 1 fades (otherwise the tint
     * is set at once); for 0 and 1, (x, y) is the point on the screen.
     */
    public void start(int effect, int x, int y) {
        if (effect == 5) {
            // The bars are a lasting setting, not a timed effect; start(5, 0, y) removes them.
            this.barHeight = x;
            return;
        }

        if (effect == 7) {
            // The map draws the finished tint itself; while it fades in, it is drawn here.
            this.engine.textBank.alphaEnabled = y != 1 && x > 0;
            if (y != 1) {
                return;
            }
        }

        this.effect = effect;
        this.x = x;
        this.y = y;
        this.tick = 0;
        // The flash lasts 6 ticks and every other effect 8.
        this.duration = effect == 2 ? 6 : 8;
        this.running = true;
        // A new effect replaces any running one, and its count restarts from 0.
        DisplayLock.setLocked(true);
    }

    public void update() {
        // The effect paints with tick 0 to 7 and stops on the update that makes it 8.
        if (!this.running || ++this.tick < this.duration) {
            return;
        }

        this.running = false;
        if (this.effect == 7) {
            // The finished tint passes back to the map, on only for a positive target alpha.
            this.engine.textBank.alphaEnabled = this.x > 0;
        }

        DisplayLock.setLocked(false);
    }

    public void paint(Graphics g) {
        if (this.running) {
            this.paintEffect(g);
        }

        // The bars go last, so a fade or tint never lightens them.
        if (this.barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, this.barHeight);
            g.fillRect(0, HEIGHT - this.barHeight, WIDTH, this.barHeight);
        }
    }

    private void paintEffect(Graphics g) {
        // Rises from 0 to 255 over the effect.
        int level = 255 * this.tick / this.duration;
        switch (this.effect) {
        case 0:
        case 1:
            // Effect 0 opens the hole as level rises; effect 1 closes it.
            this.drawFrame(g, this.effect == 0 ? level : 255 - level);
            break;
        case 2:
        case 6:
            // White whose opacity falls from 255 toward clear, for the flash and the fade from
            // white.
            GameData.fillAlpha(g, (255 - level) << 24 | 0xffffff);
            break;
        case 4:
            // The band height shrinks from x toward 0 as the blinds open.
            this.drawBlinds(g, this.x * (255 - level) / 255);
            break;
        case 7:
            // The target alpha, clamped to 0..255, scales with level: x 200 at tick 4 of 8 gives
            // 99.
            int alpha = Math.min(255, Math.max(0, this.x)) * level / 255;
            GameData.fillAlpha(g, GameData.tint(alpha));
            break;
        default:
            // Effect 3 and any number not listed above fade from black.
            GameData.fillAlpha(g, (255 - level) << 24);
            break;
        }
    }

    /**
     * Black around an open rectangle centred on (x, y) that reaches the far screen edges at
     * open 255.
     */
    private void drawFrame(Graphics g, int open) {
        // Using the larger distance to an edge lets the hole reach the whole screen at 255 from
        // any point: a point at x 60 grows to 180 on each side.
        int halfWidth = Math.max(this.x, WIDTH - this.x) * open / 255;
        int halfHeight = Math.max(this.y, HEIGHT - this.y) * open / 255;
        int left = this.x - halfWidth;
        int top = this.y - halfHeight;
        int right = this.x + halfWidth;
        int bottom = this.y + halfHeight;
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, top);
        g.fillRect(0, bottom, WIDTH, HEIGHT - bottom);
        g.fillRect(0, top, left, bottom - top);
        g.fillRect(right, top, WIDTH - right, bottom - top);
    }

    /**
     * Black bands of height covered, one every x pixels.
     */
    private void drawBlinds(Graphics g, int covered) {
        if (this.x <= 0) {
            return;
        }

        g.setColor(0);
        // Steps by x, the spacing given to start.
        for (int top = 0; top < HEIGHT; top += this.x) {
            g.fillRect(0, top, WIDTH, covered);
        }
    }
}
