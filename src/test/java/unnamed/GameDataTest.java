/*
 * Checks the data the game loads at start, the script commands that change the party, items, gold,
 * equipment, skills, state and palette, and saving and loading through slots and the title's load
 * screen. Each test starts with newGame(); opening() copies the palette and controlName that
 * restore() writes back afterwards, and restore() also deletes the saved store.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Game data: set.prm and the tables at start, the party and the items, save and load.
 */
public class GameDataTest {
    private GameScene scene;
    private int[] palette;
    private String sheet;

    @Before
    public void opening() {
        this.scene = newGame();
        // A copy, since setcolor writes into GameData.colors itself and restore() copies entries 0
        // to 2 back.
        this.palette = GameData.colors.clone();
        this.sheet = GameData.controlName;
    }

    /**
     * The palette, the hero's sheet and the save slots outlive a game: leave them as found.
     */
    @After
    public void restore() {
        System.arraycopy(this.palette, 0, GameData.colors, 0, 3);
        GameData.controlName = this.sheet;
        try {
            // Deleting the store keeps these saves off later load screens; the exception when no
            // store exists is ignored.
            RecordStore.deleteRecordStore("record");
        } catch (Exception ignored) {
        }
    }

    private CharacterData member(int index) {
        return (CharacterData) this.scene.party.elementAt(index);
    }

    @Test
    public void startUpReadsSetPrmToItsEndAndInitLoadsTheRest() {
        // the last fields of set.prm: a read out of step leaves them wrong
        assertEquals(160, GameData.fightMenuX);
        assertEquals(200, GameData.fightMenuY);
        assertEquals(1, GameData.closeAlpha);
        assertEquals(1, GameData.showFightMenu);
        assertEquals("战斗失败", GameData.textInfo[17]);
        assertEquals("勇者之旅", GameData.heroTitle);
        assertEquals("勇者", DisplayLock.names[0]);
        assertEquals(14, DisplayLock.properties[3][6]);
        assertEquals("皮甲", DisplayLock.getItem(3).name);
        assertEquals(3, DisplayLock.getItem(3).value);

        // what "init" registers and loads before state 0 starts the opening
        assertNotNull(DisplayLock.getSheet("4*2*2"));
        assertTrue(DisplayLock.getController("manual") instanceof ManualController);
        assertNotNull(GameData.aniFrames);
        assertSame(GameData.aniFrames, DisplayLock.getResource("system_18"));
        // Script 0 begins with an splayer command, and slot 1 holds no script.
        assertEquals("splayer", ((String[]) DisplayLock.getScript(0)[0])[0]);
        assertNull(DisplayLock.getScript(1));
    }

    @Test
    public void partyItemsEquipMagicStateAndPalette() {
        CharacterData hero = member(0);
        run("aplayer|1");
        CharacterData girl = member(1);
        girl.setAttribute(3, 0, 7, true);
        run("baplayer|1\ndplayer|1");
        // After baplayer and dplayer she is out of the party but kept in the reserve.
        assertEquals(1, this.scene.party.size());
        assertSame(girl, this.scene.reserve.elementAt(0));
        run("aplayer|1");
        assertSame("a parked member comes back as it was", girl, member(1));
        assertEquals(7, girl.getAttribute(3, 3));
        assertEquals(0, this.scene.reserve.size());
        // bdplayer drops her from the reserve as well, so the next aplayer builds a new member
        // with the full 80 HP.
        run("baplayer|1\nbdplayer|1\ndplayer|1\naplayer|1");
        assertEquals(0, this.scene.reserve.size());
        assertEquals("a dropped one comes back new", 80, member(1).getAttribute(3, 3));

        ItemData herb = DisplayLock.getItem(1);
        int herbs = herb.count;
        run("item|1|3\nitem|1|-1\nmoney|99950");
        assertEquals(herbs + 2, herb.count);
        // Gold is capped: 100 + 99950 = 100050 comes out as 99999; the herb count is 3 - 1 = 2
        // higher.
        assertEquals(99999, this.scene.gold);
        run("money|-100000\nitem|1|-999");
        assertEquals(0, this.scene.gold);
        assertEquals(0, herb.count);
        herb.count = herbs;

        ItemData sword = DisplayLock.getItem(2);
        int swords = sword.count;
        int armours = DisplayLock.getItem(3).count;
        run("equip|2|0\nequip|3|3");
        assertEquals(17, hero.getAttribute(6, 3));
        assertEquals(2, hero.equipment[0]);
        // Equipping the sword leaves its count as it was; member 3 does not exist, so equip|3|3
        // gives nothing.
        assertEquals(swords, sword.count);
        assertEquals("no such member: nothing given", armours, DisplayLock.getItem(3).count);

        run("magic|0|5\nmagic|0|7");
        // Each magic command fills the next free skill slot in order.
        assertEquals(5, hero.skills[0]);
        assertEquals(7, hero.skills[1]);

        hero.setAttribute(3, 0, 0, true);
        hero.setAttribute(5, 0, 1, true);
        hero.dead = true;
        run("state|-1|-1\nsetcolor|0|255|128|0");
        // state|-1|-1 brings the hero back: HP from 0 to 100, attribute 5 from 1 to 20, and no
        // longer dead.
        assertEquals(100, hero.getAttribute(3, 3));
        assertEquals(20, hero.getAttribute(5, 3));
        assertFalse(hero.dead);
        // setcolor packs red, green and blue into 0xRRGGBB: 255, 128, 0 gives 0xFF8000.
        assertEquals(0xFF8000, GameData.colors[0]);
    }

