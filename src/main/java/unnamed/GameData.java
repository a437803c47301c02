/*
 * Global static state and helpers shared by the whole game. The fields hold settings loaded from
 * set.prm, values scripts change during play, and the paid flags and volume kept in the record
 * store. The helpers open resource streams, load images without throwing, draw translucent fills
 * and menus, move menu cursors, split script text, give random numbers, map touches on the bar
 * under the scene, store the flags and send billing texts. Everything is static, so every state
 * and script sees the same values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Game-wide settings read from set.prm by GameScene.loadData, the state that scripts share, and
 * small file, drawing and touch helpers.
 */
public final class GameData {

    // set.prm, in GameScene.loadData's read order
    public static int[][] values = new int[4][2];
    public static int attackState;
    public static int runAway;
    public static int heroRunAway;
    public static String[] equipment = new String[4];
    /**
     * Name of the hero's sprite sheet ("4*2*2" and the like).
     */
    public static String controlName;
    /**
     * Dialogue palette: box fill, border, text.
     */
    public static int[] colors = new int[3];
    public static int colorC;
    public static int colorB;
    public static int curColor;
    public static String heroTitle;
    /**
     * An encounter every befallRate steps (0: none), its script chosen below befallRange.
     */
    public static int befallRate;
    public static int befallRange;
    public static int menuLineHeight;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int startLevel;
    public static int defaultFaceIcon;
    public static byte heroHeight;
    public static boolean aniFlag;
    public static byte loadingFrames;
    public static byte useFaceNum;
    /**
     * Percent chance that an attack does double damage.
     */
    public static byte doubleHurt;
    /**
     * Menu box fill, border and selection bar.
     */
    public static int[] menuColors = new int[3];
    public static int menuTextColor;
    public static int[] levelProperty = new int[8];
    public static int slideArrowColor;
    public static int slideBackColor;
    public static int slideRectColor;
    public static int tileSize;
    public static int tileSize2;
    public static int levelCtrl;
    public static Vector levelTable = new Vector();
    /**
     * The labels the states draw: 0 状态, 1 存档, 2 读档, 3 声音, 4 退出 (in-game menu), 5 攻击, 6 逃跑
     * (battle menu), 7 金钱, 8 物品, 9 技能, 10 购买, 11 出售, 12 金钱不足, 13 存档成功, 14 此处不能存档,
     * 15 空 (an empty slot), 16 逃跑失败, 17 战斗失败 (the defeat text).
     */
    public static String[] textInfo;
    public static int maxEquip;
    public static boolean enableMsg;
    // Free text and dialogue paging; set.prm overrides them only with positive values.
    public static int textMaxWidth = 200;
    public static int textMaxLine = 3;
    public static int textPosX = 10;
    public static int textPosY = 10;
    public static int fightMenuX;
    public static int fightMenuY;
    public static int nokiaAlpha;
    /**
     * 0 turns the "salpha" tint off.
     */
    public static int closeAlpha;
    public static int showFightMenu;
    public static int qqGameCenter;
    public static boolean drawInfoBoxTop;

    // Shared while the game runs
    public static DataInputStream input;
    public static FrameSet aniFrames;
    public static FrameSet faceFrames;
    public static int savedState;
    public static int screenAlpha;
    public static int[] ceColor = new int[3];
    public static boolean ftextFlag;
    public static byte varValue;
    /**
     * One flag per "setvar" number; 1 once its SMS was paid. Kept in RecordStore "flags".
     */
    public static byte[] varFlags = new byte[128];
    /**
     * Volume in tenths, kept in RecordStore "flags".
     */
    public static int defaultVolume = 5;
    public static UiCanvas engine;
    public static String phone;
    public static String smsContent;
    private static final Random random = new Random();
    /**
     * The cached strip image and the colour it was built for, reused by fillAlpha.
     */
    private static Image alphaStrip;
    private static int alphaColor;

    public static void openFile(String path) {
        // The stream stays in input for the caller to read in order.
        input = new DataInputStream(GameData.class.getResourceAsStream(path));
    }

    public static void openIndexedFile(String name, int index) {
        // The index is appended with no separator: ("map", 3) opens "map3".
        openFile(name + index);
    }

