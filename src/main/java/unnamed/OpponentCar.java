package unnamed;

import javax.microedition.lcdui.Image;

public final class OpponentCar extends Player {
    public Vector2 leftHand = new Vector2();
    public Vector2 rightHand = new Vector2();
    public boolean airborne;
    public int lean; public int pedal; private int jumpSpeed;
    public final int bounce = FixedMath.parse("0.99");
	private int frame = -1;
	public int contactDepth;
	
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
		final int kJump = FixedMath.parse("2.5");
		this.jumpSpeed = FixedMath.mul(FixedMath.div(FixedMath.mul(this.prevSpeed, kJump), FixedMath.toFixed(100)), initialSpeed);
	}
	
	public final void initTables() {
		if(ready && airborne) {
			decelerate();
			if(speed < FixedMath.div(initialSpeed, FixedMath.toFixed(3)))
				ready = false;
		}
		
		applyDamping(Constants.timeStep, prevSpeed, gridX);
	}
	public final void updateFrame(){
		//apply Newton's laws
		advancePosition(Constants.timeStep);
		advanceAngle(Constants.timeStep);
		adjustSpeed();
		computeCorners();
		//move hitpoints
		for(int i = 0; i < cornerPoints.length; i++){
			cornerOffsets[i][0] = FixedMath.toInt(cornerPoints[i].x);
			cornerOffsets[i][1] = FixedMath.toInt(FixedMath.mul(cornerPoints[i].y, Constants.yScale));
		}
		sprite.posX = FixedMath.toInt(position.x);
		sprite.posY = FixedMath.toInt(FixedMath.mul(Constants.yScale, position.y));
		//check tile under sprite and stats info
		cornerPoints2 = TileMap.getTileCoords(position);
		frame = this.world.getTileTypeClamped(cornerPoints2[0], cornerPoints2[1]);
		tileCol = cornerPoints2[0];
		tileRow = cornerPoints2[1];
		//react to special tile types
		applyFrameAction();			
	}
	private int[] cornerPoints2;
	public final void steer() {
		if(!airborne){
			decelerate();
		}
		else if(!ready) {
			rightHand.setXY(this.lean, this.pedal);
			leftHand.subtract(rightHand, position);
			leftHand.scale(FixedMath.parse("0.1"));
			//normalize(modulus)
			leftHand.normalize();
			//check landing angle and adjust factor: dot between forward & torque
			contactDepth = forward.dot(leftHand);
			if(contactDepth >= bounce)
				//cut any leftover speed
				speed = 0;
			else if(forward.cross(leftHand) > 0)
				speed = jumpSpeed;
			else 
				speed = -jumpSpeed;
		}
	}
	
	private void applyFrameAction(){
		switch(frame){
			case 8:
				handleKey(frame);
				break;
			case 9:
				handleKey(frame);
				break;
			case 10:
				handleKey(frame);
				break;				
			default: break;				
		}
	}
}
