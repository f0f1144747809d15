/*
 * Calls GameState's static methods directly, inside an emulator started once for the class, and
 * checks each result against fixed values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameState's text splitting, its record store and its random numbers. */
public class GameStateTest {
    @BeforeClass
    public static void start() throws Exception {
        // the record store lives in the emulator
        Game.start();
    }

    static String pieces(String text) {
        Vector v = GameState.splitString(text, "|");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append('[').append(v.elementAt(i)).append(']');
        }
        return b.toString();
    }

    @Test
    public void splitStringKeepsMiddleEmptiesDropsATrailingTokenAndNeedsOne() {
        // Pieces are cut at each "|". An empty piece between two tokens is kept, and so is one
        // before a leading token. A string with no "|" gives no pieces at all.
        assertEquals("[a][][b]", pieces("a||b|"));
        assertEquals("[true][false][2]", pieces("true|false|2"));
        assertEquals("", pieces("no token"));
        assertEquals("[][x]", pieces("|x"));
    }

    @Test
    public void rosterAndOptionsSurviveTheStoreAndAnAbsentRecordIsNull() {
        GameState.rosterIds = new int[] {1, 2, 13};
        GameState.fighterNames[4] = "new name";
        GameState.teamNames[0] = "my crew";
        // Each field is written, cleared and read back, so the asserts see only values that went
        // through the record store.
        GameState.saveRoster();
        GameState.rosterIds = new int[3];
        GameState.fighterNames[4] = null;
        GameState.teamNames[0] = null;
        GameState.loadRoster();
        assertEquals(13, GameState.rosterIds[2]);
        assertEquals("new name", GameState.fighterNames[4]);
        assertEquals("my crew", GameState.teamNames[0]);

        GameState.soundOn = false;
        GameState.vibrationOn = true;
        GameState.difficulty = 3;
        GameState.saveOptions();
        GameState.soundOn = true;
        GameState.vibrationOn = false;
        GameState.difficulty = 0;
        GameState.loadOptions();
        assertEquals(false, GameState.soundOn);
        assertEquals(true, GameState.vibrationOn);
        assertEquals(3, GameState.difficulty);

        // Record 40 is not written in this test, and reading it gives null rather than an
        // exception.
        assertNull(GameState.readRecord(40));
    }

    @Test
    public void randomNumbersStayWithinTheirInclusiveBounds() {
        boolean top = false;
        // Two thousand draws make it near certain that the upper bound 3 appears at least once,
        // which shows the bound is inclusive.
        for (int i = 0; i < 2000; i++) {
            int n = GameState.randomUpTo(3);
            assertTrue(n >= 0 && n <= 3);
            top |= n == 3;
            int r = GameState.randomRange(-2, 2);
            assertTrue(r >= -2 && r <= 2);
        }
        assertTrue(top);
        // A bound of 0 leaves only 0.
        assertEquals(0, GameState.randomUpTo(0));
    }
}
