/*
 * Runs a scripted game scene: it owns a list of sub-states, a queue of script commands and the
 * shared party, gold and save data, and passes engine callbacks to whichever sub-state is active.
 * Scripts are arrays of string commands: enqueue puts them on mainQueue, update drains that queue
 * through runScript once no text is showing and no delay is pending, and runScript maps each
 * command name through commandTable to a number for runCommand. runCommand returns true to keep
 * running or false to stop until a later frame. switchState unloads the active sub-state and loads
 * another by its index in states. saveRecord and loadRecord write and read party, reserve, items,
 * gold and hero position in a fixed field order in the "record" record store.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏状态
 */
public final class GameScene extends GameState {

    public int color = 0x000000;
    /**
     * Advanced by paintLoading on each draw and reset to 0 after 127; paintLoading takes it modulo
     * loadingFrames to pick the frame of the loading animation.
     */
    public int animFrame = 0;
    /**
     * True only while switchState runs; update, key, pointer and paint forwarding all check it so
     * the active state is not used halfway through being swapped.
     */
    private boolean switching = false;
    /**
     * Set when pointerPressed turns a touch into a key event; the next pointerReleased then clears
     * the keys and is not forwarded to the active state.
     */
    private boolean clickPending = false;
    /**
     * sayWithFace sets this, but update recomputes it from useFaceCount on every frame before
     * deciding whether to run the script.
     */
    private boolean textShowing;
    /**
     * Set by the ftextwait command; while set, runScript runs nothing until the message box is
     * non-blocking or finished, and the frame that clears it also runs no command.
     */
    private boolean waiting = false;
    /**
     * Any value above zero makes update treat text as showing, which holds back the script queue.
     */
    public int useFaceCount;
    /**
     * Frames left before the script may run again; update decrements it once per frame and runs
     * the script only at 0. Set by the delay command and to 14 by loadMap.
     */
    public int delayFrames;
    /**
     * Compared with blackedOut on every update: above 0 hides the scene, back to 0 shows it again,
     * and setVisible is called only when the state changes.
     */
    public int blackoutLevel;
    private boolean blackedOut;
    /**
     * Holds CharacterData entries; aplayer moves a member from reserve into it, dplayer removes
     * it, and loadMap, setPartyHpMp, magic and equip act only on members found here.
     */
    public Vector party = new Vector();
    /**
     * Stored CharacterData entries; baplayer adds to it, bdplayer removes from it, and aplayer
     * takes from it first when recruiting.
     */
    public Vector reserve = new Vector();
    /**
     * Set by splayer to "sprite_" plus an id, passed to the scene, and written to and read from
     * save records.
     */
    public String spriteName;
    /**
     * Written to and read from save records as a single byte.
     */
    public byte spriteType = 2;
    /**
     * Clamped to 0..99999 at the start of every update, so the money command can leave it out of
     * range only until the next frame.
     */
    public int gold;
    public int spareSlot;
    /**
     * mapX and mapY come from the first two arguments of the fight command in loadMap.
     */
    public int mapX;
    /**
     * Result of the last sendmsg: set to 3 first, 1 after a successful send, 0 when no billing
     * code exists or sending fails; it stays 3 when the flag was already set.
     */
    public int sendResult;
    public int mapY;
    /**
     * Latch for setSpriteMode so a mode is set at most once per script run; update clears it just
     * before each runScript.
     */
    private boolean spriteModeSet;
    /**
     * Cserial serial blocks
     */
    private Object[] serialSlots = new Object[10];
    /**
     * Main script queue, built with 120 as its constructor argument; enqueue, runScript and halt
     * work on it.
     */
    private CommandQueue mainQueue = new CommandQueue(120);
    /**
     * Only cleared in loadResources.
     */
    private CommandQueue deferredQueue = new CommandQueue(120);
    /**
     * Set true whenever runScript dispatches a command other than "end"; triggerEvent clears it
     * before running and returns it.
     */
    private boolean commandHandled;
    /**
     * One-element array reused by every enqueue call to hold a single command, so a lone String[]
     * can be walked like a list of commands.
     */
    private Object[] wrappedArgs = new Object[1];
    /**
     * Index into states of the requested state; -1 until the first switchState.
     */
    public int currentState = -1;
    /**
     * Index of the state last switched to; -1 blocks all forwarding of update, input and paint,
     * and switchState reads it before overwriting it to know which state is being left.
     */
    public int lastState = -1;
    public MessageBox messageBox;
    public EffectLayer effectLayer;
    private ConditionChecker conditionChecker;
    /**
     * Filled in loadResources in a fixed order, so the index is the state id: 0 settings, 1 audio,
     * 2 dataStore, 3 saveManager, 4 textBank.
     */
    public Vector states;
    /**
     * The sub-state that receives update, input and paint; null until the first switchState.
     */
    public GameState activeState;
    /**
     * shakeX and shakeY get new offsets from GameData.jitter(4) on each update while shaking, and
     * paint applies them as a translation.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Set by the vibra command; while true every key and pointer event is dropped.
     */
    public boolean shaking = false;
    /**
     * The four images are static and loaded in loadResources from fixed resource paths.
     */
    public static Image menuImage;
    public static Image okImage;
    public static Image ceImage;
    public static Image barImage;
    /**
     * script command name hash to command number
     */
    private static final int[][] commandTable = {
            {"say".hashCode(), 0},
            {"choose".hashCode(), 1},
            {"info".hashCode(), 2},
            {"fight".hashCode(), 3},
            {"trigger".hashCode(), 4},
            {"cevent".hashCode(), 5},
            {"halt".hashCode(), 6},
            {"setbefall".hashCode(), 7},
            {"setBefall".hashCode(), 8},
            {"setAnimation".hashCode(), 9},
            {"sanimation".hashCode(), 10},
            {"item".hashCode(), 11},
            {"money".hashCode(), 12},
            {"backward".hashCode(), 13},
            {"map".hashCode(), 14},
            {"cserial".hashCode(), 15},
            {"sserial".hashCode(), 16},
            {"scenter".hashCode(), 17},
            {"pcenter".hashCode(), 18},
            {"csprite".hashCode(), 19},
            {"dsprite".hashCode(), 20},
            {"control".hashCode(), 21},
            {"msprite".hashCode(), 22},
            {"aplayer".hashCode(), 23},
            {"sethead".hashCode(), 24},
            {"baplayer".hashCode(), 25},
            {"dplayer".hashCode(), 26},
            {"bdplayer".hashCode(), 27},
            {"splayer".hashCode(), 28},
            {"state".hashCode(), 29},
            {"init".hashCode(), 30},
            {"stage".hashCode(), 31},
            {"scene".hashCode(), 32},
            {"effect".hashCode(), 33},
            {"save".hashCode(), 34},
            {"load".hashCode(), 35},
            {"reset".hashCode(), 36},
            {"shop".hashCode(), 37},
            {"magic".hashCode(), 38},
            {"equip".hashCode(), 39},
            {"playsound".hashCode(), 40},
            {"stopsound".hashCode(), 41},
            {"setwide".hashCode(), 42},
            {"salpha".hashCode(), 43},
            {"setSprite".hashCode(), 44},
            {"setcolor".hashCode(), 45},
            {"uface".hashCode(), 46},
            {"vibra".hashCode(), 47},
            {"ftextwait".hashCode(), 48},
            {"ftextposx".hashCode(), 49},
            {"ftextposy".hashCode(), 50},
            {"ftextmaxline".hashCode(), 51},
            {"ftextmaxwidth".hashCode(), 52},
            {"ftext".hashCode(), 53},
            {"setvar".hashCode(), 54},
            {"msginfo".hashCode(), 55},
            {"sendmsg".hashCode(), 56},
            {"delay".hashCode(), 57},};


