/*
 * Starts the MIDlet: it prepares the image cache and backlight, loads the text table, brings saved
 * settings and the record store into line, and shows the game canvas last. The canvas thread
 * drives everything after that. loadStrings expects an int count followed by that many UTF
 * strings.
 */
import com.siemens.mp.game.Light;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Display display;
    public static Main instance;
    public static GameScreen gameScreen;

    public Main() {
        instance = this;
        ImageCache.reset();
        Light.setLightOn();
        try {
            loadStrings("/strings.mas");
        } catch (Exception e) {
            Log.write("initStrings: " + e);
        }
        // With saved data, the roster and options are loaded and mode and level written back. On a
        // fresh store the defaults are saved first, and mode and level are read back from records
        // 2 and 3.
        if (!GameState.isStoreEmpty()) {
            GameState.loadRoster();
            GameState.loadOptions();
            GameState.writeRecord(2, String.valueOf(GameState.mode));
            GameState.writeRecord(3, String.valueOf(GameState.level));
        } else {
            GameState.saveRoster();
            GameState.saveOptions();
            GameState.writeRecord(2, String.valueOf(GameState.mode));
            GameState.writeRecord(3, String.valueOf(GameState.level));
            GameState.mode = Integer.parseInt(GameState.readRecord(2));
            GameState.level = Integer.parseInt(GameState.readRecord(3));
        }
        display = Display.getDisplay(this);
        // Created last because its constructor starts the loop that paints scenes using the texts
        // and settings prepared above.
        gameScreen = new GameScreen();
        display.setCurrent(gameScreen);
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public static final int loadStrings(String file) throws Exception {
        DataInputStream dis = null;
        int count = 0;
        InputStream is = file.getClass().getResourceAsStream(file);
        dis = new DataInputStream(is);
        // create string array of the correct size
        GameState.texts = new String[dis.readInt()];
        count = GameState.texts.length;
        for (int c = 0; c < count; c++) {
            GameState.texts[c] = dis.readUTF();
        }
        dis.close();
        return count;

    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(true);
    }
}
