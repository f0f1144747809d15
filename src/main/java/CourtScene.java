/*
 * Draws a court with scenery, converts fixed-point court coordinates (16777216 is 1.0) to screen
 * pixels, tests points against zones at the far edge, and pans a camera over the scene. The camera
 * centres on position. moveTowardTarget steps position toward target, and nudgeCamera recentres
 * through computeCamera, keeping the 288 by 240 scene over the screen. update animates the scenery
 * once per frame. paint2 draws everything shifted by cameraX and cameraY. The scales are computed
 * once in the constructor, before the first computeCamera call that depends on them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class CourtScene
implements Scene {
    /**
     * Court extent, with constructor arguments in z, y, x order. x is the width, mapped to 244
     * pixels, and z is the depth, mapped to courtHeight pixels. The edge z == bounds.z is the top
     * line of the drawn court.
     */
    public static final Point3D bounds = new Point3D(240249733, 51170508, 255684772);
    /**
     * Court point the camera centres on. Movement changes only its x and z.
     */
    private Point3D position = new Point3D(139586437, 0, 71135396);
    /**
     * Point that moveTowardTarget heads for, set by setTargetFromPoint.
     */
    private Point3D target = new Point3D(139586437, 0, 71135396);
    public long speed;
    public TiledLayer courtLayer;
    public TiledLayer wallLayer;
    public TiledLayer surroundLayer;
    public Sprite table;
    /**
     * Pixel height of the drawn court. scaleY is derived from it only in the constructor, so a
     * later change moves the drawn lines but not the coordinate mapping.
     */
    public int courtHeight = 133;
    public int cameraX;
    public int cameraY;
    /**
     * Pixel radii of the half ellipse drawn at the top centre of the court. isHit turns such radii
     * back into court units.
     */
    public final Point hitZone = new Point(94, 62);
    public final Point lowZone = new Point(39, 18);
    public int barWidth = 50;
    public int poleHeight = 58;
    /**
     * Pixels per court unit. scaleX maps the width to 244 px, scaleY maps the depth to courtHeight
     * px, and scaleZ maps the height to 45.
     */
    public long scaleX;
    public long scaleY;
    public long scaleZ;
    public Ball ball;
    /**
     * Half the court width. It is the x of the hit-zone centre and of the spot distanceToGoal
     * measures to.
     */
    public final long centerX = CourtScene.bounds.x >> 1;
    public final Point3D homePos;
    public Sprite boombox;
    public int animTick;
    public Sprite spectator1;
    public Sprite spectator2;
    public Sprite player1;
    public Sprite player2;
    public Sprite referee1;
    public Sprite referee2;
    public Sprite barrel;
    /**
     * Camera-relative pixel spots where the one barrel sprite is painted in turn.
     */
    private int[][] posts;
    public Sprite lowrider;
    public Sprite wheel;
    public final Point ringZone;
    public final Point innerZone;
    /**
     * Optional marker in the same point units as setTargetFromPoint. While it is null, no marker
     * is drawn.
     */
    public Point targetPoint;
    public SnowEffect snow;

    public CourtScene() {
        // Arguments are z, y, x: depth just short of the far edge, and x at the centre.
        this.homePos = new Point3D(CourtScene.bounds.z - 26675773, 51170508, this.centerX);
        this.posts = new int[][]{{30, 45}, {50, 47}, {40, 51}, {250, 45}};
        this.ringZone = new Point(32, 18);
        this.innerZone = new Point(16, 9);
        this.animTick = 0;
        // The scales must be set before computeCamera below, which converts position through them.
        this.scaleX = MathUtil.divide(MathUtil.fixedFromInt(244), CourtScene.bounds.x);
        this.scaleY = MathUtil.divide(MathUtil.fixedFromInt(this.courtHeight), CourtScene.bounds.z);
        this.scaleZ = MathUtil.divide(MathUtil.parseFixed("45"), CourtScene.bounds.y);
        this.snow = new SnowEffect();
        // Overwritten on every moveTowardTarget call, so this start value only lasts until the
        // first move.
        this.speed = MathUtil.parseFixed("0.21");
        // buildScene runs while cameraX and cameraY are still 0, so layers and sprites get
        // camera-free positions. drawCourt adds the camera only while painting.
        this.buildScene();
        this.computeCamera(true);
    }

    /**
     * Converts a depth length to pixels with scaleY alone, adding no origin or camera offset.
     */
    public final int toScreen(long value) {
        return MathUtil.toInt(MathUtil.multiply(value, this.scaleY));
    }

    /**
     * The plain distance in the x/z plane; y is ignored.
     */
    public static final long distance(Point3D first, Point3D second) {
        long sum = MathUtil.multiply(first.x - second.x, first.x - second.x) + MathUtil.multiply(first.z - second.z, first.z - second.z);
        return MathUtil.sqrt(sum);
    }

    // True when the point lies inside the ellipse whose radii are the zone size in court units (16777216 is 1.0).
    public final boolean isHit(Point zone, Point3D point) {
        // Zone sizes are pixel radii. Dividing by the pixels-per-unit scales gives radii in court
        // units, so the test runs in court space.
        long radiusX = MathUtil.divide(MathUtil.fixedFromInt(zone.getX()), this.scaleX);
        long radiusZ = MathUtil.divide(MathUtil.fixedFromInt(zone.getY()), this.scaleY);
        long offsetXSq = MathUtil.multiply(point.x - this.centerX, point.x - this.centerX);
        // The ellipse is centred on (centerX, bounds.z), the spot where drawCourt draws the
        // hit-zone arc, at pixel (143, 90) before the camera.
        long offsetZSq = MathUtil.multiply(point.z - CourtScene.bounds.z, point.z - CourtScene.bounds.z);
        long radiusXSq = MathUtil.multiply(radiusX, radiusX);
        long radiusZSq = MathUtil.multiply(radiusZ, radiusZ);
        // This is the ellipse test (dx/rx)^2 + (dz/rz)^2 <= 1. A point at the centre gives 0; a
        // point exactly one x radius away gives 1.0, which still counts as a hit.
        long sum = MathUtil.divide(offsetXSq, radiusXSq) + MathUtil.divide(offsetZSq, radiusZSq);
        return sum <= 16777216;
    }

    public final Point toScreen(Point3D point) {
        // x grows rightward from pixel 21. z grows upward from the court bottom: z = 0 lands on
        // row 90 + courtHeight, and z = bounds.z lands on row 90, before the camera shift.
        int offsetX = MathUtil.toInt(MathUtil.multiply(point.x, this.scaleX));
        int offsetY = MathUtil.toInt(MathUtil.multiply(point.z, this.scaleY));
        int screenX = this.cameraX + 21 + offsetX;
        int screenY = this.cameraY + 90 + (this.courtHeight - offsetY);
        return new Point(screenX, screenY);
    }

    public final long distanceToGoal(long x, long z) {
        // Measures from the far-edge centre, the same point isHit uses as its ellipse centre. Both
        // points are built in z, y, x order.
        return CourtScene.distance(new Point3D(CourtScene.bounds.z, 0, this.centerX), new Point3D(z, 0, x));
    }

    // Angle in fixed-point degrees between the depth axis and the direction from one point to the other.
    public final long headingTo(Point3D from, Point3D to) {
        // Equal points would give a zero-length delta and a division by zero below.
        if (from.isSame(to)) {
            return 0;
        }
        // With the z, y, x argument order, axis is the unit z vector, so the dot product reduces
        // to delta.z and cosine = (to.z - from.z) / length.
        Point3D axis = new Point3D(16777216, 0, 0);
        Point3D delta = new Point3D(to.z - from.z, 0, to.x - from.x);
        long cosine = MathUtil.divide(MathUtil.multiply(axis.x, delta.x) + MathUtil.multiply(axis.z, delta.z), MathUtil.sqrt(MathUtil.multiply(delta.x, delta.x) + MathUtil.multiply(delta.z, delta.z)));
        // 3019898880 is 180.0 in this fixed point, so the arc cosine times 180 / pi gives degrees
        // from 0 to 180.
        long angle = MathUtil.divide(MathUtil.multiply(3019898880L, MathUtil.acos(cosine)), MathUtil.pi);
        // acos cannot tell left from right. When to lies at smaller x, the angle becomes 360 -
        // angle (6039797760 is 360.0), so 90 becomes 270, covering the full turn.
        if (from.x > to.x) {
            angle = MathUtil.abs(angle - 6039797760L);
        }
        return angle;
    }

    public final boolean isInPocket(Point3D from, Point3D to) {
        // Only a crossing counts. from must be short of the far edge and to at or past it, with to
        // inside a fixed x and height window. A move that stays on one side returns false.
        if (to.z < CourtScene.bounds.z && from.z < CourtScene.bounds.z) {
            return false;
        }
        if (to.z >= CourtScene.bounds.z && from.z < CourtScene.bounds.z && to.x >= 113170710 && to.x <= 252893043 && to.y >= 46137344 && to.y <= 66270003) {
            return true;
        }
        return false;
    }

    public final boolean isInTableZone(Point3D point) {
        // A thin slab just inside the far edge, bounded in height and x by fixed court values.
        if (point.z >= CourtScene.bounds.z - 3355443 && point.z <= CourtScene.bounds.z && point.y >= 47815065 && point.y <= 54525951 && point.x >= 124698721 && point.x <= 133081828) {
            return true;
        }
        return false;
    }

    public final boolean isOutOfBounds(Point3D point) {
        // Only x and z are checked against [0, bounds], and height is ignored. Points exactly on
        // an edge count as inside.
        if (point.z > CourtScene.bounds.z || point.z < 0 || point.x > CourtScene.bounds.x || point.x < 0) {
            return true;
        }
        return false;
    }

    private void buildScene() {
        // The court grid is 9 by 6 cells of 32 px. Each array row fills one layer row with image
        // indices from the court strip; TiledLayer treats 0 as empty.
        this.courtLayer = new TiledLayer(9, 6, ImageCache.getImage("court"), 32, 32);
        byte[][] tiles = new byte[][]{{2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1, 1, 1, 1}, {2, 3, 3, 2, 2, 2, 3, 2, 2}, {3, 3, 2, 2, 2, 3, 2, 3, 3}, {2, 3, 2, 3, 2, 2, 3, 2, 2}, {4, 4, 4, 4, 4, 4, 4, 4, 4}};
        this.fillLayer(this.courtLayer, tiles, this.cameraX + 0, this.cameraY + 48);
        this.wallLayer = new TiledLayer(10, 2, ImageCache.getImage("36x30_wall"), 36, 30);
        tiles = new byte[][]{{1, 2, 2, 1, 2, 2, 1, 2, 2, 1}, {2, 1, 1, 2, 1, 1, 2, 1, 1, 2}};
        this.fillLayer(this.wallLayer, tiles, this.cameraX - 30, this.cameraY + 0);
        this.surroundLayer = new TiledLayer(8, 2, ImageCache.getImage("36x30_surround"), 36, 30);
        tiles = new byte[][]{{1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}};
        this.fillLayer(this.surroundLayer, tiles, this.cameraX + 18, this.cameraY + 18);
        this.table = new Sprite(ImageCache.getImage("table"));
        this.table.setPosition(144 - this.table.getWidth() / 2, this.cameraX + 27);
        this.barrel = new Sprite(ImageCache.getImage("15x26_plonaca-beczka_s40"), 15, 26);
        this.barrel.setPosition(14, 205);
        this.initSprite(this.barrel);
        this.boombox = new Sprite(ImageCache.getImage("16x12_boombox2_s40"), 16, 12);
        this.boombox.setPosition(200, 75);
        this.spectator1 = new Sprite(ImageCache.getImage("12x26_niunia1_s40"), 12, 26);
        this.spectator1.setPosition(170, 60);
        this.initSprite(this.spectator1);
        this.spectator2 = new Sprite(ImageCache.getImage("25x22_niunia2_s40"), 25, 22);
        this.spectator2.setPosition(185, 55);
        this.player1 = new Sprite(ImageCache.getImage("13x33_czarnybrat1_s40"), 13, 33);
        this.player1.setPosition(208, 205);
        this.player2 = new Sprite(ImageCache.getImage("11x32_czarnybrat2_s40"), 11, 32);
        this.player2.setPosition(105, 55);
        // Transform 2 is Sprite.TRANS_MIRROR, so this player faces the other way.
        this.player2.setTransform(2);
        this.referee1 = new Sprite(ImageCache.getImage("15x37_czarnybrat3_s40"), 15, 37);
        this.referee1.setPosition(0, 100);
        this.referee2 = new Sprite(ImageCache.getImage("15x37_czarnybrat3_s40"), 15, 37);
        this.referee2.setPosition(100, 195);
        this.initSprite(this.referee2);
        this.lowrider = new Sprite(ImageCache.getImage("95x25_lowrider1_s40"), 95, 25);
        // A centred reference pixel makes the mirror transform flip the car in place.
        this.lowrider.defineReferencePixel(this.lowrider.getWidth() / 2, this.lowrider.getHeight() / 2);
        this.lowrider.setTransform(2);
        // Starts two car lengths left of the scene edge, at x = -190; update drives it in from
        // there.
        this.lowrider.setPosition(0 - this.lowrider.getWidth() * 2, 38);
        this.wheel = new Sprite(ImageCache.getImage("10x10_kolo-low_s40"));
    }

    private void fillLayer(TiledLayer tiledLayer, byte[][] points, int x, int y) {
        // Row index i becomes the layer row and j the column. An array larger than the layer's
        // grid would make setCell throw.
        for (int i = 0; i < points.length; ++i) {
            int j = 0;
            while (j < points[i].length) {
                tiledLayer.setCell(j, i, points[i][j]);
                ++j;
            }
        }
        tiledLayer.setPosition(x, y);
    }

    private void drawSprites(Graphics graphics, Sprite sprite, int[][] points) {
        this.drawSpriteRange(graphics, sprite, points, 0, points.length);
    }

    private void drawSpriteRange(Graphics graphics, Sprite sprite, int[][] points, int start, int count) {
        // One sprite instance is moved and painted at each camera-relative spot in turn, so
        // afterwards it is left at the last spot.
        for (int i = start; i < start + points.length; ++i) {
            int spotX = this.cameraX + points[i][0];
            int spotY = this.cameraY + points[i][1];
            sprite.setPosition(spotX, spotY);
            sprite.paint(graphics);
        }
    }

    private void drawCourt(Graphics graphics) {
        // Each layer or sprite is shifted by the camera, painted, then shifted back, so its stored
        // position stays camera-free between frames. Later steps paint over earlier ones, so this
        // method's order is the back-to-front draw order.
        this.courtLayer.move(this.cameraX, this.cameraY);
        this.courtLayer.paint(graphics);
        this.courtLayer.move(-this.cameraX, -this.cameraY);
        this.wallLayer.move(this.cameraX, this.cameraY);
        this.wallLayer.paint(graphics);
        this.wallLayer.move(-this.cameraX, -this.cameraY);
        graphics.setColor(195, 193, 193);
        // The first pair of rectangles, offset by one pixel, gives a two-pixel court outline of
        // 244 by courtHeight from (21, 90). The second pair frames a taller 240 px area.
        graphics.drawRect(21, 90, 244, this.courtHeight);
        graphics.drawRect(22, 91, 242, this.courtHeight - 2);
        graphics.drawRect(21, 90, 244, 240);
        graphics.drawRect(22, 91, 242, 238);
        graphics.fillRect(143 - this.barWidth / 2, 131, this.barWidth, 2);
        // The upper half of the hit-zone ellipse is drawn on the top edge, then again with radii
        // one smaller, giving a two-pixel line.
        GameState.drawEllipseArc(graphics, 143, 90, this.hitZone.getX(), this.hitZone.getY(), 180, 180, false);
        GameState.drawEllipseArc(graphics, 143, 90, this.hitZone.getX() - 1, this.hitZone.getY() - 1, 180, 180, false);
        // Only modes 12 to 14 show the filled ring and inner zones.
        if (GameState.mode >= 12 && GameState.mode <= 14) {
            graphics.setColor(150, 150, 255);
            GameState.drawEllipseArc(graphics, 143, 92, this.ringZone.getX(), this.ringZone.getY(), 180, 180, true);
            graphics.setColor(195, 193, 193);
            GameState.drawEllipseArc(graphics, 143, 90, this.innerZone.getX(), this.innerZone.getY(), 180, 180, true);
        }
        // Lower half-ellipse on the bottom edge, at row 90 + courtHeight, also drawn twice.
        GameState.drawEllipseArc(graphics, 143, 90 + this.courtHeight, this.lowZone.getX(), this.lowZone.getY(), 0, 180, false);
        GameState.drawEllipseArc(graphics, 143, 90 + this.courtHeight, this.lowZone.getX() - 1, this.lowZone.getY() - 1, 0, 180, false);
        this.snow.render(graphics);
        // The front wheel offset depends on the car frame: 11 px in from the right edge and 20
        // down on frame 0, otherwise 12 in and 16 down. The rear wheel is placed 65 px in and 18
        // down.
        int wheelX = this.lowrider.getFrame() == 0 ? this.lowrider.getX() + this.lowrider.getWidth() - 11 - this.wheel.getWidth() : this.lowrider.getX() + this.lowrider.getWidth() - 12 - this.wheel.getWidth();
        int wheelOffsetY = this.lowrider.getFrame() == 0 ? 20 : 16;
        this.wheel.setPosition(wheelX, this.lowrider.getY() + wheelOffsetY);
        this.wheel.move(this.cameraX, this.cameraY);
        this.wheel.paint(graphics);
        this.wheel.move(-this.cameraX, -this.cameraY);
        this.wheel.setPosition(this.lowrider.getX() + this.lowrider.getWidth() - 65 - this.wheel.getWidth(), this.lowrider.getY() + 18);
        this.wheel.move(this.cameraX, this.cameraY);
        this.wheel.paint(graphics);
        this.wheel.move(-this.cameraX, -this.cameraY);
        this.lowrider.move(this.cameraX, this.cameraY);
        this.lowrider.paint(graphics);
        this.lowrider.move(-this.cameraX, -this.cameraY);
        if (GameState.mode == 0) {
            // Cancels paint2's camera translation so GameScreen2 draws its sprites in untranslated
            // coordinates, then restores it.
            graphics.translate(-this.cameraX, -this.cameraY);
            GameScreen2.instance.drawSprites(graphics);
            graphics.translate(this.cameraX, this.cameraY);
        }
        this.drawSprites(graphics, this.barrel, this.posts);
        this.spectator2.move(this.cameraX, this.cameraY);
        this.spectator2.paint(graphics);
        this.spectator2.move(-this.cameraX, -this.cameraY);
        this.surroundLayer.move(this.cameraX, this.cameraY);
        this.surroundLayer.paint(graphics);
        this.surroundLayer.move(-this.cameraX, -this.cameraY);
        // Vertical shadow lines run every 72 px, two 36 px surround tiles, from the layer's left
        // edge through its right edge inclusive. One horizontal line follows along its top.
        for (int x = this.surroundLayer.getX(); x <= this.surroundLayer.getX() + this.surroundLayer.getWidth(); x += 72) {
            this.drawShadowLine(graphics, x, this.surroundLayer.getY(), this.surroundLayer.getHeight(), true);
        }
        this.drawShadowLine(graphics, this.surroundLayer.getX(), this.surroundLayer.getY(), this.surroundLayer.getWidth(), false);
        int poleX = this.table.getX() + this.table.getWidth() / 2;
        // While the player team has no selected index, a red ellipse marks the pole base.
        if (GameScreen2.instance.playerTeam.selectedIndex == -1) {
            graphics.setColor(0xffff0000);
            GameState.drawEllipseArc(graphics, poleX, this.table.getY() + this.poleHeight, 7, 3, 0, 360, true);
        }
        if (this.targetPoint != null) {
            // targetPoint is converted like setTargetFromPoint: y becomes depth and x stays
            // across, each shifted right by 6. toScreen adds the camera, so it is subtracted
            // because graphics is already translated by it.
            Point marker = this.toScreen(new Point3D(MathUtil.fixedFromInt(this.targetPoint.getY()) >> 6, 0, MathUtil.fixedFromInt(this.targetPoint.getX()) >> 6));
            graphics.setColor(0xffff0000);
            // Drawn green instead of red while GameState.flag is set.
            if (GameState.flag) {
                graphics.setColor(0xff00ff00);
            }
            GameState.drawEllipseArc(graphics, marker.getX() - this.cameraX, marker.getY() - this.cameraY, 7, 3, 0, 360, true);
        }
        graphics.setColor(25, 65, 78);
        // The pole is four one-pixel lines shading from dark to light, with the outer two a pixel
        // shorter.
        graphics.drawLine(poleX - 2, this.table.getY(), poleX - 2, this.table.getY() + this.poleHeight - 1);
        graphics.setColor(80, 96, 112);
        graphics.drawLine(poleX - 1, this.table.getY(), poleX - 1, this.table.getY() + this.poleHeight);
        graphics.setColor(112, 128, 144);
        graphics.drawLine(poleX - 0, this.table.getY(), poleX - 0, this.table.getY() + this.poleHeight);
        graphics.setColor(153, 170, 188);
        graphics.drawLine(poleX + 1, this.table.getY(), poleX + 1, this.table.getY() + this.poleHeight - 1);
        // The ball is drawn here, under the table, and only once it is past the far edge.
        this.drawBall(graphics);
        this.table.move(this.cameraX, this.cameraY);
        this.table.paint(graphics);
        this.table.move(-this.cameraX, -this.cameraY);
        this.player2.move(this.cameraX, this.cameraY);
        this.player2.paint(graphics);
        this.player2.move(-this.cameraX, -this.cameraY);
        this.boombox.move(this.cameraX, this.cameraY);
        this.boombox.paint(graphics);
        this.boombox.move(-this.cameraX, -this.cameraY);
        // Sound arcs appear only while sound is on and volume is nonzero. animTick, cycling 0 to
        // 2, shifts them left step by step to animate them.
        if (GameState.volume != 0 && GameState.soundOn) {
            graphics.setColor(0xff000000);
            graphics.drawArc(this.boombox.getX() - 3 - this.animTick, this.boombox.getY() - 2, 3, 7, 90, 180);
            graphics.drawArc(this.boombox.getX() - 6 - this.animTick, this.boombox.getY() - 3, 4, 9, 90, 180);
            graphics.drawArc(this.boombox.getX() - 9 - this.animTick, this.boombox.getY() - 4, 5, 11, 90, 180);
        }
        this.spectator1.move(this.cameraX, this.cameraY);
        this.spectator1.paint(graphics);
        this.spectator1.move(-this.cameraX, -this.cameraY);
    }

    private void drawBall(Graphics graphics) {
        if (this.ball.position.z > CourtScene.bounds.z) {
            this.ball.renderBall(graphics);
        }
    }

    private void drawShadowLine(Graphics graphics, int x, int y, int length, boolean vertical) {
        // Draws a dark line, then a light one a pixel to the right (vertical) or below
        // (horizontal), giving a bevel.
        int endX = vertical ? x : x + length;
        int endY = vertical ? y + length : y;
        graphics.setColor(25, 65, 78);
        graphics.drawLine(x, y, endX, endY);
        int lightX = vertical ? x + 1 : x;
        int lightY = vertical ? y : y + 1;
        int lightEndX = vertical ? lightX : lightX + length;
        int lightEndY = vertical ? lightY + length : lightY;
        graphics.setColor(153, 170, 188);
        graphics.drawLine(lightX, lightY, lightEndX, lightEndY);
    }

    public final void nudgeCamera(int zSign, int ySign, int xSign, long xStep, long zStep) {
        long deltaZ = 0;
        long deltaX = 0;
        if (zSign != 0) {
            // Steps are magnitudes and the signs choose direction. A zero sign leaves that axis
            // still.
            deltaZ = zSign > 0 ? zStep : -zStep;
        }
        if (xSign != 0) {
            deltaX = xSign > 0 ? xStep : -xStep;
        }
        // Position always moves, even when the camera below is left unchanged.
        this.position.add(deltaZ, 0, deltaX);
        Point point = this.computeCamera(false);
        int newX = point.getX();
        int newY = point.getY();
        // The new camera x is kept only if the 288 px wide scene still spans the whole screen:
        // left edge at or before 0 and right edge at or past screenWidth. Otherwise the old x
        // stays. Rows follow the same rule with the 240 px height.
        if (newX <= 0 && newX + 288 >= GameState.screenWidth) {
            this.cameraX = newX;
        }
        if (newY > 0 || newY + 240 < GameState.screenHeight) {
            return;
        }
        this.cameraY = newY;
    }

    public final void setTargetFromPoint(Point point) {
        // Point y becomes depth z and point x becomes court x, each shifted right by 6. This is
        // the inverse of getPosition's << 6.
        this.target = new Point3D(MathUtil.fixedFromInt(point.getY()) >> 6, 0, MathUtil.fixedFromInt(point.getX()) >> 6);
    }

    public final void setPositionFromPoint(Point point) {
        this.position = new Point3D(MathUtil.fixedFromInt(point.getY()) >> 6, 0, MathUtil.fixedFromInt(point.getX()) >> 6);
        // Target is set equal to position, so the next moveTowardTarget returns true at once. The
        // camera snaps here without nudgeCamera's screen-cover check.
        this.setTargetFromPoint(point);
        this.computeCamera(true);
    }

    @Override
    public final void paint2(Graphics graphics) {
        // Offsets all of drawCourt by the camera, and is undone afterwards so later painting is
        // unaffected.
        graphics.translate(this.cameraX, this.cameraY);
        this.drawCourt(graphics);
        graphics.translate(-this.cameraX, -this.cameraY);
    }

    @Override
    public final void reset() {
    }

    private void advanceSprite(Sprite sprite) {
        sprite.nextFrame();
        // With initSprite's sequence {0, 1, 1, 0}, sequence index 0 gets TRANS_MIRROR and index 2
        // gets no transform. The sprite therefore shows frames 0 and 1 mirrored, then 1 and 0
        // unmirrored.
        if (sprite.getFrame() == 2) {
            sprite.setTransform(0);
        }
        if (sprite.getFrame() == 0) {
            sprite.setTransform(2);
        }
    }

    private void initSprite(Sprite sprite) {
        int[] sequence = new int[]{0, 1, 1, 0};
        // A centred reference pixel keeps the sprite in place when advanceSprite mirrors it.
        sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        sprite.setFrameSequence(sequence);
    }

    public final void update() {
        // Scenery animates on even frames only, at half the frame rate. animTick cycles 0, 1, 2.
        if (GameState.frameCount % 2 == 0) {
            this.advanceSprite(this.barrel);
            if (GameState.volume != 0 && GameState.soundOn) {
                this.advanceSprite(this.spectator1);
            } else {
                // Without audible sound, the spectator holds frame 0.
                this.spectator1.setFrame(0);
            }
            this.referee1.nextFrame();
            this.advanceSprite(this.referee2);
            this.animTick = this.animTick < 2 ? this.animTick + 1 : 0;
        }
        // The car moves right 2 px per frame while its x is at most 60, then rests on frame 0.
        // From x = -190 it takes 126 moves, stopping at 62.
        if (this.lowrider.getX() <= 60) {
            this.lowrider.move(2, 0);
            if (GameState.frameCount % 3 == 0) {
                this.lowrider.nextFrame();
            }
            if (GameState.frameCount % 2 == 0) {
                // The wheel alternates between Sprite.TRANS_ROT90 and no transform on successive
                // frames, so it appears to spin.
                this.wheel.setTransform(5);
                return;
            }
            this.wheel.setTransform(0);
            return;
        }
        this.lowrider.setFrame(0);
    }

    @Override
    public final boolean moveTowardTarget() {
        int zSign = 0;
        int xSign = 0;
        long currentX = this.position.x;
        long currentZ = this.position.z;
        long targetX = this.target.x;
        long targetZ = this.target.z;
        // Signs give the direction on each axis. An axis already on target gets 0 and does not
        // move.
        if (currentX < targetX) {
            xSign = 1;
        } else if (currentX > targetX) {
            xSign = -1;
        }
        if (currentZ < targetZ) {
            zSign = 1;
        } else if (currentZ > targetZ) {
            zSign = -1;
        }
        long distanceX = Math.abs(this.position.x - this.target.x);
        long distanceZ = Math.abs(this.position.z - this.target.z);
        // Speed is the larger remaining distance divided by 4.5 (75497472), but never below 0.21
        // (3523215). Moves therefore slow as they near the target, then run at the floor.
        this.speed = MathUtil.divide(MathUtil.max(distanceX, distanceZ), 75497472);
        this.speed = MathUtil.max(3523215, this.speed);
        long stepX = MathUtil.min(distanceX, this.speed);
        long stepZ = MathUtil.min(distanceZ, this.speed);
        // Arrival means both remaining distances are below speed, or both are zero, so position
        // may stop up to one step short without being set to target. For example, dx = 9.0 and dz
        // = 1.0 give speed 2.0 and steps 2.0 and 1.0, so x equals speed and movement continues.
        if (stepX <= 0 && stepZ <= 0 || stepX < this.speed && stepZ < this.speed) {
            return true;
        }
        this.nudgeCamera(zSign, 0, xSign, stepX, stepZ);
        return false;
    }

    @Override
    public final Point getPosition() {
        // Court x and z are scaled up by 64 (<< 6) and returned as integers, matching
        // setPositionFromPoint's >> 6. y is dropped.
        return new Point(MathUtil.toInt(this.position.x << 6), MathUtil.toInt(this.position.z << 6));
    }

    public final Point computeCamera(boolean apply) {
        int offsetX = MathUtil.toInt(MathUtil.multiply(this.position.x, this.scaleX));
        int offsetY = MathUtil.toInt(MathUtil.multiply(this.position.z, this.scaleY));
        // These offsets put position's screen point, as computed by toScreen, at GameState.centerX
        // and centerY. With apply false the offsets are only returned, which nudgeCamera uses to
        // check them before applying.
        int newX = -(21 + offsetX - GameState.centerX);
        int newY = -(90 + (this.courtHeight - offsetY) - GameState.centerY);
        if (apply) {
            this.cameraX = newX;
            this.cameraY = newY;
        }
        return new Point(newX, newY);
    }
}