    /**
     * null when the image is missing, so a caller can go on without it.
     */
    public static Image loadImage(String path) {
        try {
            // Any failure, not only a missing file, returns null.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static int red(int color) {
        // Each helper shifts one byte down: 0x336699 gives 0x33 red, 0x66 green and 0x99 blue.
        return (color >> 16) & 0xff;
    }

    public static int green(int color) {
        return (color >> 8) & 0xff;
    }

    public static int blue(int color) {
        return color & 0xff;
    }

    /**
     * A filled triangle with its tip at (x, y), w wide and h high: dir 1 points up, 2 down.
     */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
        // The base lies h below the tip for dir 1 and h above it for any other dir, so every value
        // but 1 points down.
        int baseY = dir == 1 ? y + h : y - h;
        g.fillTriangle(x, y, x - w / 2, baseY, x + w / 2, baseY);
    }

    /**
     * Covers the 240 x 299 scene with one translucent ARGB colour, a strip at a time. The strip is
     * an alpha image drawn with drawImage: MicroEmulator's drawRGB writes the pixels without
     * blending and past the clip, which would hide the scene.
     */
    public static void fillAlpha(Graphics g, int argb) {
        // The strip is rebuilt only when the colour changes, so repeated fills of one colour reuse
        // the same image.
        if (alphaStrip == null || alphaColor != argb) {
            int[] strip = new int[240 * 23];
            for (int i = 0; i < strip.length; i++) {
                strip[i] = argb;
            }

            // true keeps the alpha byte, so the pixels blend when drawn.
            alphaStrip = Image.createRGBImage(strip, 240, 23, true);
            alphaColor = argb;
        }

        // 13 strips of 23 rows fill the 299 rows
        for (int y = 0; y < 299; y += 23) {
            g.drawImage(alphaStrip, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int stringWidth(String text) {
        // Measured with UiCanvas.FONT, the font that menuRowHeight sizes rows by.
        return UiCanvas.FONT.stringWidth(text);
    }

    /**
     * A menu box in set.prm's menu colours (fill, border, selection bar) and text colour, one
     * entry every menuLineHeight pixels; selected -1 marks none.
     */
    public static void drawMenu(Graphics g, String[] entries, int selected, int x, int y, int width) {
        int lineHeight = menuRowHeight();
        // Two pixels of padding above and below: 3 entries in 16-pixel rows make a 52-pixel box.
        int height = entries.length * lineHeight + 4;
        g.setColor(menuColors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(menuColors[1]);
        // drawRect covers width + 1 by height + 1 pixels, one past the fill.
        g.drawRect(x, y, width, height);
        for (int i = 0; i < entries.length; i++) {
            if (i == selected) {
                g.setColor(menuColors[2]);
                // The bar stays 2 pixels inside the border.
                g.fillRect(x + 2, y + 2 + i * lineHeight, width - 3, lineHeight);
            }

            g.setColor(menuTextColor);
            // Text sits 6 pixels in and 1 below the top of its bar.
            g.drawString(entries[i], x + 6, y + 3 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The height of a drawMenu entry: set.prm's menuLineHeight, but never less than the font needs.
     */
    public static int menuRowHeight() {
        // With menuLineHeight 0 and a 16-pixel font, rows are 18 pixels.
        return Math.max(menuLineHeight, UiCanvas.FONT.getHeight() + 2);
    }

    /**
     * The "salpha" colour (ceColor) at the given alpha, as fillAlpha takes it.
     */
    public static int tint(int alpha) {
        // ceColor holds red, green and blue, each masked to one byte: tint(128) with ceColor {255,
        // 0, 0} gives 0x80FF0000.
        return (alpha & 0xff) << 24 | (ceColor[0] & 0xff) << 16 | (ceColor[1] & 0xff) << 8 | ceColor[2] & 0xff;
    }

    /**
     * Moves a menu cursor for a game action: UP and DOWN step, wrapping at the ends.
     */
    public static int select(int index, int count, int action) {
        if (action == Canvas.UP) {
            // Adding count before subtracting keeps the result non-negative, so index 0 of 5 goes
            // to 4; count must be positive.
            return (index + count - 1) % count;
        }

        if (action == Canvas.DOWN) {
            return (index + 1) % count;
        }

        return index;
    }

    /**
     * Splits a script into commands at cmdSep and each command into arguments at argSep. Empty
     * commands are dropped. "say|0|hi\nmoney|5" gives {{"say", "0", "hi"}, {"money", "5"}}.
     */
    public static Object[] split(String text, char cmdSep, char argSep) {
        Vector commands = new Vector();
        String[] lines = splitString(text, cmdSep);
        for (int i = 0; i < lines.length; i++) {
            // Blank lines are skipped; only whole lines are trimmed, not each argument.
            if (lines[i].trim().length() > 0) {
                commands.addElement(splitString(lines[i].trim(), argSep));
            }
        }

        Object[] result = new Object[commands.size()];
        commands.copyInto(result);
        return result;
    }

    private static String[] splitString(String text, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // A separator at the very end yields a final empty part: "a|" gives {"a", ""}.
        while ((end = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * A random value from -n to n.
     */
    public static int jitter(int n) {
        // nextInt takes 2n + 1 choices, so jitter(2) is one of -2 to 2; n must be 0 or more.
        return random.nextInt(2 * n + 1) - n;
    }

    /**
     * A random value from 0 to n - 1.
     */
    public static int random(int n) {
        // n must be positive, as nextInt requires.
        return random.nextInt(n);
    }

    // The touch bar lies under the 240 x 299 scene: OK left, back right, arrows between.
    public static boolean inOkRect(int x, int y) {
        // Any point at row 299 or below counts as the bar.
        return y >= 299 && x < 40;
    }

    public static boolean inBackRect(int x, int y) {
        return y >= 299 && x >= 200;
    }

    /**
     * The arrow cell under a touch: 0 left, 1 right, 2 up, 3 down; -1 elsewhere.
     */
    public static int hitIndex(int x, int y) {
        // The OK and back cells at the ends are not arrows and give -1 here.
        if (y < 299 || x < 40 || x >= 200) {
            return -1;
        }

        // Four 40-pixel cells cover x 40 to 199: a touch at x 130 gives (130 - 40) / 40 = 2, up.
        return (x - 40) / 40;
    }

    public static void init(boolean textFlag, UiCanvas canvas, int value) {
        ftextFlag = textFlag;
        engine = canvas;
        // Only the low byte of value is kept.
        varValue = (byte) value;
        screenAlpha = 0;
    }

    /**
     * true writes the volume and the paid flags to RecordStore "flags"; false reads them back and
     * keeps the defaults when nothing was written yet.
     */
    public static void flush(boolean write) {
        try {
            // With write false the store is not created, so opening a missing store throws, the
            // catch logs it and the defaults stay.
            RecordStore store = RecordStore.openRecordStore("flags", write);
            if (write) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The record is one volume byte followed by all 128 flag bytes, always kept as
                // record 1.
                out.writeByte(defaultVolume);
                out.write(varFlags);
                byte[] data = bytes.toByteArray();
                // The first write adds the record and later writes overwrite record 1.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                defaultVolume = in.readByte();
                // readFully needs all 128 flag bytes; a shorter record throws into the catch after
                // the volume is already set.
                in.readFully(varFlags);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("flags:" + e);
        }
    }

    /**
     * A billing code is "<phone>,<text>".
     */
    public static void parsePhone(String code) {
        int comma = code.indexOf(',');
        // Without a comma, the whole code is the number and the text is empty; "123,abc" gives
        // number 123 and text abc.
        phone = comma < 0 ? code : code.substring(0, comma);
        smsContent = comma < 0 ? "" : code.substring(comma + 1);
    }

    /**
     * true only when the message was handed to an SMS service; any failure, such as no service
     * for "sms://", answers false and the game stays unpaid.
     */
    public static boolean sendSms(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            // true means only that send returned without throwing.
            return true;
        } catch (Throwable e) {
            System.out.println("sms:" + e);
            return false;
        } finally {
            // A failure to close is ignored and does not change the answer.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
