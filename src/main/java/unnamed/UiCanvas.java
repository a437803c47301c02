/*
 * Full-screen canvas that keeps up to ten screen objects in a fixed slot array. It routes timer
 * ticks, painting, and key and pointer input to whichever screen is active, and when an overlay
 * screen is set it gets updates and keys first and is drawn last. A timer task runs every 71 ms:
 * the first tick builds the screens, and later ticks update the active screen and repaint. A
 * screen switch requested during a tick is stored in pendingScreenId and carried out on the next
 * tick. A switch unloads the old screen and loads the new one on its own thread, while a second
 * thread repaints every 100 ms as long as repaintWhileLoading is set. The flags changingScreen,
 * pendingScreenId and loading are shared by these threads and hold back input and normal painting
 * until a switch or load ends.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiCanvas extends Canvas {


    /**
     * Key currently held, 0 when none; while it is nonzero keyPressed drops further presses, until
     * keyReleased, showNotify or a screen switch clears it.
     */
    private int pressedKey = 0;
    public Midlet midlet;
    public SessionManager sessionManager;

    /**
     * Runs once, from the first tick while state is 1; addScreen gives each screen its slot index
     * as id, so with an empty array menu, game and load get 0, 1 and 2, and logo and help get 3
     * and 4.
     */
    private void createScreens() {
        this.menuScreen = new MenuScreen();
        this.gameScene = new GameScene();
        this.loadScreen = new LoadScreen();
        this.addScreen(this.menuScreen);
        this.addScreen(this.gameScene);
        this.addScreen(this.loadScreen);
        // The logo and help screens come after the three above, so those keep ids 0, 1 and 2.
        this.logoSplash = new LogoSplash();
        this.helpScreen = new HelpScreen();
        this.addScreen(this.logoSplash);
        this.addScreen(this.helpScreen);
        this.gameScene.loadData();
        // processing is still false during the first tick, so this switch happens at once rather
        // than being deferred, and the splash's resources load on the background thread.
        this.setActiveScreen(this.logoSplash);
    }

    /**
     * Raising loading first makes key and pointer handlers ignore input while the game screen is
     * replaced.
     */
    public final void restartGame() {
        try {
            this.setLoading(true);
            Thread.sleep(30);
            this.removeScreen(this.gameScene);
            // Clears all switch state so the setActiveScreen below is neither dropped by a
            // leftover changingScreen nor deferred by processing, and a null activeScreen skips
            // the unload step.
            this.activeScreen = null;
            this.pendingScreenId = -1;
            this.processing = false;
            this.changingScreen = false;
            this.loadingScreen = null;
            DisplayLock.setLocked(false);
            System.gc();
            Thread.sleep(10);
            // The new scene takes the first empty slot; with the menu still in slot 0 and slot 1
            // just emptied, it gets id 1 again.
            this.gameScene = new GameScene();
            this.addScreen(this.gameScene);
            this.setActiveScreen(this.gameScene);
            // The background load started by setActiveScreen may still be running here;
            // changingScreen keeps input and ticks away from the scene until it finishes.
            this.setLoading(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only sets up fields; the screens are built by the first timer tick after start, not here.
     */
    public UiCanvas(Midlet midlet) {
        this.setFullScreenMode(true);
        int index = 0;
        while (index < 10) {
            this.screens[index] = null;
            ++index;
        }

        this.overlayScreen = null;
        this.midlet = midlet;
        this.state = 0;
        this.painting = false;
        this.sessionManager = new SessionManager();
    }

    /**
     * Places the screen in the first empty slot, sets its id to that index and points its engine
     * at this canvas; when all ten slots are full the exception is caught and only logged, and the
     * screen stays unregistered.
     */
    private void addScreen(GameState screen) {
        try {
            byte index = 0;
            while (index < 10) {
                if (this.screens[index] == null) {
                    this.screens[index] = screen;
                    this.screens[index].id = index;
                    this.screens[index].engine = this;
                    break;
                }

                ++index;
            }

            if (index >= 10) {
                throw new IndexOutOfBoundsException("UI's Index Error " + index);
            }
        } catch (Exception exception) {
            System.out.println("addUI:" + exception);
        }
    }

    /**
     * Finds the slot holding the screen with this id, unloads that screen and empties the slot, so
     * the next addScreen can reuse it.
     */
    private void removeScreen(GameState screen) {
        int index = screen.id;

        try {
            if (index > this.screens.length) {
                System.out.println("Change UI Error,ID=" + index);
                return;
            }

            int targetId = index;
            index = 0;

            // If no slot matches, index ends at 10 and the array access below throws, which the
            // catch only logs.
            while (index < 10 && (this.screens[index] == null || this.screens[index].id != targetId)) {
                ++index;
            }

            if (this.screens[index] != null) {
                this.screens[index].unload();
                this.screens[index] = null;
                System.gc();
            }

        } catch (Exception exception) {
            System.out.println("RemoveUI:" + exception + " at " + index);
        }
    }

    /**
     * Works by id, so the screen must already have been added.
     */
    public final void setActiveScreen(GameState screen) {
        this.changeActiveScreen(screen.id);
    }

    /**
     * A switch requested while another is in progress is dropped, not queued.
     */
    private void changeActiveScreen(byte id) {
        try {
            if (this.changingScreen) {
                return;
            }

            // a change requested during a tick is deferred to the next tick
            if (this.processing) {
                this.pendingScreenId = id;
                return;
            }

            this.changingScreen = true;
            int found = 0;
            int index = 0;

            // Marks the target as the screen being loaded and turns on background repainting, then
            // waits 30 ms with the loading view enabled.
            while (index < 10) {
                if (this.screens[index] == null || this.screens[index].id != id) {
                    ++index;
                    continue;
                }

                found = index;
                this.loadingScreen = this.screens[index];
                this.repaintWhileLoading = true;
                Thread.sleep(30);
                break;
            }

            if (this.activeScreen != null) {
                // Asking for the screen that is already active throws before anything is unloaded;
                // the catch clears the flags, so for example a request for id 4 while help (id 4)
                // is active leaves help loaded and running.
                if (id == this.activeScreen.id) {
                    throw new IndexOutOfBoundsException("UI's ID is oneself");
                }

                if (id < 0 || id > this.screens.length) {
                    throw new IndexOutOfBoundsException("UI's ID is error.");
                }

                // The old screen's resources are released before the new screen's load starts.
                this.activeScreen.unload();
                this.activeScreen = null;
                System.gc();
            }

            if (this.screens[found] == null) {
                throw new NullPointerException("UI's ID is Null");
            }

            this.activeScreen = this.screens[found];
            // the new screen loads in the background while the loading view is painted
            (new Thread() {
                public final void run() {
                    loadingScreen = activeScreen;
                    activeScreen.loadResources();
                    changingScreen = false;
                    pendingScreenId = -1;
                    repaintWhileLoading = false;
                    loadingScreen = null;
                }
            }).start();

            // A key held across the switch would otherwise block the first press on the new
            // screen.
            this.pressedKey = 0;
        } catch (Exception exception) {
            // A refused change ends here, so it leaves no change in progress to block the next.
            this.changingScreen = false;
            this.repaintWhileLoading = false;
            this.loadingScreen = null;
            System.out.println("changeActiveUI:" + exception + " at " + id);
        }

        // Runs for refused switches as well as completed ones.
        System.gc();
    }

    /**
     * Raising loading turns on the repaint thread and makes paint ask the active screen for its
     * loading view; lowering it turns both off, including repaints that a switch in progress had
     * turned on.
     */
    public final void setLoading(boolean loading) {
        if (loading) {
            this.repaintWhileLoading = true;
            this.loading = true;
            return;
        }

        this.repaintWhileLoading = false;
        this.loading = false;
    }

    /**
     * First tick after 1 ms, then one every 71 ms, about 14 per second; the repaint thread can be
     * started only once.
     */
    public final void start() {
        this.timer = new Timer();
        this.timer.schedule(this.tickTask, 1L, 71L);
        this.loadingThread.start();
    }

    /**
     * With running false the repaint loop ends after at most its current 100 ms sleep.
     */
    public final void stop() {
        this.visible = false;
        this.timer.cancel();
        this.timer = null;
        this.tickTask.cancel();
        this.tickTask = null;
        this.running = false;
        this.loadingThread = null;
        this.sessionManager.close();
        this.sessionManager = null;
    }

    public final void paint(Graphics graphics) {
        // Drops a re-entered paint; the tick also skips its update while this flag is set.
        if (this.painting) {
            return;
        }

        this.painting = true;

        try {
            graphics.setFont(FONT);

            // A normal frame is drawn only when no switch is pending or running and no load is in
            // progress.
            if (this.pendingScreenId == -1 && !this.changingScreen && this.activeScreen != null && !this.loading) {
                // State 3 covers the 240x320 area with black and a centered prompt until a key or
                // pointer press.
                if (this.state == 3) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("按任意键继续", 120, 152, Graphics.HCENTER | Graphics.TOP);
                } else {
                    this.activeScreen.paint(graphics);
                    if (this.overlayScreen != null) {
                        this.overlayScreen.paint(graphics);
                    }
                }
            } else if (this.loading && this.activeScreen != null && this.activeScreen.paintLoading(graphics) || this.overlayScreen != null && this.overlayScreen.paintLoading(graphics) || this.loadingScreen != null && this.loadingScreen.paintLoading(graphics)) {
                // a screen drew its own loading view
                ;
            } else {
                // Fallback when no screen's paintLoading returned true: black screen with centered
                // text.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                graphics.drawString("读取中...", 120, 152, Graphics.HCENTER | Graphics.TOP);
            }

            // Box of 96x16 showing ticks per second and used heap in KB; key 1 toggles it.
            if (this.showFps) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 96, 16);
                graphics.setColor(255, 255, 255);
                graphics.drawString("FPS:" + this.fps + "-" + this.usedMemoryKb, 1, 1, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception exception) {
            System.out.println("paint:" + exception + " at " + this.activeScreen.id);
            exception.printStackTrace();
            return;
        } finally {
            this.painting = false;
        }

    }

    public final int getGameAction(int key) {
        int action = key;
        // Soft keys -6 and -7 are passed through as raw codes; the digit keys 2, 4, 6 and 8 are
        // forced to UP, LEFT, RIGHT and DOWN whatever the device maps them to.
        if (key != -6 && key != -7) {
            action = super.getGameAction(key);
            switch (key) {
            case KEY_NUM2:
                action = UP;
                break;
            case KEY_NUM4:
                action = LEFT;
                break;
            case KEY_NUM6:
                action = RIGHT;
                break;
            case KEY_NUM8:
                action = DOWN;
            }
        }

        return action;
    }

    /**
     * Only one key is tracked at a time: a second key pressed while the first is held is dropped.
     */
    public final void keyPressed(int key) {
        try {
            if (this.pressedKey != 0) {
                return;
            }

            if (this.activeScreen == null || this.changingScreen || this.pendingScreenId != -1 || this.loading) {
                return;
            }

            this.pressedKey = key;
            if (key == KEY_NUM1) {
                // Key 1 toggles the counter and is still passed on to the screens below.
                this.showFps = !this.showFps;
            }

            // In state 3 the key only resumes the session and is not passed on; state 4 is updated
            // like state 2 by the tick, so play continues on the next tick.
            if (this.state == 3) {
                this.sessionManager.resume();
                this.state = 4;
                return;
            }

            // The overlay sees the key before the active screen.
            if (this.overlayScreen != null) {
                this.overlayScreen.keyPressed(key);
            }

            this.activeScreen.keyPressed(key);
        } catch (Exception exception) {
            System.out.println("keyPressed:" + exception + " at " + this.activeScreen.id);
        }
    }

    /**
     * Uses the same gating as keys, but pointer events go only to the active screen, never the
     * overlay.
     */
    public final void pointerPressed(int x, int y) {
        if (this.activeScreen != null && !this.changingScreen && this.pendingScreenId == -1 && !this.loading) {
            if (this.state == 3) {
                this.sessionManager.resume();
                this.state = 4;
                return;
            }

            this.activeScreen.pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (this.activeScreen != null && !this.changingScreen && this.pendingScreenId == -1 && !this.loading) {
            this.activeScreen.pointerReleased(x, y);
        }
    }

    /**
     * Drag events pass the gate but reach no screen.
     */
    public final void pointerDragged(int x, int y) {
        if (this.activeScreen != null && !this.changingScreen && this.pendingScreenId == -1 && !this.loading) {
        }
    }

    public final void keyReleased(int key) {
        try {
            // Cleared before any gate, so a release during a switch or load still frees the next
            // press even though no screen sees it.
            this.pressedKey = 0;
            if (this.activeScreen == null || this.changingScreen || this.pendingScreenId != -1 || this.loading) {
                return;
            }

            if (this.state == 3) {
                return;
            }

            if (this.overlayScreen != null) {
                this.overlayScreen.keyReleased(key);
            }

            this.activeScreen.keyReleased(key);
        } catch (Exception exception) {
            System.out.println("keyReleased:" + exception + " at " + this.activeScreen.id);
        }

    }

    /**
     * Updates the overlay before the active screen, the same order used for keys.
     */
    private void process() {
        try {
            if (this.activeScreen == null) {
                return;
            }

            if (this.state == 3) {
                return;
            }


            if (this.overlayScreen != null) {
                this.overlayScreen.update();
            }

            this.activeScreen.update();
        } catch (Exception exception) {
            System.out.println("Process:" + exception + " at " + this.activeScreen.getClass().getName());
            exception.printStackTrace();
        }

    }

    /**
     * The visible flag makes repeated hide calls do nothing.
     */
    public final void hideNotify() {
        if (!this.visible) {
            return;
        }

        this.visible = false;
        // A key held while hidden is released here so the screens do not keep seeing it as down;
        // in state 3 keyReleased would pass it on to none.
        if (this.pressedKey != 0) {
            this.keyReleased(this.pressedKey);
        }

        // Before the first tick has built the screens there is nothing to pause or resume.
        if (!this.paused && this.state >= 2) {
            this.state = 3;
            if (this.sessionManager != null) {
                this.sessionManager.pause();
            }
        }

        // The screens are told after the state change, so they see state 3 already set.
        if (this.overlayScreen != null) {
            this.overlayScreen.hideNotify();
        }

        if (this.activeScreen != null) {
            this.activeScreen.hideNotify();
        }

    }

    /**
     * state is left at 3, so the prompt stays up until a key or pointer press resumes the session.
     */
    public final void showNotify() {
        if (this.visible) {
            return;
        }

        this.visible = true;
        if (this.overlayScreen != null) {
            this.overlayScreen.showNotify();
        }

        if (this.activeScreen != null) {
            this.activeScreen.showNotify();
        }

        this.pressedKey = 0;
    }

    /**
     * Only affects hideNotify: while paused, hiding does not move to state 3.
     */
    public final void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }

        this.paused = paused;
    }

    public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public AudioManager audio;
    public SaveManager saveManager;
    public DataStore dataStore;
    public TextBank textBank;
    public GameScene gameScene;
    public MenuScreen menuScreen;
    public LoadScreen loadScreen;
    public LogoSplash logoSplash;
    public HelpScreen helpScreen;
    public Settings settings;
    /**
     * A screen's slot index equals its id.
     */
    private GameState[] screens = new GameState[10];
    /**
     * When set, drawn after the active screen and given updates and keys before it.
     */
    private GameState overlayScreen;
    private GameState activeScreen = null;
    /**
     * Screen whose paintLoading is tried while a switch is under way.
     */
    private GameState loadingScreen = null;
    private boolean visible = true;
    /**
     * True during a tick's update and repaint; switches requested then go to pendingScreenId.
     */
    private boolean processing = false;
    private boolean changingScreen = false;
    private boolean showFps = false;
    private boolean painting = false;
    private boolean paused = false;
    private Timer timer;
    // 0: screens not created yet, 1: creating, 2: running, 3: waiting for a key after hideNotify, 4: resumed
    private byte state = 0;
    private boolean loading = false;
    private boolean running = true;
    /**
     * Polls every 100 ms and, while repaintWhileLoading is set, repaints from its own thread, so
     * the loading view keeps moving while ticks skip their updates.
     */
    private Thread loadingThread = new Thread() {
        public final void run() {

            while (running) {
                try {
                    if (repaintWhileLoading) {
                        repaint();
                        serviceRepaints();
                        System.out.println("Debug Loading......");
                    }

                    Thread.sleep(100L);
                    Thread.yield();
                } catch (Exception exception) {
                    System.out.println("Loading err:" + exception);
                }
            }

        }
    };
    /**
     * Runs on the Timer thread, so its reads of the switch flags race with the loader and input
     * threads.
     */
    public TimerTask tickTask = new TimerTask() {
        public final void run() {
            try {
                if (state == 0) {
                    state = 1;
                    createScreens();
                    state = 2;
                    return;
                }

                // State 1 means the screens are still being built, so that tick does nothing.
                if (state != 2 && state != 4 && state != 3) {
                    return;
                }

                if (!visible) {
                    return;
                }

                if (painting) {
                    return;
                }

                // During a switch or the state 3 prompt, the tick only repaints so the loading
                // view or prompt stays on screen.
                if (activeScreen == null || changingScreen || state == 3) {
                    repaint();
                    serviceRepaints();
                    return;
                }

                // The deferred switch runs with processing false, so it is not deferred again;
                // this tick then skips its update.
                if (pendingScreenId != -1) {
                    changeActiveScreen(pendingScreenId);
                    pendingScreenId = -1;
                    return;
                }

                processing = true;
                frameStartTime = System.currentTimeMillis();
                process();
                // While the repaint thread is active, this tick leaves repainting to it.
                if (!repaintWhileLoading) {
                    repaint();
                    serviceRepaints();
                }

                processing = false;
                frameCount++;
                // A window closes on the first counted tick more than 1000 ms after the last one;
                // at 71 ms per tick that is the 15th, so fps reads about 15.
                if (frameStartTime - lastFpsTime > 1000L) {
                    fps = frameCount;
                    usedMemoryKb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
                    frameCount = 0L;
                    lastFpsTime = frameStartTime;
                    secondTicks++;
                }

                return;
            } catch (Exception exception) {
                System.out.println("Run:" + exception + " at " + activeScreen.id);
                return;
            }

        }
    };
    /**
     * Grows by one each time an fps window closes.
     */
    private byte secondTicks = 0;
    private long usedMemoryKb = 0L;
    private long fps = 0L;
    private long frameCount = 0L;
    private long lastFpsTime = 0L;
    private long frameStartTime = 0L;
    /**
     * -1 means no switch is waiting; any other id holds back input and normal painting until the
     * next tick carries out the switch.
     */
    private byte pendingScreenId = -1;
    /**
     * Shared with the repaint thread: while true, that thread repaints and the tick skips its own
     * repaint.
     */
    private boolean repaintWhileLoading = false;


}
