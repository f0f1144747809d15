/*
 * Drives one match through tip-off, steering, passing, shooting, a ball out, scoring, the options
 * box, the score bar and sound. The match is started once, before all tests. The tests run in name
 * order and share that match, so each starts from whatever state the previous one left. Most
 * scenes are staged the same way: hold pauses the match logic, units and the ball are placed
 * through reflection, and then the match is released while the test watches GameState and the
 * scene's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A match from the menu: tip-off, play with the human team, outs, scores, the options box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startMatch();
    }

    static Object scene() {
        return Game.scene();
    }

    static Object ball() {
        return Game.get(scene(), "ballActor");
    }

    static long along(Object point3d, String axis) {
        return ((Long)Game.get(point3d, axis)).longValue();
    }

    static int rank(String team) {
        return ((Integer)Game.get(Game.get(scene(), team), "rank")).intValue();
    }

    static Vector units(String team) {
        return (Vector)Game.get(Game.get(scene(), team), "players");
    }

    /** The unit the keys steer: the player team's unit of kind 11. */
    static Object human() {
        Vector v = units("playerTeam");
        for (int i = 0; i < v.size(); i++) {
            if (((Integer)Game.get(v.elementAt(i), "kind")).intValue() == 11) {
                return v.elementAt(i);
            }
        }
        return null;
    }

    /** Holds the match logic still (as the options box does) while a test sets a scene up. */
    static void hold(boolean on) throws Exception {
        Game.set("GameState", "optionsOpen", Boolean.valueOf(on));
        // Three frames let the frame loop see the new flag before the caller moves anything.
        Game.frames(3);
    }

    static Object point(int x, int y) throws Exception {
        // The Point is built through the MIDlet's class loader. A Point from the test's own class
        // path would be a different class, and the reflective call would reject it as an argument.
        return Game.loader("Point").getConstructor(int.class, int.class).newInstance(x, y);
    }

    /**
     * Hands the ball to the human unit, as a pickup does, at the given spot (court metres times
     * 64), and sends the opponents to the far corner so that no steal interferes.
     */
    static Object giveBallToHuman(int x, int z, int awayX, int awayZ) throws Exception {
        Game.waitFor(() -> Game.state() == 3, 30000);
        hold(true);
        Object carrier = Game.get(ball(), "target");
        if (carrier != null) {
            // Any current holder lets go first, so the ball has a single carrier when the human
            // attaches it.
            Game.call(carrier, "detach", carrier);
        }
        Object human = human();
        Game.call(human, "attach", human);
        Game.call(human, "setPositionFromPoint", point(x, z));
        Vector opponents = units("opponentTeam");
        for (int i = 0; i < opponents.size(); i++) {
            Game.call(opponents.elementAt(i), "setPositionFromPoint", point(awayX, awayZ));
        }
        // two passes made: the Director lets the holder shoot
        Game.set("GameState", "pending", Integer.valueOf(2));
        hold(false);
        return human;
    }

    /** Presses * until no teammate is selected for a pass, so 5 aims at the ring. */
    static void clearSelection() throws Exception {
        Object team = Game.get(scene(), "playerTeam");
        // At most three presses are made; the assert after the loop fails the test if a selection
        // still remains.
        for (int i = 0; i < 3 && Game.call(team, "getSelectedPlayer") != null; i++) {
            Game.key('*');
        }
        assertEquals(null, Game.call(team, "getSelectedPlayer"));
    }

    @Test
    public void a_tipOffTextSkipsWithFiveThenPlayStarts() throws Exception {
        assertEquals(0, Game.state());
        Game.waitFor(() -> Game.bubbleShows(92, 92), 10000);
        // Game.key returns only after six frames, so state 1 is expected at once, with no wait.
        Game.key('5');
        assertEquals(1, Game.state());
        Game.waitFor(() -> Game.state() == 2 || Game.state() == 3, 20000);
        assertEquals(Boolean.TRUE, Game.get("GameState", "locked"));
    }

    @Test
    public void b_humanMovesAndPassReachesTeammate() throws Exception {
        Object human = giveBallToHuman(300, 300, 950, 900);
        long x = along(Game.get(human, "position"), "x");
        Game.key(Game.RIGHT);
        Game.frames(20);
        Game.key(Game.RIGHT);
        assertTrue(along(Game.get(human, "position"), "x") > x);
        Object team = Game.get(scene(), "playerTeam");
        // Star is pressed only when no teammate is selected yet, so that 5 has a receiver to pass
        // to.
        if (Game.call(team, "getSelectedPlayer") == null) {
            Game.key('*');
        }
        Object receiver = Game.call(team, "getSelectedPlayer");
        assertNotNull(receiver);
        Game.key('5');
        // The human's payload is empty as soon as the key has been handled, while the receiver's
        // payload arrives only later, which the wait below allows for.
        assertEquals(null, Game.get(human, "payload"));
        Game.waitFor(() -> Game.get(receiver, "payload") != null, 10000);
    }

    @Test
    public void c_starClearsTheSelectionThenHeldFiveFillsTheGaugeAndReleaseShoots() throws Exception {
        Object human = giveBallToHuman(487, 100, 950, 900);
        clearSelection();
        // Pressing without releasing keeps 5 held. After five frames the human must be in mode 3
        // with a gauge above zero, and the release makes the shot.
        Game.press('5');
        Game.frames(5);
        assertEquals(3, ((Integer)Game.get(human, "mode")).intValue());
        assertTrue(((Integer)Game.get(human, "progress")).intValue() > 0);
        Game.release('5');
        assertEquals(null, Game.get(human, "payload"));
        assertEquals(Boolean.TRUE, Game.get(ball(), "active"));
    }

    @Test
    public void d_ballOutSticksAtTheFenceThenThrowInResumesPlay() throws Exception {
        Game.waitFor(() -> Game.state() == 2 || Game.state() == 3, 30000);
        hold(true);
        Object carrier = Game.get(ball(), "target");
        if (carrier != null) {
            Game.call(carrier, "detach", carrier);
        }
        // bounds is a static field of CourtScene, and its x is the fence line in 24-bit fixed
        // point. The ball is put one unit (1 << 24) beyond it.
        long fence = along(Game.get("CourtScene", "bounds"), "x");
        Object position = Game.get(ball(), "position");
        Game.set(position, "x", Long.valueOf(fence + (1L << 24)));
        Game.set(position, "y", Long.valueOf(0));
        Game.set(ball(), "active", Boolean.FALSE);
        Game.set(ball(), "crashed", Boolean.FALSE);
        Game.set(ball(), "landed", Boolean.FALSE);
        hold(false);
        // The game must go to state 4 and set the ball's x exactly on the fence, then pass through
        // state 7 back into play.
        Game.waitFor(() -> Game.state() == 4, 5000);
        Game.waitFor(() -> along(Game.get(ball(), "position"), "x") == fence, 5000);
        Game.waitFor(() -> Game.state() == 7, 20000);
        Game.waitFor(() -> Game.state() == 2 || Game.state() == 3, 20000);
    }

    @Test
    public void e_dunkFromTheRingZoneScoresWithCommentary() throws Exception {
        int before = rank("playerTeam");
        int opponent = rank("opponentTeam");
        // 1.5 m in front of the ring, facing it
        Object human = giveBallToHuman(487, 820, 50, 50);
        Game.set(human, "direction", Integer.valueOf(0));
        clearSelection();
        Game.set("GameState", "flag", Boolean.TRUE);
        Game.key('5');
        // Only the first rise is awaited; the exact asserts below then rule out a larger jump or a
        // point for the other side.
        Game.waitFor(() -> rank("playerTeam") > before, 10000);
        // the ball passed the table zone: one point, for the thrower's team only
        assertEquals(before + 1, rank("playerTeam"));
        assertEquals(opponent, rank("opponentTeam"));
        Game.waitFor(() -> Game.bubbleShows(59, 71), 10000);
    }

    @Test
    public void f_opponentScoresToo() throws Exception {
        // Nothing is staged here: the test only waits up to a minute for the opponents to score on
        // their own.
        Game.waitFor(() -> rank("opponentTeam") > 0, 60000);
    }

    @Test
    public void g_optionsBoxTogglesMusicEffectsDifficultyAndResumes() throws Exception {
        // difficulty is read first so that the step through its four values can be checked as (old
        // + 1) % 4.
        int difficulty = ((Integer)Game.get("GameState", "difficulty")).intValue();
        Game.key(Game.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Game.get("GameState", "optionsOpen"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("GameState", "musicOn"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("GameState", "soundOn"));
        // Switching effects off also leaves SoundPlayer.player null; a second FIRE on the same
        // line turns the effects back on.
        assertEquals(null, Game.get("SoundPlayer", "player"));
        Game.key(Game.FIRE);
        assertEquals(Boolean.TRUE, Game.get("GameState", "soundOn"));
        Game.key(Game.DOWN);
        Game.key('5');
        assertEquals((difficulty + 1) % 4, ((Integer)Game.get("GameState", "difficulty")).intValue());
        // Three UPs bring the selection back to the top before the right soft key closes the box.
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Game.get("GameState", "optionsOpen"));
    }

    @Test
    public void h_keyZeroSlidesTheScoreBarInAndOut() throws Exception {
        int height = ((Integer)Game.get("GameState", "screenHeight")).intValue();
        // clockY equal to the screen height means the bar sits just off the bottom. One 0 raises
        // it by 10 pixels, and another lowers it again.
        Game.waitFor(() -> ((Integer)Game.get(scene(), "clockY")).intValue() == height, 5000);
        Game.key('0');
        Game.waitFor(() -> ((Integer)Game.get(scene(), "clockY")).intValue() == height - 10, 5000);
        Game.key('0');
        Game.waitFor(() -> ((Integer)Game.get(scene(), "clockY")).intValue() == height, 5000);
    }

    @Test
    public void i_soundReachesTheMediaPlayer() throws Exception {
        // playSound is static, so it is called on the class object, and Game.call then invokes it
        // with no receiver.
        Game.call(Game.loader("GameScreen"), "playSound", Integer.valueOf(15));
        assertNotNull(Game.get("SoundPlayer", "player"));
    }
}
