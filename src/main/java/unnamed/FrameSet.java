/*
 * Wraps an image as a grid of equal frames. The constructor works out the column count and the
 * total frame count from the frame size, and draw copies one cell by index to a point, anchored
 * top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered left to right, then top to bottom.
 */
public final class FrameSet {
    public Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int count;

    public FrameSet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Integer division drops any partial column or row at the right or bottom.
        this.columns = image.getWidth() / frameWidth;
        this.count = this.columns * (image.getHeight() / frameHeight);
    }

    /**
     * A frame the image does not hold is not drawn, so a short placeholder never throws.
     */
    public void draw(Graphics g, int frame, int x, int y) {
        if (frame < 0 || frame >= this.count) {
            return;
        }

        // Frame 5 in a 4-column sheet is column 1, row 1.
        g.drawRegion(this.image, frame % this.columns * this.frameWidth, frame / this.columns * this.frameHeight, this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return this.frameWidth;
    }

    public int getHeight() {
        return this.frameHeight;
    }
}