    /**
     * Creates the sub-states and UI components and queues the script bootstrap
     */
    public final void loadResources() {
        // Loading is shown for the whole setup and turned off at the end; the sub-states below are
        // created and wired before any switchState can reach them.
        super.engine.setLoading(true);
        clickPending = false;
        conditionChecker = new ConditionChecker(super.engine);
        effectLayer = new EffectLayer(super.engine);
        messageBox = new MessageBox(this);
        states = new Vector();
        super.engine.audio = new AudioManager();
        super.engine.saveManager = new SaveManager();
        super.engine.dataStore = new DataStore();
        super.engine.textBank = new TextBank();
        super.engine.settings = new Settings();

        // Each sub-state gets its engine reference after construction, so this must happen before
        // switchState calls their loadResources.
        super.engine.audio.engine = super.engine;
        super.engine.saveManager.engine = super.engine;
        super.engine.dataStore.engine = super.engine;
        super.engine.textBank.engine = super.engine;
        super.engine.settings.engine = super.engine;
        // The order of these five additions fixes the numeric state ids used by switchState,
        // loadMap, openShop, loadRecord and the stage command; reordering changes what every id
        // means.
        states.addElement(super.engine.settings);
        states.addElement(super.engine.audio);
        states.addElement(super.engine.dataStore);
        states.addElement(super.engine.saveManager);
        states.addElement(super.engine.textBank);

        // A null activeState keeps the first switchState from unloading anything.
        activeState = null;
        // Both queues are emptied so nothing from an earlier session survives a restart, and then
        // "init" is queued; the first update runs it, which calls loadEvents and switches to state
        // 0.
        mainQueue.clear();
        deferredQueue.clear();
        mainQueue.enqueue(new String[]{"init"});
        // GameData is initialised before defaultVolume is read on the next line.
        GameData.init(false, super.engine, -1);
        // The stored default volume is multiplied by 10 before it reaches the session manager.
        super.engine.sessionManager.setVolume(GameData.defaultVolume * 10);
        menuImage = GameData.loadImage("/tmenu.png");
        okImage = GameData.loadImage("/tok.png");
        ceImage = GameData.loadImage("/tce.png");
        barImage = GameData.loadImage("/tbar.png");
        super.engine.setLoading(false);
    }

    /**
     * Stops the session's sound before exiting the MIDlet.
     */
    public final void quit() {
        super.engine.sessionManager.stop();
        Midlet.exit();
    }

    /**
     * Reads /set.prm field by field in a fixed order with no tags, so any new field must be read
     * at its exact position. An exception stops reading there, leaves the remaining fields with
     * their old values and is only printed; property.bin and item.bin are still loaded after it.
     */
    public final void loadData() {
        try {
            GameData.openFile("/set.prm");
            // The outer loop is over i, so the file order is values[1][0], values[2][0],
            // values[3][0], then values[1][1], values[2][1], values[3][1].
            for (int i = 0; i < 2; i++) {
                for (int n = 1; n < 4; n++) {
                    GameData.values[n][i] = GameData.input.readUnsignedByte();
                    System.out.println("value=" + GameData.values[n][i]);
                }
            }
            GameData.attackState = GameData.input.readUnsignedByte();
            System.out.println("ATTACK_STATE=" + GameData.attackState);
            GameData.runAway = GameData.input.readUnsignedByte();
            System.out.println("RUNAWAY=" + GameData.runAway);
            color = GameData.input.readInt();
            System.out.println("color=" + color);
            GameData.heroRunAway = GameData.input.readUnsignedByte();
            System.out.println("HERORUNWAY=" + GameData.heroRunAway);
            // Five strings are always read so the stream stays aligned; only as many as
            // equipment.length are kept.
            for (int n = 0; n < 5; n++) {
                if (n < GameData.equipment.length) {
                    GameData.equipment[n] = GameData.input.readUTF();
                    System.out.println("equi=" + GameData.equipment[n]);
                } else {
                    GameData.input.readUTF();
                }
            }
            GameData.controlName = GameData.input.readUTF();
            System.out.println("CONTROL=" + GameData.controlName);
            GameData.colors[0] = GameData.input.readInt();
            GameData.colors[1] = GameData.input.readInt();
            GameData.colors[2] = GameData.input.readInt();
            GameData.colorC = GameData.input.readInt();
            GameData.colorB = GameData.input.readInt();
            GameData.curColor = GameData.input.readInt();
            System.out.println("COLOR_C=" + GameData.colorC);
            System.out.println("COLOR_B=" + GameData.colorB);
            System.out.println("CurCOLOR=" + GameData.curColor);
            // This byte is read into tempFlag and then replaced at the later aniFlag read; it
            // still has to be consumed to reach heroTitle.
            int tempFlag = GameData.input.readUnsignedByte();

            GameData.heroTitle = GameData.input.readUTF();
            // Two strings are read and discarded to move the stream past them.
            GameData.input.readUTF();
            GameData.input.readUTF();


            GameData.befallRate = GameData.input.readUnsignedByte();
            GameData.befallRange = GameData.input.readUnsignedByte();
            GameData.menuLineHeight = GameData.input.readUnsignedByte();
            GameData.mapX = GameData.input.readShort();
            GameData.mapY = GameData.input.readShort();
            GameData.mapWidth = GameData.input.readShort();
            GameData.mapHeight = GameData.input.readShort();
            GameData.startLevel = GameData.input.readShort();
            GameData.defaultFaceIcon = GameData.input.readUnsignedByte();

            //hero height
            GameData.heroHeight = (byte) GameData.input.readUnsignedByte();
            System.out.println("hero height " + GameData.heroHeight);
            tempFlag = GameData.input.readUnsignedByte();
            // aniFlag is true only when the byte is exactly 1.
            GameData.aniFlag = tempFlag == 1;
            // A value above 0 makes loadEvents load the loading animation that paintLoading draws.
            GameData.loadingFrames = (byte) GameData.input.readUnsignedByte();
            System.out.println("Loading Ani Frame=" + GameData.loadingFrames);
            GameData.useFaceNum = (byte) GameData.input.readUnsignedByte();
            System.out.println("Loading UseFace Num=" + GameData.useFaceNum);
            GameData.doubleHurt = (byte) GameData.input.readUnsignedByte();
            System.out.println("m_DoubleHurt= " + GameData.doubleHurt);


            // 游戏菜单框的颜色
            for (int i = 0; i < GameData.menuColors.length; i++) {
                GameData.menuColors[i] = GameData.input.readInt();
                System.out.println("GameMenuColor " + i + " "
                        + GameData.red(GameData.menuColors[i]) + " "
                        + GameData.green(GameData.menuColors[i]) + " "
                        + GameData.blue(GameData.menuColors[i]));
            }
            // 游戏字体颜色
            GameData.menuTextColor = GameData.input.readInt();
            System.out.println("m_GameMenuTextColor "
                    + GameData.red(GameData.menuTextColor) + " "
                    + GameData.green(GameData.menuTextColor) + " "
                    + GameData.blue(GameData.menuTextColor));
            // 关卡属性
            for (int i = 0; i < GameData.levelProperty.length; i++) {
                // The log prints every fourth index together with the next three, treating the
                // table as rows of four bytes.
                GameData.levelProperty[i] = GameData.input.readUnsignedByte();
                if (i % 4 == 0) {
                    System.out.println("m_LevelProperty[" + (i / 4) + "]="
                            + GameData.levelProperty[i] + " "
                            + GameData.levelProperty[i + 1] + " "
                            + GameData.levelProperty[i + 2] + " "
                            + GameData.levelProperty[i + 3]);
                }
            }
            // 滑块箭头颜色
            GameData.slideArrowColor = GameData.input.readInt();
            System.out.println("m_SlideArrowColor "
                    + GameData.red(GameData.slideArrowColor) + " "
                    + GameData.green(GameData.slideArrowColor) + " "
                    + GameData.blue(GameData.slideArrowColor));
            // 滑块背景矩形框颜色
            GameData.slideBackColor = GameData.input.readInt();
            System.out.println("m_SlideBackColor "
                    + GameData.red(GameData.slideBackColor) + " "
                    + GameData.green(GameData.slideBackColor) + " "
                    + GameData.blue(GameData.slideBackColor));
            //滑块矩形框颜色
            GameData.slideRectColor = GameData.input.readInt();
            System.out.println("m_SlideRectColor "
                    + GameData.red(GameData.slideRectColor) + " "
                    + GameData.green(GameData.slideRectColor) + " "
                    + GameData.blue(GameData.slideRectColor));
            // 瓦片大小
            GameData.tileSize = GameData.input.readUnsignedByte();
            // tileSize2 starts equal to tileSize; addSprite uses it as sprite grid width and
            // pcenter as the horizontal centring offset.
            GameData.tileSize2 = GameData.tileSize;
            System.out.println("Map Tile_Size=" + GameData.tileSize);
            // 关卡控制
            GameData.levelCtrl = GameData.input.readUnsignedByte();
            System.out.println("m_LevelCtrl=" + GameData.levelCtrl);

            // A count byte is followed by that many four-byte records; the file order is level,
            // type, item, sprite but each is stored as {item, type, level, sprite}. In the log a
            // type of 0 is printed as magic and any other as an item.
            int iNum = GameData.input.readUnsignedByte();
            GameData.levelTable.removeAllElements();
            for (int i = 0; i < iNum; i++) {
                // 等级 类别 物品ID 精灵ID
                int iLevel = GameData.input.readUnsignedByte();
                byte iType = GameData.input.readByte();
                int itemID = GameData.input.readUnsignedByte();
                int spriteID = GameData.input.readUnsignedByte();
                int[] levels = new int[4];
                levels[0] = itemID;
                levels[1] = iType;
                levels[2] = iLevel;
                levels[3] = spriteID;
                GameData.levelTable.addElement(levels);
                System.out.println("等级:" + iLevel
                        + "类型:" + (iType == 0 ? " 魔法" : " 道具") + " 物品ID="
                        + itemID + " 精灵ID=" + spriteID);
            }

            // 文字信息
            GameData.textInfo = new String[18];
            // Exactly 18 strings are read, replacing textInfo with a new array.
            for (int i = 0; i < GameData.textInfo.length; i++) {
                GameData.textInfo[i] = GameData.input.readUTF();
                System.out.println("m_TextInfo[" + i + "]:"
                        + GameData.textInfo[i]);
            }
            // 装备数目
            GameData.maxEquip = GameData.input.readUnsignedByte();
            System.out.println("MAX_EQUIP:" + GameData.maxEquip);

            GameData.enableMsg = GameData.input.readBoolean();
            System.out.println("EnableMsg:" + GameData.enableMsg);

            // 覆盖默认一些位置信息
            short fData;
            // The four shorts are maxWidth, maxLine, posX and posY; each replaces its default only
            // when greater than 0, so 0 or a negative value keeps the default.
            if ((fData = GameData.input.readShort()) > 0)
                GameData.textMaxWidth = fData;
            if ((fData = GameData.input.readShort()) > 0)
                GameData.textMaxLine = fData;
            if ((fData = GameData.input.readShort()) > 0)
                GameData.textPosX = fData;
            if ((fData = GameData.input.readShort()) > 0)
                GameData.textPosY = fData;
            System.out.println("m_fTextMaxWidth:" + GameData.textMaxWidth);
            System.out.println("m_fTextMaxLine:" + GameData.textMaxLine);
            System.out.println("m_fTextPosX:" + GameData.textPosX);
            System.out.println("m_fTextPosY:" + GameData.textPosY);

            GameData.fightMenuX = GameData.input.readShort();
            GameData.fightMenuY = GameData.input.readShort();
            System.out.println("m_FightMenuX:" + GameData.fightMenuX);
            System.out.println("m_FightMenuY:" + GameData.fightMenuY);

            GameData.nokiaAlpha = GameData.input.readUnsignedByte();
            System.out.println("m_NokiaAlpha:" + GameData.nokiaAlpha);

            GameData.closeAlpha = GameData.input.readUnsignedByte();
            System.out.println("m_CloseAlpha:" + GameData.closeAlpha);

            GameData.showFightMenu = GameData.input.readUnsignedByte();
            System.out.println("m_ShowFightMenu:" + GameData.showFightMenu);

            GameData.qqGameCenter = GameData.input.readUnsignedByte();
            System.out.println("m_QQGameCenter:" + GameData.qqGameCenter);

            // Any non-zero byte turns this on.
            GameData.drawInfoBoxTop = GameData.input.readUnsignedByte() > 0;
            System.out.println("m_bDrawInfoBoxTop:" + GameData.drawInfoBoxTop);
        } catch (Exception ex) {
            System.out.println("err:" + ex);
            ex.printStackTrace();
        }

        // These two loads sit outside the try, so an exception here goes to the caller. Setting
        // input to null after each read drops the stream before the next file is opened.
        GameData.openFile("/property.bin");
        DisplayLock.loadProperty(GameData.input);
        GameData.input = null;
        System.gc();
        GameData.openFile("/item.bin");
        DisplayLock.loadItems(GameData.input);
        GameData.input = null;
        System.gc();
        GameData.flush(false);

    }


