/*
 * Drives the game's SMS purchase through script commands and checks the shown text, the scene's
 * sendResult and GameData.varFlags[1], which marks code 1 as paid. Each test starts a new game
 * with newGame, runs script lines through run and reads the message box's private "lines" vector
 * through said. Connection.paid, Connection.sent and the flags written by GameData.flush outlive a
 * test, so unpaid resets all three after every test and other test classes start unpaid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchase: setvar, msginfo and sendmsg with the jad's SMS-Intro1 and
 * SMS-Billing-Code1. Unpaid, as a phone without an SMS service; paid only through this test's
 * own stand-in (org.microemu.cldc.sms.Connection).
 */
public class SmsTest {

    @After
    public void unpaid() {
        // The array is zeroed before the flush(true) below, because that call stores the flags as
        // they are now; flush(false) in aPaidSendIsKeptAndNotSentAgain reads them back.
        Connection.paid = false;
        Connection.sent = null;
        Arrays.fill(GameData.varFlags, (byte) 0);
        // other tests find the store unpaid
        GameData.flush(true);
    }

    /**
     * Joins the wrapped lines with no separator, so a message split over several lines compares
     * equal to the whole sentence.
     */
    private static String said() {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector) field(canvas.gameScene.messageBox, "lines")) {
            text.append(line);
        }

        return text.toString();
    }

    @Test
    public void msginfoSaysTheIntroUntilPaid() {
        GameScene scene = newGame();
        run("setvar|1\nmsginfo|%var%|1");
        assertEquals("下一章需要发送一条短信解锁，是否继续？", said());
        key(FIRE);

        // no SMS-Intro2 in the jad
        run("setvar|2\nmsginfo|%var%|1");
        // Code 2 has no intro text, so msginfo opens no face message; the FIRE above already
        // closed the first one.
        assertEquals(0, scene.useFaceCount);

        // Setting flag 1 by hand counts as paid, so msginfo stays silent although the jad has an
        // intro for code 1.
        GameData.varFlags[1] = 1;
        run("setvar|1\nmsginfo|%var%|1");
        assertEquals("paid: nothing to say", 0, scene.useFaceCount);
    }

    @Test
    public void anUnpaidSendSaysTheFailureAndResets() {
        // 2: no billing code in the jad; 1: a code, but no SMS service answers
        for (String n : new String[]{"2", "1"}) {
            // A fresh game on each pass, because a failed send ends in a reset that replaces
            // canvas.gameScene.
            GameScene scene = newGame();
            run("setvar|" + n + "\nsendmsg|%var%|0");
            // Result 0 is failure: the failure text shows, flag 1 stays 0, and the FIRE that
            // closes the text starts the reset.
            assertEquals(0, scene.sendResult);
            assertTrue(said(), said().startsWith("发送短信失败"));
            assertEquals(0, GameData.varFlags[1]);
            key(FIRE);
            waitFor("the reset", () -> canvas.gameScene != scene);
        }

        assertNull(Connection.sent);
    }

    @Test
    public void aPaidSendIsKeptAndNotSentAgain() {
        GameScene scene = newGame();
        Connection.paid = true;
        // With paid set first, the send succeeds: result 1, the billing text recorded, flag 1 set,
        // no message and no reset.
        run("setvar|1\nsendmsg|%var%|0");
        assertEquals(1, scene.sendResult);
        assertEquals("sms://10660000 UNLOCK1", Connection.sent);
        assertEquals(1, GameData.varFlags[1]);
        assertEquals(0, scene.useFaceCount);
        assertSame(scene, canvas.gameScene);

        // kept in RecordStore "flags"
        GameData.varFlags[1] = 0;
        // flush(false) reloads the stored flags, so the 0 written just above turns back into 1.
        GameData.flush(false);
        assertEquals(1, GameData.varFlags[1]);

        Connection.sent = null;
        // With flag 1 already set, the send gives result 3 and reaches no connection.
        run("sendmsg|%var%|0");
        assertEquals(3, scene.sendResult);
        assertNull(Connection.sent);
    }
}
