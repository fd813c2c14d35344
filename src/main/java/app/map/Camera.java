/*
 * Drives the game as a full-screen canvas with its own loop thread. The constructor reads
 * application properties, fixes a logical 180x240 screen and starts scene 1. Each pass of run
 * measures elapsed time, lets the current scene update and possibly pick a new scene, advances
 * audio, and then repaints. paint draws the scene with an optional horizontal shake and a touch
 * bar below the game area, or a pause screen. Keys and touch-bar taps become bits in heldKeys,
 * which scenes read through isKeyHeld and consumeKey.
 */
package app.map;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera extends Canvas implements Runnable, CommandListener
{
    /**
     * Set from the catalog URL property after trimming, and catalogAvailable turns true only when
     * that property is present.
     */
    private static String catalogUrl = null;
    public static boolean catalogAvailable = false;
    public static Graphics currentGraphics;
    public static Image touchBarImage = null;
    public static Image touchBarImageAlt = null;
    /**
     * Chooses between the two touch-bar layouts, their images and their key tables in
     * pointerPressed.
     */
    private static boolean digitLayout = false;
    /**
     * Key code synthesized by a touch-bar tap; 0 means no touch key is down.
     */
    private static int pressedKey = 0;
    /**
     * Top of the touch bar. Every paint sets it to 240, and it stays 0 until the first paint.
     */
    private static int hudY = 0;
    private static MainMIDlet midlet;
    private static Updatable currentScene;
    private static int currentSceneId;
    private long lastTime;
    /**
     * Milliseconds since the previous loop pass, clamped to 70 while a scene is running; it also
     * drives the shake decay in paint.
     */
    public static int frameDelta = 1;
    public static int totalTime = 0;
    private static boolean paused;
    private static boolean quit;
    /**
     * Handshake between run and paint: run sets it after an update and computes no new frame until
     * paint has drawn the scene and cleared it.
     */
    private boolean needsRedraw;
    private static Camera instance;
    private Thread thread = null;
    /**
     * Shake state: the offset is in 1/1024 pixel units, the timer counts down the remaining
     * milliseconds from shakeDuration, and shakeTick counts down the 33 ms between sign flips.
     */
    private static int shakeOffset = 0;
    private static int shakeTimer = 0;
    private static int shakeDuration = 0;
    private static int shakeTick = 0;
    public static int typedKey;
    /**
     * Bitmask of mapKey results, kept within the low 20 bits by clearKeys and consumeKey.
     */
    private static int heldKeys;

    public Camera(MainMIDlet host)
    {
        setFullScreenMode(true);
        midlet = host;
        // The arguments are ignored; sizeChanged always sets the logical 180x240 layout.
        sizeChanged(getWidth(), getHeight());
        
        try
        {
            // Any exception here, such as a non-numeric default-lang, falls through to language
            // -1.
            if (midlet.getAppProperty("MIDlet-Version") != null)
                GameState.version = midlet.getAppProperty("MIDlet-Version");
            
            if (midlet.getAppProperty("default-lang") != null)
                GameState.defaultLanguage = (byte) Integer.parseInt(midlet.getAppProperty("default-lang"));
            else
                GameState.defaultLanguage = -1;
            
            String url = midlet.getAppProperty("UNITYGAMECATALOGURL");
            if (url != null)
                catalogUrl = url.trim();
            
            if (catalogUrl != null)
                catalogAvailable = true;
        }
        catch (Exception e)
        {
            GameState.defaultLanguage = -1;
        }
        
        currentScene = null;
        // openResource depends on instance, and it must be set before switchScene starts the first
        // scene.
        instance = this;
        GameState.loadCredits();
        // Starts scene 1 before the loop thread exists; showNotify starts the thread later.
        switchScene(1);
    }

    public static InputStream openResource(String path)
    {
        return instance.getClass().getResourceAsStream(path);
    }

    public static void openPlatformUrl()
    {
        try
        {
            midlet.platformRequest(catalogUrl);
        }
        catch (Exception e) {}
    }

    public final void commandAction(Command cmd, Displayable displayable) {}

    protected final void sizeChanged(int w, int h)
    {
        // The logical size is fixed whatever the real canvas size is: 180 gives centre 90, eighth
        // 22 and sixteenth 11, and 240 gives centre 120, quarter 60, eighth 30 and sixteenth 15.
        int logicalW = 180;
        Screen.designWidth = logicalW;
        Screen.viewWidth = logicalW;
        Screen.centerX = logicalW >> 1;
        Screen.eighthWidth = Screen.eighthWidthAlt = logicalW >> 3;
        Screen.sixteenthWidth = Screen.sixteenthWidthAlt = logicalW >> 4;
        
        int logicalH = 240;
        Screen.designHeight = logicalH;
        Screen.viewHeight = logicalH;
        Screen.centerY = logicalH >> 1;
        Screen.quarterHeight = logicalH >> 2;
        Screen.eighthHeight = logicalH >> 3;
        Screen.sixteenthHeight = logicalH >> 4;
    }

    protected final void showNotify()
    {
        // The thread is created only on the first showNotify, and later calls just repaint.
        // lastTime is reset so that time spent hidden is not counted as a frame. While paused, it
        // only keeps audio stopped.
        if (!paused)
        {
            if (thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            else
                repaint();
            
            lastTime = System.currentTimeMillis();
            LevelLoader.resume();
            
            if (currentScene != null)
                currentScene.resume();
            
            needsRedraw = false;
            System.gc();
        }
        else
            LevelLoader.stopAll();
    }

    protected final void hideNotify()
    {
        // pause calls hideNotify again. It sets paused first, so the nested call skips this block
        // and only clears keys, which ends the recursion after one level.
        if (!paused)
        {
            pause();
            repaint();
            serviceRepaints();
        }
        // Drops all held keys so that none stays stuck after the canvas is hidden.
        heldKeys = 0;
    }

    public final void pause()
    {
        paused = true;
        if (currentScene != null)
            currentScene.pause();
        LevelLoader.stopAll();
        hideNotify();
    }

    public final void run()
    {
        try
        {
            while (!quit)
            {
                // A new frame is computed only after paint has consumed the previous one.
                if (!needsRedraw)
                {
                    long now = System.currentTimeMillis();
                    frameDelta = (int) (now - lastTime);
                    lastTime = now;
                    needsRedraw = true;
                    
                    if (!paused && currentScene != null)
                    {
                        // Caps a long stall, so a 500 ms pause advances the game by only 70 ms.
                        if (frameDelta > 70)
                            frameDelta = 70;
                        
                        totalTime += frameDelta;
                        
                        try
                        {
                            int nextScene = currentScene.update(frameDelta);
                            // Clears bits 32 and 128 (keys -6 and -7 in mapKey) after every
                            // update, so those soft keys act as one-shot presses.
                            clearKeys(160);
                            
                            // A scene stays active by returning its own id, and any other id
                            // switches scenes.
                            if (nextScene != currentSceneId)
                                switchScene(nextScene);
                        }
                        catch (Exception e) {}
                        catch (OutOfMemoryError e) {}
                        catch (Throwable e) {}
                    }
                    
                    // Runs even while paused or with no scene, so queued sound requests are still
                    // processed.
                    LevelLoader.update();
                    repaint();
                    serviceRepaints();
                }
                
                Thread.yield();
                
                try
                {
                    // Aims at about 20 ms per pass: a 12 ms delta sleeps 8 ms, and anything from
                    // 17 ms up sleeps only 3 ms.
                    if (frameDelta < 17)
                        Thread.sleep(20 - frameDelta);
                    else
                        Thread.sleep(3L);
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
    }

    public static void shake(int duration)
    {
        // 13312 is 13 pixels in 1/1024 units.
        shakeOffset = 13312;
        shakeDuration = duration;
        shakeTimer = duration;
    }

    public final synchronized void paint(Graphics g)
    {
        currentGraphics = g;
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if (shakeTimer > 0)
        {
            shakeTick -= frameDelta;
            shakeTimer -= frameDelta;
            
            // Every 33 ms the offset flips sign and shrinks by remaining/duration. With duration
            // 300 and a first delta of 20, the timer becomes 280 and the offset -13312*280/300 =
            // -12424, which >> 10 rounds down to -13 pixels.
            if (shakeTick < 0)
            {
                shakeTick += 33;
                shakeOffset = -shakeOffset * shakeTimer / shakeDuration;
            }
        }
        else
        {
            shakeOffset = 0;
        }
        
        // shake offset is kept in 1/1024 pixel units
        g.translate(shakeOffset >> 10, 0);
        
        try
        {
            if (paused)
            {
                // The pause screen is laid out on the real canvas size, and the logical 180x240 is
                // restored before returning.
                Screen.viewWidth = getWidth();
                Screen.viewHeight = getHeight();
                
                BitmapFont.selectFont(1);
                BitmapFont.setFrame(0);
                ImageUtil.clearScreen(0);
                BitmapFont.drawId(225, Screen.centerX, Screen.centerY, 5);
                
                Screen.viewWidth = 180;
                Screen.viewHeight = 240;
                currentGraphics = null;
                return;
            }
            
            // The scene is drawn only when run has produced a new frame since the last paint.
            if (needsRedraw)
            {
                if (currentScene == null)
                {
                    BitmapFont.selectFont(0);
                    BitmapFont.setFrame(0);
                    BitmapFont.drawId(167, Screen.centerX, Screen.centerY, 5);
                }
                else
                {
                    try
                    {
                        SpriteAnimation.setGraphics(g);
                        currentScene.paint(g);
                    }
                    catch (RuntimeException e)
                    {
                        // a frame that fails to paint is skipped
                    }
                }
                needsRedraw = false;
            }
            
            // The touch bar sits directly below the 240-pixel game area, so the clip is widened
            // past the logical screen.
            hudY = 240;
            g.setClip(0, 0, 800, 800);
            
            if (touchBarImage != null && touchBarImageAlt != null)
            {
                Image img = digitLayout ? touchBarImageAlt : touchBarImage;
                g.drawImage(img, 0, hudY, 0);
            }
            else
            {
                // Until both bar images load, a black strip is filled and loading is retried on
                // every paint.
                g.setColor(0);
                g.fillRect(0, hudY, Screen.viewWidth, getHeight() - hudY + 1);
                try
                {
                    touchBarImage = Image.createImage("/TBR1.png");
                    touchBarImageAlt = Image.createImage("/TBR2.png");
                }
                catch (Throwable e) {}
            }
        }
        catch (Exception e) {}
        
        g.translate(-(shakeOffset >> 10), 0);
        currentGraphics = null;
    }

    private void switchScene(int sceneId)
    {
        // The old scene is released and collected before the next one is created, so the two never
        // hold resources at once.
        if (currentScene != null)
        {
            currentScene.release();
            currentScene = null;
            System.gc();
        }
        
        currentScene = GameState.createState(sceneId);
        
        // A null scene ends the game: quit stops the run loop and the MIDlet is destroyed.
        if (currentScene != null)
        {
            currentScene.start();
        }
        else
        {
            if (currentScene != null)
                currentScene.release();
            LevelLoader.release();
            instance = null;
            quit = true;
            midlet.destroyApp(false);
        }
        
        // Resets timing so that scene loading time is not counted as the next frame.
        lastTime = (int) System.currentTimeMillis();
        currentSceneId = sceneId;
        needsRedraw = false;
    }

    protected final void keyPressed(int key)
    {
        // A press while paused only resumes the game and is not delivered as input.
        if (paused)
        {
            paused = false;
            showNotify();
            return;
        }
        if (paused)
            return;
        
        typedKey = 0;
        // Keeps letters and the ±8 code for text entry, and any other key leaves typedKey at 0.
        if ((key >= 'A' && key <= 'Z') || (key >= 'a' && key <= 'z') || Math.abs(key) == 8)
            typedKey = key;
        
        int mapped = mapKey(key);
        // 224 covers bits 32, 64 and 128 (keys -6, -20 and -7). Those replace all held keys, while
        // other keys are ORed in, so -7 leaves heldKeys exactly 128.
        if ((mapped & 224) == 0)
            heldKeys |= mapped;
        else
            heldKeys = mapped;
    }

    protected final void keyReleased(int key)
    {
        if (paused)
            return;
        
        typedKey = 0;
        int mapped = mapKey(key);
        // Clears every bit the key maps to, including both bits of two-bit digits.
        clearKeys(mapped);
    }

    public final void pointerPressed(int x, int y)
    {
        if (paused)
        {
            paused = false;
            showNotify();
            return;
        }
        
        if (touchBarImage != null)
        {
            // Each cell is one eighth of the bar image width, and the bar is two 40-pixel rows, 80
            // pixels in all.
            int cellSize = touchBarImage.getWidth() >> 3;
            
            if (pressedKey != 0)
            {
                keyReleased(pressedKey);
                pressedKey = 0;
            }
            
            // touch bar below the game area: two rows of eight cells mapped to key codes
            if (y >= hudY && y < hudY + 80 && x < cellSize << 3)
            {
                int prevKey = pressedKey;
                int col = x / cellSize;
                int row = (y - hudY) / 40;
                // Cell index is column plus row times 8. With cellSize 22, x=50 and y=285, column
                // 2 and row 1 give index 10.
                pressedKey = col + (row << 3);
                
                if (digitLayout)
                    pressedKey = new int[]{
                        -6, 49, 50, 51, 52, 53, 42, -7,
                        -8, 54, 55, 56, 57, 48, 35, 0
                    }[pressedKey];
                else
                    pressedKey = new int[]{
                        -6, -6, -1, -1, 0, 0, -7, -7,
                        -3, -3, -2, -2, -4, -4, -5, -5
                    }[pressedKey];
                
                // A previous touch key is released just above, so prevKey is 0 here. A tap on a
                // cell whose table entry is 0 therefore flips digitLayout and returns without
                // pressing a key.
                if (prevKey == pressedKey)
                {
                    if (pressedKey == 0)
                        digitLayout = !digitLayout;
                    return;
                }
                
                if (prevKey != 0)
                    keyReleased(prevKey);
                
                if (pressedKey != 0)
                    keyPressed(pressedKey);
                else
                    digitLayout = !digitLayout;
            }
            else if (pressedKey != 0)
            {
                keyReleased(pressedKey);
                pressedKey = 0;
            }
        }
    }

    public final void pointerReleased(int x, int y)
    {
        if (pressedKey != 0)
        {
            keyReleased(pressedKey);
            pressedKey = 0;
        }
    }

    /**
     * Translates a key code into heldKeys bits in three stages. The last stage runs only when the
     * first two gave nothing. Some digits set their own bit plus a direction bit: 50 gives 1025,
     * which is 1024|1 and shares bit 1 with -1. A key matched nowhere gives 0, which adds nothing.
     */
    private int mapKey(int key)
    {
        int result = 0;
        
        switch (key)
        {
            case -4:
                result = 2;
                break;
            case -3:
                result = 8;
                break;
            case -2:
                result = 4;
                break;
            case -1:
                result = 1;
                break;
            case 49:
                result = 512;
                break;
            case 50:
                result = 1025;
                break;
            case 51:
                result = 2048;
                break;
            case 52:
                result = 4104;
                break;
            case 54:
                result = 16386;
                break;
            case 55:
                result = 32768;
                break;
            case 56:
                result = 65540;
                break;
            case 57:
                result = 131072;
                break;
        }
        
        switch (key)
        {
            case -20:
                result = 64;
                break;
            case -7:
                result = 128;
                break;
            case -6:
                result = 32;
                break;
            case -5:
                result = 16;
                break;
            case 35:
                result = 524288;
                break;
            case 42:
                result = 262144;
                break;
            case 48:
                result = 256;
                break;
            case 53:
                result = 8208;
                break;
        }
        
        if (result == 0)
        {
            // Fallback through standard Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and
            // FIRE 8 map to the same bits as the matching digit keys.
            switch (key)
            {
                case 52:
                    result = 4104;
                    break;
                case 54:
                    result = 16386;
                    break;
                default:
                    int gameAction = getGameAction(key);
                    switch (gameAction)
                    {
                        case 1:
                            result = 1025;
                            break;
                        case 2:
                            result = 8;
                            break;
                        case 5:
                            result = 2;
                            break;
                        case 6:
                            result = 65540;
                            break;
                        case 8:
                            result = 8208;
                            break;
                    }
                    break;
            }
        }
        
        return result;
    }

    public static final void vibrate(int duration)
    {
        // Does nothing when vibration is turned off in the game settings.
        if (!GameState.vibrationOn)
            return;
        try
        {
            Display.getDisplay(midlet).vibrate(duration);
        }
        catch (Exception e) {}
    }

    public static final boolean isKeyHeld(int keyBit)
    {
        if ((heldKeys & keyBit) != 0)
            return true;
        return false;
    }

    public static final void clearKeys(int keyMask)
    {
        // XOR with 1048575 (0xFFFFF) forms the complement within 20 bits. clearKeys(160) clears
        // only bits 32 and 128 and also drops any bit above bit 19.
        heldKeys &= 1048575 ^ keyMask;
    }

    /**
     * Reads and clears in one step, so a held bit reports true once until the key sets it again.
     */
    public static final boolean consumeKey(int keyBit)
    {
        boolean held = (heldKeys & keyBit) != 0;
        heldKeys &= 1048575 ^ keyBit;
        return held;
    }
}
