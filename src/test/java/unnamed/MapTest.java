/*
 * Plays the shipped scene from a fresh game and checks the opening layout and camera, walking by
 * held and tapped keys and by touch, blocking by walls and people, talk, step and encounter
 * events, the sprite and scene script commands, and keys arriving while a text or an effect is up.
 * Movement is judged from the hero sprite's tile position, direction and moving flag; tiles are 16
 * pixels and the map 20 tiles wide, as the tileMap index shows. In these tests direction 0 is
 * down, 1 left, 2 right and 3 up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The map: the opening, walking, events, the scene commands and the menu key, on the
 * shipped scene.
 */
public class MapTest {
    private GameScene scene;
    private TextBank map;
    private SceneSprite hero;

    @Before
    public void opening() {
        this.scene = newGame();
        this.map = canvas.textBank;
        // Sprite 0 is the hero; a scene load makes a new one, which the tests then read again.
        this.hero = this.map.getSprite(0);
    }

    private void walk(int key) {
        waitFor("the end of an effect", () -> !DisplayLock.locked);
        key(key);
        // Waits only for moving to be 0, so a key that starts no step returns at once and at()
        // then shows the hero has not moved.
        waitFor("the step", () -> this.hero.moving == 0);
    }

    private void at(int x, int y) {
        assertEquals("x", x, this.hero.tileX);
        assertEquals("y", y, this.hero.tileY);
    }

    @Test
    public void theOpeningShowsTheSceneAndItsPeople() {
        assertEquals(1, this.map.sceneId);
        at(5, 5);
        assertEquals("sprite_1", this.scene.spriteName);
        for (int id = 1; id <= 4; id++) {
            assertNotNull("person " + id, this.map.getSprite(id));
        }

        // grass under the hero's left neighbour, drawn where the camera puts it
        int x = this.map.viewX + 4 * 16 + 8;
        // Screen position is viewX or viewY plus tile * 16 + 8: the hero's left neighbour, tile
        // (4, 5), sits 72 and 88 pixels into the map.
        int y = this.map.viewY + 5 * 16 + 8;
        assertEquals(pixel(frame(), x, y), tileColour(0));
        assertSame(this.hero, this.map.focusSprite);

        // the camera stops at the map's edges
        run("setbefall|0|1\nmsprite|0|1|22|0");
        waitFor("the walk", () -> this.hero.tileY == 22 && this.hero.moving == 0);
        assertEquals(0, this.map.viewX);
        // Near the bottom the camera is clamped: the map's 24 rows of 16 pixels end at y 299, so
        // viewY = 299 - 384 = -85.
        assertEquals(299 - 24 * 16, this.map.viewY);
    }

    @Test
    public void heldAndTappedArrowsWalkAndWallsStop() {
        canvas.keyPressed(DOWN);
        pause(1000);
        canvas.keyReleased(DOWN);
        waitFor("the walk", () -> this.hero.moving == 0);
        assertTrue("held: several steps", this.hero.tileY >= 8);
        int y = this.hero.tileY;
        assertEquals(0, this.hero.direction);

        walk(RIGHT);
        at(6, y);
        assertEquals(2, this.hero.direction);
        // 52 is Canvas.KEY_NUM4, which steps left just as LEFT does.
        walk(52);
        at(5, y);

        // a touch on the bar's up arrow (cell 2), as long as a finger's, takes one step
        canvas.pointerPressed(40 + 2 * 40 + 5, 305);
        // Cells are 40 pixels wide from x 40, so x = 40 + 2 * 40 + 5 = 125 lies in cell 2.
        pause(150);
        canvas.pointerReleased(40 + 2 * 40 + 5, 305);
        waitFor("the step", () -> this.hero.tileY == y - 1 && this.hero.moving == 0);

        // the house wall stops the hero at row 3
        run("msprite|0|7|3|3");
        waitFor("the walk", () -> this.hero.tileY == 3 && this.hero.moving == 0);
        walk(UP);
        at(7, 3);
        assertEquals(3, this.hero.direction);

        // the elder at (8, 4) is solid
        run("msprite|0|7|4|2");
        waitFor("the walk", () -> this.hero.tileY == 4 && this.hero.moving == 0);
        walk(RIGHT);
        at(7, 4);
    }

