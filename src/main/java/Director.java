/*
 * Steers six actors and a ball-like index 6 through a node-by-actor weight table and a
 * frame-counted state machine. Each call to update first aligns its own state with
 * GameState.state. Then, depending on the state and the counter value, it rewrites weights, sets
 * entity positions and targets, shows texts and starts passes between Unit entities. computeMove
 * turns the weights and a point array into one actor's next position: a capped step toward the
 * weighted average of attracting points, a push away from nearby repelling points, then clamping.
 * Actors 0 to 2 form one side and 3 to 5 the other, and GameState's static fields are read and
 * written here as shared state.
 */
import java.util.Random;

public final class Director
{
    /**
     * Supplies the sprites whose positions distance and placeTarget read, the entities that update
     * moves or retargets, the text display and the ball actor.
     */
    private GameScreen2 screen;
    /**
     * Chooses text sets: state 4 checks for 0, state 1 for 2, 3 and 15, and state 6 for 1. The
     * intro leaves it at 15, and skipping the intro sets it to 0.
     */
    public byte mode;
    /**
     * Holds the previous frame's holder while the state switch runs, because it only catches up
     * with currentNode at the end of update.
     */
    public int lastNode;
    /**
     * Follows recLine whenever recLine is below 6; it also indexes stats columns, so it must stay
     * within 0 to 5.
     */
    public int currentNode;
    public byte state;            //Drives seperate states and substates
    private byte previousState;    //Stores state during unexpected transis
    private int screenW;        //Play Area Width
    private int screenH;        // Height
    private int ourLimW;        //Play length X limit
    private int ourLimH;        //Play length Y limit
    /**
     * Used as the lower bound on both x and y in computeMove; the intro sets it to -200, letting
     * positions go that far negative on both axes.
     */
    private int threshold;        //Lower bound of the play area for non-ball sprites
    /**
     * The ball's y range is fixed separately at 70 to 1424 in computeMove.
     */
    private int maxThreshold;     //Upper X bound for the ball
    /**
     * Row is the node reacted to, column the actor that moves; positive entries attract, and
     * negative ones repel within 25 Manhattan units per weight step. setLink(head, tail, v) writes
     * [tail][head], and the byte casts wrap values outside -128 to 127.
     */
    private byte nodeWeights[][];
    /**
     * Three rows by six actors, filled by setStats; row 0 scales pass chances and row 2 shifts a
     * roll in state 3.
     */
    private byte stats[][];
    private byte nNodes;
    private byte nActors;
    private Random rng;
    /**
     * Static, so every Director shares it; state 4 sets it to 40 to 49, and state 7 passes when
     * counter reaches it.
     */
    public static int tapTime = 0;
    /**
     * Frames spent in the current state. update increments it once per call and most state changes
     * reset it to 0. A value of -52 delays a sequence, and several cases decrement it to hold the
     * sequence in place.
     */
    public int counter;

    /**
     * Later code writes node rows up to 21 and actor column 6, so nNodes must be at least 22 and
     * nActors at least 7 for those writes to stay in bounds.
     */
    public Director(byte nNodes, byte nActors, GameScreen2 gw)
    {
        mode = 0;
        lastNode = 1;
        currentNode = 1;
        state = 0;                //Initial Flag
        screenW = 975;
        screenH = 916;
        ourLimW = screenW; //Set to viewport width
        ourLimH = screenH;
        threshold = 0;
        maxThreshold = 1453;
        screen = gw;
        nodeWeights = new byte[nNodes][nActors];//[node][actor]
        // The counts are stored before resetLinks runs, since its loops are bounded by these
        // fields rather than by the parameters.
        this.nNodes = nNodes;	//Number of Sprites
        this.nActors = nActors;	//So we know when to stop searching for objects.
        resetLinks();
        rng = new Random();
        // There are only six actor columns, so setStats accepts n from 0 to 5.
        stats = new byte[3][6];
    }

    //-----------------------------------------------------------------------------------------------------------------ACTOR STATS

    public final void setStats(byte n, byte offence, byte defence, byte heat)
    {
        // Example: offence 50 and defence 50 give 10 + 100 / 5 = 30.
        stats[0][n] = (byte)(10 + (offence + defence) / 5);
        // The same inputs give (50 + 50) / 20 = 5; higher ratings lower this value.
        stats[1][n] = (byte)((100 - offence + (100 - defence)) / 20);
        // rng(50) yields 0 to 49, so this row is 0 to 49 below level 4, -25 to 24 up to level 9,
        // and -50 to -1 after that.
        if(GameState.level < 4)        stats[2][n] = (byte)(rng(50));
        else if(GameState.level < 10) stats[2][n] = (byte)(rng(50) - 25);
                 else stats[2][n] = (byte)(rng(50) - 50);
    }

    // ---------------------------------------------------------------------------------------------------------------HIGHLEVEL FUNCTIONS

    public final void linkGroup(int group, int val)
    {
        // Sets each of the group's three actors to react to the other two with val, leaving
        // self-links alone; group 1 covers rows and columns 3 to 5.
        for(int x = 0; x < 3; x++)
        {
            for(int y = 0; y < 3; y++)
                if(x != y)
                    nodeWeights[y + group * 3][x + group * 3] = (byte)val;
        }
    }

    /**
     * Makes every actor of group react with val to all three nodes of the other group, nine cells
     * in all; group must be 0 or 1 because the rows come from 1 - group.
     */
    public final void linkGroupTo(int group, int val)
    {
        for(int x = 0; x < 3; x++)
        {
            for(int y = 0; y < 3; y++)
                    nodeWeights[y + (1 - group) * 3][x + group * 3] = (byte)val;
        }
    }

    /**
     * Drops attractions in column i but keeps negative weights, so repulsion set earlier survives
     * a retarget.
     */
    public final void clearPositiveColumn(int i)
    {
        for(int y = 0; y < nNodes; y++)
        {
            if(nodeWeights[y][i] <= 0) continue;
            nodeWeights[y][i] = 0;
        }
    }

