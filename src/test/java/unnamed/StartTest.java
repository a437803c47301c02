/*
 * Walks the game as a new user meets it, from the logo to exit, on the one shared canvas from
 * Emulator. NAME_ASCENDING runs the letter-prefixed tests a to z in order, so the logo test sees a
 * fresh canvas and the exit test runs last. The tests press keys, wait on active() or on private
 * fields read by reflection, and sample pixels of frame(). toMenu returns whatever state an
 * earlier test left to the title menu with the cursor on entry 0, so later tests can count key
 * presses from there: entry 1 continue, 2 help, 3 about, 4 exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, the title screens, the canvas and the sound, as a new user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Goes back to the title menu from wherever an earlier test left the game.
     */
    private static void toMenu() {
        // Called first so that canvas is set before its screens are compared.
        canvas();
        if (active() != canvas.menuScreen) {
            canvas.setActiveScreen(canvas.menuScreen);
        }

        waitFor("the menu", () -> active() == canvas.menuScreen);
        // the cursor back on the first entry
        for (int i = 0; i < 5 && !field(canvas.menuScreen, "selected").equals(0); i++) {
            key(UP);
        }
    }

    @Test
    public void a_logoShowsThenAKeySkipsToTheMenu() {
        canvas();
        waitFor("the logo", () -> active() == canvas.logoSplash);
        // the placeholder logo is drawn at the middle of the 128x160 page
        assertNotEquals(0xffffff, pixel(frame(), 30, 80));
        // The cast matters: field gives a boxed Byte here and Byte.equals(Integer) is always
        // false. Waiting for a drawn logo image, or for the splash already gone, keeps the FIRE
        // below from racing the first frame.
        waitFor("the logo's first image to have shown", () -> !field(canvas.logoSplash, "logoIndex").equals((byte) 0)
                || active() != canvas.logoSplash);
        key(FIRE);
        waitFor("the menu", () -> active() == canvas.menuScreen);
        assertNotEquals(0, pixel(frame(), 120, 150));

        // help, then back: the menu, not the logo again
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("help", () -> active() == canvas.helpScreen);
        key(BACK);
        waitFor("the menu again", () -> active() == canvas.menuScreen);
    }

    @Test
    public void b_helpScrollsAndAboutShowsTheSecondText() {
        toMenu();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("help", () -> active() == canvas.helpScreen);
        HelpScreen help = canvas.helpScreen;
        // Entry 2 opens the help screen with firstText; entry 3 reuses the same screen with
        // secondText.
        assertEquals("help", field(help, "text"), help.firstText);
        assertTrue("the help text needs a scroll bar", (Boolean) field(help, "paged"));
        // the scroll bar's track in set.prm's slider colour
        assertEquals(GameData.slideBackColor & 0xffffff, pixel(frame(), 118, 60));
        draw(help);
        assertEquals("lines start at the text area's left edge, where they were measured", 0, texts.get("方向键：行走")[0]);
        // One DOWN pages forward; two UPs from page 1 stop at page 0, so paging does not go below
        // the first page.
        key(DOWN);
        assertEquals(1, field(help, "pageIndex"));
        key(UP);
        key(UP);
        assertEquals(0, field(help, "pageIndex"));
        key(BACK);
        waitFor("the menu", () -> active() == canvas.menuScreen);

        // the cursor stays on help
        key(DOWN);
        // The cursor stayed on entry 2, so one DOWN reaches entry 3, about.
        key(FIRE);
        waitFor("about", () -> active() == canvas.helpScreen);
        assertEquals(help.secondText, field(help, "text"));
        key(BACK);
        waitFor("the menu", () -> active() == canvas.menuScreen);
    }

    @Test
    public void c_continueRefusesAnEmptySlot() {
        toMenu();
        // Entry 1 opens the load screen; FIRE on an empty slot leaves that screen active.
        key(DOWN);
        key(FIRE);
        waitFor("the load screen", () -> active() == canvas.loadScreen);
        key(FIRE);
        assertSame("an empty slot is refused", canvas.loadScreen, active());
        key(BACK);
        waitFor("the menu", () -> active() == canvas.menuScreen);

        // asking for the screen already shown changes nothing and blocks no later change
        canvas.setActiveScreen(canvas.menuScreen);
        assertSame(canvas.menuScreen, active());
    }

    @Test
    public void d_startGameLoadsThenPlays() {
        toMenu();
        // FIRE on entry 0 starts a new game.
        key(FIRE);
        waitFor("the game", () -> active() == canvas.gameScene);
        GameScene scene = canvas.gameScene;
        // State 4 is play, and useFaceCount above 0 shows that the opening event's face message is
        // up.
        waitFor("play", () -> scene.currentState == 4 && scene.useFaceCount > 0);
        assertNotNull("the hero on the map", canvas.textBank.getSprite(0));
    }

    @Test
    public void e_fpsKeyAndHidePrompt() {
        canvas();
        // 49 is the MIDP key code for the 1 key; each press flips showFps.
        key(49);
        assertTrue((Boolean) field(canvas, "showFps"));
        key(49);
        assertFalse((Boolean) field(canvas, "showFps"));

        // Hiding and showing during play leaves state 3, which draws a white prompt over a black
        // frame; the next key sets state 4.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals((byte) 3, field(canvas, "state"));
        waitFor("the prompt", () -> shows(frame(), 0xffffff, 60, 150, 120, 20) && pixel(frame(), 10, 10) == 0);
        key(FIRE);
        assertEquals("the next key resumes", (byte) 4, field(canvas, "state"));

        // with a help page open, hiding raises no prompt
        toMenu();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("help", () -> active() == canvas.helpScreen);
        // On a help page the same pair leaves state 4, so no prompt waits for a key.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals((byte) 4, field(canvas, "state"));
        key(BACK);
    }

    @Test
    public void f_soundFollowsTheScriptAndTheSwitch() {
        GameScene scene = newGame();
        SessionManager sound = canvas.sessionManager;
        // soundId follows the last playsound and returns to -1 on stopsound.
        run("stopsound\nplaysound|1|-1");
        assertEquals(1, field(sound, "soundId"));
        run("stopsound");
        assertEquals(-1, field(sound, "soundId"));

        // Sound 0 is the off switch: playsound then sets no soundId and makes no player.
        sound.sound = 0;
        run("playsound|1|-1");
        assertEquals("with sound off nothing plays", -1, field(sound, "soundId"));
        assertNull(field(sound, "player"));
        sound.sound = 1;

        // a missing sound is silent, and the script goes on
        run("playsound|9|1\nmoney|1");
        assertNull(field(sound, "player"));
        // 101 is the new game's 100 gold plus money|1, so the script ran on past the missing
        // sound.
        assertEquals(101, scene.gold);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        toMenu();
        // Four DOWNs from entry 0 reach entry 4, exit.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }

        // Kept in a local so the fields below are read from the canvas that handled the exit.
        UiCanvas ended = canvas;
        key(FIRE);
        assertNull("the canvas stopped", field(ended, "timer"));
        assertNull(field(ended, "sessionManager"));
    }
}
