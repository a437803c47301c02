/*
 * Builds the game's resource files from the literals in this class: set.prm, property.bin,
 * item.bin, event.bin, help.bin, mapdata1, scene1, PNG images and sound/1.mid, all under the
 * folder named by the first argument. main checks that the source was read as UTF-8, then calls
 * the writers one after another. Every binary file goes through DataOutputStream, so numbers are
 * big-endian and strings are modified UTF-8 behind a two-byte length, in exactly the order the
 * game reads them; adding, dropping or moving one write shifts every later field. The image
 * helpers share the static image and g: begin creates both, the drawing helpers paint on g, and
 * save disposes g and writes the PNG, so each image needs begin before drawing and save after.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources (set.prm, the tables, the scene, the placeholder images and the
 * music) from the readable literals below. Run from the project root:
 * java tools/DataGen.java src/main/resources
 */
public class DataGen {
    /**
     * Exactly four characters: main compares the length with 4 to detect a wrong source charset,
     * so a title of another length also needs that check changed.
     */
    static final String TITLE = "勇者之旅";

    // Opening event: commands split by '\n', arguments by '|'.
    static final String[] EVENTS = {
            "splayer|1\n"
                    + "aplayer|0\n"
                    + "item|1|2\n"
                    + "money|100\n"
                    + "setbefall|20|1\n"
                    + "scene|1|5|5|0\n"
                    + "stage|4|0\n"
                    + "playsound|1|-1\n"
                    + "say|-1|欢迎来到宁静的小村庄！先去和村里的人们说说话吧。",
    };

    // Character table: name, level, exp (given, for an enemy), max HP, HP, max MP, MP, attack, defence.
    static final Object[][] CHARACTERS = {
            {"勇者", new int[]{1, 0, 100, 100, 20, 20, 12, 5}},
            {"少女", new int[]{1, 0, 80, 80, 40, 40, 8, 4}},
            {"史莱姆", new int[]{1, 5, 30, 30, 0, 0, 8, 2}},
            {"野狼", new int[]{2, 10, 50, 50, 0, 0, 14, 4}},
    };

    // Item table: name, type (0 magic, 1 potion, 2 weapon, 3 armour), price, value.
    static final Object[][] ITEMS = {
            {"火球", 0, 0, 20},
            {"药草", 1, 10, 30},
            {"铜剑", 2, 50, 5},
            {"皮甲", 3, 40, 3},
    };

    /**
     * Written into set.prm with no count in front, so the reader must expect exactly this many
     * strings in this order.
     */
    static final String[] TEXT_INFO = {
            "状态", "存档", "读档", "声音", "退出", "攻击", "逃跑", "金钱", "物品", "技能",
            "购买", "出售", "金钱不足", "存档成功", "此处不能存档", "空", "逃跑失败", "战斗失败",
    };

    // Scene 1, one character per tile: . grass, # wall, ~ water, _ floor, D door.
    static final String[] MAP = {
            "####################",
            "#..................#",
            "#.....############.#",
            "#....._____________#",
            "#....._____________#",
            "#....._____________#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..~~~.............#",
            "#..~~~.............#",
            "#...~..............#",
            "#..................#",
            "#..................#",
            "#.......##D##......#",
            "#..................#",
            "#..................#",
            "####################",
    };
    /**
     * A tile's id is its index here, '.' 0 to 'D' 4, the same order as the colour cells in
     * tile.png; a character not listed gives indexOf -1, written as byte 0xFF.
     */
    static final String TILE_CHARS = ".#~_D";
    /**
     * Walls and water block movement; every other tile is written as passable.
     */
    static final String BLOCKING = "#~";

    // Runs on every entry into scene 1. cevent's script uses '/' and ','.
    static final String START_SCRIPT =
            "csprite|1|村长|8|4|0|0|1|0|4*1*1|2|still|-1|0|-1\n"
                    + "csprite|2|商人|12|4|0|0|1|0|4*1*1|3|still|-1|0|-1\n"
                    + "csprite|3|史莱姆|10|12|0|0|1|0|4*1*1|4|auto|-1|0|-1\n"
                    + "cevent|0|say,4,旅途辛苦了，在这里好好休息一下吧。/state,-1,-1/say,4,你的体力和魔力都恢复了！\n"
                    + "csprite|4|店主|16|4|0|0|1|0|4*1*1|5|still|-1|0|0";

