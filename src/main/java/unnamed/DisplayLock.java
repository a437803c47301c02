/*
 * Static registry for shared game data. Sprite sheets and controllers go by name into one table
 * and FrameSets into another, while the event scripts, character table and item table are read
 * from binary streams into arrays. Save records use saveProperty/readProperty and
 * saveItems/readItems, which store only the numbers that change and rely on the tables already
 * being loaded. locked is a plain switch that EffectLayer sets during timed effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared tables: sprite sheets and controllers by name, images by tag, the event scripts, the
 * character table (property.bin) and the item table (item.bin), and the input lock that effects
 * set.
 */
public final class DisplayLock {
    /**
     * Sheets and controllers share this one table. A name registered as both keeps only the last
     * entry, and getting it as the other kind fails its cast.
     */
    private static Hashtable registry = new Hashtable();
    private static Hashtable resources = new Hashtable();
    /**
     * Each entry is an Object[] of String[] commands, as GameData.split returns it.
     */
    private static Object[] scripts = new Object[0];
    /**
     * Character table: a name and 8 attributes per id (level, exp, max HP, HP, max MP, MP,
     * attack, defence).
     */
    public static String[] names = new String[0];
    public static short[][] properties = new short[0][];
    private static ItemData[] items = new ItemData[0];
    /**
     * While set, the hero takes no input.
     */
    public static boolean locked;

    public static void registerSprite(String name, Object entry) {
        registry.put(name, entry);
    }

    public static SpriteSheet getSheet(String name) {
        return (SpriteSheet) registry.get(name);
    }

    public static Controller getController(String name) {
        return (Controller) registry.get(name);
    }

    /**
     * Cuts /name.png into count equal columns.
     */
    public static void loadFrames(String name, int count) {
        Image image = GameData.loadImage("/" + name + ".png");
        if (image != null) {
            // Frame width is the image width divided by count, rounded down: a 100-pixel strip in
            // 3 frames gives 33-pixel frames.
            resources.put(name, new FrameSet(image, image.getWidth() / count, image.getHeight()));
        }
    }

    /**
     * Cuts /name.png into cells of width x height.
     */
    public static void loadGrid(String name, int width, int height) {
        Image image = GameData.loadImage("/" + name + ".png");
        if (image != null) {
            resources.put(name, new FrameSet(image, width, height));
        }
    }

    public static void loadImageSet(String name) {
        addImage(GameData.loadImage("/" + name + ".png"), name);
    }

    /**
     * A missing image (null) is skipped.
     */
    public static void addImage(Image image, String name) {
        if (image != null) {
            // One frame the size of the whole image.
            resources.put(name, new FrameSet(image, image.getWidth(), image.getHeight()));
        }
    }

    public static void removeImage(String name) {
        resources.remove(name);
    }

    public static FrameSet getResource(String name) {
        return (FrameSet) resources.get(name);
    }

    /**
     * event.bin: a short count, then one UTF script per event id.
     */
    public static void loadEvents(DataInputStream in) throws IOException {
        scripts = new Object[in.readShort()];
        for (int i = 0; i < scripts.length; i++) {
            // Commands are separated by lines and arguments by '|'.
            scripts[i] = GameData.split(in.readUTF(), '\n', '|');
        }
    }

    public static Object[] getScript(int id) {
        // An id outside the table returns null instead of throwing.
        return id >= 0 && id < scripts.length ? (Object[]) scripts[id] : null;
    }

    /**
     * property.bin: a byte count, then per id a UTF name and 8 shorts.
     */
    public static void loadProperty(DataInputStream in) {
        try {
            // The count is unsigned, so the table holds at most 255 entries.
            int count = in.readUnsignedByte();
            names = new String[count];
            properties = new short[count][8];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                for (int n = 0; n < 8; n++) {
                    properties[i][n] = in.readShort();
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; entries after it keep null names and zero attributes.
            System.out.println("property:" + e);
        }
    }

    public static void saveProperty(DataOutputStream out) throws IOException {
        // Names are not written, only the 8 attribute shorts per id, which readProperty reads back
        // into the existing arrays.
        out.writeByte(properties.length);
        for (int i = 0; i < properties.length; i++) {
            for (int n = 0; n < 8; n++) {
                out.writeShort(properties[i][n]);
            }
        }
    }

    public static void readProperty(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        // Reads into the rows loadProperty made, so it must run after loadProperty, and the count
        // must not exceed that table.
        for (int i = 0; i < count; i++) {
            for (int n = 0; n < 8; n++) {
                properties[i][n] = in.readShort();
            }
        }
    }

    /**
     * item.bin: a byte count, then per id a UTF name, byte type, short price and short value.
     */
    public static void loadItems(DataInputStream in) {
        try {
            items = new ItemData[in.readUnsignedByte()];
            for (int i = 0; i < items.length; i++) {
                // Java evaluates arguments left to right, so the fields are read in file order:
                // name, type, price, value.
                items[i] = new ItemData(i, in.readUTF(), in.readByte(), in.readShort(), in.readShort());
            }
        } catch (IOException e) {
            System.out.println("item:" + e);
        }
    }

    public static ItemData getItem(int id) {
        return id >= 0 && id < items.length ? items[id] : null;
    }

    /**
     * The items the party owns, in id order.
     */
    public static Vector ownedItems() {
        Vector owned = new Vector();
        for (int i = 0; i < items.length; i++) {
            // Every slot must hold an item, as loadItems fills them.
            if (items[i].count > 0) {
                owned.addElement(items[i]);
            }
        }

        return owned;
    }

    /**
     * Changes the owned count by n; it never falls below 0.
     */
    public static void addItem(int id, int n) {
        ItemData item = getItem(id);
        if (item != null) {
            // Removing 3 from a count of 1 leaves 0.
            item.count = Math.max(0, item.count + n);
        }
    }

    public static void saveItems(DataOutputStream out) throws IOException {
        out.writeByte(items.length);
        for (int i = 0; i < items.length; i++) {
            // Only the counts are saved; names, prices and values come back from item.bin.
            out.writeShort(items[i].count);
        }
    }

    public static void readItems(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            // Counts are restored by position into the items already loaded.
            items[i].count = in.readShort();
        }
    }

    public static void setLocked(boolean lock) {
        locked = lock;
    }
}
