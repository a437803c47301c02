/*
 * Parses a sprite image layout and maps a mode, direction and walking step to an index in the
 * image's frames.
 */
package unnamed;

/**
 * A sprite image layout named "D*F*M": D directions (1 or 4), F frames a step, M modes.
 */
public final class SpriteSheet {
    public int directions;
    public int frames;
    public int modes;

    public SpriteSheet(String layout) {
        // A layout without two '*' makes substring or parseInt throw.
        int first = layout.indexOf('*');
        int second = layout.indexOf('*', first + 1);
        this.directions = Integer.parseInt(layout.substring(0, first));
        this.frames = Integer.parseInt(layout.substring(first + 1, second));
        this.modes = Integer.parseInt(layout.substring(second + 1));
    }

    /**
     * Frames are stored mode by mode, each mode direction by direction; a one-direction sheet
     * draws every direction alike.
     */
    public int frame(int mode, int direction, int step) {
        int dir = this.directions == 1 ? 0 : direction;
        // For "4*3*2", mode 1, direction 2, step 4 gives (1 * 4 + 2) * 3 + 4 % 3 = 19.
        return (mode * this.directions + dir) * this.frames + step % this.frames;
    }
}