    /**
     * Runs for the script's init command. It registers sprite sheets and controllers under names
     * that csprite, control, setAnimation and ftext later look up, loads optional animations and
     * event data, then switches to state 0.
     */
    private void loadEvents() {
        super.engine.setLoading(true);
        try {
            DisplayLock.registerSprite("1*1*1", new SpriteSheet("1*1*1"));
            DisplayLock.registerSprite("4*1*1", new SpriteSheet("4*1*1"));
            DisplayLock.registerSprite("4*2*2", new SpriteSheet("4*2*2"));
            DisplayLock.registerSprite("still", new Controller(this));
            DisplayLock.registerSprite("manual", new ManualController(this));
            DisplayLock.registerSprite("1*2*2", new SpriteSheet("1*2*2"));
            DisplayLock.registerSprite("4*2*3", new SpriteSheet("4*2*3"));
            DisplayLock.registerSprite("4*2*4", new SpriteSheet("4*2*4"));
            DisplayLock.registerSprite("auto", new AutoController(this));
            DisplayLock.registerSprite("serial", new SerialController(this));

            // The loading and face animations are loaded only when their counts from set.prm are
            // above 0; without them aniFrames stays null and paintLoading draws nothing.
            if (GameData.loadingFrames > 0) {
                DisplayLock.loadFrames("system_18", GameData.loadingFrames);
                GameData.aniFrames = DisplayLock.getResource("system_18");
            }
            if (GameData.useFaceNum > 0) {
                DisplayLock.loadFrames("system_19", GameData.useFaceNum);
                GameData.faceFrames = DisplayLock.getResource("system_19");
            }

            GameData.openFile("/event.bin");
            DisplayLock.loadEvents(GameData.input);
            GameData.input = null;
            System.gc();

            DisplayLock.loadGrid("system_10", 12, 12);
            DisplayLock.loadGrid("system_11", 7, 11);
            DisplayLock.loadFrames("system_12", 4);
            DisplayLock.loadImageSet("system_14");
            DisplayLock.loadImageSet("system_15");
            DisplayLock.loadFrames("system_16", 3);
            DisplayLock.loadImageSet("system_1");
            DisplayLock.loadImageSet("system_8");
            DisplayLock.loadImageSet("system_9");
            DisplayLock.loadFrames("system_5", 11);

            // Loading is turned off before switchState, which sets it again for states other than
            // 1 and 2.
            super.engine.setLoading(false);


            switchState(0);
        } catch (Exception e) {
            System.out.println("cmdInitialize " + e);
        }
    }

    /**
     * Queues commands; with isDeferred the commands already queued run after the new ones.
     */
    public final boolean enqueue(Object[] commands, boolean isDeferred) {
        if (commands == null || commands.length < 1) {
            return false;
        } else {
            Object[] from = commands;
            // a single command is wrapped so that it is walked like a list of commands
            if (from instanceof String[]) {
                wrappedArgs[0] = from;
                from = wrappedArgs;
            }
            Object[] saved = null;

            // For a deferred enqueue everything still queued is drained into saved and put back
            // after the new commands. Example: queue [A, B] and enqueue([X], true) gives [X, A,
            // B]; with false it gives [A, B, X].
            if (isDeferred && mainQueue.count > 0) {
                saved = new Object[mainQueue.count];
                for (int i = 0; i < saved.length; i++) {
                    saved[i] = mainQueue.next();
                }
            }

            for (int i = 0; i < from.length; i++) {
                String[] command = (String[]) from[i];
                // A scene command always gets an effect 0 command queued just before it, and fight
                // gets effect 2, so scripts need not ask for these transitions.
                if (command[0].equals("scene")) {
                    mainQueue.enqueue(new String[]{"effect", String.valueOf(0)});
                }
                if (command[0].equals("fight")) {
                    mainQueue.enqueue(new String[]{"effect", String.valueOf(2)});
                }
                mainQueue.enqueue(command);
            }

            if (saved != null) {
                for (int i = 0; i < saved.length; i++) {
                    mainQueue.enqueue((String[]) saved[i]);
                }
            }

            return true;
        }
    }

