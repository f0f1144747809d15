/*
 * Checks Director's arithmetic with no screen or scene behind it. The Director is built with a
 * null third argument, the inputs are plain Point arrays, and results are compared as "x,y"
 * strings so that both coordinates are checked in one assertion. JUnit makes a fresh instance for
 * each test, so links set with setLink never carry into another test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Director's slot arithmetic and its weighted moves. Slots 0-2 are one team, 3-5 the other. */
public class DirectorTest {
    final Director director = new Director((byte)22, (byte)7, null);

    static String str(Point p) {
        return p.getX() + "," + p.getY();
    }

    @Test
    public void neighboursStayInTheTeamAndOppositesCross() {
        assertEquals(0, director.sideOf(2));
        assertEquals(1, director.sideOf(3));
        // neighborSlot wraps inside the mover's own team. From 2, one step gives 0; from 5, one
        // step gives 3, not a slot of the other team.
        assertEquals(1, director.neighborSlot(0, 1));
        assertEquals(2, director.neighborSlot(0, 2));
        assertEquals(0, director.neighborSlot(2, 1));
        assertEquals(4, director.neighborSlot(3, 1));
        assertEquals(3, director.neighborSlot(5, 1));
        assertEquals(4, director.neighborSlot(5, 2));
        assertEquals(5, director.neighborSlot(5, 0));
        // oppositeNeighbor lands in the other team's three slots: 0 maps to 3, while 4 and 5 map
        // to 0 and 1.
        assertEquals(3, director.oppositeNeighbor(0, 0));
        assertEquals(0, director.oppositeNeighbor(4, 1));
        assertEquals(1, director.oppositeNeighbor(5, 2));
    }

    @Test
    public void clampVectorShortensTheLongerLegKeepingTheDirection() {
        // The longer leg becomes the limit and the shorter leg scales with it: 100 * 69 / 300 =
        // 23, and -100 * 69 / 400 = -17.25, kept as -17. With both legs already under 69, the
        // vector comes back unchanged.
        assertEquals("69,23", str(director.clampVector(300, 100, 69)));
        assertEquals("-17,69", str(director.clampVector(-100, 400, 69)));
        assertEquals("10,5", str(director.clampVector(10, 5, 69)));
    }

    Point[] points() {
        Point[] p = new Point[22];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Point(500, 500);
        }
        return p;
    }

    @Test
    public void positiveWeightPullsAtMost44AndNoWeightStays() {
        Point[] p = points();
        p[0] = new Point(100, 100);
        p[10] = new Point(1000, 100);
        // Before any link is set, the mover stays put even with another point 900 away.
        assertEquals("100,100", str(director.computeMove(0, p)));
        director.setLink(0, 10, 1);
        assertEquals("144,100", str(director.computeMove(0, p)));
        p[10] = new Point(120, 130);
        assertEquals("120,130", str(director.computeMove(0, p)));
    }

    @Test
    public void negativeWeightPushesAwayOnlyWhenClose() {
        Point[] p = points();
        p[0] = new Point(300, 300);
        p[1] = new Point(320, 300);
        director.setLink(0, 1, -2);
        Point pushed = director.computeMove(0, p);
        // pushed 69 to the left, then up to 10 either way at random
        assertTrue(str(pushed), pushed.getX() >= 222 && pushed.getX() <= 241);
        assertTrue(str(pushed), pushed.getY() >= 291 && pushed.getY() <= 310);
        p[1] = new Point(360, 300);
        assertEquals("300,300", str(director.computeMove(0, p)));
    }
}
