/*
 * Drives the battle through scripts and key presses in the running game and checks hit points,
 * gold, drawn texts and pixels against the shipped data. Each test takes a fresh scene from
 * newGame(), opens a fight by a talk, the fight command or an encounter, and waits in battle()
 * before sending keys. doubleHurt and runAway are static, so tests set them to 0 or 100 to fix
 * each outcome they check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle: fight from a talk and an encounter, attack, win, loss and running away.
 */
public class BattleTest {
    private GameScene scene;
    @Before
    public void map() {
        this.scene = newGame();
    }

    @After
    public void prm() {
        // set.prm's values
        GameData.doubleHurt = 10;
        GameData.runAway = 50;
    }

    private void battle() {
        // State 3 is what these tests treat as the battle; waiting as well for DisplayLock.locked
        // to clear keeps the first key from landing while an effect still runs.
        waitFor("the battle", () -> this.scene.currentState == 3 && !DisplayLock.locked);
    }

    private static int hp(Object fighter) {
        // Attribute 3 read with 3 as second argument is what the assertions treat as current HP (a
        // full hero reads 100); the parameter is Object because the fighter and party Vectors are
        // raw.
        return ((CharacterData) fighter).getAttribute(3, 3);
    }

    @Test
    public void aTalkStartsTheBattleAndAWinPaysAndGoesOn() {
        // a slime that stands still, with the scene's talk script, and the hero facing it
        run("setbefall|0|1\ndsprite|3\ncsprite|3|史莱姆|10|12|0|0|1|0|4*1*1|4|still|-1|0|-1\nmsprite|0|9|12|2");
        waitFor("the walk", () -> canvas.textBank.getSprite(0).tileY == 12 && canvas.textBank.getSprite(0).moving == 0);
        int gold = this.scene.gold;
        key(FIRE);
        battle();
        Image image = draw();
        // the tiles from (6, 8): row 20's wall and door 12 rows down
        assertEquals(tileColour(1), pixel(image, 3 * 16 + 8, 12 * 16 + 8));
        assertEquals(tileColour(4), pixel(image, 4 * 16 + 8, 12 * 16 + 8));
        for (String s : new String[]{"勇者", "HP 100/100", "史莱姆", "HP 30/30", "逃跑"}) {
            assertTrue(s, texts.containsKey(s));
        }

        int[] menu = texts.get("攻击");
        assertTrue(menu[0] - GameData.fightMenuX >= 0 && menu[0] - GameData.fightMenuX < 16);
        assertTrue(menu[1] - GameData.fightMenuY >= 0 && menu[1] - GameData.fightMenuY < 16);

        // two doubled hits of 12 - 2 beat its 30 HP
        GameData.doubleHurt = 100;
        // An attack takes FIRE to choose it and FIRE to confirm the target (the next test picks
        // the wolf with DOWN in between), so these four presses make two attacks.
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitFor("the script after fight", () -> this.scene.currentState == 4 && this.scene.useFaceCount > 0);
        assertEquals(gold + 30, this.scene.gold);
        key(FIRE);
        waitFor("dsprite", () -> canvas.textBank.getSprite(3) == null);
    }

    @Test
    public void anAttackHitsTheChosenEnemyAndTheLivingStrikeBack() {
        // the armour makes the hero's defence 8: the slime's 8 still takes 1
        run("equip|3|0\nfight|6|8|1|2|2|3");
        battle();
        Vector fighters = (Vector) field(canvas.saveManager, "fighters");
        Object hero = fighters.elementAt(0);
        CharacterData slime = (CharacterData) fighters.elementAt(1);
        GameData.doubleHurt = 0;
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("the wolf: 12 - 4", 42, hp(fighters.elementAt(2)));
        assertEquals(30, hp(slime));
        // The hero lost 1 to the slime and 6 to the wolf: 100 - 1 - 6 = 93.
        assertEquals("1 and 14 - 8", 93, hp(hero));

        GameData.doubleHurt = 100;
        key(FIRE);
        key(FIRE);
        // With every hit doubled the slime takes 2 * (12 - 2) = 20 and the hero 2 * 1 + 2 * 6 =
        // 14, so 93 becomes 79.
        assertEquals(10, hp(slime));
        assertEquals(79, hp(hero));
        key(FIRE);
        key(FIRE);
        assertTrue(slime.dead);
        assertEquals("the wolf alone", 67, hp(hero));
        draw();
        assertFalse(texts.containsKey("史莱姆"));
        assertEquals(3, this.scene.currentState);
    }

    @Test
    public void aLossSaysTheDefeatAndRestarts() {
        run("state|1|-2\nfight|6|8|1|1|3");
        battle();
        GameData.doubleHurt = 0;
        key(FIRE);
        key(FIRE);
        waitFor("the defeat", () -> this.scene.useFaceCount > 0);
        assertEquals("[战斗失败]", field(this.scene.messageBox, "lines").toString());
        key(FIRE);
        waitFor("the opening", () -> canvas.gameScene != this.scene && canvas.gameScene.useFaceCount > 0);
    }

    @Test
    public void runningAwayIsRefusedOnANegativeMapElseByChance() {
        run("fight|6|8|-1|1|2");
        battle();
        GameData.runAway = 100;
        key(DOWN);
        key(FIRE);
        // On a fight whose map argument is negative the escape is refused even at runAway 100, and
        // the battle stays.
        assertEquals(3, this.scene.currentState);
        assertEquals("no turn passed", 100, hp(this.scene.party.elementAt(0)));

        // an encounter on the next step: the wolf
        this.scene = newGame();
        run("setbefall|1|1");
        key(RIGHT);
        battle();
        GameData.runAway = 0;
        GameData.doubleHurt = 0;
        key(DOWN);
        key(FIRE);
        assertEquals(3, this.scene.currentState);
        // runAway 0 makes the escape fail; the wolf then strikes once, undoubled: 100 - 9 = 91.
        assertEquals("the wolf struck", 91, hp(this.scene.party.elementAt(0)));
        GameData.runAway = 100;
        key(FIRE);
        waitFor("the map", () -> this.scene.currentState == 4);
    }
}