    /**
     * Applies the same positive-only clearing to the three columns of group n, over all nNodes
     * rows.
     */
    public final void clearGroup(int n)
    {
        for(int x = 0; x < 3; x++)
        {
            for(int y = 0; y < nNodes; y++)
            {
                if(nodeWeights[y][x + n * 3] <= 0) continue;
                nodeWeights[y][x + n * 3] = 0;
            }
        }
    }

    /**
     * Zeros every row of every actor column, removing attractions and repulsions alike.
     */
    public final void resetLinks()
    {
        for(int i = 0; i < nActors; i++)
            clearColumn(i);
    }

    public final void clearColumn(int i)
    {
        for(int y = 0; y < nNodes; y++)
            nodeWeights[y][i] = 0;
    }

    /**
     * Zero counts as positive and returns 1.
     */
    public final int sign(int i)
    {
        return i >= 0 ? 1 : -1;
    }

    /**
     * The unsigned shift drops the sign bit, so the modulo is never negative; the result is 0 to i
     * - 1, and 0 for any i of 0 or less.
     */
    public final int rng(int i)
    {
        return i <= 0 ? 0 : (rng.nextInt() >>> 1) % i;
    }

    /**
     * Scales (x, y) so its larger component has magnitude i, keeping the ratio; vectors already
     * within i come back unchanged. Example: (300, -100, 69) gives x = 69 and y = (-1104 * 100) /
     * 4800 = -23. When both components are 0, the second branch returns (0, 0) without dividing.
     */
    public final Point clampVector(int x, int y, int i)
    {
        int dx = Math.abs(x);
        int dy = Math.abs(y);
        if(dx > dy)
            return dx > i ? new Point(i * sign(x), (((i * sign(y)) << 4) * dy) / (dx << 4)) : new Point(x, y);
        return dy > i ? new Point((((i * sign(x)) << 4) * dx) / (dy << 4), i * sign(y)) : new Point(x, y);
    }

    /**
     * Returns actor a's next position. mPoints must hold at least nNodes points, since every row
     * is read, and a must be a valid column.
     */
    public final Point computeMove(int a, Point mPoints[])
    {
        /* * Run through and get average destination using collected points */
        int avX = 0, avY = 0, nWeight = 0;
        int rX = 0, rY = 0;

        /***** WEIGHT MAP *******
         *  Magnitude of weight indicates affinity of one sprite to another.
         *  Positive weights pull a sprite toward another, negative weights push it away when close.
         *  Column is the moving sprite. Row is the sprite it reacts to.
         */

        //Each sprite determines the weighted average destination using the weights.
        int weight = 0;
        // Example: weight 1 at (0, 0) and weight 3 at (400, 800) give an average of (1200 / 4,
        // 2400 / 4) = (300, 600).
        for(byte n = 0; n < nNodes; n++)
        {
            if((weight = nodeWeights[n][a]) <= 0) 
                continue;
            avX += mPoints[n].getX() * weight;
            avY += mPoints[n].getY() * weight;
            nWeight += weight;
        }

        // With no positive weights the step stays 0, so only the repulsion pass below can move the
        // actor.
        if(nWeight > 0)
        {
            //Use proportion of attraction to calculate how many units to move.
            avX /= nWeight;
            avY /= nWeight;

            rX = mPoints[a].getX() - avX;
            rY = mPoints[a].getY() - avY;

            // Index 6 moves half the remaining distance each call. From x 100 toward an average of
            // 300, rX is -200, and 200 >> 1 gives a step of +100.
            if(6 == a) //Special rule for ball
            {
                rX = -rX >> 1;
                rY = -rY >> 1;
                // In GameState.state 2 the ball's y step is raised by a further 200.
                if(GameState.state == 2) rY += 200;
            }
            else
            {
                // rX is position minus average, so the step points toward the average and is
                // capped at 44 per axis. At 100 with an average of 300 the actor moves +44; at 300
                // with an average of 100 it moves -44.
                rX = rX < 0? -Math.max(-44, rX) : -Math.min(44, rX);
                rY = rY < 0? -Math.max(-44, rY) : -Math.min(44, rY);
            }
        }

        int x = mPoints[a].getX() + rX;
        int y = mPoints[a].getY() + rY;

        /* * Add sprite collision repulsion * */

        int collision = 0;
        // Repulsion is measured from the already stepped position, so the attraction step and the
        // pushes add up.
        for(byte n = 0; n < nNodes; n++)
        {
            if(nodeWeights[n][a] >= 0) continue;
            // A weight of -7 pushes within a Manhattan distance of 175, and -15 within 375.
            int cX = x - mPoints[n].getX();
            int cY = y - mPoints[n].getY();

            //If actor is near, push them back (repulsion).
            if(Math.abs(cX) + Math.abs(cY) < -nodeWeights[n][a] * 25)
            {
                collision = 1;
                // Shifting by 7 turns any nonzero offset into at least 128, above 69, so each push
                // is scaled to 69 along the dominant axis. Only an exact overlap yields no push.
                Point newNote = clampVector(cX << 7, cY << 7, 69);
                int manX = newNote.getX();
                int manY = newNote.getY();
                // Several repelling nodes in range each add their own push.
                x += manX;
                y += manY;
            }
        }

        //Add random direction offsets to keep it organic. Sometimes.
        if(collision != 0)
        {
            // Each offset is -9 to 10, applied only after at least one push.
            x += rng(20) + 1 - 10;
            y += rng(20) + 1 - 10;
        }

        Point out;

        // The ball is kept within x 0 to maxThreshold and y 70 to 1424; other actors stay between
        // threshold and ourLimW or ourLimH.
        if(6 == a)
            out = new Point(Math.min(Math.max(0, x), maxThreshold), Math.min(Math.max(70, y), 1424));
        else	out = new Point(Math.min(Math.max(threshold, x), ourLimW), Math.min(Math.max(threshold, y), ourLimH));
        return out;
    }

    // ---------------------------------------------------------------------------------------------------------------WRAPPER FUNCTIONS

    public final void setLink(int head, int tail, int val)
    {
        // head is the moving actor and tail the node it reacts to.
        nodeWeights[tail][head] = (byte)val;
    }

