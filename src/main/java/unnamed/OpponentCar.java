/*
 * Computer-driven Player that turns toward (targetX, targetY). steer sets speed, which
 * advanceAngle adds to the heading, to plus or minus turnSpeed, or 0 when nearly aligned.
 * initTables handles bump slowdown and thrust along forward. updateFrame integrates the motion,
 * refreshes the hit-point and sprite coordinates, and triggers passTile on tile types 8 to 10.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class OpponentCar extends Player {
    public Vector2 toTarget = new Vector2();
    public Vector2 target = new Vector2();
    public boolean racing;
    public int targetX; public int targetY; private int turnSpeed;
    /**
     * Threshold on the dot product of forward with the unit target direction; at or above it,
     * turning stops.
     */
    public final int straightAhead = FixedMath.parse("0.99");
	private int tileType = -1;
	public int alignment;
	
	public OpponentCar(TileMap map, Image[] images){
		super(map, images);
		setupMotion();
	}
	public final void onStep(int amount) {
		super.setLevel(amount);
		initBodies();
		computeCorners();
	}

	private void setupMotion(){
		gridX = FixedMath.parse("0.9");

		prevSpeed = Constants.baseSpeed;
		final int kTurn = FixedMath.parse("2.5");
		// In real terms, turnSpeed is prevSpeed times 2.5 percent times initialSpeed; for example,
		// 4 times 0.025 times 1 gives 0.1.
		this.turnSpeed = FixedMath.mul(FixedMath.div(FixedMath.mul(this.prevSpeed, kTurn), FixedMath.toFixed(100)), initialSpeed);
	}
	
	public final void initTables() {
		// After a bump during a race, the car keeps decelerating until speed drops below a third
		// of initialSpeed (below 1 when initialSpeed is 3), and then steering resumes.
		if(bumped && racing) {
			decelerate();
			if(speed < FixedMath.div(initialSpeed, FixedMath.toFixed(3)))
				bumped = false;
		}
		
		// gridX multiplies the old velocity, and prevSpeed scales the push along forward.
		applyDamping(Constants.timeStep, prevSpeed, gridX);
	}
	public final void updateFrame(){
		//apply Newton's laws
		advancePosition(Constants.timeStep);
		// The heading and position are updated before computeCorners, so the hit points follow the
		// new pose.
		advanceAngle(Constants.timeStep);
		adjustSpeed();
		computeCorners();
		//move hitpoints
		for(int i = 0; i < cornerPoints.length; i++){
			// The hit points are stored as ints, with y scaled by Constants.yScale like the sprite
			// position.
			cornerOffsets[i][0] = FixedMath.toInt(cornerPoints[i].x);
			cornerOffsets[i][1] = FixedMath.toInt(FixedMath.mul(cornerPoints[i].y, Constants.yScale));
		}
		sprite.posX = FixedMath.toInt(position.x);
		sprite.posY = FixedMath.toInt(FixedMath.mul(Constants.yScale, position.y));
		//check tile under sprite and stats info
		tileCoords = TileMap.getTileCoords(position);
		// The tile type is read through the clamped lookup, and the result drives applyTileAction.
		tileType = this.world.getTileTypeClamped(tileCoords[0], tileCoords[1]);
		tileCol = tileCoords[0];
		tileRow = tileCoords[1];
		//react to special tile types
		applyTileAction();			
	}
	private int[] tileCoords;
	/**
	 * When not racing the car only slows down, and while bumped steering is skipped so initTables
	 * can finish the slowdown.
	 */
	public final void steer() {
		if(!racing){
			decelerate();
		}
		else if(!bumped) {
			target.setXY(this.targetX, this.targetY);
			toTarget.subtract(target, position);
			// This scaling leaves the direction unchanged once normalize divides by the length.
			toTarget.scale(FixedMath.parse("0.1"));
			//normalize(modulus)
			toTarget.normalize();
			//check the angle to the target: dot between forward & the way to it
			alignment = forward.dot(toTarget);
			// Otherwise the sign of the cross product picks the turn: positive gives +turnSpeed
			// and anything else gives -turnSpeed.
			if(alignment >= straightAhead)
				//cut any leftover speed
				speed = 0;
			else if(forward.cross(toTarget) > 0)
				speed = turnSpeed;
			else 
				speed = -turnSpeed;
		}
	}
	
	private void applyTileAction(){
		// Types 8, 9 and 10 each call passTile with their own type, and every other type does
		// nothing.
		switch(tileType){
			case 8:
				passTile(tileType);
				break;
			case 9:
				passTile(tileType);
				break;
			case 10:
				passTile(tileType);
				break;				
			default: break;				
		}
	}
}
