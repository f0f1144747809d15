/*
 * Starts the game once for both tests, then checks the first screen and a key path through the
 * emulator. One test reads the 132 by 176 screen size, the 112-entry text table and the font
 * sprite. It then waits until frameCount advances by more than 10, which shows drawing continues.
 * The other finds the device button named SOFT2 and checks that it carries Game.SOFT_RIGHT. It
 * presses and releases the button through the J2SE input method 40 ms apart, and expects soundOn
 * to be false once the screen state leaves -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The MIDlet starts in the phone's profile and its first screen, the sound question, answers keys. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void firstScreenIsDrawnWithItsTexts() throws Exception {
        assertEquals(132, ((Integer)Game.get("GameState", "screenWidth")).intValue());
        assertEquals(176, ((Integer)Game.get("GameState", "screenHeight")).intValue());
        String[] texts = (String[])Game.get("GameState", "texts");
        assertEquals(112, texts.length);
        assertTrue(texts[90].length() > 0);
        assertNotNull(Game.get(Game.scene(), "fontSprite"));
        long frame = ((Long)Game.get("GameState", "frameCount")).longValue();
        // The frame count captured before the wait means a stalled draw loop fails by timeout
        // after 5000 ms.
        Game.waitFor(() -> ((Long)Game.get("GameState", "frameCount")).longValue() > frame + 10, 5000);
    }

    @Test
    public void deviceRightSoftKeyReachesTheGameAndTurnsSoundOff() throws Exception {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        J2SEButton soft = null;
        // The last button named SOFT2 wins; if none matches, soft stays null and the assertion
        // below throws.
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton)buttons.elementAt(i);
            if (b.getName().equals("SOFT2")) {
                soft = b;
            }
        }
        assertEquals(Game.SOFT_RIGHT, soft.getKeyCode());
        J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(soft, '\0');
        Thread.sleep(40);
        input.buttonReleased(soft, '\0');
        Game.waitFor(() -> Game.screenState() != -1, 5000);
        assertEquals(Boolean.FALSE, Game.get("GameState", "soundOn"));
    }
}
