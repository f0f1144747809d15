/*
 * Runs the game loop on its own thread: each pass repaints the canvas, then rotates the key
 * snapshots and measures the frame time that drives the session clock. Each repaint clears the
 * screen and lets the scene update and draw. Key events are mapped into a 128-slot array, which
 * the loop copies into GameState once per pass, so scenes spot a fresh press by comparing keysDown
 * with keysPrev. The loop ends when running becomes true and then asks Main to exit.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    public static volatile boolean running = false;
    public GameScreen2 scene; // display scene object
    // key data
    public final boolean[] keyStates = new boolean[128];

    // constructor
    public GameScreen() {
        // get screen size data
        GameState.screenWidth = getWidth();
        GameState.screenHeight = getHeight();
        GameState.centerX = GameState.screenWidth / 2;
        GameState.centerY = GameState.screenHeight / 2;
        // The scene is built before the thread starts, since the first paint calls into it.
        scene = new GameScreen2(-1);
        new Thread(this).start();
    }

    public final void run() {
        long start;
        while (!running) {
            start = System.currentTimeMillis();
            GameState.frameCount++;
            repaint();
            serviceRepaints();
            // The two buffers are swapped, not reallocated, and the new keysDown is then
            // overwritten with the live state, so a key is newly pressed when keysDown[k] is true
            // and keysPrev[k] false.
            boolean[] tmp = GameState.keysPrev;
            GameState.keysPrev = GameState.keysDown;
            GameState.keysDown = tmp;
            System.arraycopy(keyStates, 0, tmp, 0, 128);
            try {
                Thread.sleep(1L);
            }
        catch (Exception e) {
                e.printStackTrace();
            }
            // Timed from the start of the pass, so painting and the sleep are included.
            GameState.frameTime = (int)(System.currentTimeMillis() - start);
            // session clock counts down while in states 2 and 3 and not paused
            if (((GameState.state == 3)
                    | (GameState.state == 2))
                    & !GameState.paused) {
                GameState.clockMillis -= GameState.frameTime;
            }
        }
        Main.instance.exit();
    }

    public static final void playSound(int id) {
        SoundPlayer.play(id, 1);
    }

    public static final void playSoundChannel(int id, int channels) {
        SoundPlayer.play(id, channels);
    }

    public final void paint(Graphics g) {
        // clear screen
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // update and render
        scene.update();
        scene.render(g);
    }

    // key pressed event
    public final void keyPressed(int keyCode) {
        // pass the key to the current scene
        scene.skipIntro(keyCode);
        setKeyState(keyCode, true);
    }

    // key released event
    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    private void setKeyState(int keyCode, boolean on) {
        // map device key codes to key-state slots
        int keyState = keyCode;
        // Listed negative codes go to slots 15 to 21, for example -4 to slot 20; any other code is
        // stored at its absolute value if that is 0 to 127, so 53 lands in slot 53 and larger
        // codes are dropped.
        switch (keyCode) {
        case -62:
            keyState = 16;
            break;
        case -61:
            keyState = 18;
            break;
        case -60:
            keyState = 17;
            break;
        case -59:
            keyState = 15;
            break;
        case -26:
            keyState = 21;
            break;
        case -4:
            keyState = 20;
            break;
        case -1:
            keyState = 19;
            break;
        default:
            break;
        }
        if (Math.abs(keyState) >= 0 & Math.abs(keyState) <= 127) {
            keyStates[Math.abs(keyState)] = on;
        }
    }
}
