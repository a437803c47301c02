/*
 * Runs the script commands that show things or steer the script: message paging, choices with
 * nested if blocks, free text, screen effects, bars, tint and shaking, delays, halt, stored events
 * and triggers, plus the loading view and the touch bar. Gold starts at 100 in a new game, so
 * money commands leave a countable trace of which steps ran; other results come from MessageBox
 * fields read by reflection and from pixels of painted frames.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Dialogue, choices, free text, effects and the script's flow, on the shipped scene.
 */
public class ScriptTest {
    private GameScene scene;
    private MessageBox box;
    private SceneSprite hero;

    @Before
    public void opening() {
        this.scene = newGame();
        this.box = this.scene.messageBox;
        this.hero = canvas.textBank.getSprite(0);
    }

    /**
     * true when the 40 x 14 area holds a near-white pixel: text is drawn smoothed.
     */
    private static boolean text(Image image, int x, int y) {
        int[] rgb = new int[40 * 14];
        image.getRGB(rgb, 0, 40, x, y, 40, 14);
        for (int i = 0; i < rgb.length; i++) {
            // Text is smoothed, so a red channel above 0xe0 stands for near-white ink.
            if (GameData.red(rgb[i]) > 0xe0) {
                return true;
            }
        }

        return false;
    }

    private static void touch(int x, int y) {
        canvas.pointerPressed(x, y);
        pause(150);
        canvas.pointerReleased(x, y);
    }

    @Test
    public void sayPagesToTheSetSizeAndHoldsTheScriptToTheLastPage() {
        // A width of 40 and one line per page split the nine characters across more than two
        // pages.
        run("ftextmaxwidth|40\nftextmaxline|1\nsay|1|一二三四五六七八九\nmoney|1");
        assertEquals("村长", field(this.box, "name"));
        assertSame(GameData.faceFrames, field(this.box, "face"));
        int pages = (Integer) field(this.box, "pageCount");
        assertEquals(((Vector) field(this.box, "lines")).size(), pages);
        assertTrue(pages > 2);
        waitFor("the box", () -> shows(frame(), GameData.colors[0], 0, 150, 240, 149));
        for (int i = 1; i < pages; i++) {
            key(FIRE);
        }

        // pages - 1 presses reach the last page.
        assertEquals("the last page still waits", 100, this.scene.gold);
        touch(10, 305);
        waitFor("the script", () -> this.scene.gold == 101);

        run("sethead|1\ninfo|字");
        assertNull(field(this.box, "name"));
        assertSame(DisplayLock.getResource("say_head"), field(this.box, "face"));
        key(OK);
        run("sethead|-1");
    }

    @Test
    public void chooseAndNestedIfsRunOnlyTheirTrueBlocks() {
        String ask = "choose|1|帮忙吗？|是/否\nif|choice=0\nmoney|1\nend\nif|choice=1\nmoney|2\nend";
        run(ask);
        key(DOWN);
        key(FIRE);
        // DOWN picks the second answer, so only the choice=1 block runs: 100 + 2.
        waitFor("no", () -> this.scene.gold == 102);
        run(ask);
        key(UP);
        key(UP);
        key(FIRE);
        waitFor("yes", () -> this.scene.gold == 103);

        GameData.varFlags[5] = 0;
        run("item|2|-99\nif|gold<0\nif|gold>0\nmoney|64\nend\nmoney|128\nend\n"
                + "if|gold>99\nif|item2=0\nmoney|1\nend\nif|member1=1\nmoney|4\nend\nmoney|2\nend\n"
                + "if|flag5=0\nmoney|32\nend\nif|flag5!0\nmoney|16\nend");
        // The expected 35 is 1 + 2 + 32: gold<0 is false, so its block with the nested money|64 is
        // skipped whole; item2 is 0 after item|2|-99 but member1=1 fails; of the two flag tests
        // only flag5=0 holds.
        assertEquals(103 + 35, this.scene.gold);
    }

    @Test
    public void freeTextDrawsInPlaceAndBlocksOnlyWhenAsked() {
        run("ftextposx|30\nftextposy|40\nftext|1|0|1\nsay|-1|字字字\nftextwait\nmoney|1");
        assertSame(DisplayLock.getController("still"), this.hero.controller);
        waitFor("the text", () -> {
            Image image = frame();
            // The text shows at (30, 40) while colour 0 appears nowhere above row 299, so no box
            // is drawn.
            return text(image, 30, 40) && !shows(image, GameData.colors[0], 0, 0, 240, 299);
        });
        assertEquals(100, this.scene.gold);
        key(FIRE);
        waitFor("the script", () -> this.scene.gold == 101);

        run("ftext|1\nsay|-1|字\nmoney|1");
        // Without ftextwait the script goes on while the text is still up: money|1 has already
        // run.
        assertFalse(this.box.isFinished());
        assertEquals(102, this.scene.gold);
    }

