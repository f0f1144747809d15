/*
 * A court player sprite that walks, picks up, carries, passes and shoots a shared ball. Each frame
 * moveTowardTarget either steers a computer unit toward targetPos or turns key edges into a queued
 * move. It then applies falling, ball pickup through isAvailable and attach, and steals through
 * findNeighbor. reset and paint2 project the world position to the screen and draw the shadow,
 * shirt overlay and aiming gauge. Ball state is shared through world.ball, GameState and the
 * team's special slot. Every release path (throwTo, dropPayload, dropAt, deliver) ends in detach.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Unit extends Sprite implements Scene
{
    // Sprite coordinates/sequences structured for Unit rendering/movement
	public static final int[][] framesStraight = { {0, 1, 2, 3}, {0, 1, 2, 3}, {21, 22, 22, 23}, {38}, {36}, {21} };
	/**
	 * Like framesStraight, each direction table has six rows indexed by mode (0 walk, 1 walk
	 * carrying, 2 hold, 3 aim, 4 throw, 5 idle), and setMode picks the table from the facing
	 * angle.
	 */
	public static final int[][] framesDiagonalUp = { {4, 5, 6, 7, 7, 24}, {4, 5, 6, 7, 7, 24}, {24, 25, 26}, {39}, {36}, {25} };
	public static final int[][] framesSide = { {8, 20, 20, 41, 41, 11, 11}, {8, 9, 20, 10, 10, 11, 11}, {27, 28, 29}, {40}, {37}, {27} };
	public static final int[][] framesDiagonalDown = { {13, 31, 15, 15, 32}, {12, 13, 13, 15, 14, 14}, {30, 31, 32}, {39}, {36}, {31} };
	public static final int[][] framesBack = { {16, 17, 17, 16, 19, 19, 18}, {16, 17, 17, 16, 19, 19}, {33, 34, 35}, {38}, {36}, {33} };
	/**
	 * 42 entries, one per frame number 0..41 (41 is the highest frame used in the tables), giving
	 * the shirt overlay's pixel offset inside the body frame.
	 */
	public static final byte[][] shirtOffsets = { {6, 3}, {6, 4}, {6, 5}, {7, 4}, {9, 5}, {8, 5}, {8, 6}, {9, 5}, {9, 4}, {8, 5}, {8, 2}, {9, 4}, {7, 3}, {7, 3}, {7, 3}, {7, 3}, {8, 3}, {8, 5}, {8, 5}, {8, 3}, {8, 4}, {7, 4}, {7, 5}, {7, 6}, {9, 4}, {9, 6}, {9, 6}, {9, 4}, {10, 5}, {10, 6}, {7, 3}, {6, 3}, {7, 4}, {8, 4}, {8, 4}, {8, 7}, {8, 5}, {7, 5}, {8, 4}, {9, 6}, {10, 5}, {11, 4} };
	/**
	 * Also indexed by frame number 0..41, giving where the carried ball sits relative to the
	 * sprite's top-left corner; placeLayer mirrors the x offset.
	 */
	public static final byte[][] carryOffsets = {
		{15, 12}, {15, 17}, {14, 22}, {15, 15}, {0, 12}, {0, 18}, {0, 23}, {0, 16}, {0, 13}, {0, 18}, {1, 23}, {1, 18},
		{0, 12}, {0, 17}, {0, 23}, {1, 20}, {0, 10}, {0, 18}, {0, 23}, {0, 16}, {2, 15}, {16, 12}, {16, 18}, {16, 23},
		{1, 12}, {0, 18}, {0, 23}, {0, 13}, {0, 19}, {1, 23}, {0, 11}, {0, 17}, {0, 23}, {0, 11}, {0, 17}, {1, 23},
		{8, -1}, {-3, 0}, {4, 0}, {2, 0}, {2, 1}, {1, 17}
	};

	// Primary properties
    public int mode; //Animation mode, index into the frame set
    public Team team;
    /**
     * Teams with autoFill 1 get their slot raised by 3 in the constructor, and computer steering
     * only runs for slots below 20.
     */
    public byte slot;
    /**
     * Treated as 0..100: lower energy widens both the shot noise in dropPayload and the gauge
     * indicator in paint2.
     */
    public byte energy;
    public byte bodySize;
    public byte weight;
    /**
     * Per-frame step length in world units, reset by applyStats and the constructor.
     */
    public long speed;
    public CourtScene world;
    public Point3D position; //World position in 3D space

	// State and input helpers
    public int kind; //Kind of unit (10 = computer-controlled, 11 = kept off the field ends)
    public int direction; //Facing angle in degrees, in steps of 45
    public boolean highlighted = false;
    public Ball payload;
    /**
     * True while the unit carries the ball; set with payload in attach and cleared by detach and
     * by every release method.
     */
    public boolean hasTarget;
    public int[][] frameSet;
    public Sprite shirtSprite;
    /**
     * Holds the Sprite transform, either 0 or 2 (TRANS_MIRROR), and placeLayer uses it to flip
     * overlay offsets.
     */
    public int mirror;
    public int busyState = 0;  // 1 = aiming or throwing, 0 = free
    /**
     * Aiming gauge fill, counted up by seekTarget and capped at maxProgress; every release resets
     * it to 0.
     */
    public int progress = 0;
    public boolean moved = false;
    /**
     * Contact counter: it drops by one each frame and rises by two during contact with an
     * opponent, so it climbs by one per frame of contact.
     */
    public int cooldown;
    /**
     * Starting at construction time, this blocks pickups for the first 10 frames; deliver
     * refreshes it so a passer cannot catch its own pass at once.
     */
    public long lastActionTime = GameState.frameCount;
    /**
     * Queued direction for human units, x in queuedDx and z in queuedDy, replayed every frame
     * until toggled off.
     */
    public int queuedDx;
    public int queuedDy;
    /**
     * With toFixed scaling by 2^24, as the 90 and 180 constants in estimateSpeed imply, 20 ×
     * gaugeLimit is toFixed(14) = gaugeScale. A full bar therefore lines up with the gauge end,
     * and these three fields must change together.
     */
    public int maxProgress = 20;
    public int gaugeScale = 14;
    public long gaugeLimit = 11744051L;
    public long idealSpeed;
    /**
     * Starts at 20 so the constructor's first setMode passes the delay test and assigns a frame
     * set rather than only advancing frames.
     */
    public int animCounter = 20;
    /**
     * Steps taken toward targetPos; once past stepLimit the computer unit gives up and stays where
     * it is.
     */
    private long stepCount = 0L;
    private long stepLimit = 0L;
    /**
     * Frames a computer unit waits before steering; it keeps counting below zero after the wait
     * ends.
     */
    private int pauseTicks = 0;
    public Point3D targetPos = new Point3D(0L, 0L, 0L);

    /**
     * Hands the world ball to the given unit, which may differ from this one (a steal calls
     * enemy.attach(enemy)). The ball is moved onto the unit's position.
     */
    public final void attach(Unit unit)
    {
        world.ball.target = unit;
        world.ball.position = unit.position.copy();
        unit.payload = world.ball;
        unit.hasTarget = true;
        // For autoFill 1 teams the catcher becomes the special slot and selection moves to the
        // slot the director names after it.
        if (unit.team.autoFill == 1)
        {
            unit.team.setSpecial(unit.slot);
            unit.team.selectByKey(GameScreen2.instance.world.nextSlot(unit.slot));
        }
    }

    /**
     * Clears the link from both sides; the ball's own motion flags are left to the caller.
     */
    public final void detach(Unit unit)
    {
        world.ball.target = null;
        unit.payload = null;
        unit.hasTarget = false;
    }

    /**
     * Speed steps up with weight: below 30, below 60, below 80, then the top value. For example,
     * weight 45 takes the second value.
     */
    public final void applyStats(byte newWeight, byte newEnergy, byte newBodySize)
    {
		if (newWeight < 30)
		    speed = 1845493L;
		else if (newWeight < 60)
		    speed = 2684354L;
		else if (newWeight < 80)
		    speed = 2852126L;
		else
		    speed = 3187671L;
		energy = newEnergy;
		bodySize = newBodySize;
		weight = newWeight;
		// State 0 overrides the weight-based speed, so every unit moves at the same pace there.
		if (GameState.state == 0)
		    speed = 3019899L;
    }

    /**
     * Per-frame update; the return value is true only when a computer unit has reached or
     * abandoned its target this frame.
     */
    public final boolean moveTowardTarget()
    {
        // Speed is recomputed from the stored stats each frame while both states match.
        if (GameScreen2.instance.world.state == 0 && GameState.state == 1)
            applyStats(weight, energy, bodySize);

        boolean targetReached = false;
        // Decays the steal counter by one, never below 0; moved is cleared so later code can tell
        // whether this frame's step happened.
        cooldown = cooldown - 1 > 0 ? cooldown - 1 : 0;
        moved = false;
        if (team.autoFill == 1)
        {
            if (GameState.locked)
            {
				// While locked, a team without a special slot takes the slot of a teammate who
				// holds the ball (the last one found wins), or this unit's own slot.
				if (team.specialIndex == -1) {
					boolean teammateCarryingBall = false;

					//Select the slot of any teammate carrying the ball.
					for (int i = 0; i < team.players.size(); i++) {
						Unit teammate = (Unit)team.players.elementAt(i);
						if (teammate.payload != null) {
							team.setSpecial(teammate.slot);
							teammateCarryingBall = true;
						}
					}

					if (!teammateCarryingBall)
						team.setSpecial(slot);
				}
            }
            else if (team.specialIndex != -1)
                team.clearSpecial();
        }

		if (kind == 10) { //Computer-controlled
			if (slot < 20) {
				// Post-decrement: a value of 3 waits three frames before steering resumes.
				if (pauseTicks-- > 0) {
					targetReached = false;
				} else {
					// Once aiming has started, seekTarget must run every frame to fill the gauge
					// and eventually shoot.
					if (mode == 3 && hasTarget)
						seekTarget();

					int dirX = 0;
					int dirZ = 0;
					long posX = position.x;
					long posZ = position.z;
					long targetX = targetPos.x;
					long targetZ = targetPos.z;
					if (posX < targetX)
						dirX = 1;
					else if (posX > targetX)
						dirX = -1;
					if (posZ < targetZ)
						dirZ = 1;
					else if (posZ > targetZ)
						dirZ = -1;

					long deltaX = Math.abs(position.x - targetPos.x);
					long deltaZ = Math.abs(position.z - targetPos.z);
					long stepX = MathUtil.min(deltaX, speed);
					long stepZ = MathUtil.min(deltaZ, speed);
					// Both remaining legs shorter than one step count as arrival. For example,
					// with speed s, deltaX = s/2 and deltaZ = 3s keep moving, taking a short x
					// step and a full z step.
					if ((stepX <= 0L && stepZ <= 0L) || (stepX < speed && stepZ < speed)) {
						targetReached = true;
					} else if (++stepCount > stepLimit) {
						targetPos = position.copy();
						stepCount = 0L;
						targetReached = true;
					} else {
						moveStep(dirZ, 0, dirX, stepX, stepZ);
						targetReached = false;
					}
				}
			} else {
				targetReached = false;
			}
		}
		else
		{
			// These states hand the unit to computer control permanently by changing kind.
			if (GameState.state == 4 || (GameState.state == 7 && !hasTarget))
			    kind = 10;

			// Each block fires only on the press edge (down now, up last frame); two key indices
			// share each straight direction.
			if (GameState.keysDown[18] && !GameState.keysPrev[18] || GameState.keysDown[52] && !GameState.keysPrev[52])
			    setQueuedMove(0, 0, -1);
			if (GameState.keysDown[16] && !GameState.keysPrev[16] || GameState.keysDown[54] && !GameState.keysPrev[54])
			    setQueuedMove(0, 0, 1);
			if (GameState.keysDown[15] && !GameState.keysPrev[15] || GameState.keysDown[50] && !GameState.keysPrev[50])
			    setQueuedMove(1, 0, 0);
			if (GameState.keysDown[17] && !GameState.keysPrev[17] || GameState.keysDown[56] && !GameState.keysPrev[56])
			    setQueuedMove(-1, 0, 0);
			if (GameState.keysDown[49] && !GameState.keysPrev[49])
			    setQueuedMove(1, 0, -1);
			if (GameState.keysDown[51] && !GameState.keysPrev[51])
			    setQueuedMove(1, 0, 1);
			if (GameState.keysDown[55] && !GameState.keysPrev[55])
			    setQueuedMove(-1, 0, -1);
			if (GameState.keysDown[57] && !GameState.keysPrev[57])
			    setQueuedMove(-1, 0, 1);
			//Apply queued movement
			queueMove(queuedDy, 0, queuedDx);
			// The step already taken stays; only the queued motion is dropped.
			if (world.isOutOfBounds(position))
			{
			    queuedDy = 0;
			    queuedDx = 0;
			}
			if ((GameState.keysDown[53] || GameState.keysDown[21]) && hasTarget)
			{
				//Pass to a free teammate
				Unit unit;
			    // With no selected teammate the pass key starts or continues an aim instead.
			    // Otherwise the receiver waits for the ball's flight time plus 4 frames.
			    if ((unit = team.getSelectedPlayer()) == null)
			        seekTarget();
			    else
				{
			        unit.setPause(deliver(unit.position.copy()));
			        // Clearing key 53 stops the same press from triggering another pass on a later
			        // check.
			        GameState.keysDown[53] = false;
			    }
			}
			// Releasing the key while aiming shoots with a speed proportional to the gauge fill.
			if ((!GameState.keysDown[53] && GameState.keysPrev[53] || !GameState.keysDown[21] && GameState.keysPrev[21]) && hasTarget && mode == 3)
			    dropAt(MathUtil.multiply(MathUtil.toFixed(progress), gaugeLimit));
			if (GameState.keysDown[42] && !GameState.keysPrev[42])
			{
				//Reset the team
			    if (hasTarget)
			        team.selectNext();
			    else
			        team.setSpecial(-1);
			    // Marking the key as already seen keeps other units updated with the same input
			    // from acting on the press again.
			    GameState.keysPrev[42] = true;
			}
		}
		// A unit not holding the ball and not throwing sinks by a fixed amount each frame and is
		// clamped at ground level.
		if (!hasTarget && mode != 4) {
			if (position.y > 0L)
				position.add(0L, -5033164L, 0L);
			else
				position.y = 0L;
		}
		if (payload != null) {
			// A carrier that did not step and is not aiming plays the hold animation.
			if (!moved && busyState != 1) { //Carrying the ball, but not doing anything
				setMode(direction, 2);
				nextFrame();
				shirtSprite.nextFrame();
			}
			// In state 4 a carried ball is made inactive and released.
			if (GameState.state == 4)
			{
				payload.active = false;
				detach(this);
			}
		}
		if (payload == null && !moved && busyState != 1)
			setMode(direction, 5); //Draw idle pose

		//Check if unit touches the ball
		if (isAvailable() && lastActionTime + 10L < GameState.frameCount) {
			attach(this);
			if (GameState.state == 4) {
				GameState.state = 7;
				//Turn according to which edge the ball is near
				if (payload.position.z >= 218103808L)
					setMode(180, 2);
				// These tests run in order, so near a corner the later x tests decide the facing.
				if (payload.position.x >= 234881024L)
					setMode(270, 2);
				if (payload.position.z <= 16777216L)
					setMode(0, 2);
				if (payload.position.x <= 16777216L)
					setMode(90, 2);
			} else {
				GameState.state = 3;
			}
			// A catcher that was waiting after a pass may move at once.
			pauseTicks = 0;
		}

		//Check neighboring units
		Unit enemy = null;
		// Only a carrier that is not aiming or throwing looks for contact.
		if (payload != null && mode != 4 && mode != 3)
			enemy = findNeighbor();

		// Contact with neighbor
		if (enemy != null && team != enemy.team) {
			// From cooldown 0, continuous contact gives 2, 3, 4, 5, 6, 7. The roll runs on the
			// third to fifth frames, and the sixth frame moves the ball to the opponent.
			cooldown += 2;
			if (cooldown > 6) {		//Ball lost
				if (payload != null) {
					if (team.autoFill == 1)
						GameScreen.playSound(17);
					GameState.addScore(500);
					detach(this);
					enemy.attach(enemy);
				}
				cooldown = 0;
				enemy.cooldown = 0;
			} else if (cooldown > 3) {
				// When the roll lands on 11 the ball goes out at the side nearest the carrier.
				// Play enters state 4 with the opponent's slot as the director's current node.
				int injuryRoll = GameState.randomRange(1, 50);
				if (injuryRoll == 11 && payload != null) {
					GameState.addScore(800);
					GameScreen2.instance.world.mode = 1;
					GameState.state = 4;
					payload.position.x = position.x <= world.centerX ? 0L : CourtScene.bounds.x;
					payload.active = false;
					detach(this);

					// isAvailable later uses this node to choose the only slot allowed to pick the
					// ball up in state 4.
					GameScreen2.instance.world.currentNode = enemy.slot;
					cooldown = 0;
					enemy.cooldown = 0;
				}
			}
		}
		return targetReached;
    }

    /**
     * Sets a new steering target and restarts the step budget, which grows with the longer of the
     * z and x legs.
     */
    public final void setTargetFromPoint(Point point)
    {
        // Point y maps to world z and point x maps to world x (Point3D takes z first). toFixed
        // followed by >>6 undoes the <<6 used in getPosition.
        targetPos = new Point3D(MathUtil.toFixed(point.getY()) >> 6, 0L, MathUtil.toFixed(point.getX()) >> 6);
        stepCount = 0L;
        long zLeg = MathUtil.abs(targetPos.z - position.z);
        long xLeg = MathUtil.abs(targetPos.x - position.x);
        // The step budget comes from the z and x legs of the trip to the target.
        stepLimit = MathUtil.toInt(MathUtil.max(zLeg, xLeg) << 6);
    }

    /**
     * Places the unit and any carried ball at once. The target is set to the same spot, so a
     * computer unit reports arrival instead of walking.
     */
    public final void setPositionFromPoint(Point point)
    {
        position = new Point3D(MathUtil.toFixed(point.getY()) >> 6, 0L, MathUtil.toFixed(point.getX()) >> 6);
        if (hasTarget)
			payload.position = position.copy();
        setTargetFromPoint(point);
    }

    /**
     * Inverse of setPositionFromPoint: point x comes from world x and point y from world z.
     */
    public final Point getPosition()
    {
        return new Point(MathUtil.toInt(position.x << 6), MathUtil.toInt(position.z << 6));
    }

    /**
     * Anchors the sprite's bottom centre at the ground projection, then lifts it by the height
     * scaled to pixels. The carried ball is placed after the sprite so it follows the new
     * position.
     */
    public final void reset()
    {
        Point screen = world.toScreen(position);
        setPosition(screen.getX() - getWidth() / 2, screen.getY() - getHeight());
	    move(0, -MathUtil.toInt(MathUtil.multiply(world.scaleZ, position.y)));
        if (payload != null)
		    placeLayer(offsetFor(carryOffsets, frameIndex()), payload);
    }

    /**
     * Close-range throw. It only fires when the unit faces 0, faces 45 or 90 on the left half, or
     * faces 270 or 315 on the right half.
     */
    private void launch()
    {
        boolean leftHalf = position.x < world.centerX;
        if ((direction != 270 && direction != 315 || leftHalf) && direction != 0 && (direction != 45 && direction != 90 || !leftHalf))
		    return;
        busyState = 1;
		setMode(direction, 4);
        Point offset = offsetFor(carryOffsets, frameIndex());
        long ballX;
        // The pixel gap between sprite centre and carry offset is turned into world units by
        // scaleX. For example, a 24-pixel-wide frame with offset x 15 gives fx = -3, so the ball
        // starts 3 pixels to the right of centre.
        if (mirror == 0)
		{
		    int fx = getX() + getWidth() / 2 - (getX() + offset.getX());
		    ballX = position.x - MathUtil.divide(MathUtil.toFixed(fx), world.scaleX);
		} else
		{
		    int fx = ((getX() + getWidth()) - offset.getX() - payload.getWidth()) - (getX() + getWidth() / 2);
		    ballX = position.x + MathUtil.divide(MathUtil.toFixed(fx), world.scaleX);
		}
		// The ball's height is the frame height plus the carry offset, less 5 pixels, converted by
		// scaleZ.
		int heightPx = (getHeight() + offset.getY()) - 5;
        long ballY = MathUtil.divide(MathUtil.toFixed(heightPx), world.scaleZ);
        payload.position.x = ballX;
        payload.position.z = position.z;
        payload.position.y = ballY;
        throwTo(15, ballY);
    }

    /**
     * Starts or continues a shot. It does nothing unless GameState.flag is set.
     */
    public final void seekTarget()
    {
        if (!GameState.flag)
		    return;
		int newDirection = 0;
        boolean leftGoal = false;
		boolean rightGoal = false;
        // Facing is only chosen on the first call; once in mode 3 both zone flags stay false, so
        // later calls keep aiming.
        if (mode != 3)
		{
		    long castWindow = 104018739L;
		    long castTransition = 50331648L;
		    long penaltyLeft = world.centerX - 33554432L;
		    long penaltyRight = world.centerX + 33554432L;
            long unitDist = position.x;
            long unitHeight = position.z;
            // Inside the band near the end, units left of the centre strip face 45 or 90 and units
            // right of it face 315 or 270, with 90 and 270 closest to the end. Elsewhere the
            // facing becomes 0.
            if (unitHeight > CourtScene.bounds.x - castWindow)
			{
                if (unitDist < penaltyLeft)
				{
                    if (unitHeight > CourtScene.bounds.x - castTransition)
					{
                        newDirection = 90;
					}
                    else
                    {
                        newDirection = 45;
                    }
                } else
                if (unitDist > penaltyRight)
				{
                    if (unitHeight > CourtScene.bounds.x - castTransition)
					{
                        newDirection = 270;
					}
                    else
                    {
                        newDirection = 315;
                    }
                }
            }
            // Despite the names, these test innerZone and ringZone; inside innerZone the call does
            // nothing beyond updating idealSpeed.
            leftGoal = world.isHit(world.innerZone, position);
            rightGoal = world.isHit(world.ringZone, position);
            if (!rightGoal)
			    direction = newDirection;
        }

		// idealSpeed is the launch speed that scores from the current distance. dropAt snaps shots
		// near it to it exactly, and paint2 draws it as the target mark.
		idealSpeed = estimateSpeed(world.distanceToGoal(position.x, position.z), 587202560L);
		// Aiming and throwing cancel any queued walk.
		if (!leftGoal)
		{
			queuedDx = 0;
			queuedDy = 0;
			if (!rightGoal)
			{
				busyState = 1;
				setMode(direction, 3);

				// A human unit shoots on the 21st call with the gauge full. A computer unit adds
				// another step below, so it reaches 20 after 10 calls and releases on the 11th.
				if (progress++ >= maxProgress)
				{
					progress = maxProgress;
					if (kind == 10)
						dropPayload();
					else
						dropAt(MathUtil.multiply(MathUtil.toFixed(progress), gaugeLimit));
				}
				if (kind == 10)
					progress++;
				// The unit rises a little on every aiming frame, and the falling code brings it
				// back down after release.
				position.add(0L, 838860L, 0L);
				return;
			}
			// Inside ringZone the unit throws at once with launch instead of filling the gauge.
			launch();
		}
    }

    /**
     * Turns the position within the current sequence into the frame number used to index the
     * offset tables.
     */
    private int frameIndex()
    {
        int idx = -1;
		if (mode >= 0 && mode <= 5)
		    return frameSet[mode][getFrame()];
		return idx;
    }

    private Point offsetFor(byte[][] offsets, int index)
    {
        return new Point(offsets[index][0], offsets[index][1]);
    }

    /**
     * When mirrored, the offset is measured from the sprite's right edge and the layer's own width
     * is subtracted so it flips around the body.
     */
    private void placeLayer(Point offset, Layer layer)
    {
        if (mirror == 0)
		    layer.setPosition(getX() + offset.getX(), getY() + offset.getY());
		else
            layer.setPosition(((getX() + getWidth()) - offset.getX()) - layer.getWidth(), getY() + offset.getY());
    }

    /**
     * Draws an off-screen marker when needed, the shadow ellipse, the body, the shirt overlay, the
     * aiming gauge and then the carried ball, in that order.
     */
    public final void paint2(Graphics g)
    {
		int color;
		if (kind == 10) {
			color = 0x404040;
			g.setColor(color);
			if (highlighted) {
				color = 0xFFFF0000;
				drawEdgeMarkers(g, getX(), getY(), getWidth(), getHeight(), color);
				g.setColor(color);
			}
		} else {
			final int edgeColor = 0xFF0000FF;
			drawEdgeMarkers(g, getX(), getY(), getWidth(), getHeight(), edgeColor);
			g.setColor(0x404040);
			g.setColor(edgeColor);
		}
		Point screen = world.toScreen(position);
		screen.x = screen.getX() - getWidth() / 2;
		screen.y = screen.getY() - getHeight();
		int lift = MathUtil.toInt(MathUtil.multiply(world.scaleZ, position.y));
		// The shadow narrows as the unit rises. For example, a 24-pixel frame lifted 10 pixels
		// gets a 19-pixel shadow.
		int shadowW = getWidth() - lift / 2; //Shadow width
		g.fillArc(screen.getX() + getWidth() / 2 - shadowW / 2, screen.getY() + getHeight() - 1, shadowW, 3, 0, 360);
		paint(g);
		// Only autoFill 0 teams get the coloured shirt overlay.
		if (team.autoFill == 0) {
			placeLayer(offsetFor(shirtOffsets, frameIndex()), shirtSprite);
			shirtSprite.paint(g);
		}
		color = 0xFF000000;
		g.setColor(color);
		// The gauge is drawn in the top-left corner only while an autoFill 1 unit aims and the
		// game is not paused.
		if (mode == 3 && team.autoFill == 1 && !GameState.paused) {
			g.setColor(0xFFFFFFFF);
			g.fillRect(2, 2, 50, 7);
			g.setColor(0xFFFF0000);
			// The red fill is progress scaled to the 50-pixel bar, less 2 for the border; at
			// maxProgress it is 48 pixels.
			g.fillRect(3, 3, 50 * progress / maxProgress - 2, 5);

			// Maps idealSpeed onto the 50-pixel gauge, where gaugeScale is the full-scale speed. The
			// indicator widens with the distance between objects 7 and 8 and with lower energy.
			long tScaled = MathUtil.divide(MathUtil.multiply(idealSpeed, MathUtil.toFixed(50)), MathUtil.toFixed(gaugeScale));
			int trackX = MathUtil.toInt(tScaled);
			g.setColor(0xFF0000FF);
			int distToBall = GameScreen2.instance.world.distance(7, 8);
			// For example, a distance of 700 and energy 55 give 5 + 5 = 10 pixels; the clip keeps
			// the mark inside the gauge.
			int indicatorW = (distToBall/140 + (100-energy)/9);
			g.setClip(2, 2, 50, 7);
            g.fillRect(2 + trackX - indicatorW/2, 3, indicatorW, 6);
            g.setClip(0, 0, 127, 127);
        }
        if (payload != null)
            payload.paint2(g);
    }

    /**
     * Acts only when the sprite box lies fully outside the screen. It draws small triangles on the
     * screen edges level with the sprite's centre, plus corner triangles when it is above and
     * beyond either side.
     */
    private void drawEdgeMarkers(Graphics g, int x, int y, int w, int h, int color)
    {
        if (x + w < 0 || x > GameState.screenWidth
		 || y + h < 0 || y > GameState.screenHeight)
		{
            g.setColor(0xFF0000FF);
            int centerX = x + w / 2;
            int centerY = y + h / 2;
            if (x < 0)
			    GameState.fillTriangle(g, 2, centerY, 7, centerY - 3, 7, centerY + 3, color);
			else
			{
			    int edge = GameState.screenWidth - 2;
			    GameState.fillTriangle(g, edge, centerY, edge - 5, centerY - 3, edge - 5, centerY + 3, color);
			}
			if (y < 0)
			    GameState.fillTriangle(g, centerX, 2, centerX - 3, 7, centerX + 3, 7, color);
			else
			{
			    int edge = GameState.screenHeight - 2;
			    GameState.fillTriangle(g, centerX, edge, centerX - 3, edge - 5, centerX + 3, edge - 5, color);
			}
			// The corner triangles need the centre clear of the corner by more than the triangle's
			// half width of 3.
			if (centerX + 3 < 0 && centerY + 3 < 0)
			    GameState.fillTriangle(g, 2, 2, 9, 4, 4, 9, color);
			if (centerX - 3 > GameState.screenWidth && centerY + 3 < 0)
			    GameState.fillTriangle(g, GameState.screenWidth - 2, 2, GameState.screenWidth - 9, 4, GameState.screenWidth - 4, 9, color);
		}
    }

    /**
     * Toggle: pressing the direction already queued stops the unit. For example, pressing right
     * twice moves and then halts.
     */
    private void setQueuedMove(int dz, int dy, int dx)
    {
        if (queuedDx == dx && queuedDy == dz)
        {
	        queuedDx = 0;
            queuedDy = 0;
        }
        else
        {
            queuedDx = dx;
            queuedDy = dz;
        }
    }

    /**
     * Moves one full speed step on each queued axis.
     */
    private void queueMove(int dz, int dy, int dx)
    {
        moveStep(dz, dy, dx, speed, speed);
    }

    /**
     * Moves by stepX and stepZ in the sign of dx and dz, and turns and animates the sprite. A
     * carried ball is copied along.
     */
    private void moveStep(int dz, int dy, int dx, long stepX, long stepZ)
    {
		// A carrier in state 7, or a unit aiming or throwing, cannot move.
		if (GameState.state == 7 && hasTarget)
		    return;
		if (mode == 3 || mode == 4)
		    return;
		long moveZ = 0L;
		long moveX = 0L;
		long probeZ = 0L;
		long probeX = 0L;
		if (dz != 0)
		{
		    moveZ = dz <= 0 ? -stepZ : stepZ;
		    // The probe always uses full speed even when the real step is shorter, so end checks
		    // look a whole step ahead.
		    probeZ = dz <= 0 ? -speed : speed;
		}
		if (dx != 0)
		{
		    moveX = dx <= 0 ? -stepX : stepX;
		    probeX = dx <= 0 ? -speed : speed;
		}
		if (dz != 0 || dx != 0)
		{
		    nextFrame();
		    shirtSprite.nextFrame();
		    moved = true;
		}
		// Carrying selects walk mode 1, otherwise 0; a zero direction matches no case and keeps
		// the facing.
		faceDirection(dx, dz, hasTarget ? 1 : 0);
		Point3D newPos = position.copy();
		newPos.add(probeZ, 0L, probeX);
		Point screen = world.toScreen(newPos);
		int lastX = getX();
		int lastY = getY();
		setPosition(screen.getX() - getWidth() / 2, screen.getY() - getHeight());
        setPosition(lastX, lastY);
		long fieldExtent = 0x199999L;
		// Units of kind 11 refuse the step when the probe falls within fieldExtent of the near z
		// end, or of the far end while moving toward it.
		boolean crossingEnd = (newPos.z >= CourtScene.bounds.z - fieldExtent) && dz > 0;
		boolean crossingStart = (newPos.z <= fieldExtent);
		if ((crossingEnd || crossingStart) && kind == 11)
		    return;
		// The sprite's screen position is not changed here; reset places it from the world
		// position.
		position.add(moveZ, 0L, moveX);
		if (hasTarget)
            payload.position = position.copy();
    }

    /**
     * Maps a unit direction to an angle: +z is 0, +x is 90, -z is 180 and -x is 270, with
     * diagonals between.
     */
    private void faceDirection(int dx, int dz, int animMode)
    {
	    if (dx == 0 && dz == 1)
		    setMode(0, animMode);
		if (dx == 1 && dz == 1)
		    setMode(45, animMode);
		if (dx == 1 && dz == 0)
		    setMode(90, animMode);
		if (dx == 1 && dz == -1)
		    setMode(135, animMode);
		if (dx == 0 && dz == -1)
		    setMode(180, animMode);
		if (dx == -1 && dz == -1)
		    setMode(225, animMode);
		if (dx == -1 && dz == 0)
		    setMode(270, animMode);
		if (dx == -1 && dz == 1)
	        setMode(315, animMode);
    }

    /**
     * Repeating the current direction and mode is a no-op, so calling this every frame does not
     * restart the animation.
     */
    public final void setMode(int newDirection, int newMode)
    {
		if (direction == newDirection && mode == newMode)
		    return;
		else
		{
			// Walk-to-idle and carry-walk-to-hold changes are delayed: after a switch resets
			// animCounter to 0, the next three such calls only advance frames and the fourth
			// switches.
			if ((mode == 0 && newMode == 5 || mode == 1 && newMode == 2) && animCounter++ < 3)
			{
				nextFrame();
				shirtSprite.nextFrame();
				return;
			}
			animCounter = 0;
			mode = newMode;
			direction = newDirection;
			switch (direction)
			{
			case 0:
			    frameSet = framesStraight;
				break;
			case 45:
			case 315:
			    frameSet = framesDiagonalUp;
				break;
			case 90:
			case 270:
			    frameSet = framesSide;
				break;
			case 135:
			case 225:
			    frameSet = framesDiagonalDown;
				break;
			case 180:
			    frameSet = framesBack;
				break;
			// Other angles keep the previous frame set.
			default:
				break;
			}
			setFrameSequence(frameSet[mode]);
			shirtSprite.setFrameSequence(frameSet[mode]);
			// 45, 90 and 135 reuse the art of 315, 270 and 225 drawn mirrored.
			if (direction == 45 || direction == 90 || direction == 135)
			    mirror = 2;
			else
			    mirror = 0;
			setTransform(mirror);
			shirtSprite.setTransform(mirror);
			nextFrame();
			shirtSprite.nextFrame();
			return;
		}
    }

    /**
     * True when the free ball is inside a square of side twice reach centred on the unit, and
     * every blocking condition is clear.
     */
    public final boolean isAvailable()
    {
		long reach = 0x4CCCCCL;
		long left = position.x - reach;
		long far = position.z + reach;
		long span = MathUtil.multiply(reach, MathUtil.parseFixed("2"));
		long ballX = world.ball.position.x;
		long ballZ = world.ball.position.z;
		int takerSlot = 0;
		if (GameState.state == 4)
		{
	        Director director = GameScreen2.instance.world;
			takerSlot = director.oppositeNeighbor(director.currentNode, 0);
        } else
		{
		    takerSlot = slot;
        }
        // Refused while the ball has an owner, is high in the air, or the state forbids it. In
        // state 4 only the director's chosen slot may pick it up.
        if (world.ball.target != null || GameState.state == 4 && takerSlot != slot || GameState.state == 1 || GameState.state == 0 ||
                		mode == 4 || mode == 3 || GameState.state == 14 || world.ball.position.y >= 0x2000000L)
		    return false;
		// left and far are the square's low-x and high-z corners, so ballX must lie in [left,
		// left+span] and ballZ in [far-span, far].
		if (left <= ballX && left + span >= ballX && far >= ballZ && far - span <= ballZ)
	        return true;
        else
            return false;
    }

    /**
     * Shoots at the given angle in degrees toward the goal. The launch speed comes from
     * estimateSpeed and the ball starts at the given height.
     */
    public final void throwTo(int angle, long lift)
    {
        if (hasTarget)
        {
            GameState.state = 2;
            hasTarget = false;
            payload.rider = this;
            // The aim point is the far z end (bounds.z) on the centre line x = world.centerX, with
            // Point3D taking z first.
            long heading = world.headingTo(position, new Point3D(CourtScene.bounds.z, 0L, world.centerX));
			long estimate = estimateSpeed(world.distanceToGoal(payload.position.x, payload.position.z), MathUtil.toFixed(angle));
            // A fixed boost is added on top of the estimate for this throw.
            long launchSpeed = estimate + 18454937L;
            payload.launch(launchSpeed, 1677L, lift, MathUtil.toFixed(angle), heading);
            payload.setScoring(team, 1);
            progress = 0;
            detach(this);
        }
    }

    /**
     * The extra 4 frames keep the receiver still a little after the ball's computed arrival.
     */
    public final void setPause(int pauseTicks)
    {
        this.pauseTicks = pauseTicks + 4;
    }

    /**
     * Computer shot: it uses the same speed formula as idealSpeed, but adds a random heading error
     * that grows as energy falls.
     */
    public final void dropPayload()
    {
        if (hasTarget)
		{
			if (team.autoFill == 1)
			    GameScreen.playSound(16);

			GameState.state = 2;
			hasTarget = false;
			busyState = 0;
			// With energy 0..100 the accuracy is 2 down to 0, so lower energy allows wider random
			// error in the shot heading.
			int playerAccuracy = (10 - energy/10) / 5;
			int randomNoise = GameState.randomUpTo(playerAccuracy);
            long heading = world.headingTo(position, new Point3D(CourtScene.bounds.z, 0L, world.centerX));
			long scaleRandomNoise = MathUtil.toFixed(randomNoise);
            heading = heading + scaleRandomNoise; //Random error in the shot heading
			// Each release method sets its own ball time step before launch.
			payload.timeStep = 838860L;

            long launchSpeed = estimateSpeed(world.distanceToGoal(position.x, position.z), 587202560L);
            payload.launch(launchSpeed, 1677L, 51170508L, 587202560L, heading);
            boolean inHitZone = world.isHit(world.hitZone, position);
			// Scoring kind 1 inside hitZone, otherwise 2.
			payload.setScoring(team, inHitZone ? 1 : 2);
			progress = 0;
			detach(this);
        }
    }

    /**
     * Human shot at the speed read from the gauge; the rest of the launch matches dropPayload
     * apart from the noise.
     */
    public final void dropAt(long launchSpeed)
    {
        if (hasTarget)
        {
            if (team.autoFill == 1)
                GameScreen.playSound(16);
            GameState.state = 2;
            hasTarget = false;
            busyState = 0;
            long heading = world.headingTo(position, new Point3D(CourtScene.bounds.z, 0L, world.centerX));
            payload.timeStep = 1174405L;
			// Shots within the tolerance of idealSpeed are snapped to the ideal speed.
			if (MathUtil.abs(launchSpeed - idealSpeed) <= 23488102L)
				launchSpeed = idealSpeed;
            payload.launch(launchSpeed, 1677L, 51170508L, 587202560L, heading);
            boolean inHitZone = world.isHit(world.hitZone, position);
            payload.setScoring(team, inHitZone ? 1 : 2);
            progress = 0;
            detach(this);
        }
    }

    /**
     * Passes directly to target at a steep 85-degree angle, and returns the number of ball steps
     * until it arrives (0 without the ball).
     */
    public final int deliver(Point3D target)
    {
        int result = 0;
        if (hasTarget)
        {
            if (team.autoFill == 1)
                GameScreen.playSound(16);
            GameState.state = 2;
            // The timestamp starts the 10-frame pickup lockout for this unit.
            lastActionTime = GameState.frameCount;
            hasTarget = false;
            busyState = 0;
            long heading = world.headingTo(position, target);
            long launchSpeed = estimateSpeed(CourtScene.distance(position, target), MathUtil.toFixed(85));
            payload.timeStep = 503316L;
            payload.launch(launchSpeed, 1677L, 17616076L, MathUtil.toFixed(85), heading);
            // stepsTo must run after launch so it measures the new flight.
            result = payload.stepsTo(target);
            GameState.pending++;
            progress = 0;
            detach(this);
        }
        return result;
    }

    /**
     * Converts a screen-space point to the world the same way setTargetFromPoint does, then passes
     * there.
     */
    public final int deliverTo(Point point)
    {
        return deliver(new Point3D(MathUtil.toFixed(point.getY()) >> 6, 0L, MathUtil.toFixed(point.getX()) >> 6));
    }

    /**
     * Estimates the launch speed that carries the ball over the distance at the given angle in
     * degrees: v = sqrt(g * distance / sin(2 * (90 - angle))), with g = 9.81.
     */
    private long estimateSpeed(long distance, long angle)
    {
        // 3019898880 and 1509949440 are 180 and 90 in the fixed-point scale, so scaled is 2 × (90
        // − angle) in radians. For example, at 45 degrees the sine is 1 and the speed is sqrt(g ×
        // distance).
        long degToRad = MathUtil.divide(MathUtil.pi, 3019898880L);
        long scaled = MathUtil.multiply((1509949440L - angle) * 2L, degToRad);
        long sine = MathUtil.sin(scaled);
        long product = MathUtil.multiply(164584489L, distance);
        long quotient = MathUtil.divide(product, sine);
        long result = MathUtil.sqrt(quotient);
        return result;
    }

    /**
     * Returns the first other Unit in the scene list whose feet box touches this unit's feet
     * strip, teammates included; the caller filters by team.
     */
    private Unit findNeighbor()
    {
        Vector vector = GameScreen2.instance.objects;
        for(int i = 0; i < vector.size(); i++)
        {
            Object obj = vector.elementAt(i);
            defineCollisionRectangle(getWidth() / 2 - 10, getHeight() - 1, 21, 2);
            if((obj instanceof Unit) && obj != this)
            {
                Unit other = (Unit)obj;
                // The box grows with bodySize. For example, bodySize 60 gives w = (4+3)×2 = 14 and
                // h = (3+2)×2 = 10, centred on the bottom edge.
                int w = (4 + other.bodySize / 20) << 1;
                int h = (3 + other.bodySize / 30) << 1;
                other.defineCollisionRectangle((other.getWidth() / 2) - (w >> 1), other.getHeight() - (h >> 1), w, h);
                // Rectangle test only, with no pixel-level check.
                if(collidesWith(other, false))
                    return other;
            }
        }

        return null;
    }

	/**
	 * Builds the body sprite and the 12×12 shirt overlay that mirrors its frames and transform.
	 */
	public Unit(byte unitSlot, Team unitTeam, String imageName, int frameWidth, int frameHeight, int unitKind, CourtScene court)
	{
		super(ImageCache.getImage(imageName), frameWidth, frameHeight);
		defineReferencePixel(getWidth() >> 1, getHeight() >> 1);

		// Apply team uniform palette based on team color index.
		String[] uniformArray = {"12x12_koszulki-czerwone_s40", "12x12_koszulki-czarne_s40", "12x12_koszulki-niebieskie_s40", "12x12_koszulki-zielone_s40"};
		// Java's % can be negative, so a teamId of -1 gives -1 and falls back to uniform 0.
		int uniform = unitTeam.teamId % 4;
		if (uniform < 0 || uniform > 3)
		    uniform = 0;
		shirtSprite = new Sprite(ImageCache.getImage(uniformArray[uniform]), 12, 12);
		shirtSprite.defineReferencePixel(shirtSprite.getWidth() / 2, shirtSprite.getHeight() / 2);

		kind = unitKind;
		team = unitTeam;
		slot = unitSlot;
		// The slot shift happens before setMode and the position setup, and is what the slot < 20
		// test and team lookups later see.
		if (unitTeam.autoFill == 1)
			slot += 3;
		world = court;
		position = new Point3D(167772160L, 0L, 50331648L); //Initial position
		weight = 2;
		setMode(direction, 5);
		if (unitTeam.autoFill == 1) //Human-controlled
			position = new Point3D(1677721600L, 0L, 1677721600L);
		else {
			// Computer-team units start at a random whole-unit spot, with z from 1 to 13 and x
			// from 1 to 14.
			String startZ = String.valueOf(GameState.randomRange(1, 13));
			String startX = String.valueOf(GameState.randomRange(1, 14));
			position = new Point3D(startZ, "0", startX);
		}
		if (unitKind == 10)
			weight = 2;
		// The starting speed is weight × 1509949 in fixed point; applyStats may replace it during
		// states 0 and 1.
		speed = MathUtil.multiply(MathUtil.parseFixed(String.valueOf((int)weight)), 1509949L);
	}

}