    @Test
    public void saveAndLoadBringBackThePlayButNotOnNoSavePlaces() {
        ItemData armour = DisplayLock.getItem(3);
        // Builds a state to save: the hero alone with member 1 parked in the reserve, one more
        // armour, gold 100 + 23 = 123, palette entry 1 = 0x010203, another sprite and sheet, and
        // encounter settings.
        run("aplayer|1\nbaplayer|1\ndplayer|1\nitem|3|1\nmoney|23\nsetcolor|1|1|2|3\nsplayer|2\n"
                + "setAnimation|4*1*1\nsetbefall|0|1\nmsprite|0|7|6|2");
        SceneSprite walker = canvas.textBank.getSprite(0);
        waitFor("the walk", () -> walker.tileY == 6 && walker.moving == 0 && walker.direction == 2);
        member(0).setAttribute(3, 0, 42, true);
        int armours = armour.count;
        run("save");
        run("aplayer|1\nitem|3|5\nmoney|500\nsetcolor|1|9|9|9\nsplayer|1\nsetAnimation|4*2*2\n"
                + "setbefall|30|2\nmsprite|0|5|8|0");
        waitFor("the walk", () -> walker.tileY == 8 && walker.moving == 0);
        run("load");
        assertEquals(1, this.scene.party.size());
        assertEquals(42, member(0).getAttribute(3, 3));
        assertEquals(1, ((CharacterData) this.scene.reserve.elementAt(0)).id);
        assertEquals(armours, armour.count);
        assertEquals(123, this.scene.gold);
        assertEquals(0x010203, GameData.colors[1]);
        assertEquals(0, GameData.befallRate);
        assertEquals(1, GameData.befallRange);
        assertEquals("4*1*1", GameData.controlName);
        TextBank map = canvas.textBank;
        SceneSprite hero = map.getSprite(0);
        assertEquals(1, map.sceneId);
        assertArrayEquals(new int[]{7, 6, 2}, new int[]{hero.tileX, hero.tileY, hero.direction});
        assertEquals("sprite_2", hero.tag);
        assertSame(DisplayLock.getSheet("4*1*1"), hero.sheet);

        // slot 3, continued from the title's load screen
        run("money|2");
        // Gold is 125 when slot 3 is written; the following money|1 makes it 126, so seeing 125
        // again proves the load.
        assertTrue(this.scene.saveRecord(3, false));
        run("money|1");
        canvas.setActiveScreen(canvas.loadScreen);
        waitFor("the slots", () -> active() == canvas.loadScreen);
        // selected counts from 0, so index 2 is slot 3; the loop has no limit of its own.
        while (!field(canvas.loadScreen, "selected").equals(2)) {
            key(DOWN);
        }

        key(FIRE);
        waitFor("slot 3", () -> this.scene.currentState == 4 && this.scene.gold == 125 && queued() == 0);
        // a record that cannot be written is no save
        GameData.controlName = null;
        assertFalse(this.scene.saveRecord(1, false));
        GameData.controlName = "4*1*1";

        // refused where the scene forbids it, and on the door even when a script saves
        canvas.textBank.saveEnabled = false;
        assertFalse(this.scene.saveRecord(2, false));
        run("scene|1|10|20|0");
        // The door save is refused even with the script flag true, and slot 2 stays empty.
        assertFalse(this.scene.saveRecord(2, true));
        assertFalse(LoadScreen.hasRecord(2));
        run("save\nmoney|1");
        run("load");
        // The script's save on the door wrote nothing, so load brings back an earlier save with
        // the hero at x 7.
        assertEquals(7, canvas.textBank.getSprite(0).tileX);
    }
}
