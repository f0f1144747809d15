/*
 * Plays one match to its end in the emulator. The clock is forced by writing
 * GameState.clockMillis, and the teams' rank fields are set through reflection. The test then
 * checks the states and texts that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The clock: it runs down in play, a tie gives overtime, the end shows the result and the menu returns. */
public class EndTest {
    static void rank(String team, int value) throws Exception {
        Game.set(Game.get(Game.scene(), team), "rank", Integer.valueOf(value));
    }

    @Test
    public void tieGivesOvertimeThenTheResultAndTheMenuThenANewTipOff() throws Exception {
        Game.startMatch();
        Game.waitFor(() -> Game.state() == 2 || Game.state() == 3, 30000);
        long clock = ((Long)Game.get("GameState", "clockMillis")).longValue();
        // Comparing against the value read once play began proves that the clock counts down.
        Game.waitFor(() -> ((Long)Game.get("GameState", "clockMillis")).longValue() < clock, 5000);

        rank("playerTeam", 3);
        rank("opponentTeam", 3);
        // With equal ranks, zeroing the clock must refill it past 50 seconds and start the flash
        // timer.
        Game.set("GameState", "clockMillis", Long.valueOf(0));
        Game.waitFor(() -> ((Long)Game.get("GameState", "clockMillis")).longValue() > 50000, 5000);
        assertTrue(((Integer)Game.get(Game.scene(), "flashTimer")).intValue() > 0);

        rank("playerTeam", 5);
        // A five to three lead makes the next zero final: state 6 follows, then text 72, then one
        // of texts 73 to 79, then the menu.
        Game.set("GameState", "clockMillis", Long.valueOf(0));
        Game.waitFor(() -> Game.state() == 6, 5000);
        Game.waitFor(() -> Game.bubbleShows(72, 72), 10000);
        Game.waitFor(() -> Game.bubbleShows(73, 79), 10000);
        Game.waitFor(() -> Game.screenState() == Game.MENU, 20000);

        Game.choose(0);
        Game.waitFor(() -> Game.screenState() == Game.MATCH, 10000);
        assertEquals(0, Game.state());
        Game.waitFor(() -> Game.bubbleShows(92, 92), 10000);
    }
}
