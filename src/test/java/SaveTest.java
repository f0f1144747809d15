/*
 * Starts the game, checks the first values of records 0 to 3 through GameState.readRecord, then
 * writes false|true|3 into record 1. It restarts the MIDlet through the emulator's
 * Common.initMIDlet and waits until a different MIDlet object is current. It points Game.loader at
 * that MIDlet's class loader so later reflection reaches the new classes. Finally it checks that
 * soundOn and difficulty read false and 3, as written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The record store "data": the first start writes records 0 to 3, a second start reads them back. */
public class SaveTest {
    /**
     * Calls GameState's static readRecord through whichever class loader Game.loader holds at the
     * time.
     */
    static String record(int index) throws Exception {
        return (String)Game.call(Game.loader("GameState"), "readRecord", Integer.valueOf(index));
    }

    @Test
    public void firstStartWritesTheRecordsAndASecondStartReadsThemBack() throws Exception {
        Game.start();
        assertEquals("3|6|12|", record(0).substring(0, 7));
        assertEquals("true|true|2", record(1));
        assertEquals("0", record(2));
        assertEquals("0", record(3));
        Game.call(Game.loader("GameState"), "writeRecord", Integer.valueOf(1), "false|true|3");

        Object first = MIDletBridge.getCurrentMIDlet();
        Game.call(Game.call(Common.class, "getInstance"), "initMIDlet", Boolean.TRUE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first && MIDletBridge.getCurrentMIDlet() != null, 10000);
        Game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Different classes show that the restart loaded the game afresh rather than reusing the
        // first instance.
        assertNotSame(first.getClass(), MIDletBridge.getCurrentMIDlet().getClass());
        Game.waitFor(() -> Game.get("Main", "gameScreen") != null, 10000);
        assertEquals(Boolean.FALSE, Game.get("GameState", "soundOn"));
        assertEquals(Integer.valueOf(3), Game.get("GameState", "difficulty"));
        assertEquals("your team", ((String[])Game.get("GameState", "teamNames"))[0]);
    }
}
