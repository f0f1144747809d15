/*
 * Walks the menu in one emulator session, with tests in name order: selection wrap, the match
 * entry twice, each of the three lessons from its opening text to its goal, and the title level's
 * reuse and drawing. Every test that leaves the menu returns to it with quitToMenu, so the next
 * test starts there.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's entries, each from the menu to its result, and back to the menu from a match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
    }

    /** Opens the options box with the right soft key and chooses its last line, quit. */
    static void quitToMenu() throws Exception {
        Game.key(Game.SOFT_RIGHT);
        // Four DOWNs move from the box's first line to its fifth.
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitFor(() -> Game.screenState() == Game.MENU, 10000);
    }

    @Test
    public void a_selectionMovesBothWaysAndWraps() throws Exception {
        Object menu = Game.get(Game.scene(), "gameMenu");
        Game.key(Game.DOWN);
        // The digit 8 moves down as the arrow does, so one of each gives 2. From there, two UPs
        // reach 0, and 2 wraps to the last entry, 4.
        Game.key('8');
        assertEquals(2, ((Integer)Game.get(menu, "selection")).intValue());
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key('2');
        assertEquals(4, ((Integer)Game.get(menu, "selection")).intValue());
        // DOWN from the last entry wraps back to 0 across the five entries.
        Game.key(Game.DOWN);
        assertEquals(0, ((Integer)Game.get(menu, "selection")).intValue());
    }

    @Test
    public void b_matchStartsAtTipOffAndAgainAfterQuitting() throws Exception {
        // The second round shows that a match starts again at tip-off after quitting the first.
        for (int round = 0; round < 2; round++) {
            Game.choose(0);
            Game.waitFor(() -> Game.screenState() == Game.MATCH, 10000);
            assertEquals(0, Game.state());
            Game.waitFor(() -> Game.bubbleShows(92, 92), 10000);
            quitToMenu();
        }
    }

    /** Each lesson shows its first text as a dialogue; paging past its end starts the exercise. */
    static void lesson(int entry, int startState, int firstText, int playState) throws Exception {
        Game.choose(entry);
        Game.waitFor(() -> Game.screenState() == Game.MATCH, 10000);
        // The start states 12, 15 and 18 passed in are the ones MatchMenu's entryStates lists for
        // entries 1 to 3.
        assertEquals(startState, Game.state());
        Game.waitFor(() -> Game.bubbleShows(firstText, firstText), 10000);
        // page presses 5 and returns false, so each poll turns one page and only reaching
        // playState ends the wait.
        Game.waitFor(() -> Game.state() == playState || page(), 10000);
    }

    static boolean page() throws Exception {
        Game.key('5');
        return false;
    }

    /** Puts the steered player on the loose ball, which he picks up. */
    static Object pickUpTheBall() throws Exception {
        Game.waitFor(() -> MatchTest.human() != null && Game.get(MatchTest.ball(), "target") == null, 10000);
        Object human = MatchTest.human();
        // The ball's own position is handed to setPositionFromPoint, which puts the human exactly
        // on it.
        Game.call(human, "setPositionFromPoint", Game.call(MatchTest.ball(), "getPosition"));
        Game.waitFor(() -> Game.get(human, "payload") != null, 5000);
        return human;
    }

    @Test
    public void c_shootingLessonEndsWithADunkFromTheRingZone() throws Exception {
        lesson(1, 12, 98, 13);
        Object human = pickUpTheBall();
        Game.key('2');
        // The z limit is 12.6 in the same 24-bit fixed point that MathUtilTest uses.
        Game.waitFor(() -> MatchTest.along(Game.get(human, "position"), "z") > (long)(12.6 * (1 << 24)), 5000);
        Game.key('2');
        Game.key('5');
        // Shooting from there must end the lesson in state 14 with text 97.
        Game.waitFor(() -> Game.state() == 14 && Game.bubbleShows(97, 97), 10000);
        quitToMenu();
    }

    @Test
    public void d_movingLessonMarksTheSpotReachedWithTheBall() throws Exception {
        lesson(2, 15, 102, 16);
        Object human = pickUpTheBall();
        // targetPoint is a Point, so its y field holds the court z.
        Object spot = Game.get(Game.get(Game.scene(), "pitch"), "targetPoint");
        int x = ((Integer)Game.get(spot, "x")).intValue();
        int z = ((Integer)Game.get(spot, "y")).intValue();
        // away from the spot the marker stays red, on it it turns green
        Game.call(human, "setPositionFromPoint", MatchTest.point(x > 487 ? 100 : 900, z > 458 ? 100 : 850));
        Game.waitFor(() -> Boolean.FALSE.equals(Game.get("GameState", "flag")), 5000);
        Game.call(human, "setPositionFromPoint", spot);
        Game.waitFor(() -> Boolean.TRUE.equals(Game.get("GameState", "flag")), 5000);
        quitToMenu();
    }

    @Test
    public void e_passingLessonMovesOnAfterAPass() throws Exception {
        lesson(3, 18, 93, 19);
        Game.waitFor(() -> Game.bubbleShows(94, 94), 10000);
        // After text 94, pages are turned until the scene's menuItems is null.
        Game.waitFor(() -> Game.get(Game.scene(), "menuItems") == null || page(), 10000);
        pickUpTheBall();
        // A teammate is selected only if none is, so that 5 passes instead of shooting.
        if (Game.call(Game.get(Game.scene(), "playerTeam"), "getSelectedPlayer") == null) {
            Game.key('*');
        }
        Game.key('5');
        Game.waitFor(() -> Game.bubbleShows(95, 95), 10000);
        quitToMenu();
    }

    @Test
    public void f_titleLevelStartsOverWhenReusedAndDrawsItsLinesOnItsLayers() throws Exception {
        Object level = Game.get(Game.scene(), "titleScreen");
        // Calling init on the level that was already used must bring its state and step back to 0.
        Game.call(level, "init");
        assertEquals(0, ((Integer)Game.get(level, "state")).intValue());
        assertEquals(0, ((Integer)Game.get(level, "step")).intValue());
        // The level renders into a 132 by 176 image, and single pixels are read back with their
        // alpha masked off.
        Image image = Image.createImage(132, 176);
        Game.call(level, "render", image.getGraphics());
        int[] pixel = new int[1];
        // the wall (placeholder colour) fills 30 to 60 below the top, the court from the sideline at 60
        image.getRGB(pixel, 0, 1, 60, 45, 1, 1);
        assertEquals(0xa05030, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 60, 70, 1, 1);
        assertEquals(0x808080, pixel[0] & 0xffffff);
    }
}
