/*
 * Starts MicroEmulator's headless host with the game's MIDlet once per test JVM and gives tests
 * static helpers to reach the UiCanvas and GameScene, often through private fields read by
 * reflection, send key and pointer events, queue scripts, paint frames and read their pixels. All
 * helpers poll: waitFor checks its condition every 20 ms for up to ten seconds, while key() and
 * run() add a fixed 300 ms so the game's ticks catch up. The canvas field is shared by every test
 * in the JVM, so static game state one test leaves behind reaches the next.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as the host starts Engine.Midlet, in MicroEmulator's headless host (once per test
 * JVM), and drives its canvas.
 */
final class Emulator {
    // key codes of the emulated phone
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int OK = -6;
    static final int BACK = -7;

    /**
     * Null until canvas() first finds the MIDlet's canvas; run, key and the painting helpers read
     * it directly, so a test calls newGame() or canvas() before them.
     */
    static UiCanvas canvas;

    /**
     * Starts the emulator on first use (surefire gives each test class a JVM of its own).
     */
    static synchronized UiCanvas canvas() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            // A daemon thread never holds the test JVM open, and this thread stays free to poll
            // for the canvas.
            Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "src/main/resources/game.jad", "Engine.Midlet"}));
            host.setDaemon(true);
            host.start();
            waitFor("the canvas", () -> current() != null && current().menuScreen != null);
            canvas = current();
        }

        return canvas;
    }

    /**
     * The canvas of the MIDlet the host runs (read from the MIDlet: outside the host's threads
     * Display.getCurrent() answers null).
     */
    static UiCanvas current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : (UiCanvas) field(midlet, "canvas");
    }

    /**
     * The screen shown, once its resources have loaded (the canvas makes it active before).
     */
    static GameState active() {
        // Answers null while changingScreen is true, so a waitFor on active() also waits out a
        // screen change in progress.
        return field(canvas(), "changingScreen").equals(true) ? null : (GameState) field(canvas, "activeScreen");
    }

    /**
     * A fresh game through the game's own reset (UiCanvas.restartGame), on the map with the
     * opening's welcome text closed.
     */
    static GameScene newGame() {
        // the logo hands on to the title by itself and would win over a game started meanwhile
        waitFor("the title", () -> canvas().gameScene != null && active() != null && active() != canvas.logoSplash);
        // restartGame replaces gameScene, so the new scene is read only after the call.
        canvas.restartGame();
        GameScene scene = canvas.gameScene;
        // State 4 with a text open is the opening's welcome; FIRE closes it and the wait for a
        // text count of 0 confirms that.
        waitFor("the opening", () -> scene.currentState == 4 && scene.useFaceCount > 0);
        key(FIRE);
        waitFor("the map", () -> scene.useFaceCount == 0);
        return scene;
    }

    /**
     * Queues a script ('\n' between commands, '|' between arguments) and waits until it has run
     * or waits on a text.
     */
    static void run(String script) {
        GameScene scene = canvas.gameScene;
        // The script is split on '\n' into commands and each command on '|' into arguments. The
        // wait also ends as soon as a text opens, so a script that speaks returns with its later
        // commands still queued behind FIRE.
        scene.enqueue(GameData.split(script, '\n', '|'), false);
        // a command leaves the queue when its tick takes it, and has run when that tick ends
        waitFor("the script", () -> scene.useFaceCount > 0 || queued() == 0 && field(canvas, "processing").equals(false));
        pause(300);
    }

    static int queued() {
        return ((CommandQueue) field(canvas.gameScene, "mainQueue")).count;
    }

    /**
     * A press and release, as the host sends them, then a few ticks.
     */
    static void key(int code) {
        // The release follows at once, a tap; tests that need a held key call keyPressed and
        // keyReleased themselves.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        pause(300);
    }

    static Image frame() {
        while (true) {
            Image image = Image.createImage(240, 320);
            Graphics g = image.getGraphics();
            canvas.paint(g);
            // the canvas skips a paint that meets the host's own; one that ran has set its font
            if (g.getFont() == UiCanvas.FONT) {
                return image;
            }

            // A skipped paint leaves the fresh Graphics with its default font, so the loop retries
            // every 5 ms with no time limit until a paint runs.
            pause(5);
        }
    }

    /**
     * Where each text was last drawn by draw().
     */
    static final Hashtable<String, int[]> texts = new Hashtable<>();

    static Image draw() {
        return draw(canvas.gameScene);
    }

    /**
     * Paints the screen, keeping each text it draws and its place in texts.
     */
    static Image draw(GameState screen) {
        J2SEMutableImage image = (J2SEMutableImage) Image.createImage(240, 320);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 240, 320);
        texts.clear();
        // Each drawString is recorded under its text before being drawn, so a string drawn twice
        // keeps only its last position.
        screen.paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.put(s, new int[]{x, y});
                super.drawString(s, x, y, anchor);
            }
        });
        return image;
    }

    /**
     * The colour in the middle of a tile of the scene's tile image.
     */
    static int tileColour(int tile) {
        // Tiles sit in one row, 16 pixels each: tile 4's centre is at (4 * 16 + 8, 8) = (72, 8).
        return pixel(DisplayLock.getResource("tile").image, tile * 16 + 8, 8);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /**
     * true when any pixel of the area has the colour.
     */
    static boolean shows(Image image, int color, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                return true;
            }
        }

        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in " + describe());
            }

            pause(20);
        }
    }

    private static String describe() {
        if (canvas == null) {
            return "no canvas";
        }

        GameScene scene = canvas.gameScene;
        return active() + ", state " + scene.currentState + ", text " + scene.useFaceCount + ", queued " + queued();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses, so a missing
            // or inherited field ends as a RuntimeException wrapping NoSuchFieldException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