    public final void resetAndSetLink(int head, int tail, int val)
    {
        // Clears the actor's whole column first, so this link is its only one until more are
        // added.
        clearColumn(head);
        nodeWeights[tail][head] = (byte)val;
    }

    /**
     * Indices 0 to 2 are side 0; anything from 3 up, including 6, is side 1.
     */
    public final int sideOf(int i)
    {
        if(i < 3)
            return 0;
        else
            return 1;
    }

    /**
     * dir 0 returns currentDir, dir 1 the first teammate and any other dir the second; for
     * example, neighborSlot(4, 1) is 3 and neighborSlot(4, 2) is 5.
     */
    public final int neighborSlot(int currentDir, int dir)
    {
        if(dir == 0)
            return currentDir;
        switch(currentDir)
        {
            case 0:
                return dir != 1 ? 2 : 1;
            case 1:
                return dir != 1 ? 2 : 0;
            case 2:
                return dir != 1 ? 1 : 0;
            case 3:
                return dir != 1 ? 5 : 4;
            case 4:
                return dir != 1 ? 5 : 3;
            case 5:
                return dir != 1 ? 4 : 3;
        }
        // Any currentDir outside 0 to 5 with a nonzero dir falls through to 0.
        return 0;
    }

    //Return index of member on opposite side, all with side = 0 or 1.
    public final int oppositeNeighbor(int fromDir, int toDir)
    {
        // Shifts to the same place on the other side before picking a neighbour:
        // oppositeNeighbor(1, 0) is 4, and oppositeNeighbor(1, 1) is neighborSlot(4, 1), which is
        // 3. Both sides' teammate tables match under the shift of 3, so oppositeNeighbor(r, n) and
        // neighborSlot(r, n) are always counterparts.
        if(sideOf(fromDir) == 0)
            return neighborSlot(fromDir + 3, toDir);
        else
            return neighborSlot(fromDir - 3, toDir);
    }

    /**
     * Makes both sides repel internally and makes dir's side repel from every node of the other
     * side. It also pulls each other-side actor toward its counterpart on dir's side with val.
     */
    public final void relink(int dir, int val, boolean clear)
    {
        if(clear)
            resetLinks();

        linkGroup(0, -val); 
        linkGroup(1, -val);

        linkGroupTo(sideOf(dir), -val);
        // The row index reduces to i + side * 3 and the column to i + (1 - side) * 3. For dir 4
        // this links actor 0 to node 3, actor 1 to node 4 and actor 2 to node 5. These cells
        // differ from those linkGroupTo wrote, so nothing is overwritten.
        for(int i = 0; i < 3; i++)
            nodeWeights[i + (1 - (1 - sideOf(dir))) * 3][i + (1 - sideOf(dir)) * 3] = (byte)val;
    }

    //return note distance
    public final int distance(int i, int j)
    {
        // Manhattan distance between two sprites.
        return Math.abs(screen.sprites[i].getX() - screen.sprites[j].getX()) + Math.abs(screen.sprites[i].getY() - screen.sprites[j].getY());
    }

    private int pickNearer(int i, int j, int i1)
    {
        int k = distance(i, i1);
        int l = distance(j, i1);
        // Returns 1 when i is no farther from i1 than j, ties included, and 2 otherwise; the
        // result is fed to neighborSlot as a dir.
        return k <= l ? 1 : 2;
    }

    private int pickFarther(int i, int j, int i1)
    {
        // Swapping the first two arguments returns 1 when i is the farther one; ties still give 1.
        return pickNearer(j, i, i1);
    }

    private int chooseTarget(int i)
    {
        // With GameState.flag set, this picks the teammate nearer to sprite 8; otherwise it picks
        // the farther one.
        if(GameState.flag)
            return neighborSlot(i, pickNearer(neighborSlot(i, 1), neighborSlot(i, 2), 8));
        else
            return neighborSlot(i, pickFarther(neighborSlot(i, 1), neighborSlot(i, 2), 8));
    }

    public final int nextSlot(int lastHolder)
    {
        // Runs first, so GameState.flag reflects the current distance before the hop order is
        // chosen.
        updateThreat(lastHolder, currentNode);
        if(GameState.flag)
        {
            // Two hops: first to the teammate farther from sprite 8, then from there to its
            // teammate nearer to sprite 8. Landing back on lastHolder returns 8 instead.
            int newDir = neighborSlot(lastHolder, pickFarther(neighborSlot(lastHolder, 1), neighborSlot(lastHolder, 2), 8));
            newDir = neighborSlot(newDir, pickNearer(neighborSlot(newDir, 1), neighborSlot(newDir, 2), 8));

            if(newDir == lastHolder)
                return 8; // request ball
            return newDir;
        }

        // The hop order is reversed when flag is clear, and a return to lastHolder is replaced by
        // its farther teammate.
        int newDir = neighborSlot(lastHolder, pickNearer(neighborSlot(lastHolder, 1), neighborSlot(lastHolder, 2), 8));
        newDir = neighborSlot(newDir, pickFarther(neighborSlot(newDir, 1), neighborSlot(newDir, 2), 8));
        if(newDir == lastHolder)
            return neighborSlot(lastHolder, pickFarther(neighborSlot(lastHolder, 1), neighborSlot(lastHolder, 2), 8));
        return newDir;
    }

    private int updateThreat(int lastHolder, int passLine)
    {
        int currentThreat;
        // Measures the holder's distance to sprite 8. Within 509 with passLine on the other side
        // clears flag, beyond 509 sets it, and exactly 509 with both on one side leaves it
        // untouched. The pending check comes last, so pending below 2 always clears flag.
        currentThreat = distance(lastHolder, 8);
        if(currentThreat < 509 && sideOf(lastHolder) != sideOf(passLine))
            GameState.flag = false;
        if(currentThreat > 509)
            //Set far to pass
            GameState.flag = true;
        if(GameState.pending < 2)
            GameState.flag = false;
        return currentThreat;
    }

