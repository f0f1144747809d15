/*
 * Reaches the menu's fifth entry and checks that choosing it replaces the running MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's exit entry ends the frame loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryClosesTheMidlet() throws Exception {
        Game.start();
        Game.toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        // Fire goes straight to keyPressed rather than through Game.key, whose wait for further
        // frames would not be met once the loop has ended.
        Game.call(Game.get("Main", "gameScreen"), "keyPressed", Integer.valueOf(Game.FIRE));
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertEquals(Boolean.TRUE, Game.get("GameScreen", "running"));
    }
}
