package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each loaded logo in turn for its scaled duration, then switches to engine.menuScreen.
 */
public final class LogoSplash extends GameState  {
    public boolean finished = false;
    private Image[] logos;
    private byte logoIndex;
    public int logoCount = 0;
    public int frameTicks = 0;

    public static final int[] frameDurations =
    {
      15,
      15,
      15,
      15
    };
    public int[] scaledDurations = new int[frameDurations.length];

    /**
     * Load the logo images from the jar file
     */
    public final void loadResources() {
        /* scale the frame durations by 1.4 */
        for (int i = 0; i < frameDurations.length; i++) {
            // Integer scaling turns each 15-tick duration into 21 ticks.
            scaledDurations[i] = (frameDurations[i] * 14) / 10;
        }

        /* try to load logo1.png, logo2.png, logo3.png and logo4.png,
         * keeping only the images that could be loaded
         */
        this.logoIndex = 0;
        this.logos = new Image[frameDurations.length];

        try {
            for (int i = 0; i < frameDurations.length; i++) {
                logos[i] = null;
                try {
                    // Loaded images are packed at the front by logoCount, so a missing file leaves
                    // no gap. logoIndex therefore walks only over images that exist.
                    logos[logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
                    if (logos[logoCount] != null) {
                        logoCount++;
                    }
                } catch (Exception e) {
                    /* missing logo: skip it */
                }
            }

            finished = false;
            frameTicks = 0;
        } catch (Exception e) {
            // just ignore
        }
    }

    public final void update(){
        if (finished) {
            finished=false;
            // The switch happens one tick after finished is set, whether the sequence ran out or
            // keyPressed set it.
            engine.setActiveScreen(engine.menuScreen);
            // the logo is done, and logoIndex may already be past the last duration
            return;
        }

        /* decide when to flip to the next logo image */
        frameTicks++;
        // Durations are indexed by display position, not by file number.
        if (frameTicks >= scaledDurations [logoIndex]) {
            logoIndex++;
            frameTicks = 0;
            if (logoIndex >= logoCount) {
                finished = true;
            }
        }
    }

    public final void unload()
    {
        logos = null;
    }

    /**
     * Skip the logo sequence on key press,
     * once the first image has been shown.
     */
    public final void keyPressed(int key) {
        if (logoIndex < 1)
            return;
        finished = true;
    }

    public final void paint(Graphics g){

        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect (0, 0, 128, 160);

        // After the last loaded image, only the white 128x160 background is drawn.
        if (logoIndex < logoCount) {
            g.drawImage(logos[logoIndex], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
