/*
 * Plays the in-game states with the keys a player uses: the opening, the in-game menu, saving and
 * loading, the status page, the sound switch and the shop. @Before gives each test a new game
 * scene, and @After deletes the "record" store so every save slot is empty for later tests. walkTo
 * moves the hero by script and waits until it stands still, said reads the message box and drawn
 * collects the strings the scene draws. The tests check scene fields: currentState is 4 on the map
 * and 2 in the shop, plus gold, party, reserve and item counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Start of play, the in-game menu, the shop and reset, with the keys a player uses.
 */
public class StatesTest {
    private GameScene scene;

    @Before
    public void map() {
        this.scene = newGame();
    }

    @After
    public void noSaves() {
        // later tests find every slot empty
        try {
            // Deleting a store that does not exist throws, as after a test that saved nothing;
            // that case is ignored.
            RecordStore.deleteRecordStore("record");
        } catch (Exception none) {
        }
    }

    private static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    private static SceneSprite hero() {
        // Sprite 0 in the text bank is the hero.
        return canvas.textBank.getSprite(0);
    }

    private static void walkTo(int x, int y) {
        // dsprite|3 removes the moving slime that the scene's start script creates as sprite 3;
        // msprite then moves sprite 0, and the wait for moving == 0 makes later keys act on a
        // standing hero.
        run("setbefall|0|1\ndsprite|3\nmsprite|0|" + x + "|" + y + "|0");
        waitFor("the walk", () -> hero().tileX == x && hero().tileY == y && hero().moving == 0);
    }

    private static String said() {
        // The Vector's toString gives the bracketed form, so a one-line message "x" compares as
        // "[x]".
        return field(canvas.gameScene.messageBox, "lines").toString();
    }

    /**
     * The texts the scene draws.
     */
    private static String drawn() {
        draw();
        return texts.keySet().toString();
    }

    private static void assertShows(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void aNewGameAndResetPlayTheOpeningWithTheHeroAlone() {
        // Adds members and gold first, so the checks below show that stage|0|0 cleared them.
        run("aplayer|1\nbaplayer|1\nmoney|500");
        walkTo(8, 8);
        // state 0 again: trigger|0 clears the party and plays event 0
        run("stage|0|0");
        // The opening event runs scene|1|5|5|0, so the hero ends on tile (5, 5); its stage|4|0
        // then returns to state 4.
        waitFor("the opening", () -> this.scene.useFaceCount > 0 && hero().tileY == 5);
        assertEquals(1, this.scene.party.size());
        assertEquals(0, ((CharacterData) this.scene.party.elementAt(0)).id);
        assertEquals(0, this.scene.reserve.size());
        assertEquals(5, hero().tileX);
        assertEquals(4, this.scene.currentState);
        key(FIRE);

        run("reset");
        waitFor("a new game", () -> canvas.gameScene != this.scene && canvas.gameScene.useFaceCount > 0);
        // 100 is the opening event's money|100 on the new scene.
        assertEquals(100, canvas.gameScene.gold);
        assertEquals(1, canvas.gameScene.party.size());
    }

    @Test
    public void theMenuSavesLoadsAndContinueLoadsTheChosenSlot() {
        walkTo(7, 7);
        // BACK opens the menu, DOWN moves to entry 1 (save), FIRE opens the slots, DOWN picks the
        // second slot and FIRE saves there.
        keys(BACK, DOWN, FIRE, DOWN, FIRE);
        assertEquals("[存档成功]", said());
        // FIRE closes the message, and the two BACKs leave the slot list and then the menu.
        keys(FIRE, BACK, BACK);
        walkTo(9, 9);
        // 读档, slot 2
        keys(BACK, DOWN, DOWN, FIRE, DOWN, FIRE);
        waitFor("the saved place", () -> hero().tileX == 7 && hero().tileY == 7 && this.scene.currentState == 4);

        walkTo(9, 9);
        canvas.setActiveScreen(canvas.menuScreen);
        waitFor("the title menu", () -> active() == canvas.menuScreen);
        // Entry 1 on the title menu is continue.
        while (!field(canvas.menuScreen, "selected").equals(1)) {
            key(DOWN);
        }

        key(FIRE);
        waitFor("the slots", () -> active() == canvas.loadScreen);
        // Slot 1 is the second slot, the one saved to above.
        while (!field(canvas.loadScreen, "selected").equals(1)) {
            key(DOWN);
        }

        key(FIRE);
        waitFor("the saved place", () -> this.scene.currentState == 4 && hero() != null && hero().tileX == 7 && hero().tileY == 7);
        // Loading from the title places the hero without playing the opening event.
        assertEquals("no opening", 0, this.scene.useFaceCount);
    }

    @Test
    public void theMenuShowsTheStatusRefusesANoSaveTileTogglesSoundAndCloses() {
        // a skill (0 marks a free skill slot, so item 0 cannot be one); the door, a no-save tile
        run("magic|0|1\nscene|1|10|20|0");
        // Tile (10, 20) is the door, the only no-save tile written into scene1.
        waitFor("the door", () -> hero().tileY == 20 && !DisplayLock.locked);
        keys(BACK, FIRE);
        assertShows(drawn(), "勇者", "HP 100/100", "MP 20/20", "技能: 药草", "金钱: 100", "药草x" + DisplayLock.getItem(1).count);

        // FIRE closes the status page, DOWN and FIRE open save, and FIRE on a slot is refused on
        // this tile.
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals("[此处不能存档]", said());
        // After BACK the cursor is still on entry 1, so DOWN DOWN reaches entry 3, sound; each
        // FIRE flips it, first from 1 to 0.
        keys(FIRE, BACK, DOWN, DOWN, FIRE);
        assertEquals(0, canvas.sessionManager.sound);
        key(FIRE);
        assertEquals(1, canvas.sessionManager.sound);

        key(BACK);
        assertEquals("closed, and -7 did not reach the map", 4, this.scene.currentState);
    }

    @Test
    public void theShopSellsForGoldAndBuysBackForHalf() {
        // The first argument 0 lists items 1 to 3 for sale at their item.bin prices 10, 50 and 40;
        // the shop holds state 2 while open.
        run("shop|0|1|2|3");
        assertEquals(2, this.scene.currentState);
        assertShows(drawn(), "药草  10", "铜剑  50", "皮甲  40");
        ItemData herb = DisplayLock.getItem(1);
        int count = herb.count;
        // FIRE buys the first entry, the herb: 100 - 10 leaves 90.
        key(FIRE);
        assertEquals(90, this.scene.gold);
        assertEquals(count + 1, herb.count);

        // 90 - 85 leaves 5, below the herb's 10, so the next buy is refused and nothing changes.
        run("money|-85");
        key(FIRE);
        assertEquals("[金钱不足]", said());
        assertEquals(5, this.scene.gold);
        assertEquals(count + 1, herb.count);
        keys(FIRE, BACK);
        assertEquals(4, this.scene.currentState);

        // the herb first on the list: no 火球 (item 0) owned
        run("item|0|" + -DisplayLock.getItem(0).count + "\nshop|1");
        // Selling pays half the price: 10 / 2 = 5, and 5 + 5 gives the 10 gold checked below.
        assertShows(drawn(), "药草 x" + (count + 1) + "  5");
        key(FIRE);
        assertEquals(10, this.scene.gold);
        assertEquals(count, herb.count);
        key(BACK);
        assertEquals(4, this.scene.currentState);
    }
}
