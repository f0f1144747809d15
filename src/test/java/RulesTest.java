/*
 * Drives the rules of a running match through reflection. start() launches a match, waits for game
 * state 3 and freezes match logic with MatchTest.hold(true). It then caches the player team, the
 * pitch and the court bounds in static fields that every test reads. The helpers build Point3D
 * objects in z, y, x order and read team members. Tests run in name order, a_ to k_, because they
 * share that one match, and most of them set GameState fields or unit modes for their case and put
 * them back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Team, court, ball and unit rules, on the objects of a running match whose logic is held still. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Scale factor 1 << 24 = 16777216, which court distances below are written as multiples of:
     * 1.5 * M is 25165824 and casts to long without a fraction.
     */
    static final double M = 1 << 24;
    /**
     * Player team of the running scene, read once in start() and shared by all tests.
     */
    static Object team;
    static Object pitch;
    /**
     * Court extent along z and along x, from the CourtScene bounds; d_ shows that 0..boundZ and
     * 0..boundX count as inside and that one step past either edge is outside.
     */
    static long boundZ;
    static long boundX;

    @BeforeClass
    public static void start() throws Exception {
        Game.startMatch();
        // Polls for up to 30000 ms until the state is 3; tests that change the state put 3 back so
        // the next one starts from it.
        Game.waitFor(() -> Game.state() == 3, 30000);
        // Hold is switched on before any rule is probed, so only the calls the tests make move
        // units or the ball.
        MatchTest.hold(true);
        team = Game.get(Game.scene(), "playerTeam");
        pitch = Game.get(Game.scene(), "pitch");
        Object bounds = Game.get("CourtScene", "bounds");
        boundZ = MatchTest.along(bounds, "z");
        boundX = MatchTest.along(bounds, "x");
    }

    /**
     * Builds a Point3D through the match's class loader, with arguments in z, y, x order; that is
     * why every call passes a z value first and an x value last.
     */
    static Object at(long z, long y, long x) throws Exception {
        return Game.loader("Point3D").getConstructor(long.class, long.class, long.class).newInstance(z, y, x);
    }

    /**
     * Unit at an index of the player team's players Vector, the same index that selectedIndex
     * reports.
     */
    static Object unit(int index) {
        return ((Vector)Game.get(team, "players")).elementAt(index);
    }

    /**
     * Team's selectedIndex, which reads -1 after the selection is cleared.
     */
    static int selected() {
        return ((Integer)Game.get(team, "selectedIndex")).intValue();
    }

    static int kind(int index) {
        return ((Integer)Game.get(unit(index), "kind")).intValue();
    }

    /**
     * Invokes a named rule on the pitch and unboxes its Boolean result; a rule returning anything
     * else fails the cast.
     */
    static boolean court(String rule, Object... args) throws Exception {
        return ((Boolean)Game.call(pitch, rule, args)).booleanValue();
    }

    @Test
    public void a_selectNextSkipsTheSteeredUnitWrapsAndStopsWhenTheRoundIsOpen() throws Exception {
        // Marks one unit as the steered one that selectNext is expected to pass over.
        Game.call(team, "setSpecial", 3);
        // Key 8 clears the selection to -1, which is where the selectNext walk starts.
        Game.call(team, "selectByKey", 8);
        Game.set("GameState", "roundOpen", Boolean.TRUE);
        Game.call(team, "selectNext");
        assertEquals(1, selected());
        Game.call(team, "selectNext");
        assertEquals(2, selected());
        assertEquals(Boolean.TRUE, Game.get(unit(2), "highlighted"));
        // With roundOpen true the step after index 2 ends at -1 rather than wrapping, and unit 2
        // loses its highlight.
        Game.call(team, "selectNext");
        assertEquals(-1, selected());
        assertEquals(Boolean.FALSE, Game.get(unit(2), "highlighted"));
        // With roundOpen false, selecting by key 5 and stepping again lands on index 1.
        Game.set("GameState", "roundOpen", Boolean.FALSE);
        Game.call(team, "selectByKey", 5);
        Game.call(team, "selectNext");
        assertEquals(1, selected());
        // In state 13, selectNext yields -1; the state and roundOpen are then put back to 3 and
        // true for later tests.
        Game.set("GameState", "state", Byte.valueOf((byte)13));
        Game.call(team, "selectNext");
        assertEquals(-1, selected());
        Game.set("GameState", "state", Byte.valueOf((byte)3));
        Game.set("GameState", "roundOpen", Boolean.TRUE);
    }

    @Test
    public void b_selectByKeyPicksAMoveEightClearsAndTheSteeredOneIsPassedOver() throws Exception {
        // Key 4 selects index 1, key 8 clears the selection to -1, and key 3 also ends at index 1.
        Game.call(team, "selectByKey", 4);
        assertEquals(1, selected());
        Game.call(team, "selectByKey", 8);
        assertEquals(-1, selected());
        Game.call(team, "selectByKey", 3);
        assertEquals(1, selected());
    }

    @Test
    public void c_setSpecialMovesTheSteeredUnitAndClearSpecialFreesIt() throws Exception {
        // setSpecial(4) leaves kind 10 on unit 0 and kind 11 on unit 1; setSpecial(0) shifts those
        // values to units 1 and 2.
        Game.call(team, "setSpecial", 4);
        assertEquals(10, kind(0));
        assertEquals(11, kind(1));
        Game.call(team, "setSpecial", 0);
        assertEquals(10, kind(1));
        assertEquals(11, kind(2));
        // clearSpecial resets specialIndex to -1 and unit 2 reads kind 10 again, and setSpecial(3)
        // then restores the choice that a_ made.
        Game.call(team, "clearSpecial");
        assertEquals(-1, ((Integer)Game.get(team, "specialIndex")).intValue());
        assertEquals(10, kind(2));
        Game.call(team, "setSpecial", 3);
    }

    @Test
    public void d_courtEdgesZonesPocketAndTable() throws Exception {
        // Midpoint along x, where the zone and table checks take their samples.
        long cx = boundX / 2;
        // Edges are inclusive: (boundZ, 0, boundX) and the origin are inside, while z one past
        // boundZ or x of -1 is outside.
        assertFalse(court("isOutOfBounds", at(boundZ, 0, boundX)));
        assertFalse(court("isOutOfBounds", at(0, 0, 0)));
        assertTrue(court("isOutOfBounds", at(boundZ + 1, 0, boundX)));
        assertTrue(court("isOutOfBounds", at(0, 0, -1)));
        Object ring = Game.get(pitch, "ringZone");
        Object inner = Game.get(pitch, "innerZone");
        // Zones are measured back from boundZ: the ring zone holds a point 1.5 M in but not one
        // 2.5 M in, and the inner zone holds 0.5 M but not 1.5 M.
        assertTrue(court("isHit", ring, at(boundZ - (long)(1.5 * M), 0, cx)));
        assertFalse(court("isHit", ring, at(boundZ - (long)(2.5 * M), 0, cx)));
        assertTrue(court("isHit", inner, at(boundZ - (long)(0.5 * M), 0, cx)));
        assertFalse(court("isHit", inner, at(boundZ - (long)(1.5 * M), 0, cx)));
        // isInPocket takes a previous and a current point. At height 3 M and x 8 M, moving from
        // 1000 short of boundZ onto boundZ counts. A move that stays short of boundZ does not
        // count, and neither does the same move at x 5 M or at height 2 M.
        long y = (long)(3.0 * M);
        long x = (long)(8.0 * M);
        assertTrue(court("isInPocket", at(boundZ - 1000, y, x), at(boundZ, y, x)));
        assertFalse(court("isInPocket", at(boundZ - 2000, y, x), at(boundZ - 1000, y, x)));
        assertFalse(court("isInPocket", at(boundZ - 1000, y, (long)(5.0 * M)), at(boundZ, y, (long)(5.0 * M))));
        assertFalse(court("isInPocket", at(boundZ - 1000, (long)(2.0 * M), x), at(boundZ, (long)(2.0 * M), x)));
        // At height 3 M, a point 0.1 M inside boundZ is in the table zone and one 0.1 M beyond is
        // not; at height 2.5 M even the inside point fails.
        assertTrue(court("isInTableZone", at(boundZ - (long)(0.1 * M), y, cx)));
        assertFalse(court("isInTableZone", at(boundZ + (long)(0.1 * M), y, cx)));
        assertFalse(court("isInTableZone", at(boundZ - (long)(0.1 * M), (long)(2.5 * M), cx)));
    }

    /**
     * Returns the match ball after detaching it from whatever holds it, so a test can set its
     * position directly; detach receives the carrier itself as its argument.
     */
    static Object looseBall() throws Exception {
        Object ball = MatchTest.ball();
        Object carrier = Game.get(ball, "target");
        if (carrier != null) {
            Game.call(carrier, "detach", carrier);
        }
        return ball;
    }

    @Test
    public void e_fenceRuleClampsTheStuckBallInsideTheCourt() throws Exception {
        Object ball = looseBall();
        // The ball is placed at z of -M and x of boundX + 2 M, beyond both the z origin and the x
        // edge, and stickTime is zeroed before the reset.
        Game.set(ball, "position", at(-(long)M, 0, boundX + 2 * (long)M));
        Game.set(ball, "stickTime", Long.valueOf(0));
        // reset turns the state to 4 and stores a savedPosition clamped to z 0 and x boundX.
        Game.call(ball, "reset");
        assertEquals(4, Game.state());
        Object saved = Game.get(ball, "savedPosition");
        assertEquals(0, MatchTest.along(saved, "z"));
        assertEquals(boundX, MatchTest.along(saved, "x"));
        // stickTime and state 3 are put back so later ball tests start from the same footing.
        Game.set(ball, "stickTime", Long.valueOf(0));
        Game.set("GameState", "state", Byte.valueOf((byte)3));
    }

    @Test
    public void f_pickupBoxAroundTheUnit() throws Exception {
        Object ball = looseBall();
        Object unit = unit(1);
        // The unit is put in mode 5, in which isAvailable can be true; modes other than 5 are
        // checked below.
        Game.set(unit, "mode", Integer.valueOf(5));
        Object p = Game.get(unit, "position");
        long z = MatchTest.along(p, "z");
        long x = MatchTest.along(p, "x");
        // reach is 0.25 M = 4194304 and lies inside the pickup box on each side tested; beyond is
        // 0.35 M = 5872025 (the cast drops .6) and lies outside.
        long reach = (long)(0.25 * M);
        long beyond = (long)(0.35 * M);
        // The unit's own spot, points one reach away along z or x, and the diagonal (z - reach, x
        // - reach) all count as available.
        long[][] inside = {{z, x}, {z, x + reach}, {z - reach, x - reach}, {z + reach, x}};
        for (long[] spot : inside) {
            Game.set(ball, "position", at(spot[0], 0, spot[1]));
            assertTrue(((Boolean)Game.call(unit, "isAvailable")).booleanValue());
        }
        long[][] outside = {{z, x + beyond}, {z - beyond, x}, {z + beyond, x}};
        for (long[] spot : outside) {
            Game.set(ball, "position", at(spot[0], 0, spot[1]));
            assertFalse(((Boolean)Game.call(unit, "isAvailable")).booleanValue());
        }
        // Raised to 2 M, the ball is out of reach even straight above the unit; at ground level,
        // mode 3 and state 1 each block pickup.
        Game.set(ball, "position", at(z, (long)(2.0 * M), x));
        assertFalse(((Boolean)Game.call(unit, "isAvailable")).booleanValue());
        Game.set(ball, "position", at(z, 0, x));
        Game.set(unit, "mode", Integer.valueOf(3));
        assertFalse(((Boolean)Game.call(unit, "isAvailable")).booleanValue());
        Game.set(unit, "mode", Integer.valueOf(5));
        Game.set("GameState", "state", Byte.valueOf((byte)1));
        assertFalse(((Boolean)Game.call(unit, "isAvailable")).booleanValue());
        Game.set("GameState", "state", Byte.valueOf((byte)3));
    }

    @Test
    public void g_sustainedContactStealsTheBall() throws Exception {
        looseBall();
        Object carrier = unit(0);
        Object enemy = ((Vector)Game.get(Game.get(Game.scene(), "opponentTeam"), "players")).elementAt(0);
        // Ball is attached to player unit 0, with opponent unit 0 at the same spot, both units
        // reset and the cooldown zeroed. The loop then ticks moveTowardTarget up to 10 times while
        // the carrier still holds a payload.
        Game.call(carrier, "attach", carrier);
        Game.call(enemy, "setPositionFromPoint", Game.call(carrier, "getPosition"));
        Game.call(carrier, "reset");
        Game.call(enemy, "reset");
        Game.set(carrier, "cooldown", Integer.valueOf(0));
        int ticks = 0;
        while (Game.get(carrier, "payload") != null && ticks < 10) {
            Game.call(carrier, "moveTowardTarget");
            ticks++;
        }
        // contact adds 2 a tick against a decay of 1: a foul roll may end it from the third tick, a steal on the sixth
        assertTrue("ticks " + ticks, ticks >= 3 && ticks <= 6);
        // If the state did not turn to 4, the contact ended by steal, which must take six ticks
        // and leave the ball as the enemy's payload.
        if (Game.state() != 4) {
            assertEquals(6, ticks);
            assertEquals(MatchTest.ball(), Game.get(enemy, "payload"));
        }
        // Either way the carrier ends without the ball.
        assertNull(Game.get(carrier, "payload"));
    }

    @Test
    public void h_sameQueuedDirectionTwiceStopsAnotherReplacesIt() throws Exception {
        Object unit = unit(0);
        // The first argument sets queuedDy and the third sets queuedDx. Repeating (1, 0, 0) zeroes
        // queuedDy, while a differing move replaces both values.
        Game.call(unit, "setQueuedMove", 1, 0, 0);
        assertEquals(1, ((Integer)Game.get(unit, "queuedDy")).intValue());
        Game.call(unit, "setQueuedMove", 1, 0, 0);
        assertEquals(0, ((Integer)Game.get(unit, "queuedDy")).intValue());
        Game.call(unit, "setQueuedMove", 0, 0, 1);
        Game.call(unit, "setQueuedMove", 1, 0, -1);
        assertEquals(1, ((Integer)Game.get(unit, "queuedDy")).intValue());
        assertEquals(-1, ((Integer)Game.get(unit, "queuedDx")).intValue());
    }

    @Test
    public void i_computerUnitWalksATargetAlongTheXAxisToTheEnd() throws Exception {
        // Opponent unit 1, with no pause ticks and in mode 5, is stepped from (200, 300) toward
        // (500, 300) until moveTowardTarget returns true, for at most 200 calls. It must end past
        // x 490 with y unchanged.
        Object unit = ((Vector)Game.get(Game.get(Game.scene(), "opponentTeam"), "players")).elementAt(1);
        Game.set(unit, "pauseTicks", Integer.valueOf(0));
        Game.set(unit, "mode", Integer.valueOf(5));
        Game.call(unit, "setPositionFromPoint", MatchTest.point(200, 300));
        Game.call(unit, "setTargetFromPoint", MatchTest.point(500, 300));
        for (int i = 0; i < 200 && !((Boolean)Game.call(unit, "moveTowardTarget")).booleanValue(); i++) {
        }
        Object at = Game.call(unit, "getPosition");
        int x = ((Integer)Game.call(at, "getX")).intValue();
        assertTrue("x " + x, x > 490);
        assertEquals(300, ((Integer)Game.call(at, "getY")).intValue());
    }

    @Test
    public void j_throwInWithTheBallOnTheSecondSideMarksFromThatSide() throws Exception {
        Object director = Game.get(Game.scene(), "world");
        // In state 7, the world's update is called with 4, 0, 0 and the scene sprites, and its
        // nodeWeights table is read right afterwards.
        Game.set("GameState", "state", Byte.valueOf((byte)7));
        Game.call(director, "update", Byte.valueOf((byte)4), Byte.valueOf((byte)0), Byte.valueOf((byte)0), Game.get(Game.scene(), "sprites"));
        byte[][] weights = (byte[][])Game.get(director, "nodeWeights");
        // slot 4 holds the ball: slots 0-2 follow their opposite, 3-5 keep off the other side
        assertEquals(7, weights[3][0]);
        assertEquals(-7, weights[0][3]);
        // State 3 is put back after the update.
        Game.set("GameState", "state", Byte.valueOf((byte)3));
    }

    @Test
    public void k_ballThatHitsTheWallAndLandsOffTheCourtIsCalledOut() throws Exception {
        Object ball = looseBall();
        // The ball is cleared of any rider and stickTime, then started 0.05 M inside boundZ, at
        // height 3.3 M and x 14.6 M.
        Game.set(ball, "rider", null);
        Game.set(ball, "stickTime", Long.valueOf(0));
        Game.set(ball, "position", at(boundZ - (long)(0.05 * M), (long)(3.3 * M), (long)(14.6 * M)));
        // flies into the wall above the ring, rebounds past the side edge and lands there
        Game.call(ball, "launch", (long)(6 * M), (long)(0.1 * M), (long)(3.2 * M), (long)(90 * M), (long)(60 * M));
        // Each of up to 100 steps moves and then resets the ball, and the loop stops once the
        // state leaves 3; crashed is ORed in so a wall hit on any step counts.
        boolean hitWall = false;
        for (int i = 0; i < 100 && Game.state() == 3; i++) {
            Game.call(ball, "moveTowardTarget");
            Game.call(ball, "reset");
            hitWall |= ((Boolean)Game.get(ball, "crashed")).booleanValue();
        }
        assertTrue(hitWall);
        // The flight must end with the state at 4 and the saved x clamped to boundX.
        assertEquals(4, Game.state());
        assertEquals(boundX, MatchTest.along(Game.get(ball, "savedPosition"), "x"));
        Game.set(ball, "stickTime", Long.valueOf(0));
        Game.set("GameState", "state", Byte.valueOf((byte)3));
    }
}