    @Test
    public void effectsBarsTintAndShaking() {
        for (String effect : new String[]{"0", "1", "2", "3", "4", "6"}) {
            this.scene.enqueue(new String[]{"effect", effect}, false);
            waitFor("effect " + effect, () -> DisplayLock.locked);
            waitFor("its end", () -> !DisplayLock.locked);
        }

        run("setwide|20");
        waitFor("the bars", () -> {
            Image image = frame();
            // setwide|20 draws black bars: pixels at y 10 and 290 turn 0 while the middle stays
            // lit.
            return pixel(image, 120, 10) == 0 && pixel(image, 120, 290) == 0 && pixel(image, 120, 150) != 0;
        });
        run("setwide|0");
        waitFor("no bars", () -> pixel(frame(), 120, 10) != 0);

        run("salpha|128|255|0|0");
        waitFor("the tint", () -> canvas.textBank.alphaEnabled && GameData.red(pixel(frame(), 120, 150)) > 0x80);
        run("salpha|0");
        assertFalse(canvas.textBank.alphaEnabled);
        GameData.closeAlpha = 0;
        run("salpha|128|255|0|0|0");
        GameData.closeAlpha = 1;
        assertFalse(canvas.textBank.alphaEnabled);

        run("vibra|1");
        assertTrue(this.scene.shaking);
        key(RIGHT);
        touch(220, 310);
        pause(300);
        // While shaking, the RIGHT key and the menu touch are ignored: the hero stays at x 5 and
        // the state at 4.
        assertEquals(5, this.hero.tileX);
        assertEquals(4, this.scene.currentState);
        run("vibra|0");
        assertFalse(this.scene.shaking);
    }

    @Test
    public void delayHaltCeventAndTriggerSteerTheScript() {
        // Enqueued directly because run() would return only after the delay; gold must stay 100
        // while delayFrames counts.
        this.scene.enqueue(GameData.split("delay|20\nmoney|1", '\n', '|'), false);
        waitFor("the delay", () -> this.scene.delayFrames > 0);
        assertEquals(100, this.scene.gold);
        waitFor("the money", () -> this.scene.gold == 101);
        run("halt\nmoney|1");
        assertEquals(101, this.scene.gold);

        // the guest below the hero talks with the script stored in slot 5
        run("cevent|5|money,3/money,4\ncsprite|9|客|5|6|0|0|1|0|4*1*1|2|still|-1|0|5");
        key(FIRE);
        // The guest at (5, 6) is below the hero; talking runs slot 5's money 3 and 4: 101 + 7 =
        // 108.
        waitFor("its script", () -> this.scene.gold == 108);

        run("aplayer|1\nbaplayer|1\ntrigger|0");
        assertEquals(1, this.scene.party.size());
        assertEquals(0, this.scene.reserve.size());
        // trigger|0 runs script 0: afterwards the party and reserve are back to the hero alone and
        // gold is 100 higher.
        assertEquals(208, this.scene.gold);
        key(FIRE);
    }

    @Test
    public void loadingViewShowsTheAnimationBesideItsText() {
        Image image = Image.createImage(240, 320);
        assertTrue(this.scene.paintLoading(image.getGraphics()));
        // The text is centred at (240 - width) / 2, and the 16-pixel animation frame sits just
        // left of it.
        int x = (240 - GameData.stringWidth("读取中")) / 2;
        assertTrue(text(image, x + 4, 145));
        assertTrue(shows(image, 0x606060, x - 16, 145, 16, 16));
        FrameSet frames = GameData.aniFrames;
        GameData.aniFrames = null;
        boolean drawn = this.scene.paintLoading(image.getGraphics());
        GameData.aniFrames = frames;
        assertFalse(drawn);
    }

    @Test
    public void theTouchBarActsAsKeys() {
        // Each cell is 40 pixels wide from x 40: left, right, down and up in turn, traced from (5,
        // 5) to (4, 5), (5, 5), (5, 6) and back to (5, 5).
        int[][] cells = {{60, 4, 5}, {100, 5, 5}, {180, 5, 6}, {140, 5, 5}};
        for (int[] cell : cells) {
            touch(cell[0], 305);
            waitFor("the step", () -> this.hero.tileX == cell[1] && this.hero.tileY == cell[2] && this.hero.moving == 0);
        }

        // x 220 falls in the fifth cell, which opens the menu.
        touch(220, 310);
        waitFor("the menu", () -> this.scene.currentState == 1);
    }
}