    /**
     * Runs queued commands in order until the queue is empty or a command returns false from
     * runCommand; what remains runs on a later update.
     */
    private void runScript() {
        // While waiting, each call only checks the message box and returns, so no command runs in
        // that frame.
        if (waiting) {
            if (!messageBox.blocking || messageBox.isFinished()) {
                waiting = false;
            }
            return;
        }

        while (true) {
            if (mainQueue.count >= 1) {
                String[] command = (String[]) mainQueue.next();
                // When the condition holds, the "if" falls through and is looked up in
                // commandTable, finds no entry and is skipped; the block then runs and its "end"
                // is skipped as a no-op.
                if (command[0].equals("if")) {
                    int level = 1;
                    // Example of the skip: with "if A / if B / say / end / end" and A false, level
                    // goes 1, 2 at the inner if, 1 at the first end, 0 at the second, and the loop
                    // resumes after the outer end.
                    if (!conditionChecker.check(command[1])) {
                        // skip to the matching "end", counting nested "if" blocks
                        do {
                            command = (String[]) mainQueue.next();
                            if (command[0].equals("if")) {
                                level++;
                            }
                            if (command[0].equals("end")) {
                                level--;
                            }
                        } while (command != null && level != 0);
                        continue;
                    }
                }

                // An "end" reached normally does nothing.
                if (!command[0].equals("end")) {
                    commandHandled = true;
                    int mappedCommand = -1;
                    int commandHash = command[0].hashCode();

                    // Linear search by hash of the command name; only the hash is compared, and
                    // the first matching row wins.
                    for (int i = 0; i < commandTable.length; i++) {
                        if (commandHash == commandTable[i][0]) {
                            mappedCommand = commandTable[i][1];
                            break;
                        }
                    }

                    boolean shouldPause = true;

                    // A name with no table entry is skipped without stopping the loop, though
                    // commandHandled is still set.
                    if (mappedCommand != -1) {
                        // runCommand returns true to keep running, so shouldPause is its negation;
                        // a pause returns at once and leaves the rest queued.
                        shouldPause = !runCommand(mappedCommand, command);

                        if (shouldPause) {
                            return;
                        }
                    }

                    continue;
                }

                continue;
            }

            return;
        }
    }


    /**
     * Finds the first party member with targetId and writes value, cast to short, into its first
     * skill slot that holds 0. Nothing changes if the member is absent or every slot is non-zero.
     */
    public final void addSkill(int targetId, int value) {
        for (int i = 0; i < party.size(); i++) {
            CharacterData profile = (CharacterData) party.elementAt(i);
            if (profile.id == targetId) {
                for (int slot = 0; slot < profile.skills.length; slot++) {
                    if (profile.skills[slot] == 0) {
                        profile.skills[slot] = (short) value;
                        break;
                    }
                }

                return;
            }
        }

    }

    /**
     * Handles the fight command: [fight, mapX, mapY, mapId, count, id1 .. idcount]. Party members
     * are placed with fightState reset, then count further characters are built from the listed
     * ids, the script waits 14 frames, and state 3 starts.
     */
    private void loadMap(String[] mapArgs) {
        this.mapX = Integer.parseInt(mapArgs[1]);
        this.mapY = Integer.parseInt(mapArgs[2]);
        // The file index is the absolute map id, while saveManager.mapId keeps the id with its
        // sign.
        GameData.openIndexedFile("/mapdata", Math.abs(Integer.parseInt(mapArgs[3])));
        super.engine.saveManager.mapId = Integer.parseInt(mapArgs[3]);
        // The current scene's tile map is passed along before saveManager reads the map file.
        super.engine.saveManager.mapData = super.engine.textBank.tileMap;
        super.engine.saveManager.load(GameData.input);
        GameData.input = null;

        for (int i = 0; i < party.size(); i++) {
            CharacterData data = (CharacterData) party.elementAt(i);
            data.fightState = 0;
            super.engine.saveManager.placeCharacter(data);
        }

        int memberCount = Integer.parseInt(mapArgs[4]);

        for (int i = 0; i < memberCount; i++) {
            // These characters are created with the second constructor argument true, whereas
            // party recruits use false.
            super.engine.saveManager.placeCharacter(new CharacterData(Integer.parseInt(mapArgs[i + 5]), true));
        }

        // Holds the script for 14 updates.
        this.delayFrames = 14;
        switchState(3);
    }

    /**
     * shop command: parts[1] of 0 opens the shop, refilling shopItems from the item ids in
     * parts[2] onward with mode 2 set on each; any other value closes it and leaves the list as it
     * was. Both cases switch to state 2.
     */
    private void openShop(String[] parts) {
        if (Integer.parseInt(parts[1]) == 0) {
            DataStore.shopOpen = true;
            super.engine.dataStore.shopItems.removeAllElements();

            for (int i = 2; i < parts.length; i++) {
                ItemData itemData = DisplayLock.getItem(Integer.parseInt(parts[i]));
                itemData.mode = 2;
                super.engine.dataStore.shopItems.addElement(itemData);
            }
        } else {
            DataStore.shopOpen = false;
        }

        switchState(2);
    }

    /**
     * For each party member: hp >= 0 sets attribute 3 to hp, and hp == -1 copies it from attribute
     * (2, 3). mp works the same way with attribute 5 and (4, 3). Values below -1 leave the
     * attribute untouched.
     */
    private void setPartyHpMp(int hp, int mp) {
        for (int i = 0; i < party.size(); i++) {
            CharacterData actor = (CharacterData) party.elementAt(i);
            // Example: state 0 -1 sets every member's attribute 3 to 0 and marks them not dead,
            // then sets attribute 5 from attribute (4, 3).
            if (hp >= 0) {
                actor.setAttribute(3, 0, hp, true);
                if (hp >= 0) {
                    actor.dead = false;
                } else {
                    actor.dead = true;
                }
            }

            if (hp == -1) {
                actor.setAttribute(3, 0, actor.getAttribute(2, 3), true);
                actor.dead = false;
            }

            if (mp >= 0) {
                actor.setAttribute(5, 0, mp, true);
            }

            if (mp == -1) {
                actor.setAttribute(5, 0, actor.getAttribute(4, 3), true);
            }
        }

    }

    /**
     * Effects 0 and 1 are centred on the hero's tile in screen pixels: viewX + tileX * size + size
     * / 2. With size 16, viewX -32 and tileX 5 the x is -32 + 80 + 8 = 56. Without a scene or hero
     * sprite they do not start.
     */
    private void startEffect(int effect) {
        if (effect == 0 || effect == 1) {
            SceneSprite heroSprite = null;
            if (super.engine.textBank != null) {
                heroSprite = super.engine.textBank.getSprite(0);
            }

            if (heroSprite != null) {
                int size = GameData.tileSize;
                this.effectLayer.start(effect, super.engine.textBank.viewX + heroSprite.tileX * size + size / 2, super.engine.textBank.viewY + heroSprite.tileY * size + size / 2);
            }
        }

        // Effects 2, 3 and 6 start at the origin and 4 at (28, 0); any other number starts nothing
        // here.
        if (effect == 2 || effect == 3) {
            this.effectLayer.start(effect, 0, 0);
        }

        if (effect == 4) {
            this.effectLayer.start(effect, 28, 0);
        }

        if (effect == 6) {
            this.effectLayer.start(effect, 0, 0);
        }

    }

