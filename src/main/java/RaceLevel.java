/*
 * Plays a scripted scene before a race: a lowrider and a truck cross a scrolling court, the view
 * settles between them, six runners walk to their marks, and five captions with faces appear
 * before a wipe leads on. update advances a numbered state each frame, and render draws everything
 * 30 pixels lower to leave room for a status bar. scroll moves the court and both cars together
 * and the wall at half speed, and offsetX tracks the court's left edge. deadline is shared: it
 * marks when a wait began and, during captions, when the current one expires.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class RaceLevel {
    /**
     * Only entry 1 is read, as a 50-frame wait in states 1 and 5.
     */
    private static final int[] timings = {-1, 50, -1, -1, -1, 50, -1};
    /**
     * render shows the caption panel only while frameCount is below it, so setting it to the
     * current frame for a wait keeps the panel hidden.
     */
    private long deadline; // frame mark for waits and messages
    private int state = 0; //current intro state
    public TiledLayer courtLayer;
    public TiledLayer wallLayer;
    public Sprite lowrider;
    public Sprite wheelFront;
    public Sprite gmcTruck;
    public Sprite wheelBack;
    public Sprite faceIcon;
    public int offsetX;
    public int max_w;
    public String message;
    public Vector runners;
    /**
     * Each row is an origin and a target for one runner, and rows 0 to 2 belong to the outbound
     * runners.
     */
    public Point[][] waypoints = {{new Point(90, 49), new Point(62, 49)},
        {new Point(110, 49), new Point(55, 57)},
        {new Point(120, 49), new Point(73, 70)},
        {new Point(5, 75), new Point(5, 42)},
        {new Point(10, 75), new Point(28, 51)},
        {new Point(15, 75), new Point(17, 61)}
    };
    /**
     * Counts captions: caption n uses text 107 + n and face frame n.
     */
    public int step;

    // constructor
    public RaceLevel() {
        init();
    }

    // initialization method for reuse
    public final void init() {
        state = 0;
        step = 0;
        deadline = 0;
        ImageCache.getImage("player");
        courtLayer = new TiledLayer(30, 4, ImageCache.getImage("court"), 32, 32);
        courtLayer.fillCells(0, 0, 30, 1, 1);
        courtLayer.fillCells(0, 1, 30, 1, 2);
        courtLayer.fillCells(0, 2, 30, 1, 3);
        courtLayer.fillCells(0, 3, 30, 1, 2);
        // 30 columns of 32 pixels make the court 960 pixels wide, and scroll uses this to stop at
        // either edge.
        max_w = courtLayer.getColumns() * courtLayer.getCellWidth();
        // set number of rows and columns of tile layer
        wallLayer = new TiledLayer(27, 1, ImageCache.getImage("36x30_wall"), 36, 30);
        // fill cell 1 - pillar
        // fill cells 2 - wall
        byte[] tiles = {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2,
            2, 1, 2, 2, 1, 2, 2
        };
        for (int i = 0; i < tiles.length; i++) {
            wallLayer.setCell(i, 0, tiles[i]);
        }
        // set positions off screen to left/right
        // setup independent wheels that will be animated
        lowrider = new Sprite(ImageCache.getImage("95x25_lowrider1_s40"), 95, 25);
        wheelFront = new Sprite(ImageCache.getImage("10x10_kolo-low_s40"));
        gmcTruck = new Sprite(ImageCache.getImage("89x30_gmc_s40"));
        wheelBack = new Sprite(ImageCache.getImage("15x15_kolo-gmc_s40"));
        wallLayer.setPosition(-20, wallLayer.getY());
        // position level parts
        offsetX = -450;
        courtLayer.setPosition(offsetX, courtLayer.getY());
        // With offsetX at -450 the wall starts at -450 / 2 - 20 = -245, in step with its
        // half-speed scrolling.
        wallLayer.setPosition((offsetX / 2) - 20, courtLayer.getY());
        lowrider.setPosition(offsetX + max_w - lowrider.getWidth(), 45);
        gmcTruck.setPosition(offsetX, 80);
        faceIcon = new Sprite(ImageCache.getImage("faces"), 20, 16);
        // spawn runners
        runners = new Vector();
        for (int i = 0; i < 6; i++) {
            // i < 3 makes the first three runners outbound, which decides the headings they take
            // at their targets.
            runners.addElement(new Runner(this, waypoints[i][0], waypoints[i][1], i < 3));
        }
        GameScreen.playSoundChannel(5, 2);
    }

    public final void update() {
        // level parts animation and behavior
        switch (state) {
        // lowlider theme plays and scrolls into view
        case 0:
            // The world scrolls 10 left and the lowrider also drives 2 left below, so it closes on
            // x < 30 by about 12 pixels a frame while scrolling is allowed.
            scroll(-10);
            if (lowrider.getX() < 30) {
                state = 1;
                deadline = GameState.frameCount;
            }
            break;
        case 1:
            // wait, center initialy
            if (deadline + timings[1] < GameState.frameCount) {
                state = 2;
                GameScreen.playSound(6);
            } else {
                scroll(2);
            }
            break;
        case 2:
            // move GMC truck with crew onboard
            scroll(15);
            if (gmcTruck.getX() + gmcTruck.getWidth() > GameState.screenWidth - 30) {
                state = 3;
            }
            break;
        case 3:
            // move lowrider towards the truck's rear and stop
            scroll(-2);
            if (Math.abs(lowrider.getX() - (gmcTruck.getX() + gmcTruck.getWidth())) <= 20) {
                state = 4;
            }
            break;
        case 4: {
            // check if GMC is centered
            int centerPos = gmcTruck.getX() + gmcTruck.getWidth() + Math.abs(lowrider.getX() - (gmcTruck.getX() + gmcTruck.getWidth())) / 2;
            if (centerPos > GameState.centerX) {
                scroll(-2);
            } else {
                state = 5;
                deadline = GameState.frameCount;
            }
        }
        break;
        case 5:
            // wait before the messages start
            if (deadline + timings[1] < GameState.frameCount) {
                state = 6;
                GameScreen.playSoundChannel(7, 6);
            }
            break;
        case 6:
            // Each caption stays 50 frames: steps 0 to 4 show texts 107 to 111, the pass with step
            // 5 shows nothing new, and step then reaches 6, which ends the sequence.
            if (GameState.frameCount >= deadline) {
                if (step < 5) {
                    // show the next message with its face
                    GameScreen2.instance.menuItems = null;
                    showMessage(GameState.texts[107 + step], step, 50);
                }
                step++;
                if (step > 5) {
                    // when done transition to race
                    deadline = GameState.frameCount + 1000000;
                    state = 7;
                    GameScreen2.instance.prepareWipe();
                }
            }
            break;
        default:
            break;
        }
        // Before state 4 the cars also drive apart at 2 pixels a frame, the lowrider steps a frame
        // every third frame, and the wheels flip between two rotations every other frame.
        if (state < 4) {
            lowrider.move(-2, 0);
            gmcTruck.move(2, 0);
            // wheels and lowrider animation loops
            if (GameState.frameCount % 3 == 0) {
                lowrider.nextFrame();
            }
            if (GameState.frameCount % 2 == 0) {
                wheelFront.setTransform(Sprite.TRANS_ROT90);
                wheelBack.setTransform(Sprite.TRANS_ROT90);
            } else {
                wheelFront.setTransform(Sprite.TRANS_NONE);
                wheelBack.setTransform(Sprite.TRANS_NONE);
            }
        } else {
            // Holding frame 0 also fixes the front wheel offset used in render.
            lowrider.setFrame(0);
        }
        if (state >= 5) {
            // runners
            for (int i = 0; i < 6; i++) {
				((Runner)runners.elementAt(i)).seek();
            }
        }
        // skip to race on key slot 53 or 21
        if (GameState.keysDown[53] & !GameState.keysPrev[53]
                || GameState.keysDown[21] & !GameState.keysPrev[21]) {
            // & binds tighter than ||, so either key counts only on the frame it goes down.
            GameScreen2.instance.prepareWipe();
        }
    }

    public final void render(Graphics g) {
        // push end of level layers down to account for status bar
        courtLayer.move(0, 30);
        courtLayer.paint(g);
        // return to previous origin
        courtLayer.move(0, -30);
        wallLayer.move(0, 30);
        wallLayer.paint(g);
        wallLayer.move(0, -30);
        // draw sideline
        g.translate(0, 30);
        g.setColor(0x809090);
        g.fillRect(offsetX, wallLayer.getHeight(), max_w, 2);
        // draw half line
        for (int i = 0; i < max_w / 24; i++) {
            g.setColor(0xffffff);
            g.fillRect(offsetX + i * 24, 85, 14, 2);
        }
        // draw side walls
        g.drawLine(offsetX, 45, offsetX + max_w, 45);
        g.drawLine(offsetX, 48, offsetX + max_w, 48);
        // draw vertical lines to sidewalls
        for (int i = 0; i < max_w / 60; i++) {
            g.drawLine(offsetX + i * 60, 45, offsetX + i * 60 + 15, wallLayer.getHeight());
            g.drawLine(offsetX + i * 60, 45, offsetX + i * 60, 48);
        }
        g.translate(0, -30);
        //draw car parts
        lowrider.move(0, 30);
        lowrider.paint(g);
        lowrider.move(0, -30);
        // draw wheels
        wheelFront.setPosition(lowrider.getX() + 10, lowrider.getY() + (lowrider.getFrame() == 0 ? 19 : 16));
        wheelFront.move(0, 30);
        wheelFront.paint(g);
        wheelFront.move(0, -30);
        wheelFront.setPosition(lowrider.getX() + 66, lowrider.getY() + 18);
        wheelFront.move(0, 30);
        wheelFront.paint(g);
        wheelFront.move(0, -30);
        if (state >= 5) {
            // runners
            for (int i = 0; i < 6; i++) {
                // Runners are painted between the lowrider and the truck, so the truck covers them
                // where they overlap.
                Runner runner = (Runner)runners.elementAt(i);
                runner.move(0, 30);
                runner.paint(g);
                runner.move(0, -30);
            }
        }
        gmcTruck.move(0, 30);
        gmcTruck.paint(g);
        gmcTruck.move(0, -30);
        wheelBack.setPosition(gmcTruck.getX() + 12, gmcTruck.getY() + 20);
        wheelBack.move(0, 30);
        wheelBack.paint(g);
        wheelBack.move(0, -30);
        wheelBack.setPosition(gmcTruck.getX() + 66, gmcTruck.getY() + 20);
        wheelBack.move(0, 30);
        wheelBack.paint(g);
        wheelBack.move(0, -30);
        if (GameState.frameCount < deadline) {
            g.translate(0, 30);
            GameScreen2.instance.drawPanel(g, message, 7, 6, 90, 2, 4, false);
            g.translate(0, -30);
            faceIcon.setPosition(9, 7);
            faceIcon.move(0, 30);
            faceIcon.paint(g);
            faceIcon.move(0, -30);
        }
        //draw current level text
        g.setColor(0xffffff);
        g.drawString(GameState.texts[92], GameState.centerX, GameState.screenHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
        // run the wipe transition and switch state once it finishes
        if (GameScreen2.instance.transitionWipe(g) & !GameScreen2.instance.wipeDone) {
            GameScreen2.instance.wipeDone = true;
            GameScreen2.instance.changeState(GameScreen2.instance.STATE_INTRO);
        }
    }

    private void showMessage(String string, int face, int onScreen) {
        deadline = GameState.frameCount + onScreen;
        this.message = string;
        faceIcon.setFrame(face);
    }

    private void scroll(int movement) {
        int movement2 = movement;
        // Odd amounts are pushed away from zero to even, for example 15 to 16 and -3 to -4, so the
        // wall's half-speed move stays whole.
        if ((movement2 % 2) != 0) {
            movement2 = movement2 > 0 ? movement2 + 1 : movement2 - 1;
        }
        // Moves only if the court still spans the screen afterwards, with its left edge at or
        // before 0 and its right edge at or beyond screenWidth; otherwise nothing moves this
        // frame.
        if (offsetX + movement2 <= 0 & offsetX + movement2 + max_w >= GameState.screenWidth) {
            offsetX += movement2;
            // move background layers
            courtLayer.move(movement2, 0);
            // forward sprites
            lowrider.move(movement2, 0);
            gmcTruck.move(movement2, 0);
            wallLayer.move(movement2 / 2, 0);
        }
    }
}