    @Test
    public void talkStepAndEncounterEventsRunTheirScripts() {
        // the elder: FIRE facing him runs the scene's talk script
        run("msprite|0|7|4|2");
        waitFor("the walk", () -> this.hero.tileY == 4 && this.hero.moving == 0);
        key(FIRE);
        waitFor("the elder's words", () -> this.scene.useFaceCount > 0);
        // The elder turns to face the hero, who faces right.
        assertEquals("he turns to the hero", 1, this.map.getSprite(1).direction);
        // Presses FIRE until the elder's texts close and his script has run; there is no limit.
        while (this.scene.useFaceCount > 0 || queued() > 0) {
            key(FIRE);
        }

        // the inn keeper's own cevent script: its "state|-1|-1" heals
        CharacterData member = (CharacterData) this.scene.party.elementAt(0);
        member.setAttribute(3, 0, 1, true);
        run("msprite|0|7|5|0");
        waitFor("the walk", () -> this.hero.tileY == 5 && this.hero.moving == 0);
        run("msprite|0|15|4|2");
        waitFor("the walk", () -> this.hero.tileY == 4 && this.hero.moving == 0);
        key(OK);
        waitFor("the inn keeper's words", () -> this.scene.useFaceCount > 0);
        assertEquals("店主", field(this.scene.messageBox, "name"));
        key(FIRE);
        waitFor("the rest", () -> member.getAttribute(3, 3) == 100);
        key(FIRE);

        // the door at (10, 20) loads the scene again with the hero at (3, 3)
        run("setbefall|0|1\ndsprite|3\nmsprite|0|15|7|0");
        // setbefall|0|1 keeps the long walk free of encounters.
        waitFor("the walk", () -> this.hero.tileY == 7 && this.hero.moving == 0);
        run("msprite|0|10|19|0");
        waitFor("the walk", () -> this.hero.tileY == 19 && this.hero.moving == 0);
        walk(DOWN);
        // The reload puts a new sprite 0 on the map; the old hero object is left behind.
        waitFor("the other place", () -> this.map.getSprite(0) != null && this.map.getSprite(0) != this.hero);
        this.hero = this.map.getSprite(0);
        at(3, 3);

        // every second step an encounter
        run("setbefall|2|1");
        walk(RIGHT);
        walk(RIGHT);
        waitFor("the battle", () -> this.scene.currentState == 3);
    }

    @Test
    public void sceneCommandsMoveAndChangeSprites() {
        run("cserial|1|2,2/0,1/face,3\ncsprite|9|客人|6|8|0|0|1|0|4*1*1|2|serial|1|0|-1\nsserial|9|1");
        SceneSprite guest = this.map.getSprite(9);
        // Traced: 2,2 takes the guest right from (6, 8) to (8, 8), 0,1 down to (8, 9), and face,3
        // turns it up last.
        waitFor("the guest's path", () -> guest.tileX == 8 && guest.tileY == 9 && guest.moving == 0);
        waitFor("the guest's last turn", () -> guest.direction == 3);

        // With the still controller the guest no longer follows its path, so msprite alone moves
        // it.
        run("control|9|still\nmsprite|9|8|11|1");
        waitFor("the walk", () -> guest.tileY == 11 && guest.moving == 0 && guest.direction == 1);
        run("backward|9");
        // Facing left, a step back moves it right, from x 8 to 9.
        waitFor("the step back", () -> guest.tileX == 9 && guest.moving == 0);
        assertEquals("backward keeps the facing", 1, guest.direction);

        run("uface|9|2\nsetSprite|9|0");
        assertEquals(2, guest.face);
        assertFalse(guest.visible);
        run("dsprite|9");
        assertNull(this.map.getSprite(9));

        run("pcenter|10|12|0");
        // pcenter fixes the camera on a tile and drops the focus sprite; scenter|0 gives it back
        // to the hero.
        assertNull(this.map.focusSprite);
        run("scenter|0");
        assertSame(this.hero, this.map.focusSprite);

        run("splayer|2\nsetAnimation|4*1*1");
        assertEquals("sprite_2", this.hero.tag);
        assertEquals(1, this.hero.sheet.frames);

        run("map|6|5|1|1");
        // map|6|5|1|1 sets tile 1 at (6, 5), index 5 * 20 + 6 = 106, and the new tile stops the
        // hero.
        assertEquals(1, this.map.tileMap[5 * 20 + 6]);
        walk(RIGHT);
        at(5, 5);

        run("stage|1|0");
        // stage switches the scene's state directly; 1 is the state the menu key leads to.
        assertEquals(1, this.scene.currentState);
        run("stage|4|0\nscene|1|12|12|3");
        waitFor("the scene", () -> this.map.getSprite(0) != null && this.map.getSprite(0) != this.hero);
        assertEquals(12, this.map.getSprite(0).tileX);
    }

    @Test
    public void backOpensTheMenuAndBusyKeysDoNotMove() {
        run("say|-1|等一下");
        walk(RIGHT);
        at(5, 5);
        key(FIRE);

        this.scene.enqueue(new String[]{"effect", "3"}, false);
        waitFor("the effect", () -> DisplayLock.locked);
        key(RIGHT);
        waitFor("the effect's end", () -> !DisplayLock.locked);
        pause(300);
        at(5, 5);

        key(BACK);
        waitFor("the menu", () -> this.scene.currentState == 1);
    }
}
