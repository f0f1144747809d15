/*
 * Moves a ball sprite along a fixed-point projectile path and reacts when it meets the court.
 * setupFlight, reached through launch or a bounce, stores a start point and unit velocity
 * components and marks the ball active. Each moveTowardTarget call on an active ball with no
 * target adds timeStep to flightTime and runs moveBall. moveBall recomputes the position from the
 * closed-form path, carries any rider, and checks for the table zone, the ground, a pocket and
 * edge crossings, relaunching through setupFlight on bounces. reset places the sprite on screen
 * and, when the ball leaves the court, parks it at a clamped savedPosition, which moveTowardTarget
 * restores 20 frames later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ball 
extends Sprite implements Scene{
			public Unit rider;
            public Point3D position;
			private CourtScene court;
			public long gravity = MathUtil.parseFixed("9.81");
            private long angle;	
			private long heading;
			private long launchSpeed;		
			private long drag = MathUtil.parseFixed("0.5");
            private long baseHeight = MathUtil.parseFixed("1.90");
            private long velocityX;
		    private long velocityY;
		    private long velocityZ;
            private long startX;
            private long startZ;		
            public long sideways;
            /**
             * Time since the last setupFlight; moveBall evaluates the path at this time, so
             * setting it back to 0 restarts the arc at startX and startZ.
             */
            public long flightTime = MathUtil.fixedFromInt(0);
			private long launchPower = MathUtil.parseFixed("0.2");
            public boolean active;
			public Unit target;
            public boolean landed;
			public boolean crashed;
			public Point3D previousPosition;
			public long timeStep = MathUtil.parseFixed("0.03");
			/**
			 * Frame number at which reset found the ball out of bounds. 0 means not stuck, and
			 * both reset and moveTowardTarget test for it.
			 */
			public long stickTime;
			public Point3D savedPosition;
			/**
			 * Set with scoringTeam by setScoring; added to the team's rank on a table landing,
			 * where it also picks state 10 or 11.
			 */
			public int points;
			public Team scoringTeam;
	
		public Ball (Point3D point3D ,CourtScene court, String imageName){
			super(ImageCache.getImage(imageName));
            this.court = court;
			position = point3D;
			// Starts as the same object as position; moveBall replaces it with a new point on each
			// step.
			previousPosition = position;
            this.court.toScreen(launchPower);
			this.court.ball = this;
		 	active = false;
			moveTowardTarget();
            }
		
		public final boolean moveTowardTarget(){
		   	 if(GameState.state == 3){
			 landed = false;
			                }
			// A stuck ball waits more than 20 frames, so one stuck at frame 100 is grounded at
			// savedPosition on frame 121 and stops flying.
			if(GameState.frameCount - stickTime > 20 && stickTime != 0){
             active = false;
			 position = savedPosition;
             position.y = 0;
		     stickTime = 0L;
			 }
			// Each call moves time forward by timeStep, so with 0.03 ten calls advance the arc by
			// 0.3.
			if(target == null && active)
			{
			flightTime += timeStep;
			moveBall();
			}
			// Returns false on every path.
			return false;
			
			}
			
		public final Point getPosition(){
        // Shifting by 6 multiplies by 64. Point x is taken from x and point y from z, as Unit and
        // CourtScene give theirs.
        int x = MathUtil.toInt(position.x << 6);
		return new Point(x, MathUtil.toInt(position.z << 6));
		
		}
		
		public final void setScoring(Team team, int points){
			scoringTeam = team;
			this.points = points;
		}
		
		public final void reset(){
	    	if(target == null){
			// The sprite's bottom center is first put on the ground point, then lifted by the
			// height times scaleZ.
			int heightFactor = MathUtil.toInt(MathUtil.multiply(court.scaleZ, position.y));
			Point point = court.toScreen(position);
			setPosition(point.getX() - getWidth()/2, point.getY() - getHeight());
			move(0, -heightFactor);
			}
			// Requiring stickTime == 0 fires the sound and vibration once per stick; states 4 and
			// 7, and a landed or crashed ball, skip it.
			boolean hitFence = court.isOutOfBounds(position) && stickTime == 0 && GameState.state != 4 && GameState.state != 7 && !landed && !crashed;
			if(hitFence)
			{
			GameScreen.playSound(14);
			GameState.vibrate(500);
			stickTime = GameState.frameCount;
			savedPosition = position.copy();
			// keep the stuck position inside the court
			if(savedPosition.z <= 0)
			savedPosition.z = 0;
			if(savedPosition.x <= 0)
			savedPosition.x = 0;
			if(savedPosition.z >= CourtScene.bounds.z)
			savedPosition.z = CourtScene.bounds.z;
			if(savedPosition.x >= CourtScene.bounds.x)
			savedPosition.x = CourtScene.bounds.x;
			
			GameScreen2.instance.world.mode = 0;
			GameState.state = 4;
			}
			}
		
		public final void setTargetFromPoint(Point point){}

		
		public final void setPositionFromPoint(Point point){}
		
		
        public final void paint2(Graphics g){
		 	 // Drawing stops once the last step's x is past the court's x bound.
		 	 if(previousPosition.x <= CourtScene.bounds.x)
			 renderBall(g);
		 	}
			
			public final void renderBall(Graphics g){
		    if(isVisible()){
			g.setColor(0x404040);
			if(!active){
			getBottomCenter();
			paint(g);
			}
	        else{
			getBottomCenter();
		    if(target == null){
				int i = MathUtil.toInt(position.y);
				Point3D point3D = new Point3D(position.z, MathUtil.fixedFromInt(0), position.x);
				Point point = court.toScreen(point3D);
				// shadow on the ground, smaller the higher the ball is
				int size = 8 - i;
			g.setColor(0x404040);
		   g.fillArc(point.getX() - size/2, point.getY() - 1, size, 4 - i/2, 0, 360);
               }
			paint(g);
		}
			}
			}
		
		public final Point getBottomCenter(){
			int x = this.getX();
			int y = this.getY();
			x += getWidth()/2;
			// Minus 1 gives the sprite's last pixel row rather than the row below it.
			y += getHeight()-1;
			return new Point(x, y);
			}
		
     	public final void launch(long speed, long drag, long height, long angle, long heading){
			// Clearing both flags lets the next table landing and pocket hit count again.
			landed = false;
			crashed = false;
         	this.setupFlight(speed, drag, height, angle, heading);
			
			}

		
		/**
		 * drag is multiplied into each component and divided back out, so the velocities stay
		 * unit-direction values scaled later by launchSpeed. This is also why callers pass a small
		 * nonzero drag rather than 0.
		 */
		private void setupFlight(long speed, long drag, long height, long angle, long heading){
			active = true;
			flightTime = 0L;
			this.angle = angle;
            this.heading = heading;
			launchSpeed = speed;
			this.drag = drag;
			baseHeight = height;
			// angle is measured from vertical: the horizontal part uses cos(90 - angle), which
			// equals sin(angle), and the vertical part uses cos(angle). So 0 goes straight up, 90
			// level and 180 straight down. Heading 0 points along z and heading 90 along x.
			long degToRad = MathUtil.divide(MathUtil.pi, MathUtil.parseFixed("180"));
			long cosHeading = MathUtil.cos(MathUtil.multiply(heading, degToRad));
            long sinHeading = MathUtil.sin(MathUtil.multiply(heading, degToRad));
			long horizontal = MathUtil.multiply(drag, MathUtil.cos(MathUtil.multiply(MathUtil.parseFixed("90") - angle, degToRad)));
            long horizontalX = MathUtil.multiply(horizontal, sinHeading);

            long vertical = MathUtil.multiply(drag, MathUtil.cos(MathUtil.multiply(angle, degToRad)));

			long horizontalZ = MathUtil.multiply(horizontal, cosHeading);

            velocityX = MathUtil.divide(horizontalX, drag);

		    velocityY = MathUtil.divide(vertical, drag);

		    velocityZ = MathUtil.divide(horizontalZ, drag);

            // Equals the vertical unit component; moveBall adds drag times it to the starting
            // height.
            sideways = MathUtil.cos(MathUtil.multiply(angle, degToRad));
            

			startX = position.x;
            startZ = position.z;
			// moveBall at time 0 gives baseHeight + drag * sideways, so the two heights match only
			// when angle is 0.
			position.y = baseHeight + drag;

		}
		
		/**
		 * Converts the distance to pos into steps. With x distance 3, speed 10 and velocityX 1,
		 * the time is 0.3, which gives 10 steps of 0.03. If both velocityX and velocityZ are 0,
		 * the result is 0.
		 */
		public final int stepsTo(Point3D pos){
			long time = 0L;
			if(velocityX != 0L)
			time = MathUtil.divide(pos.x - startX, MathUtil.multiply(launchSpeed, velocityX));
			else if(velocityZ != 0L)
			time = MathUtil.divide(pos.z - startZ, MathUtil.multiply(launchSpeed, velocityZ));
			time = MathUtil.divide(time, timeStep);
			return MathUtil.toInt(time);
		}
		
    public final int moveBall(){
		  	         // Taken before the new position is computed, so the rider delta and the
		  	         // crossing tests compare this step with the last one.
		  	         previousPosition = new Point3D(position.z, position.y, position.x); 
         // The drop term is 0.5*g*t*t, so at t = 1
         // with g = 9.81 the ball is 4.905 lower than with no gravity.
         position.x = MathUtil.multiply(launchSpeed, MathUtil.multiply(velocityX, flightTime)) + startX;
         position.y = baseHeight + MathUtil.multiply(drag, sideways) + MathUtil.multiply(launchSpeed, MathUtil.multiply(velocityY, flightTime)) -
                      MathUtil.multiply(MathUtil.parseFixed("0.5"), 
                      MathUtil.multiply(gravity, MathUtil.multiply(flightTime, flightTime)));
		 position.z = MathUtil.multiply(launchSpeed, MathUtil.multiply(velocityZ, flightTime)) + startZ;
         if(rider!= null){
		     rider.position.add( position.x -  previousPosition.x,  position.y -  previousPosition.y,  position.z -  previousPosition.z);
			  // the rider lets go once the ball falls below this height
			  if(previousPosition.y - position.y > 0 && position.y < MathUtil.parseFixed("2.70")){
					rider.setMode(rider.direction, 5);
					rider.busyState = 0;
				    rider = null;
					}
		 }



		boolean hitLand =court.isInTableZone(position);
		// The landed flag makes a table landing count once.
		if(hitLand && !landed ){
			GameState.state = 1;
			if(scoringTeam != null)
			{
            GameScreen.playSound(15);
			GameState.vibrate(1000);
			scoringTeam.rank += points;
				if(rider != null){
				GameScreen2.instance.world.mode = 3;
				GameState.state = 9;
					}
				else{
				GameScreen2.instance.world.mode = (byte)points;
				GameState.state = points == 1 ? (byte) 10 : (byte) 11;
				}
			}
			GameScreen2.instance.clockUp = false;
			landed = true;
			active = false;
			// The ball moves to the home spot and falls straight down at speed 1, since angle 180
			// and heading 180 give no horizontal part. The ground branch then handles it with
			// landed still true.
			position = court.homePos.copy();
			position.x =CourtScene.bounds.x;
			if(rider != null)
			{
            rider.setMode(rider.direction, 5);
			rider.busyState = 0;
			}
			rider = null;
			computeSpeed();
			setupFlight(MathUtil.parseFixed("1"), MathUtil.parseFixed("0.00001"), position.y, MathUtil.parseFixed("180"),MathUtil.parseFixed("180"));
			// 2 marks a landing, bounce or edge event; 0 is plain flight.
			return 2;
		}
		
        
        boolean hitFence = court.isInPocket(previousPosition, position);

        boolean hitEdge = false;
        // turnAround stays true unless a z edge is crossed. It makes reflectAngle add 180.
        boolean turnAround = true;

        // crossing one of the court's edge lines (fixed-point coordinates)
        if(position.x >= 257026949L && previousPosition.x < 257026949L){
        hitEdge = true;
		}           
        if(position.z <= -22005656L && previousPosition.z > -22005656L){
        turnAround = false;
        hitEdge = true;
		}
        if(position.z >= 279786206L && previousPosition.z < 279786206L){
        hitEdge = true;
		turnAround = false;
		}			
		if(position.x <= -30708612L && previousPosition.x > -30708612L){
        hitEdge = true;
		}
           
        if(!hitFence && !hitEdge){
			// Hitting the ground costs 2.0 of speed. At 7 the ball bounces again at 5, but at 3.5
			// the remainder 1.5 has integer part 1, so bouncing ends.
			if(position.y <= 0 && active){
			if(rider != null)
			{
            rider.setMode(rider.direction, 5);
			rider.busyState = 0;
			}
			rider = null;
			active = false;
			crashed = false;
			long prevSpeed = computeSpeed();
            long newSpeed = prevSpeed - MathUtil.parseFixed("2.0");
            position.y = MathUtil.fixedFromInt(0);
            if(MathUtil.toInt(newSpeed) > 1)
			{
		    if(landed)
			setupFlight(newSpeed, MathUtil.parseFixed("0.1"),  MathUtil.parseFixed("0.1"), MathUtil.parseFixed("0"), heading);
			else
			setupFlight(newSpeed, MathUtil.parseFixed("0.1"),  MathUtil.parseFixed("0.1"), MathUtil.parseFixed("10"), heading);
			}
			else{
			   if(landed){
				landed = false;
				active = false;
				// A landed ball that stops bouncing is parked at a fixed spot, and state 2 with
				// clockUp true starts the next play.
				position = new Point3D(MathUtil.parseFixed("0.7"), 0L, court.centerX);
				GameState.state = 2;
			    GameScreen2.instance.clockUp = true;
			   }
			 
			}
			return 2;
			}
				return 0;
		}

        if(hitFence){
			crashed = true;
			}
		// bounce back off the edge with half the speed
		active = false;
		// Half of the current speed, including the vertical speed gained while falling, feeds the
		// relaunch at 135 degrees, which points downward, from the current height.
		long speed = computeSpeed() / 2L;
		heading = MathUtil.fixedFromInt(reflectAngle(MathUtil.toInt(heading), turnAround));
		setupFlight(speed, MathUtil.parseFixed("0.1"), position.y, MathUtil.parseFixed("135"), heading);
		return 2;

		}

	
        
        public final void allowInput(){
			GameScreen2.instance.clockUp = true;
			
			}
		
		/**
		 * Quadrant cases map 30 to 300, 120 to 240, 200 to 160 and 300 to 30. turnAround then adds
		 * 180 mod 360, so 30 becomes 120. Exact multiples of 90 always get the added 180, so 90
		 * becomes 270.
		 */
		private int reflectAngle(int rotation, boolean turnAround){
            if(rotation > 0 && rotation < 90){
            rotation = 90 - rotation;
            rotation = 360 - rotation;
			}
		   else if(rotation > 90 && rotation < 180) {
            rotation = rotation - 90;
            rotation = 90 - rotation;
            rotation += 180;
           }
		   else if(rotation > 180 && rotation < 270) {
            rotation = rotation - 180;
            rotation = 180 - rotation;
			}
		   else if(rotation > 270 && rotation < 360) {
            rotation = rotation - 270;
            rotation = 90 - rotation;
            rotation = 90 - rotation;
			}
		   else{
           turnAround = true;
			}
		   if(turnAround)
		   rotation = (rotation + 180)%360;
		return rotation;
		
		}
		
			private long computeSpeed(){
			// The velocity components at the current time, with gravity taking g times t off the
			// vertical part. At speed 10, angle 90, heading 90 and t = 1, the speed is sqrt(100 +
			// 96.24), about 14.01.
			long xNew = MathUtil.multiply(launchSpeed, velocityX);

			long yNew = MathUtil.multiply(launchSpeed, velocityY);
			yNew -= MathUtil.multiply(gravity, flightTime);

			long zNew = MathUtil.multiply(launchSpeed, velocityZ);

			long speed = MathUtil.powSigned(xNew, MathUtil.fixedFromInt(2)) + MathUtil.powSigned(yNew,MathUtil.fixedFromInt(2)) 
						+ MathUtil.powSigned(zNew,MathUtil.fixedFromInt(2));
			speed = MathUtil.sqrt(speed);
			return speed;
			
			}
	}