    /**
     * Places actors 3, 4 and 5, then 0, 1 and 2, at fixed points.
     */
    private void positionActors()
    {
        ((Scene)screen.entities[3]).setPositionFromPoint(new Point(550, 550));
        ((Scene)screen.entities[4]).setPositionFromPoint(new Point(750, 0));
        ((Scene)screen.entities[5]).setPositionFromPoint(new Point(250, 0));

        ((Scene)screen.entities[0]).setPositionFromPoint(new Point(600, 0));
        ((Scene)screen.entities[1]).setPositionFromPoint(new Point(650, 0));
        ((Scene)screen.entities[2]).setPositionFromPoint(new Point(350, 0));
    }

    /**
     * Clears the ball column so it stops drifting, unlocks, shows text 103 and moves entity 6 near
     * sprite 17.
     */
    private void resetScene()
    {
        clearColumn(6);
        GameState.locked = false;
        screen.showText(GameState.texts[103], 1, 2, 50);
        placeTarget(17);
    }
    
    private boolean isTriggered()
    {       
        // Fires on the press edge only: key 53 must be down now and up last frame, so holding the
        // key counts once.
        if (GameState.keysDown[53] && !GameState.keysPrev[53]) return true;
        return false;
    }

    private void placeTarget(int ent)
    {
        // Clamps sprite ent's position into x 200 to 760 and y 610 to 1000 before moving entity 6
        // there; for example, (100, 1200) becomes (200, 1000).
        Point nearBall = new Point(Math.min(Math.max(200, screen.sprites[ent].getX()), 760), Math.min(Math.max(610, screen.sprites[ent].getY()), 1000));
        ((Scene)screen.entities[6]).setPositionFromPoint(nearBall);
    }