    /**
     * Loads scene file sceneId into the scene state and queues its start script ahead of whatever
     * is still queued, so the scene's own commands run first.
     */
    private void loadSceneAt(int sceneId, int mapX, int mapY, int direction) {
        try {
            super.engine.setLoading(true);

            GameData.openIndexedFile("/scene", sceneId);
            System.out.println("load sene " + sceneId + " " + mapX + " " + mapY + " " + direction);
            super.engine.textBank.loadScene(GameData.input, sceneId, mapX, mapY, direction);
            this.blackedOut = false;

            if (super.engine.textBank.startScript != null) {
                this.enqueue(super.engine.textBank.startScript, true);
            }

            GameData.input = null;
            // Key state is cleared so a key held during loading does not act in the new scene.
            Bank.clear();
            System.gc();
            Thread.yield();
            super.engine.setLoading(false);
        } catch (Exception e) {
            System.out.println("cmdSetScene:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Unloads the active state, then loads states[state] and makes it active; the finally block
     * always clears switching and the loading flag.
     */
    public final void switchState(int state) {
        this.switching = true;

        try {
            this.currentState = state;
            // lastState still holds the state being left here. The loading screen is skipped when
            // entering or leaving states 1 or 2; for example 4 to 2 shows none, 4 to 3 shows it.
            if (this.currentState != 1 && this.currentState != 2 && this.lastState != 1 && this.lastState != 2) {
                super.engine.setLoading(true);
            }


            // A 30 ms pause is taken before the old state is unloaded.
            Thread.sleep(30L);
            // Nothing is unloaded on the first switch, when lastState is -1 or activeState is
            // null.
            if (lastState != -1 && activeState != null) {
                activeState.unload();
            }

            // A battle entered from the map fades in; lastState still names the state left.
            if (this.lastState == 4 && state == 3) {
                this.startEffect(3);
            }

            // lastState is updated before the new state is looked up and loaded.
            lastState = state;
            activeState = (GameState) states.elementAt(state);
            if (activeState != null) {
                activeState.loadResources();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so update, input and paint resume.
            this.switching = false;
            super.engine.setLoading(false);
        }
    }

    /**
     * Fields are [name, id, name, x, y, direction, frame, layer, flags, sheet, tag suffix,
     * controller, queueSlot, property, scriptSlot, optional height]. A slot of -1, or an empty
     * slot, gives null. queueSlot must hold a CommandQueue (from cserial) and scriptSlot an
     * Object[] (from cevent), otherwise the cast fails and the sprite is not added.
     */
    private void addSprite(String[] params) {
        try {
            int spriteId = Integer.parseInt(params[1]);
            String name = params[2];
            int sceneX = Integer.parseInt(params[3]);
            int sceneY = Integer.parseInt(params[4]);
            byte direction = (byte) Integer.parseInt(params[5]);
            byte frame = (byte) Integer.parseInt(params[6]);
            byte layer = (byte) Integer.parseInt(params[7]);
            byte flags = (byte) Integer.parseInt(params[8]);
            SpriteSheet sheet = DisplayLock.getSheet(params[9]);
            String spriteTag = "sprite_" + params[10];
            Controller controller = DisplayLock.getController(params[11]);
            CommandQueue queue;
            // Slot index -1 means no queue; an empty slot also gives null.
            if (Integer.parseInt(params[12]) != -1 && this.serialSlots[Integer.parseInt(params[12])] != null) {
                queue = (CommandQueue) this.serialSlots[Integer.parseInt(params[12])];
            } else {
                queue = null;
            }

            byte initialProperty = (byte) Integer.parseInt(params[13]);
            Object[] eventScript;
            if (Integer.parseInt(params[14]) != -1 && this.serialSlots[Integer.parseInt(params[14])] != null) {
                eventScript = (Object[]) this.serialSlots[Integer.parseInt(params[14])];
            } else {
                eventScript = null;
            }

            // Height defaults to 24 and is taken from a 16th field when one is present and
            // non-null.
            byte spriteHeight = 24;

            System.out.println("csprite len=" + params.length);
            if (params.length == 16 && params[15] != null) {
                spriteHeight = (byte) Integer.parseInt(params[15]);
            }

            // The tag is recorded in the scene's spriteNames and a frame grid is loaded under it,
            // sized tileSize2 wide by the sprite height.
            super.engine.textBank.spriteNames.addElement(spriteTag);
            DisplayLock.loadGrid(spriteTag, GameData.tileSize2, spriteHeight);
            SceneSprite sprite = new SceneSprite(spriteId, name, sceneX, sceneY, direction, frame, layer, flags, sheet, spriteTag, controller, queue, initialProperty, eventScript, spriteHeight);
            // The sprite gets the scene's collision data and size before it is added.
            sprite.setMap(super.engine.textBank.collision, super.engine.textBank.columns, super.engine.textBank.rows);
            super.engine.textBank.addSprite(sprite);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * 显示对话框
     */
    public final void say(int speakerType, String text, String effectName, boolean surroundInfo) {
        // Uses the face icon read from /set.prm.
        this.sayWithFace(speakerType, text, effectName, surroundInfo, GameData.defaultFaceIcon);
    }

    /**
     * 显示对话框
     */
    private void sayWithFace(int speakerType, String text, String effectName, boolean surroundInfo, int faceIcon) {
        // A speaker name is passed only for a non-negative speakerType with a sprite; -2 also
        // turns off the flag sent as the sixth argument to messageBox.show.
        SceneSprite sprite = super.engine.textBank.getSprite(speakerType);
        String speakerName = (sprite != null && speakerType >= 0) ? sprite.name : null;
        messageBox.show(speakerName, speakerType, text, effectName, surroundInfo, speakerType != -2, faceIcon);
        // update overwrites this on its next frame from useFaceCount.
        this.textShowing = true;
    }

    /**
     * Builds one save record and stores it in slot 1 to 3 of the "record" store. It refuses when
     * saving is disabled in the scene and allowCutscene is false, or when the hero stands on a
     * listed no-save tile.
     */
    public final boolean saveRecord(int slot, boolean allowCutscene) {
        SceneSprite hero = super.engine.textBank.getSprite(0);
        if (super.engine.textBank.saveEnabled || allowCutscene) {
            // noSaveTiles is a flat list of x, y pairs: {3, 4, 10, 2} blocks tiles (3, 4) and (10,
            // 2).
            for (int i = 0; i < super.engine.textBank.noSaveTiles.length / 2; i++) {
                if (hero.tileX == super.engine.textBank.noSaveTiles[i * 2] && hero.tileY == super.engine.textBank.noSaveTiles[i * 2 + 1]) {
                    return false;
                }
            }

            ByteArrayOutputStream outCache = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outCache);

            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("record", true);

                // The write order below is the record format; loadRecord reads the same fields in
                // the same order, and the volume and sound bytes at the end are not read back
                // there.
                int index;
                for (index = 0; index < GameData.colors.length; index++) {
                    out.writeInt(GameData.colors[index]);
                }

                out.writeInt(this.party.size());

                for (index = 0; index < this.party.size(); index++) {
                    CharacterData characterData = (CharacterData) this.party.elementAt(index);
                    out.writeInt(characterData.id);
                    characterData.save(out);
                }

                out.writeInt(this.reserve.size());

                for (index = 0; index < this.reserve.size(); index++) {
                    CharacterData characterData = (CharacterData) this.reserve.elementAt(index);
                    out.writeInt(characterData.id);
                    characterData.save(out);
                }

                DisplayLock.saveProperty(out);
                DisplayLock.saveItems(out);
                out.writeInt(this.gold);
                out.writeUTF(GameData.controlName);
                out.writeUTF(this.spriteName);
                // spriteType, befallRate, befallRange, volume and sound are each written as one
                // byte.
                out.writeByte(this.spriteType);
                out.writeInt(super.engine.textBank.sceneId);
                out.writeInt(hero.tileX);
                out.writeInt(hero.tileY);
                out.writeInt(hero.direction);
                out.writeInt(super.engine.textBank.counter);
                out.writeInt(GameData.savedState);
                out.writeByte(GameData.befallRate);
                out.writeByte(GameData.befallRange);
                out.writeByte(super.engine.sessionManager.volume);
                out.writeByte(super.engine.sessionManager.sound);

                // A store with more than two records is taken to hold all three slots and the slot
                // is overwritten. Otherwise records 1 to 3 are added in turn, the data at the
                // requested slot and a 4-byte zero record elsewhere; for slot 2 in a new store
                // that gives zeros, data, zeros.
                if (store.getNumRecords() > 2) {
                    store.setRecord(slot, outCache.toByteArray(), 0, outCache.toByteArray().length);
                } else {
                    for (index = 1; index < 4; index++) {
                        if (index == slot) {
                            store.addRecord(outCache.toByteArray(), 0, outCache.toByteArray().length);
                        } else {
                            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                        }
                    }
                }

                outCache.close();
                store.closeRecordStore();
            } catch (Exception e) {
                // Nothing was saved: the store is closed again and the caller shows the refusal.
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }

                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads save slot index back into GameData, party, reserve, items and gold, then loads the
     * saved scene at the saved position and switches to state 4. Opening does not create the
     * store, so a missing store fails and returns false.
     */
    public final boolean loadRecord(int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream inCache = new ByteArrayInputStream(store.getRecord(index));
            DataInputStream in = new DataInputStream(inCache);

            int count;
            int i;
            for (i = 0; i < GameData.colors.length; i++) {
                GameData.colors[i] = in.readInt();
            }

            // A list is replaced only when the saved count is above 0; a saved empty party or
            // reserve leaves the current list as it is.
            if ((count = in.readInt()) > 0) {
                System.gc();
                this.party.removeAllElements();

                for (i = 0; i < count; i++) {
                    CharacterData p = new CharacterData(in.readInt(), false);
                    p.load(in);
                    this.party.addElement(p);
                }
            }

            if ((count = in.readInt()) > 0) {
                System.gc();
                this.reserve.removeAllElements();

                for (i = 0; i < count; i++) {
                    CharacterData p = new CharacterData(in.readInt(), false);
                    p.load(in);
                    this.reserve.addElement(p);
                }
            }

            DisplayLock.readProperty(in);
            DisplayLock.readItems(in);
            this.gold = in.readInt();
            GameData.controlName = in.readUTF();
            this.spriteName = in.readUTF();
            this.spriteType = in.readByte();
            int scene = in.readInt();
            int mapX = in.readInt();
            int mapY = in.readInt();
            int direction = in.readInt();
            int counter = in.readInt();
            GameData.savedState = in.readInt();
            GameData.befallRate = in.readByte();
            GameData.befallRange = in.readByte();
            inCache.close();
            store.closeRecordStore();
            System.gc();
            // Loading the scene and switching state happen before counter is set, so the saved
            // counter is the value the scene keeps.
            this.loadSceneAt(scene, mapX, mapY, direction);
            System.gc();
            this.switchState(4);
            super.engine.textBank.counter = counter;
            return true;
        } catch (Exception e) {
            // On any failure counter becomes 0 and false is returned. Fields read before the
            // failure stay overwritten. The store is closed again (a short slot fails mid-read).
            super.engine.textBank.counter = 0;
            System.out.println("load game=" + e);
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

            return false;
        }
    }

    /**
     * Only the first call between two script runs takes effect; if the sprite is missing or has no
     * modes the latch is released and a later call may try again.
     */
    public final void setSpriteMode(int id, int mode) {
        if (!this.spriteModeSet) {
            this.spriteModeSet = true;
            SceneSprite sprite;
            if ((sprite = super.engine.textBank.getSprite(id)) == null || sprite.modes == null || sprite.modes.length <= 0) {
                this.spriteModeSet = false;
            } else {
                sprite.setMode((byte) mode);
            }
        }
    }

    public final void pauseScene() {
        super.engine.textBank.pause();
    }

    /**
     * Queues the script found for event and param at the end of the queue and runs the queue at
     * once, bypassing the delay and text checks in update. Returns true when any command other
     * than "end" was dispatched, which can include commands already queued.
     */
    public final boolean triggerEvent(int event, int param) {
        this.enqueue(super.engine.textBank.findScript(event, param), false);
        this.commandHandled = false;
        this.runScript();
        return this.commandHandled;
    }

    public final void resumeScene() {
        super.engine.textBank.resume();
    }

    /**
     * Order per frame: clamp gold, recompute text flag, count down delay, run the script, apply
     * blackout, update shake, update the active state, then the effect layer and message box.
     */
    public final void update() {
        if (this.gold > 99999) {
            this.gold = 99999;
        }

        if (this.gold < 0) {
            this.gold = 0;
        }

        this.textShowing = this.useFaceCount > 0;
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }

        // With delayFrames 3 the updates bring it to 2, 1 and 0, so the script runs on the third
        // update.
        if (!this.textShowing && 0 == this.delayFrames && this.mainQueue.count > 0) {
            this.spriteModeSet = false;
            this.runScript();
        }

        // blackedOut records what was last applied, so visibility is switched only on a change of
        // blackoutLevel between zero and non-zero.
        if (this.blackoutLevel > 0 && !this.blackedOut) {
            super.engine.textBank.setVisible(false);
            this.blackedOut = true;
        }

        if (this.blackoutLevel == 0 && this.blackedOut) {
            super.engine.textBank.setVisible(true);
            this.blackedOut = false;
        }

        if (this.shaking) {
            this.shakeX = GameData.jitter(4);
            this.shakeY = GameData.jitter(4);
        }

        if (this.lastState != -1 && !this.switching) {
            if (activeState != null) {
                activeState.update();
            }
        }
        effectLayer.update();
        messageBox.update();
    }

    /**
     * Records the released key in Bank with true (pressed uses false) and forwards the raw code to
     * the active state.
     */
    public final void keyReleased(int keyCode) {
        if (!this.shaking) {
            Bank.setKey(true, toKeyCode(keyCode));
            if (this.lastState != -1 && !this.switching) {
                if (activeState != null) {
                    activeState.keyReleased(keyCode);
                }
            }
        }

    }

    /**
     * Same path as keyReleased, with false passed to Bank.setKey.
     */
    public final void keyPressed(int keyCode) {
        if (!this.shaking) {
            Bank.setKey(false, toKeyCode(keyCode));
            if (this.lastState != -1 && !this.switching) {
                if (activeState != null) {
                    activeState.keyPressed(keyCode);
                }
            }
        }

    }

    /**
     * Turns touches into key events: the back area gives -7, the ok area -6, and hit areas 0 to 3
     * give KEY_NUM4, KEY_NUM6, KEY_NUM2 and KEY_NUM8. Each of these is sent only as a release and
     * sets clickPending so the matching pointerReleased is swallowed.
     */
    public final void pointerPressed(int x, int y) {
        if (!this.shaking) {
            if (GameData.inBackRect(x, y)) {
                this.clickPending = true;
                Bank.setKey(true, -7);
                this.keyReleased(-7);
                return;
            }

            if (GameData.inOkRect(x, y)) {
                this.clickPending = true;
                Bank.setKey(true, -6);
                this.keyReleased(-6);
                return;
            }

            int point = GameData.hitIndex(x, y);
            System.out.println("point key=" + point);
            // A hit index other than -1 and 0 to 3 sets clickPending yet still forwards the press
            // to the active state.
            if (point != -1) {
                this.clickPending = true;
                if (point == 0) {
                    this.keyReleased(Canvas.KEY_NUM4);
                    return;
                }

                if (point == 1) {
                    this.keyReleased(Canvas.KEY_NUM6);
                    return;
                }

                if (point == 2) {
                    this.keyReleased(Canvas.KEY_NUM2);
                    return;
                }

                if (point == 3) {
                    this.keyReleased(Canvas.KEY_NUM8);
                    return;
                }
            }

            // Touches outside every area reach the active state unchanged.
            if (this.lastState != -1 && !this.switching) {
                if (activeState != null) {
                    activeState.pointerPressed(x, y);
                }
            }
        }

    }

    /**
     * A release following a touch that was turned into a key clears all key state and goes no
     * further.
     */
    public final void pointerReleased(int x, int y) {
        if (!this.shaking) {
            if (this.clickPending) {
                this.clickPending = false;
                Bank.clear();
                return;
            }

            if (this.lastState != -1 && !this.switching) {
                if (activeState != null) {
                    activeState.pointerReleased(x, y);
                }
            }
        }

    }

    public final void hideMenu() {
        Bank.clear();
    }

    /**
     * Marks the scene state as interrupted, when it exists, and clears key state.
     */
    public final void leaveScene() {
        if (super.engine.textBank != null) {
            super.engine.textBank.interrupted = true;
        }

        Bank.clear();
    }

    /**
     * Draws within a fixed 240 by 299 clip. The shake offset moves only the active state;
     * translating by minus the current translation returns it to zero, so the effect layer and
     * message box are drawn without shake.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 299);
        if (this.shaking) {
            g.translate(this.shakeX, this.shakeY);
        }

        if (this.lastState != -1 && !this.switching) {
            if (activeState != null) {
                activeState.paint(g);
            }
        }

        if (this.shaking) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

        this.effectLayer.paint(g);
        this.messageBox.paint(g);
    }

    /**
     * Returns true after drawing the loading screen: black fill, the loading text and a frame of
     * the animation to its left. Returns false when no loading animation was loaded.
     */
    public final boolean paintLoading(Graphics g) {
        g.setClip(0, 0, 240, 299);
        if (GameData.aniFrames != null) {
            String loadText = "读取中";
            // Centres the text: a width of 48 gives xPos (240 - 48) / 2 = 96, text at x 100 and
            // the animation ending at x 96.
            int xPos = (240 - GameData.stringWidth(loadText)) / 2;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 299);
            g.setColor(255, 255, 255);
            g.drawString(loadText, xPos + 4, 145, Graphics.TOP | Graphics.LEFT);
            // aniFrames is set only when loadingFrames is above 0, so the modulo has a non-zero
            // divisor.
            GameData.aniFrames.draw(g, this.animFrame % GameData.loadingFrames, xPos - GameData.aniFrames.getWidth(), 153 - GameData.aniFrames.getHeight() / 2);
            ++this.animFrame;
            if (this.animFrame > 127) {
                this.animFrame = 0;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * run a single parsed command
     */
    private boolean runCommand(int command, String[] arg) {
        // Returns true to let runScript go on to the next command and false to stop until a later
        // update; arg[0] is the command name, and missing or non-numeric arguments throw out of
        // runScript.
        String tempString = null;
        switch (command) {
            // say: arg[1] is the speaker sprite id, arg[2] the text; stops the run.
            case 0:
                this.say(Integer.parseInt(arg[1]), arg[2], null, false);
                System.out.println("say:" + arg[1] + " " + arg[2]);
                return false;
            case 1:
                // choose: like say, with arg[3] passed to the message box as its effect name.
                this.say(Integer.parseInt(arg[1]), arg[2], arg[3], false);
                return false;
            case 2:
                // info: one argument shows the text with no speaker and the default face; two add
                // face arg[2] with speaker -2; three use -1 when arg[3] is 1, else -2. More
                // arguments show nothing but still stop the run.
                if (arg.length <= 2) {
                    this.say(-1, arg[1], null, true);
                } else if (arg.length <= 3) {
                    this.sayWithFace(-2, arg[1], null, true, Integer.parseInt(arg[2]));
                } else if (arg.length <= 4) {
                    this.sayWithFace(Integer.parseInt(arg[3]) == 1 ? -1 : -2, arg[1], null, true, Integer.parseInt(arg[2]));
                }

                return false;
            case 3:
                this.loadMap(arg);
                return false;
            case 4:
                int targetEvent = Integer.parseInt(arg[1]);
                // Event 0 clears party and reserve before its script is queued.
                if (targetEvent == 0) {
                    this.party.removeAllElements();
                    this.reserve.removeAllElements();
                }

                // The triggered script goes ahead of what is left, and returning true lets its
                // first command run in the same pass.
                this.enqueue(DisplayLock.getScript(targetEvent), true);
                System.out.println("trigger=" + targetEvent);
                return true;
            case 5:
                // cevent: splits arg[2] on '/' and ',' into an Object[] in slot arg[1], for
                // csprite's script field; slots run 0 to 9.
                this.serialSlots[Integer.parseInt(arg[1])] = GameData.split(arg[2], '/', ',');
                return true;
            case 6:
                // halt: drops every queued command and stops the run.
                this.mainQueue.clear();
                return false;
            case 7:
            case 8:
                // setbefall and setBefall are the same command.
                GameData.befallRate = Integer.parseInt(arg[1]);
                GameData.befallRange = Integer.parseInt(arg[2]);
                return true;
            case 9:
            case 10:
                // controlName changes even when no sheet has that name; the hero's sheet changes
                // only when one is found.
                GameData.controlName = arg[1];
                SpriteSheet pattern;
                if ((pattern = DisplayLock.getSheet(GameData.controlName)) != null) {
                    super.engine.textBank.getSprite(0).setSheet(pattern);
                }

                return true;
            case 11:
                DisplayLock.addItem(Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
                return true;
            case 12:
                // money: adds arg[1], which may be negative; update clamps the result.
                this.gold += Integer.parseInt(arg[1]);
                return true;
            case 13:
                super.engine.textBank.getSprite(Integer.parseInt(arg[1])).backward();
                return false;
            case 14:
                super.engine.textBank.changeMap(Integer.parseInt(arg[1]), Integer.parseInt(arg[2]), Integer.parseInt(arg[3]), Integer.parseInt(arg[4]));
                return true;
            case 15:
                System.out.println("cserial=" + arg[2]);
                // cserial: builds a CommandQueue from arg[2] split on '/' and ',' and stores it in
                // slot arg[1] for csprite or sserial.
                this.serialSlots[Integer.parseInt(arg[1])] = new CommandQueue(GameData.split(arg[2], '/', ','));
                return true;
            case 16:
                // sserial: gives sprite arg[1] the queue in slot arg[2]; the slot must hold a
                // CommandQueue from cserial.
                super.engine.textBank.getSprite(Integer.parseInt(arg[1])).setSerial((CommandQueue) this.serialSlots[Integer.parseInt(arg[2])]);
                return false;
            case 17:
                super.engine.textBank.focusSprite = super.engine.textBank.getSprite(Integer.parseInt(arg[1]));
                return true;
            case 18:
                int newX = Integer.parseInt(arg[1]);
                int newY = Integer.parseInt(arg[2]);
                int offsetY = Integer.parseInt(arg[3]);
                // pcenter: converts tile (x, y) to its centre pixel. With tileSize 16, tileSize2
                // 16 and heroHeight 24, tile (3, 5) gives (56, 92); arg[3] is passed through.
                super.engine.textBank.centerOn(newX * GameData.tileSize + GameData.tileSize2 / 2, newY * GameData.tileSize + GameData.heroHeight / 2, offsetY);
                return false;
            case 19:
                System.out.println("csprite=" + arg[1]);
                this.addSprite(arg);
                return true;
            case 20:
                System.out.println("dsprite:" + arg[1]);
                // dsprite: removes the sprite with id arg[1] from the scene.
                super.engine.textBank.removeSprite(Integer.parseInt(arg[1]));
                return true;
            case 21:
                // control: swaps sprite arg[1]'s controller for the one registered as arg[2].
                super.engine.textBank.getSprite(Integer.parseInt(arg[1])).setController(DisplayLock.getController(arg[2]));
                return true;
            case 22:
                int targetId = Integer.parseInt(arg[1]);
                int toX = Integer.parseInt(arg[2]);
                int toY = Integer.parseInt(arg[3]);
                byte toDirection = (byte) Integer.parseInt(arg[4]);
                // msprite: moves sprite arg[1] to (arg[2], arg[3]) facing arg[4].
                super.engine.textBank.getSprite(targetId).moveTo(toX, toY, toDirection);
                return true;
            case 23:
                boolean existing = false;
                int recruitId = Integer.parseInt(arg[1]);

                // aplayer: a matching reserve entry is moved into the party with its saved state;
                // only when none matches is a new member built from the id.
                for (int i = 0; i < this.reserve.size(); i++) {
                    if (((CharacterData) this.reserve.elementAt(i)).id == recruitId) {
                        this.party.addElement(this.reserve.elementAt(i));
                        this.reserve.removeElementAt(i);
                        existing = true;
                        break;
                    }
                }

                if (!existing) {
                    this.party.addElement(new CharacterData(recruitId, false));
                }

                return true;
            case 24:
                // sethead: -1 removes the head image; any other number replaces it with
                // /system/4_<n>.png.
                if (arg[1] != null) {
                    if (DisplayLock.getResource("say_head") != null || Integer.parseInt(arg[1]) == -1) {
                        DisplayLock.removeImage("say_head");
                    }

                    if (Integer.parseInt(arg[1]) != -1) {
                        DisplayLock.addImage(GameData.loadImage("/system/4_" + arg[1] + ".png"), "say_head");
                    }
                }

                return true;
            case 25:
                int storeId = Integer.parseInt(arg[1]);

                // Adds the matching member to reserve and leaves it in party. dplayer removes
                // it from party.
                for (int i = 0; i < this.party.size(); i++) {
                    if (((CharacterData) this.party.elementAt(i)).id == storeId) {
                        this.reserve.addElement(this.party.elementAt(i));
                        break;
                    }
                }

                return true;
            case 26:
                // dplayer: removes the first party member with that id.
                int removeId = Integer.parseInt(arg[1]);

                for (int i = 0; i < this.party.size(); i++) {
                    if (((CharacterData) this.party.elementAt(i)).id == removeId) {
                        this.party.removeElementAt(i);
                        break;
                    }
                }

                return true;
            case 27:
                // bdplayer: removes the first reserve entry with that id.
                int deleteId = Integer.parseInt(arg[1]);

                for (int i = 0; i < this.reserve.size(); i++) {
                    if (((CharacterData) this.reserve.elementAt(i)).id == deleteId) {
                        this.reserve.removeElementAt(i);
                        break;
                    }
                }

                return true;
            case 28:
                // splayer: sets the hero's sprite name and stores it for saving.
                this.spriteName = "sprite_" + arg[1];
                super.engine.textBank.setSpriteName(this.spriteName);
                return true;
            case 29:
                // state: both values go to setPartyHpMp, where -1 restores from the maximum.
                int hp = Integer.parseInt(arg[1]);
                int mp = Integer.parseInt(arg[2]);
                this.setPartyHpMp(hp, mp);
                return true;
            case 30:
                // init: loads events and resources, then switches to state 0, and stops the run.
                this.loadEvents();
                return false;
            case 31:
                super.engine.sessionManager.stop();
                int stateId = Integer.parseInt(arg[1]);
                // stage: arg[2] must still parse as an integer, but its value is not kept.
                Integer.parseInt(arg[2]);
                this.switchState(stateId);
                return true;
            case 32:
                super.engine.sessionManager.stop();
                // scene: stops sound and loads scene arg[1] at (arg[2], arg[3]) facing arg[4];
                // enqueue has already placed effect 0 before it.
                int sceneId = Integer.parseInt(arg[1]);
                int sceneMapX = Integer.parseInt(arg[2]);
                int sceneMapY = Integer.parseInt(arg[3]);
                int sceneDirection = Integer.parseInt(arg[4]);
                this.loadSceneAt(sceneId, sceneMapX, sceneMapY, sceneDirection);
                return true;
            case 33:
                int effect = Integer.parseInt(arg[1]);
                // effect: starts effect arg[1] and stops the run.
                this.startEffect(effect);
                return false;
            case 34:
                // save: writes slot 1 even where the scene disallows saving; the script goes on
                // whether or not it worked.
                this.saveRecord(1, true);
                return true;
            case 35:
                // load: reads slot 1 and continues.
                this.loadRecord(1);
                return true;
            case 36:
                // reset: asks the engine to restart and stops the run.
                super.engine.restartGame();
                return false;
            case 37:
                this.openShop(arg);
                return false;
            case 38:
                int magicMemberId = Integer.parseInt(arg[1]);
                int magicValue = Integer.parseInt(arg[2]);
                this.addSkill(magicMemberId, magicValue);
                return true;
            case 39:
                // equip: arg[1] is the item id, arg[2] the member id; one item is added to the
                // inventory and equipped only when that member is in the party.
                CharacterData member = null;
                int memberId = Integer.parseInt(arg[2]);

                for (int i = 0; i < this.party.size(); i++) {
                    if (((CharacterData) this.party.elementAt(i)).id == memberId) {
                        member = (CharacterData) this.party.elementAt(i);
                        break;
                    }
                }

                if (member != null) {
                    DisplayLock.addItem(Integer.parseInt(arg[1]), 1);
                    member.equip(DisplayLock.getItem(Integer.parseInt(arg[1])), true);
                }

                return true;
            case 40:
                // playsound: both arguments go to the session's play call.
                super.engine.sessionManager.play(Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
                return true;
            case 41:
                super.engine.sessionManager.stop();
                return true;
            case 42:
                if (arg[1] != null) {
                    // setwide: starts effect 5 with arg[1] and stops the run.
                    this.effectLayer.start(5, Integer.parseInt(arg[1]), 0);
                }

                return false;
            case 43:
                // salpha does nothing when closeAlpha from /set.prm is 0.
                if (GameData.closeAlpha == 0) {
                    return true;
                }

                int alpha = Integer.parseInt(arg[1]);
                GameData.screenAlpha = alpha;
                // With red, green and blue given, effect 7 starts with the alpha and an option
                // defaulting to 1; with alpha alone, 0 turns scene alpha off and any other value
                // is only stored.
                if (arg.length >= 3) {
                    GameData.ceColor[0] = Integer.parseInt(arg[2]);
                    GameData.ceColor[1] = Integer.parseInt(arg[3]);
                    GameData.ceColor[2] = Integer.parseInt(arg[4]);
                    int opt = 1;
                    if (arg.length >= 6) {
                        opt = Integer.parseInt(arg[5]);
                    }

                    this.effectLayer.start(7, GameData.screenAlpha, opt);
                } else if (GameData.screenAlpha == 0) {
                    super.engine.textBank.alphaEnabled = false;
                }

                System.out.println("salpha=" + GameData.screenAlpha + " rgb=" + GameData.ceColor[0] + " " + GameData.ceColor[1] + " " + GameData.ceColor[2]);
                return false;
            case 44:
                int spriteId = Integer.parseInt(arg[1]);
                boolean visible = Integer.parseInt(arg[2]) != 0;
                super.engine.textBank.setSpriteVisible(spriteId, visible);
                return true;
            case 45:
                int paletteIndex = Integer.parseInt(arg[1]);
                // setcolor: packs red, green and blue into 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
                // Components above 255 spill into the next field.
                GameData.colors[paletteIndex] = Integer.parseInt(arg[2]) << 16 | Integer.parseInt(arg[3]) << 8 | Integer.parseInt(arg[4]);
                return true;
            case 46:
                SceneSprite sprite;
                if ((sprite = super.engine.textBank.getSprite(Integer.parseInt(arg[1]))) != null) {
                    // uface: sets the face of sprite arg[1] when it exists.
                    sprite.face = (byte) Integer.parseInt(arg[2]);
                }

                return true;
            case 47:
                // vibra: any non-zero value starts shaking and blocks input until cleared with 0.
                this.shaking = Integer.parseInt(arg[1]) != 0;
                return true;
            case 48:
                // ftextwait: runScript stays idle until the message box no longer blocks or has
                // finished.
                this.waiting = true;
                return false;
            case 49:
                this.messageBox.textPosX = Integer.parseInt(arg[1]);
                return true;
            case 50:
                this.messageBox.textPosY = Integer.parseInt(arg[1]);
                return true;
            case 51:
                this.messageBox.maxLines = Integer.parseInt(arg[1]);
                return true;
            case 52:
                this.messageBox.maxWidth = Integer.parseInt(arg[1]);
                return true;
            case 53:
                // ftext: arg[1] turns free text on or off, arg[2] sets ftextFlag, arg[3] sets
                // blocking and, when on, gives the hero the "still" controller.
                this.messageBox.freeText = Integer.parseInt(arg[1]) != 0;
                if (arg.length >= 3 && arg[2] != null) {
                    GameData.ftextFlag = Integer.parseInt(arg[2]) != 0;
                }

                if (arg.length >= 4 && arg[3] != null) {
                    this.messageBox.blocking = Integer.parseInt(arg[3]) != 0;
                    if (this.messageBox.blocking) {
                        super.engine.textBank.getSprite(0).setController(DisplayLock.getController("still"));
                    }
                }

                // With fewer than three fields, ftextFlag and blocking are both reset to false.
                if (arg.length < 3) {
                    GameData.ftextFlag = false;
                    this.messageBox.blocking = false;
                }

                return false;
            case 54:
                // setvar: the value is kept as a byte; msginfo and sendmsg read it for the "%var%"
                // argument.
                GameData.varValue = (byte) Integer.parseInt(arg[1]);
                System.out.println("setvar=" + GameData.varValue);
                return true;
            case 55:
                int flagId;
                // msginfo: "%var%" uses the value from setvar as the flag id.
                if (arg[1].equals("%var%")) {
                    flagId = GameData.varValue;
                } else {
                    flagId = Integer.parseInt(arg[1]);
                }

                if (arg.length > 2) {
                    System.out.println("check Message flage id=" + flagId);
                    // When arg[2] is 1 and flag flagId is already 1, no intro is shown.
                    if (Integer.parseInt(arg[2]) == 1 && GameData.varFlags[flagId] == 1) {
                        return true;
                    }
                }

                try {
                    // The intro text comes from the application property "SMS-Intro" plus the id
                    // and is queued as a say ahead of the rest.
                    tempString = super.engine.midlet.getAppProperty("SMS-Intro" + flagId);
                } catch (Exception ignored) {
                }

                if (tempString != null) {
                    System.out.println("show intro =" + tempString);
                    String[] showMsg = new String[]{"say", "-1", tempString};
                    this.enqueue(showMsg, true);
                }

                return true;
            case 56:
                this.sendResult = 3;
                int opt;
                if (arg[1].equals("%var%")) {
                    opt = GameData.varValue;
                } else {
                    opt = Integer.parseInt(arg[1]);
                }

                // The message is sent only while flag opt is 0; otherwise sendResult stays 3 and
                // the failure branch below is not taken.
                if (GameData.varFlags[opt] == 0) {
                    String phoneNum = super.engine.midlet.getAppProperty("SMS-Billing-Code" + opt);
                    if (phoneNum == null) {
                        this.sendResult = 0;
                    } else {
                        GameData.parsePhone(phoneNum);
                        System.out.println("phone num.=" + GameData.phone);
                        System.out.println("message smsContent=" + GameData.smsContent);
                        if (GameData.sendSms(GameData.smsContent, GameData.phone)) {
                            boolean recordFlag = true;
                            // The flag is recorded and flushed after a successful send unless a
                            // fourth field exists and is not 1.
                            if (arg.length >= 4) {
                                if (Integer.parseInt(arg[3]) == 1) {
                                    recordFlag = true;
                                } else {
                                    recordFlag = false;
                                }
                            }

                            if (recordFlag) {
                                GameData.varFlags[opt] = 1;
                                GameData.flush(true);
                            }

                            this.sendResult = 1;
                            System.out.println("sendmessage ok");
                        } else {
                            this.sendResult = 0;
                            System.out.println("sendmessage faile");
                        }
                    }
                } else {
                    System.out.println("sendmessage later");
                }

                // When sending failed and arg[2] is 0, reset and then a message are both queued
                // ahead, so the message runs first: [say, reset, rest]. The text comes from
                // "SMS-Faile" when that property exists.
                if (this.sendResult == 0 && Integer.parseInt(arg[2]) == 0) {
                    this.enqueue(new String[]{"reset"}, true);
                    if ((tempString = super.engine.midlet.getAppProperty("SMS-Faile")) == null) {
                        String[] showMsg = new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"};
                        this.enqueue(showMsg, true);
                    } else {
                        String[] showMsg = new String[]{"say", "-1", tempString};
                        this.enqueue(showMsg, true);
                    }
                }

                return true;
            case 57:
                // delay: sets how many updates pass before the script runs again and stops the
                // run.
                this.delayFrames = Integer.parseInt(arg[1]);
                return false;
            default:
                // Numbers without a case let the script continue.
                return true;
        }
    }
}
