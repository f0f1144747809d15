/*
 * Walks a court figure to a target point, then leaves it standing in one of two headings. seek
 * moves it up to 2 pixels per frame, first horizontally and vertically only once x matches. moveBy
 * turns each step into a heading. setHeading picks the matching frame set from Unit, mirrors the
 * right-facing headings and advances the animation.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Runner extends Sprite {
    public int transform;
    public int heading;
    public int[][] sequences;
    public int sequenceIndex;
    public Point target;
    public boolean outbound;
    // constructor
    public Runner(RaceLevel raceLevel, Point origin, Point target, boolean up) {
        super(ImageCache.getImage("player"), 21, 28);
        // A centred reference pixel lets the mirror transform flip the figure in place.
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
        // north
        setHeading(180, 5);
        // position on court
        setPosition(origin.getX(), origin.getY());
        this.target = target;
        outbound = up;
    }

    // take vector as movement direction
    public final void moveBy(int x, int y) {
        // Only the signs are used, with y negated: a step down the screen gives heading 180, up
        // gives 0, right gives 90 and left gives 270, each with sequence 0.
        faceDirection(x != 0 ? x / Math.abs(x) : 0, y != 0 ? -y / Math.abs(y) : 0, 0);
        // compute player movement in all 8 directions
        move(x, y);
        advanceFrame();
    }

    // keep step by step moving towards target
    public final void seek() {
        int offX = 0, offY = 0;
        if (getX() > target.getX()) {
            offX = -2;
        } else if (getX() < target.getX()) {
            offX = 2;
        }
        // Clamps the step to the distance left: with 55 pixels to go the runner moves 2 a frame
        // until 1 remains, then 1.
        offX = Math.max(-Math.abs(target.getX() - getX()), Math.min(Math.abs(target.getX() - getX()), offX));
        if (getX() == target.getX()) {
            if (getY() > target.getY()) {
                offY = -2;
            } else if (getY() < target.getY()) {
                offY = 2;
            }
        }
        offY = Math.max(-Math.abs(getY() - target.getY()), Math.min(Math.abs(getY() - target.getY()), offY));
        if (getX() == target.getX() && getY() == target.getY()) {
            // While walking, moveBy keeps the sequence at 0, so 5 here means the heading was
            // already chosen on an earlier frame at the target.
            if (sequenceIndex == 5) {
                return;
            }
            if (outbound) {
                // The random draw picks between two headings, and the pair differs for outbound
                // runners and the others.
                setHeading(GameState.randomUpTo(1) == 0 ? 270 : 225, 5);
            } else {
                setHeading(GameState.randomUpTo(1) == 0 ? 90 : 135, 5);
            }
        } else {
            moveBy(offX, offY);
        }
    }

    private void advanceFrame() {
        nextFrame();
    }

    // pick heading from a unit direction vector
    private void faceDirection(int dx, int dy, int animation) {
        if (dx == 0 && dy == 1) {
            setHeading(0, animation);
        }
        if (dx == 1 && dy == 1) {
            setHeading(45, animation);
        }
        if (dx == 1 && dy == 0) {
            setHeading(90, animation);
        }
        if (dx == 1 && dy == -1) {
            setHeading(135, animation);
        }
        if (dx == 0 && dy == -1) {
            setHeading(180, animation);
        }
        if (dx == -1 && dy == -1) {
            setHeading(225, animation);
        }
        if (dx == -1 && dy == 0) {
            setHeading(270, animation);
        }
        if (dx == -1 && dy == 1) {
            setHeading(315, animation);
        }
    }

    // face character in the desired direction and pick the animation sequence
    public final void setHeading(int angle, int sequenceIndex) {
        // Skipping an unchanged heading keeps the frame sequence from restarting on every step.
        if (heading == angle && this.sequenceIndex == sequenceIndex) {
            return;
        }
        this.sequenceIndex = sequenceIndex;
        heading = angle;
        switch (heading) {
        case 0:
            sequences = Unit.framesStraight;
            break;
        case 45:
        case 315:
            sequences = Unit.framesDiagonalUp;
            break;
        case 90:
        case 270:
            sequences = Unit.framesSide;
            break;
        case 135:
        case 225:
            sequences = Unit.framesDiagonalDown;
            break;
        case 180:
            sequences = Unit.framesBack;
            break;
        default:
            break;
        }
        setFrameSequence(sequences[this.sequenceIndex]);
        // Headings 45, 90 and 135 reuse the frames of the opposite side mirrored, since transform
        // 2 is the horizontal mirror.
        transform = heading == 45 || heading == 90 || heading == 135 ? 2 : 0;
        setTransform(transform);
        advanceFrame();
    }
}