    // Scene events: event (0 talk, 1 step, 2 encounter), param, script.
    static final Object[][] SCENE_EVENTS = {
            {0, 1, "say|1|年轻人，最近村外的魔物越来越多了。\n"
                    + "choose|1|你愿意帮助村子吗？|是/否\n"
                    + "if|choice=0\n"
                    + "say|1|太好了！这些钱拿去准备行装吧。\n"
                    + "money|50\n"
                    + "end\n"
                    + "if|choice=1\n"
                    + "say|1|唉，等你改变主意再来找我吧。\n"
                    + "end"},
            {0, 2, "say|2|欢迎光临！看看有什么需要的。\nshop|0|1|2|3"},
            {0, 3, "fight|6|8|1|1|2\nsay|-1|你打败了史莱姆！\ndsprite|3"},
            {1, 20 * 20 + 10, "scene|1|3|3|0"},
            {2, 0, "fight|6|8|1|1|3"},
    };

    /**
     * Long enough that the help screen needs a scroll bar and a second page, which StartTest
     * checks.
     */
    static final String HELP = "【操作说明】\n"
            + "方向键：行走\n"
            + "上下键：选择\n"
            + "OK键或5键：对话\n"
            + "OK键或5键：确认\n"
            + "右软键：打开菜单\n"
            + "右软键：返回\n"
            + "菜单里可查看状态\n"
            + "菜单里可存档读档\n"
            + "菜单里可开关声音\n"
            + "多和村民说话\n"
            + "可以得到线索\n"
            + "商人那里可以\n"
            + "买卖物品\n"
            + "战斗时可选攻击\n"
            + "或者逃跑\n"
            + "旅店可恢复体力\n"
            + "触屏：点下方按钮";
    /**
     * The second text in help.bin, shown by the title menu's about entry.
     */
    static final String ABOUT = TITLE + "\n版本 1.0\n一个小小的角色扮演游戏。\n祝你玩得愉快！";

    /**
     * Set once in main and read by open, save and writeMidi; it is null until main runs.
     */
    static File root;

    public static void main(String[] args) throws Exception {
        // The source launcher of JDK 17 reads this file in the platform charset.
        if (TITLE.length() != 4) {
            throw new IllegalStateException("read this file as UTF-8: java -Dfile.encoding=UTF-8 tools/DataGen.java <dir>");
        }
        // With no argument the files go to src/main/resources, which assumes the project root as
        // the working folder.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        writeSettings();
        writeTables();
        writeScene();
        writeImages();
        writeMidi();
    }