    // --------------------------------------------------------------------------------------------- SEQUENCE FUNCTION
    public final void update(byte recLine, byte pX, byte tX, Point mPoints[])
    {
        // refresh clears the lock here and again after the state switch.
        if(GameState.refresh) GameState.locked = false;
        // Runs only on the first frame after GameState.state changed; previousState remembers the
        // state being left.
        if(state != GameState.state)
        {
            previousState = state;

            //Setup State Change
            if(state < 12)
            {
                // Below 12 the new state is adopted and counter restarts at 0; entering 3 also
                // rebuilds the side links around recLine.
                state = GameState.state;
                switch(state)
                {
                    case 3:
                        relink(recLine, 7, true);
                        break;
                }
                counter = 0;
            } else
            {
                // From 12 up, an outside change of GameState.state is not simply adopted; each
                // request is redirected here.
                switch(GameState.state)
                {
                    case 1:
                        // Restoring GameState.state makes the two equal again, so the request is
                        // ignored and counter keeps running.
                        GameState.state = previousState;
                        break;

                    case 2:
                    case 3:
                        GameState.state = previousState;
                        break;

                    case 4:
                        switch(previousState)
                        {
                            case 13:
                            case 16:
                                // 13 goes back to 12 and 16 to 15. The counter value -52 becomes
                                // -51 after this frame and hits -50 two frames later, where the
                                // state's reset case runs.
                                GameState.state = --state;
                                counter = -52;
                                break;
                            case 19:
                                GameState.state = 19;
                                counter = -52;
                                break;
                        }
                        break;

                    case 9:
                        if(previousState == 13 || previousState == 19)
                        {
                            // 13 advances to 14 and 19 to 20, starting at counter 0; any other
                            // prior state steps back with the -52 delay.
                            GameState.state = ++state;
                            counter = 0;
                        } else
                        {
                            GameState.state = --state;
                            counter = -52;
                        }
                        break;

                    case 10:
                    case 11:
                        if(previousState == 16 || previousState == 19)
                        {
                            // 16 advances to 17 and 19 to 20; other prior states step back, for
                            // example 13 to 12.
                            GameState.state = ++state;
                            counter = 0;
                        } else
                        {
                            GameState.state = --state;
                            counter = -52;
                        }
                        break;
                    default:
                        // Any other request is adopted without touching counter.
                        state = GameState.state;
                        break;
                }
            }
        }

        // Only recLine values below 6 name an actor; other values leave the holder unchanged.
        if(currentNode != recLine && recLine < 6)
            currentNode = recLine; //Only update if this node actually holds ball.

        // --------------------------------------------------------------------------------------------------------------------- STATE MACHINE
        switch(GameState.state)						//Drives program flow from state to state, each associated with substates.
        {
            case 0:
                // A press skips the intro. State 1 with counter 129 becomes 130 after this frame,
                // so state 1 starts at its case 130.
                if(isTriggered()) 
                { 
                    GameState.state = 1; 
                    state = GameState.state;
                    counter = 129;
                    threshold = 0;
                    ourLimW = screenW;
                    ourLimH = screenH;
                    mode = 0;
                }
                switch(counter)                                    //Some changes must be timed with others, hence the counter
                {	
                    // Runs once at the start of the intro: it unlocks, widens the bounds to 1170
                    // by 1100 with a -200 floor, clears links and walks actors 0 to 2 to fixed
                    // points.
                    case 0: //Initial Geometry rules
                        GameState.locked = false;
                        ourLimW = 1170;
                        ourLimH = 1100;
                        threshold = - 200;
                        resetLinks();
                        ((Scene)screen.entities[0]).setTargetFromPoint(new Point(350, 650));
                        ((Scene)screen.entities[1]).setTargetFromPoint(new Point(300, 750));
                        ((Scene)screen.entities[2]).setTargetFromPoint(new Point(250, 550));
                        break;
                    case 1:
                        clearColumn(6);
                        ((Scene)screen.entities[6]).setTargetFromPoint(mPoints[17]);
                        break;

                    case 5:
                        screen.showText(GameState.texts[92], 1, 2, 30);
                        break;
                    case 60:
                        // Pulls the ball toward node 20 until case 120 clears it.
                        setLink(6, 20, 1);
                        break;

                    case 120:
                        clearColumn(6);
                        break;

                    // Actors 3, 4 and 5 enter in turn: each is placed at node 20 and, two frames
                    // later, sent to node 19.
                    case 152:
                        ((Scene)screen.entities[3]).setPositionFromPoint(mPoints[20]);
                        break;
                    case 154: 
                        ((Scene)screen.entities[3]).setTargetFromPoint(mPoints[19]);
                        break;
                    case 158:
                        ((Scene)screen.entities[4]).setPositionFromPoint(mPoints[20]);
                        break;
                    case 160: 
                        ((Scene)screen.entities[4]).setTargetFromPoint(mPoints[19]);
                        break;
                    case 166: 
                        ((Scene)screen.entities[5]).setPositionFromPoint(mPoints[20]);
                        break;
                    case 168: 
                        ((Scene)screen.entities[5]).setTargetFromPoint(mPoints[19]);
                        break;

                    // The ball is pulled to node 10, while group 1 loses its attractions and is
                    // pulled to node 21.
                    case 170:
                        clearColumn(6);
                        setLink(6, 10, 1);
                        clearGroup(1);
                        resetAndSetLink(3, 21, 1);
                        setLink(4, 21, 1);
                        setLink(5, 21, 1);
                        break;

                    case 200:
                        setLink(3, 9, 1);
                        break;

                    case 220: setLink(4, 12, 2); setLink(4, 9, 1); break;
                    // Replaces the individual links with weighted pulls for the ball and actors 3
                    // to 5; higher weights, such as 3 on node 9 for actor 3, dominate the average.
                    case 223:
                        clearColumn(6);
                        setLink(6, 9, 2);
                        setLink(6, 10, 1);
                        resetAndSetLink(3, 10, 1);
                        setLink(3, 9, 3);
                        setLink(3, 8, 1);
                        resetAndSetLink(4, 10, 1);
                        setLink(4, 9, 2);
                        resetAndSetLink(5, 9, 2);
                        setLink(5, 12, 2);
                        setLink(5, 10, 1);
                        break;

                    case 280:
                        clearColumn(6);
                        placeTarget(17);
                        break;

                    case 285:
                        // compareTo returns 0 only on an exact match, choosing text 42 to 44 for
                        // that team name and 45 to 49 otherwise.
                        if(screen.playerTeam.teamName.compareTo("your team") == 0) 
                            screen.showText(GameState.texts[42 + rng(3)], 1, 2, 30);
                        else 
                            screen.showText(GameState.texts[45 + rng(5)], 1, 2, 30);
                        break;

                    case 320:
                        placeTarget(3);
                        break;

                    // Restores normal bounds and hands over to state 1; the sync at the top of the
                    // next call adopts it with counter 0.
                    case 360: //Next in sequence
                        threshold = 0;
                        ourLimW = screenW;
                        ourLimH = screenH;
                        mode = 15;
                        GameState.state = 1;
                        break;
                }
                break;

                // -------------------------------------------------------------------------------------------------------------------------------------- PLAYING STATES
            case 9:
            case 10:
            case 11:
            case 1:

                // Any counter above 1, even one already past 120, jumps to 120, and case 120 runs
                // in this same call.
                if(isTriggered() && counter > 1) { counter = 120; } //Hijack
                switch(counter)
                {
                    // Falls through to case 130, so those actions run once at 129 and counter
                    // continues from 132 after the increment.
                    case 129: counter = 131;
                    case 130:
                        clearColumn(6);
                        placeTarget(9);
                        break;
                    case 0:	//Get into formation.

                        // Resets pending, flag and the lock before the links are rebuilt.
                        GameState.pending = 0;
                        GameState.flag = false;
                        GameState.locked = false;

                        // The text depends on which side holds: side 1 picks by mode, and side 0
                        // shows text 91 on mode 15 or a random pick of 104 or 105.
                        if(sideOf(currentNode) == 1)
                            switch(mode)
                            {
                                case 2: screen.showText(GameState.texts[59 + rng(9)], 1, 2, 60); break;
                                case 3: screen.showText(GameState.texts[62 + rng(10)], 1, 2, 60); break;
                            }
                        else {
                            if(mode == 15) screen.showText(GameState.texts[91], 1,2,60); else
                                screen.showText(GameState.texts[104 + rng(2)], 1,2,60);
                        }

                        resetLinks();
                        placeTarget(17);

                        break;

                    // Snaps the holder's side onto nodes 12, 13 and 9 and the other side onto 14,
                    // 16 and 15. Opponents are placed after the possible reshuffle, so they use
                    // the new currentNode.
                    case 141:		//Position to 'in'

                        ((Scene)screen.entities[currentNode]).setPositionFromPoint(mPoints[12]); //Player under posession
                        ((Scene)screen.entities[neighborSlot(currentNode, 1)]).setPositionFromPoint(mPoints[13]); 	
                        ((Scene)screen.entities[neighborSlot(currentNode,2 )]).setPositionFromPoint(mPoints[9]);
                        if(GameState.level < 8) currentNode = neighborSlot(currentNode, rng(3));    //Below level 8 the starting node is shuffled.

                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 0)]).setPositionFromPoint(mPoints[14] ); //Opposing players
                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 1)]).setPositionFromPoint(mPoints[16] );
                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 2)]).setPositionFromPoint(mPoints[15] );	

                        break;

                        //Move to 'in'
                    case 1: 
                        ((Scene)screen.entities[currentNode]).setTargetFromPoint(mPoints[12]); //Player under posession
                        ((Scene)screen.entities[neighborSlot(currentNode, 1)]).setTargetFromPoint(mPoints[13]); 	
                        ((Scene)screen.entities[neighborSlot(currentNode, 2)]).setTargetFromPoint(mPoints[9]);
                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 0)]).setTargetFromPoint(mPoints[14] ); //Opposing players
                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 1)]).setTargetFromPoint(mPoints[16] );
                        ((Scene)screen.entities[oppositeNeighbor(currentNode, 2)]).setTargetFromPoint(mPoints[15] );	
                        // Jumps ahead so that, after the increment, the next frame counts from 21
                        // toward 120.
                        counter = 20;
                        break;

                    case 120:
                        clearColumn(6);
                        placeTarget(15);
                        break;

                    // Kick-off: enables ball input, places the ball, rebuilds the side links
                    // around recLine and moves to state 2 with the lock set.
                    case 147:		//Start play
                        placeTarget(9);
                        screen.ballActor.allowInput();
                        screen.ballActor.position = new Point3D(5111111L, 0L, 127440512L);
                        GameState.pending = 0; GameState.flag = false;
                        relink(recLine, 7, true);
                        GameState.state = 2;
                        GameState.locked = true;
                        GameScreen.playSound(13);
                        break;
                }		
                break;

            case 2:			//Pass check
                // The links are rebuilt once every five frames, when counter % 5 is 4.
                switch(counter%5)
                {
                    case 4:
                        resetLinks();

                        // front is pX's teammate nearer to sprite 7; back is picked the same way
                        // from the other-side counterparts of those teammates.
                        int front = neighborSlot(pX, pickNearer(neighborSlot(pX, 1), neighborSlot(pX, 2), 7));
                        int back = oppositeNeighbor(pX, pickNearer(oppositeNeighbor(pX, 1), oppositeNeighbor(pX, 2), 7));
                        clearPositiveColumn(oppositeNeighbor(currentNode, back));
                        // Row 7 lies outside rows 0 to 5, which linkGroup and linkGroupTo write,
                        // so these weight-10 pulls survive the group repulsions below.
                        setLink(back, 7, 10);
                        clearPositiveColumn(neighborSlot(currentNode, front));	
                        setLink(front, 7, 10);

                        linkGroup(0, -3);
                        linkGroup(1, -3);
                        resetAndSetLink(6, 7, 3);
                        linkGroupTo(0, -3);
                        linkGroupTo(1, -3);

                        // n from 0 to 2 covers currentNode's side and the other side, so all six
                        // actors get one weight-1 pull toward a random node from 8 to 16.
                        for(int n = 0; n < 3; n++)
                        {
                            setLink(oppositeNeighbor(currentNode, n), rng(9) + 8, 1);
                            setLink(neighborSlot(currentNode, n), rng(9) + 8, 1);
                        }
                        break;
                }
                break;

                /** * UNIFIED PLAY * **/
            case 3:

                GameState.locked = true;

                // dist is the holder's distance to sprite 8. The call also updates flag, comparing
                // sides with lastNode, which still names last frame's holder.
                int dist = updateThreat(currentNode, lastNode);
                if(recLine < 6 && sideOf(currentNode) != sideOf(recLine) && state == GameState.state) relink(recLine, 7, true);
                clearColumn(6);
                setLink(6, 7, 3);

                // Runs only when the holder's index matches recLine and differs from pX.
                if(currentNode == recLine  && recLine != pX)
                {
                    // && binds before ||, so this branch is taken in three cases: the holder is at
                    // least 133 away after 3000 elapsed and a roll misses 11, the holder is within
                    // 11, or flag is clear. Otherwise the holder seeks. stats row 2 widens or
                    // narrows that roll.
                    if(dist >= 133 && GameState.elapsedTime >= 3000 && rng(100 + stats[2][currentNode]) != 11 || dist <= 11 || !GameState.flag)
                    {
                        // != binds before &, so the second test is a side change since last frame
                        // combined with a roll, and & draws that roll every time. With stats[0] of
                        // 30 the first roll hits 1 in 40 and the second 1 in 3. Below 10 the
                        // second rng call returns 0, so a side change alone passes.
                        if(rng(10 + stats[0][currentNode]) == 3 || sideOf(currentNode) != sideOf(lastNode)&rng(stats[0][currentNode]/10)==0)
                            ((Unit)screen.entities[chooseTarget(currentNode)]).setPause(((Unit)screen.entities[recLine]).deliverTo(mPoints[chooseTarget(currentNode)]));
                    }
                    else
                        ((Unit)screen.entities[recLine]).seekTarget();
                } else
                    if(tX == 18 )
                    {
                        // When tX is 18, the ball's pull toward it is 1 beyond 509 units and 6
                        // within; any other tX gets 2.
                        if(dist > 509) { setLink(6, tX, 1); }
                        else setLink(6, tX, 6);
                    } else setLink(6, tX, 2);

                //Associate points with the sprites. These determine timing and intensity

                //Internal affinities
                switch(counter%10)
                {
                    // Each case runs once per ten frames, spreading holder, teammate and opponent
                    // updates over different frames.
                    case 0:
                        clearPositiveColumn(recLine);	
                        // The holder is pulled to node 8 or 15 with weight 1 or 2.
                        if(GameState.flag) setLink(recLine, 8, rng(2)+1);
                        else setLink(recLine, 15, rng(2)+1);
                        // -5 repels within 125 units and survives later clearPositiveColumn calls.
                        setLink(recLine, 18, -5);
                        // The row is 8 to 13 with weight 0 or 1, so this may overwrite the pull
                        // just set on node 8.
                        setLink(recLine, rng(6) + 8, rng(2));
                        break;
                    case 1:
                        //Two teammates seek and pass to center
                        int i = 1;
                        // i values 1 and 2 name the holder's two teammates. Each gets random pulls
                        // toward nodes 8 to 13, node 7, and node 12 or 13, then node 8 if flag is
                        // set or nodes 14 to 16 if not.
                        while(i < 3) 	
                        {
                            clearPositiveColumn(neighborSlot(recLine, i));
                            setLink(neighborSlot(recLine, i), rng(6) + 8, rng(2)+1);
                            setLink(neighborSlot(recLine, i), 7, rng(2));
                            setLink(neighborSlot(recLine, i), 11 + i, rng(2));

                            if(GameState.flag) setLink(neighborSlot(recLine, i), 8, rng(2));
                            else 				setLink(neighborSlot(recLine, i), rng(3) + 14, rng(3));

                            i++;
                        } 
                        break;
                    case 4:
                        // Handles the other side's three actors relative to recLine. Each has its
                        // pulls cleared, gets level-dependent pulls, then follows its counterpart
                        // on recLine's side with weight level / 2 + 2, for example 4 at level 5.
                        for(byte n = 0; n < 3; n++)
                        {
                            clearPositiveColumn( oppositeNeighbor(recLine, n) );			//Clear connections for distant objects
                            int span = 2;
                            // Minus binds before the shift: level 1 gives (12 >> 2) + 2 = 5, level
                            // 9 gives 3 and level 13 gives 2.
                            if(sideOf( oppositeNeighbor(recLine, n) ) == 0) span = (13 - GameState.level >> 2) + 2;

                            // The first else belongs to the inner if and the second to n != 0, so
                            // n 0 only gets a pull of 0 or 1 toward node 8.
                            if(n != 0)
                                if(GameState.level < 6 && sideOf( oppositeNeighbor(recLine, n) ) == 0) 
                                    //Low levels - defense runs at goal
                                    setLink( oppositeNeighbor(recLine,n), 7, rng(6));
                                else
                                {
                                    //Break into second mode
                                    setLink( oppositeNeighbor(recLine,n), rng(9)+8, rng(span)+1);
                                    setLink( oppositeNeighbor(recLine,n), 8, rng(3));
                                } 
                            else
                                setLink( oppositeNeighbor(recLine,n), 8, rng(2));

                            //Follow - strength raises with level
                            setLink( oppositeNeighbor(recLine, n), neighborSlot(recLine, n), (GameState.level >> 1) +2 );
                        }
                        break;			
                } 

                break;

            case 4:

                // A press after frame 26 sets 89, which becomes 90 at the end of this call, so
                // case 90 runs on the next frame.
                if(isTriggered() && counter > 26) { counter = 89; }
                switch(counter)
                {
                    case 0:
                        GameState.locked = false;
                        GameState.flag = false;
                        clearColumn(6);
                        placeTarget(17);
                        break;

                    case 5:
                        if(mode == 0) screen.showText(GameState.texts[57+rng(2)],1,2,20);
                        else screen.showText(GameState.texts[50 + rng(7)], 1, 2, 20);
                        break;

                    case 20:
                        // Each loop variable names an actor column; every actor is then pulled to
                        // node 7 with weight 2.
                        for(byte col = 0; col < 6; col++) clearColumn(col);
                        for(byte row = 0; row < 6; row++) resetAndSetLink(row, 7, 2);

                        for(byte row = 0; row < 6; row++) 
                        {
                            // currentNode's counterpart is skipped; every other actor repels from
                            // it within 375 units and gets two random pulls.
                            if(row == oppositeNeighbor(currentNode, 0)) continue;
                            setLink(row, oppositeNeighbor(currentNode, 0), -15);
                            setLink(row, rng(9) + 8, rng(2)+1);
                            setLink(row, rng(9) + 8, rng(2)+1);
                        }
                        // Sets 40 to 49 frames, read by state 7.
                        tapTime = rng(10) + 40;
                        ((Scene)screen.entities[ oppositeNeighbor(currentNode, 0) ]).setTargetFromPoint(mPoints[7]);

                        break;

                    case 26: //Activate
                        // A weight of 0 adds nothing to the average, so this empties the ball
                        // column.
                        resetAndSetLink(6, 7, 0);
                        placeTarget(7);
                        break;

                    // Snaps the counterpart onto node 7 after its walk.
                    case 90: ((Scene)screen.entities[ oppositeNeighbor(currentNode, 0) ]).setPositionFromPoint( mPoints[7] );
                        break;
                }
                break;

                // ------------------------------------------------------------------------------------------------------------------------------------------------------------- WORLD FUNCTIONS
            case 6:         //Setup

                switch(counter)
                {
                    //RESET:
                    case 0: resetLinks(); 
							GameState.locked = false;

                            // Each actor is pulled to one to three nodes with fixed weights; actor
                            // 5, for example, gets node 8 with 1, node 9 with 3 and node 17 with
                            // 3.
                            setLink(0,14,1); setLink(1,14,2); setLink(2,14,3);
                            setLink(3,8,3); setLink(4,8,2); setLink(5,8,1);

                            setLink(3,13,1); setLink(4,13,2); setLink(5,9,3);

                            setLink(3,17,3); setLink(4,17,3); setLink(5,17,3);
                            placeTarget(17);
                            break;

                    case 10:
						screen.showText(GameState.texts[72], 1, 2, 60);
						break;

                    case 80:
                        if(mode == 1) screen.showText(GameState.texts[73 + rng(7)], 1, 2, 60);
                        else screen.showText(GameState.texts[80 + rng(4)], 1, 2, 50);
						break;

						//Exit
                    case 120:
                        screen.prepareWipe();
						break;
                }
                break;

            case 7:
                // On entry, the links are rebuilt around currentNode without a reset, and the ball
                // column is emptied.
                if(counter == 0)
                {
                    relink(currentNode, 7, false);
                    resetAndSetLink(6, 7, 0);
                    ((Scene)screen.entities[6]).setTargetFromPoint( mPoints[7] );
                }
                // A press moves counter straight to tapTime, so the pass fires this frame; without
                // a press it fires when counter reaches tapTime.
                if(isTriggered()) counter = tapTime;
                if(counter == tapTime)
                {
                    GameState.locked = true;
                    // The first teammate gets a pull of 0 to 2 toward node 8. The receiver is then
                    // the teammate nearer to sprite 8, paused with the result of recLine's
                    // delivery to its node.
                    setLink(neighborSlot(currentNode,1), 8, rng(3));
                    ((Unit)screen.entities[neighborSlot(currentNode,pickNearer(neighborSlot(currentNode,1), neighborSlot(currentNode,2), 8))]).setPause(((Unit)screen.entities[recLine]).deliverTo(mPoints[neighborSlot(currentNode,pickNearer(neighborSlot(currentNode,1), neighborSlot(currentNode,2), 8))]));
                    GameState.flag = false;
                }
                break;

            case 8:
                // Returns to the state recorded when 8 was entered; the next sync adopts it and
                // restarts counter at 0.
                GameState.state = previousState;
                break;

            case 12:
            case 15:
            case 18:
                switch(counter)
                {
                    // Reached two frames after a -52 reset.
                    case - 50: resetScene(); break;

                    case 0: 
                        // Doubles the height bound to 1832 for these states.
                        ourLimH = screenH<<1;
                        resetLinks();	
                        GameState.locked = false;
                        placeTarget(17);
                        break;
                    case 1:
                        positionActors();
                        break;

                    case 7:
                        resetLinks();
                        int is = 0;
                        switch(GameState.state)
                        {
                            case 12: is = 98; break;
                            case 15: is = 102; break;
                            case 18: is = 93; break;
                        }
                        screen.showText(GameState.texts[is], 2, 3, 1000);
                        break;

                    // Decrementing cancels the increment at the end of update, so counter stays at
                    // 8 frame after frame; case 9 is reached only if counter is changed some other
                    // way.
                    case 8: counter--;
                        break;

                    case 9:
                        switch(GameState.state)
                        {
                            case 12: GameState.state = 13; break; 
                            case 15: GameState.flag = true; GameState.state = 16; break;
                            case 18: GameState.state = 19; break;
                        }
                        // -1 becomes 0 after the increment, and the sync's default branch leaves
                        // counter alone, so the next state starts at its case 0.
                        counter = -1;
                        break;
                }
                break;

            case 13: 
                // Flag is forced on every frame of state 13.
                GameState.flag = true;
                if(counter == 0) 
                { 
                    GameState.locked = true;
                    screen.ballActor.position = new Point3D(117440512L, 0L, 117440512L);
                }
                // Written every frame; node 7 outweighs node 8 two to one in the ball's average.
                setLink(6, 7, 2); setLink(6, 8, 1); 
                break;


            case 14: case 17: case 20:    
                switch(counter)
                {
                    // Unlocks and enables ball input; texts then follow at frames 5, 50 and 105.
                    case 0:
                        screen.ballActor.allowInput();
                        screen.ballActor.position = new Point3D(117440512L, 0L, 117440512L);
                        GameState.locked = false;
                        clearColumn(6);
                        ((Scene)screen.entities[6]).setTargetFromPoint( mPoints[17] );
                        break;
                    case 5:
                        screen.showText(GameState.texts[97], 1, 2, 40);
                        break;
                    case 50:
                        screen.showText(GameState.texts[99], 1, 2, 40);
                        break;
                    case 105:
                        screen.showText(GameState.texts[100], 1, 2, 40);
                        break;
                    // Returns to the preceding stage with the same -1 to 0 handover.
                    case 150: 
                        switch(GameState.state)
                        {
                            case 14: GameState.state = 12; break;
                            case 17: GameState.state = 15; break;
                            case 20: GameState.state = 19; break;
                        }
                        counter = -1; break;
                }
                break;

            case 16:
                if(counter == 0) 
                { 
                    // Picks a point in the middle half of the play area: x 243 to 730 and y 229 to
                    // 686.
                    screen.pitch.targetPoint = new Point((rng(screenW)>>1)+(screenW>>2),(rng(screenH)>>1)+(screenH>>2));
                    GameState.flag = false; 
                    GameState.locked = true;
                    screen.ballActor.position = new Point3D(117440512L, 0L, 117440512L);
                } 
                switch(counter%3)
                {
                    case 0: GameState.locked = true; break;
                    case 1:
                        // Within 100 Manhattan units of node 7, flag is set and the ball favours
                        // node 8; otherwise flag is cleared and node 7 is favoured.
                        if(Math.abs(screen.pitch.targetPoint.getX() - mPoints[7].getX()) + 
                           Math.abs(screen.pitch.targetPoint.getY() - mPoints[7].getY()) < 100)
                        { GameState.flag = true; setLink(6, 7, 1); setLink(6, 8, 3); }
                        else
                        { GameState.flag = false; setLink(6, 7, 3); setLink(6, 8, 1); }
                        break;
                }
                break;

            case 19: 
                switch(counter)
                {							
                    case - 50: resetScene(); break;
                    case 0: 
                        GameState.locked = false;	
                        resetLinks();
                        GameState.flag = false;
                        GameState.pending = 0;
                        screen.ballActor.position = new Point3D(117440512L, 0L, 117440512L);

                        positionActors();

                        ((Scene)screen.entities[4]).setPositionFromPoint(new Point(650,650));
                        ((Scene)screen.entities[5]).setPositionFromPoint(new Point(350,600));


                        break;								
                    case 11:
                        screen.showText(GameState.texts[94], 2, 3, 1000);
                        placeTarget(17);
                        break;

                    // Holds at 13, like the other decrementing cases.
                    case 13:
                        counter--;
                        break;
                    case 14:
                        GameState.locked = true;
                        screen.ballActor.position = new Point3D(117440512L, 0L, 150994944L);
                        break;
                    case 15:
                        clearColumn(6); setLink(6, 7, 2); setLink(6,tX,1);
                        // Holds at 15 until GameState.pending becomes nonzero.
                        if(GameState.pending == 0) counter--;		
                        break;

                    case 35:
                        GameState.locked = false;
                        clearColumn(6);
                        screen.showText(GameState.texts[95], 2, 3, 1000);
                        placeTarget(17);
                        break;
                    case 39:
                        // Flag flips every frame while counter holds at 39.
                        GameState.flag = !GameState.flag;
                        counter--;
                        break;
                    case 40:
                        GameState.flag = false;
                        GameState.locked = true;
                        break;
                    case 41:
                        setLink(6, 7, 2); setLink(6,tX,1);
                        // Holds until pending reaches 2.
                        if(GameState.pending < 2) counter--;
                        break;
                    case 62:
                        GameState.locked = false;
                        clearColumn(6);
                        screen.showText(GameState.texts[96], 2, 3, 1000);
                        placeTarget(17);
                        GameState.flag = true;
                        break;
                    case 64:
                        counter--;                        
                        break;
                    case 65:
                        GameState.locked = true;
                        break;
                    case 66:
                        setLink(6, 7, 2); setLink(6,tX,1);
                        counter--;
                        break;
                }
                break;
        }

		//-------------------------------------------------------------------------------------------------------BOOKKEEPING

        if(lastNode != currentNode) lastNode = currentNode;	//Update where the ball last was.
        // counter advances once per call, after lastNode has caught up with currentNode.
        counter++;

        if(GameState.refresh)
        {
            // Applied after the switch, so it overrides any lock set this frame.
            GameState.locked = false;
        }
    }
}
