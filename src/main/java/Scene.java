/*
 * Contract for a scene that paints, resets, reports its position and moves toward a target point.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    public boolean moveTowardTarget();

    public void paint2(Graphics graphics);

    public void reset();

    public Point getPosition();

    public void setTargetFromPoint(Point point);

    public void setPositionFromPoint(Point point);
}