    static DataOutputStream open(String name) throws IOException {
        File file = new File(root, name);
        // Creates missing folders first, so a name with a sub-folder can be opened; root has no
        // parent check, as File(root, name) always has one.
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    /** set.prm in GameScene.loadData's read order. */
    static void writeSettings() throws IOException {
        DataOutputStream out = open("set.prm");
        // Six zero bytes in a row, each one field of the reader.
        for (int i = 0; i < 6; i++) {
            out.writeByte(0); // values
        }
        out.writeByte(0); // attackState
        out.writeByte(50); // runAway
        out.writeInt(0x000000); // color
        out.writeByte(50); // heroRunAway
        for (String s : new String[]{"武器", "防具", "饰品", "头盔", "鞋子"}) {
            out.writeUTF(s);
        }
        out.writeUTF("4*2*2"); // controlName
        out.writeInt(0x000080); // dialogue box fill
        out.writeInt(0xffffff); // dialogue border
        out.writeInt(0xffffff); // dialogue text
        out.writeInt(0xffff00); // colorC
        out.writeInt(0x000000); // colorB
        out.writeInt(0xffffff); // curColor
        // This byte and the two empty strings carry no named value here but must be written so
        // every later field lands where the reader expects it.
        out.writeByte(0);
        out.writeUTF(TITLE);
        out.writeUTF("");
        out.writeUTF("");
        out.writeByte(0); // befallRate
        out.writeByte(1); // befallRange
        out.writeByte(18); // menuLineHeight
        // Five shorts, two bytes each, in the order named on the line below.
        for (int v : new int[]{0, 0, 240, 299, 1}) {
            out.writeShort(v); // mapX, mapY, mapWidth, mapHeight, startLevel
        }
        out.writeByte(0); // defaultFaceIcon
        out.writeByte(24); // heroHeight
        out.writeByte(0); // aniFlag
        out.writeByte(4); // loadingFrames
        out.writeByte(4); // useFaceNum
        out.writeByte(10); // doubleHurt
        out.writeInt(0x203060); // menu fill
        out.writeInt(0xffffff); // menu border
        out.writeInt(0x4080c0); // menu selection bar
        out.writeInt(0xffffff); // menuTextColor
        for (int i = 0; i < 8; i++) {
            out.writeByte(0); // levelProperty
        }
        out.writeInt(0xffffff); // slideArrowColor
        out.writeInt(0x404080); // slideBackColor
        out.writeInt(0xffc000); // slideRectColor
        out.writeByte(16); // tileSize
        out.writeByte(0); // levelCtrl
        // A count of zero, so no table entries follow and the TEXT_INFO strings come next.
        out.writeByte(0); // level table: no entries
        for (String s : TEXT_INFO) {
            out.writeUTF(s);
        }
        out.writeByte(2); // maxEquip
        out.writeBoolean(true); // enableMsg
        // Six shorts, in the order named on the line below.
        for (int v : new int[]{200, 3, 10, 10, 160, 200}) {
            out.writeShort(v); // textMaxWidth, textMaxLine, textPosX, textPosY, fightMenuX, fightMenuY
        }
        out.writeByte(0); // nokiaAlpha
        out.writeByte(1); // closeAlpha
        out.writeByte(1); // showFightMenu
        out.writeByte(0); // qqGameCenter
        out.writeByte(0); // drawInfoBoxTop
        out.close();
    }

    static void writeTables() throws IOException {
        DataOutputStream out = open("property.bin");
        // writeByte keeps only the low 8 bits, so a table of more than 255 entries would be read
        // with the wrong count.
        out.writeByte(CHARACTERS.length);
        for (Object[] c : CHARACTERS) {
            out.writeUTF((String) c[0]);
            // Eight shorts per character, in the column order given above CHARACTERS.
            for (int v : (int[]) c[1]) {
                out.writeShort(v);
            }
        }
        out.close();

        out = open("item.bin");
        out.writeByte(ITEMS.length);
        for (Object[] item : ITEMS) {
            out.writeUTF((String) item[0]);
            // Type, then price and value as shorts: the herb writes 1, 10, 30.
            out.writeByte((Integer) item[1]);
            out.writeShort((Integer) item[2]);
            out.writeShort((Integer) item[3]);
        }
        out.close();

        out = open("event.bin");
        // The event count is a short here, unlike the one-byte counts of the other tables.
        out.writeShort(EVENTS.length);
        for (String script : EVENTS) {
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes;
            // each Chinese character takes three.
            out.writeUTF(script);
        }
        out.close();

        out = open("help.bin");
        out.writeUTF(HELP);
        out.writeUTF(ABOUT);
        out.close();

        // Battle: reward gold, then fighter places (party first, then enemies) on the 240x299 screen.
        out = open("mapdata1");
        // The reward gold comes first, then the count and the x, y shorts of each place.
        out.writeInt(30);
        int[][] places = {{40, 200}, {160, 90}, {120, 60}};
        out.writeByte(places.length);
        for (int[] p : places) {
            out.writeShort(p[0]);
            out.writeShort(p[1]);
        }
        out.close();
    }

    static void writeScene() throws IOException {
        DataOutputStream out = open("scene1");
        // The column count comes from the first row; every row is 20 characters, and a shorter row
        // would shift all later tiles.
        int columns = MAP[0].length();
        out.writeUTF("tile");
        out.writeByte(columns);
        out.writeByte(MAP.length);
        for (String row : MAP) {
            for (char c : row.toCharArray()) {
                // One byte per tile, row by row, and a second pass below writes the blocking map
                // of the same size in the same order.
                out.writeByte(TILE_CHARS.indexOf(c));
            }
        }
        for (String row : MAP) {
            for (char c : row.toCharArray()) {
                out.writeByte(BLOCKING.indexOf(c) >= 0 ? 1 : 0);
            }
        }
        out.writeBoolean(true); // saveEnabled
        // One no-save tile, then its column 10 and row 20: the D in MAP's row 20.
        out.writeByte(1); // no-save tiles: the door
        out.writeByte(10);
        out.writeByte(20);
        out.writeUTF(START_SCRIPT);
        out.writeByte(SCENE_EVENTS.length);
        for (Object[] e : SCENE_EVENTS) {
            out.writeByte((Integer) e[0]);
            // For the step event the parameter is a tile index, row * columns + column: 20 * 20 +
            // 10 = 410 is the door, so stepping on it runs scene|1|3|3|0.
            out.writeShort((Integer) e[1]);
            out.writeUTF((String) e[2]);
        }
        out.close();
    }

    // ---- placeholder images: flat colours and simple shapes ----

    static BufferedImage image;
    /**
     * Shared with image by the helpers below; valid only between begin and save.
     */
    static Graphics2D g;

    static void begin(int w, int h) {
        // ARGB, so every pixel left unpainted stays transparent.
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
    }

    static void save(String name) throws IOException {
        // After dispose, g must not be used until the next begin.
        g.dispose();
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static void fill(int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    /** A triangle pointing dir (0 left, 1 right, 2 up, 3 down) centred on (cx, cy). */
    static void arrow(int rgb, int cx, int cy, int r, int dir) {
        // Both tables are indexed by dir; for dir 0 the tip is at (cx - r, cy) and the base runs
        // along x = cx + r from cy - r to cy + r.
        int[][] xs = {{cx - r, cx + r, cx + r}, {cx + r, cx - r, cx - r}, {cx, cx - r, cx + r}, {cx, cx - r, cx + r}};
        int[][] ys = {{cy, cy - r, cy + r}, {cy, cy - r, cy + r}, {cy - r, cy + r, cy + r}, {cy + r, cy - r, cy - r}};
        g.setColor(new Color(rgb));
        g.fillPolygon(xs[dir], ys[dir], 3);
    }

    /** A 16x24 person at x facing dir (0 down, 1 left, 2 right, 3 up); step moves the legs. */
    static void person(int x, int body, int dir, int step) {
        // Step 1 raises the top of the left leg to 18 and makes it 6 high, and shortens the right
        // leg to end at 23; step 0 gives two equal legs from 19 to 24.
        fill(0x402010, x + 4, 19 - step, 3, 5 + step);
        fill(0x402010, x + 9, 19, 3, 5 - step);
        fill(body, x + 3, 9, 10, 10);
        // Facing up, the head is filled with the hair colour, showing the back of the head.
        g.setColor(new Color(dir == 3 ? 0x402010 : 0xf0c8a0));
        g.fillOval(x + 4, 1, 8, 8);
        // Eye x offsets by dir: two eyes facing down, one eye to each side, none from behind.
        int[][] eyes = {{6, 9}, {5}, {10}, {}};
        for (int ex : eyes[dir]) {
            fill(0x000000, x + ex, 5, 1, 2);
        }
    }

    static void writeImages() throws IOException {
        begin(100, 60);
        g.setColor(new Color(0x203080));
        g.fillRoundRect(0, 0, 100, 60, 16, 16);
        g.setColor(new Color(0xffd040));
        g.fillPolygon(new int[]{50, 20, 80}, new int[]{8, 52, 52}, 3);
        fill(0xffffff, 48, 14, 4, 34);
        save("logo1.png");

        // Tiles: 0 grass, 1 wall, 2 water, 3 floor, 4 door.
        int[] tiles = {0x3c9a3c, 0x7a6a5a, 0x2e6ed8, 0xc8a070, 0x8b4513};
        // One 16-pixel cell per tile id, left to right in TILE_CHARS order.
        begin(16 * tiles.length, 16);
        for (int i = 0; i < tiles.length; i++) {
            fill(tiles[i], i * 16, 0, 16, 16);
        }
        // A dark line across the wall cell, then a small knob on the door cell at x 75.
        fill(0x5a4a3a, 16, 7, 16, 1);
        fill(0xffd040, 4 * 16 + 11, 8, 2, 2);
        save("tile.png");

        // The hero, "4*2*2": frame = (mode * 4 + dir) * 2 + step.
        begin(16 * 16, 24);
        for (int f = 0; f < 16; f++) {
            // f / 2 % 4 gives the direction, f % 2 the step, and f < 8 picks the brighter colour
            // for mode 0: f = 13 is mode 1, dir 2, step 1.
            person(f * 16, f < 8 ? 0xd03030 : 0x902020, f / 2 % 4, f % 2);
        }
        save("sprite_1.png");

        // Villagers, "4*1*1": frame = dir. sprite_4 is the slime.
        int[] bodies = {0x8040a0, 0xd0b020, 0x30c0c0, 0xe07020};
        // n = 2, the third body colour, is drawn as the slime and saved as sprite_4; the others
        // are people saved as sprite_2, sprite_3 and sprite_5.
        for (int n = 0; n < bodies.length; n++) {
            begin(64, 24);
            for (int dir = 0; dir < 4; dir++) {
                if (n == 2) {
                    g.setColor(new Color(bodies[n]));
                    g.fillOval(dir * 16 + 1, 10, 14, 14);
                    // The two eyes move toward the side being faced: left for dir 1, right for dir
                    // 2.
                    fill(0x000000, dir * 16 + (dir == 1 ? 3 : 5), 15, 2, 2);
                    fill(0x000000, dir * 16 + (dir == 2 ? 11 : 9), 15, 2, 2);
                } else {
                    person(dir * 16, bodies[n], dir, 0);
                }
            }
            save("sprite_" + (n + 2) + ".png");
        }

        // Touch bar: OK (check mark), back (left arrow), the four arrow cells, the bar itself.
        begin(40, 21);
        fill(0x208040, 0, 0, 40, 21);
        g.setColor(Color.WHITE);
        g.drawPolyline(new int[]{12, 18, 28}, new int[]{10, 16, 5}, 3);
        g.drawPolyline(new int[]{12, 18, 28}, new int[]{11, 17, 6}, 3);
        save("tok.png");
        begin(40, 21);
        fill(0x902020, 0, 0, 40, 21);
        arrow(0xffffff, 20, 10, 6, 0);
        save("tce.png");
        begin(160, 21);
        fill(0x505050, 0, 0, 160, 21);
        // Four 40-pixel cells split by dark lines, with arrows in dir order: left, right, up,
        // down.
        for (int i = 0; i < 4; i++) {
            fill(0x303030, i * 40, 0, 1, 21);
            arrow(0xffffff, i * 40 + 20, 10, 6, i);
        }
        save("tmenu.png");
        begin(240, 21);
        fill(0x303030, 0, 0, 240, 21);
        fill(0x808080, 0, 0, 240, 1);
        save("tbar.png");
        begin(28, 16);
        fill(0x000000, 0, 0, 28, 16);
        arrow(0xffffff, 14, 8, 5, 0);
        save("c.png");

        // Loading animation: one lit corner going round.
        int[][] corners = {{1, 1}, {9, 1}, {9, 9}, {1, 9}};
        begin(64, 16);
        // Frame f lights corner f, so the four frames run clockwise round the 16-pixel cell.
        for (int f = 0; f < 4; f++) {
            for (int c = 0; c < 4; c++) {
                fill(c == f ? 0xffffff : 0x606060, f * 16 + corners[c][0], corners[c][1], 6, 6);
            }
        }
        save("system_18.png");

        // Faces: a head with a different hair colour each.
        int[] hair = {0x402010, 0x202020, 0xc08020, 0x808080};
        begin(128, 32);
        // Four 32-pixel faces side by side, one hair colour each.
        for (int f = 0; f < 4; f++) {
            face(f * 32, hair[f]);
        }
        save("system_19.png");
        begin(32, 32);
        face(0, 0x802020);
        save("system/4_1.png");
    }

    static void face(int x, int hair) {
        g.setColor(new Color(0xf0c8a0));
        g.fillOval(x + 4, 4, 24, 26);
        g.setColor(new Color(hair));
        g.fillArc(x + 4, 2, 24, 20, 0, 180);
        fill(0x000000, x + 11, 16, 3, 3);
        fill(0x000000, x + 18, 16, 3, 3);
    }

    static void writeMidi() throws Exception {
        // Four ticks per quarter note; each note starts at i * 4 and stops at tick 3, so seven
        // quarter notes with a short gap between them.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 60};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        File file = new File(root, "sound/1.mid");
        file.getParentFile().mkdirs();
        // Writes a type 0 MIDI file, the single-track format.
        MidiSystem.write(sequence, 0, file);
    }
}
