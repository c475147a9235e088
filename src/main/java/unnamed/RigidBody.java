/*
 * Base motion state for every body. integrate rotates gravity by the angle into forward.
 * applyForce and applyDamping set the velocity to a factor times the old velocity plus a push
 * scaled by invSizeX and dt. advancePosition and advanceAngle then step the position and angle
 * forward by dt. All scalars are passed through FixedMath.
 */
package unnamed;

public class RigidBody {

	public int torque;
	public int speed;
	public int angularVelocity;
	public int sizeX, invSizeX;
	public int sizeY, invSizeY;
	public int mass;
	public Vector2[] vertices;
	public int[] extents;
	public int density;
	
	/**
	 * Starts as (0, -1) and is only read, by integrate.
	 */
	public final Vector2 gravity = new Vector2(FixedMath.toFixed(0), FixedMath.toFixed(-1));
	
	public Transform2D space;
	
	public Vector2 scratch;
	public Vector2 forward,delta;
	public Vector2 position;
	public Vector2 velocity;
	
	//----------------------------------------------------------------------------------------------
	//	Operations
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public RigidBody(){
		// Subclass constructor bodies run after this, so initScalars only converts zeros, and any
		// value a subclass sets afterwards is not converted.
		initScalars();
		initBodies();
	}
	private void initBodies(){
		//allocate memory for vectors
		position = new Vector2();
		velocity = new Vector2();
		forward = new Vector2();
		
		delta = new Vector2();
		scratch = new Vector2();

		space = new Transform2D();
		// Runs with the angle already converted by initScalars.
		space.setRotation(angularVelocity);
	}
	//----------------------------------------------------------------------------------------------
	private void initScalars(){
		speed = FixedMath.toFixed(speed);
		angularVelocity = FixedMath.toFixed(angularVelocity);
		sizeX = FixedMath.toFixed(sizeX);
		invSizeX = FixedMath.toFixed(invSizeX);
		sizeY = FixedMath.toFixed(sizeY);
		invSizeY = FixedMath.toFixed(invSizeY);

		mass = FixedMath.toFixed(mass);
		
		torque = FixedMath.toFixed(torque);
	}
	//----------------------------------------------------------------------------------------------
	public final void setSize(int sx, int sy, int mass) {
		// Each size is the divisor of its inverse, so both must be nonzero.
		this.sizeX = sx;
		this.invSizeX = FixedMath.div(FixedMath.toFixed(1), sx);
		this.sizeY = sy;
		this.invSizeY = FixedMath.div(FixedMath.toFixed(1), sy);
		this.mass = mass;
	}

	//----------------------------------------------------------------------------------------------
	public final void integrate() {
		//rotate gravity into the forward vector
		space.rotateAndTransform(angularVelocity, forward, gravity);
	}
	public final void applyForce(int dt, int mu){
		// The caller fills scratch with the push before calling; delta keeps the same scaled term
		// that is added to the velocity.
		delta.scaleFrom(FixedMath.mul(invSizeX, dt), scratch);
		//compute velocity at t + h
		velocity.x = FixedMath.add(FixedMath.mul(mu, velocity.x), FixedMath.mul(scratch.x, FixedMath.mul(invSizeX, dt)));
		velocity.y = FixedMath.add(FixedMath.mul(mu, velocity.y), FixedMath.mul(scratch.y, FixedMath.mul(invSizeX, dt)));
	}
	/**
	 * In real terms, with k 0.9, velocity.x 10, forward.x 1, h 2, invSizeX 0.5 and dt 1, the new
	 * velocity.x is 9 + 1 = 10.
	 */
	public final void applyDamping(int dt, int h, int k) {
		//compute velocity at t + h
		velocity.x = FixedMath.add(FixedMath.mul(k, velocity.x), FixedMath.mul(FixedMath.mul(forward.x, h), FixedMath.mul(invSizeX, dt)));
		velocity.y = FixedMath.add(FixedMath.mul(k, velocity.y), FixedMath.mul(FixedMath.mul(forward.y, h), FixedMath.mul(invSizeX, dt)));
	}
	/**
	 * Explicit Euler step using the velocity just computed.
	 */
	public final void advancePosition(int dt) {
		//compute position at t+h
		position.x = FixedMath.add(position.x, FixedMath.mul(velocity.x, dt));
		position.y = FixedMath.add(position.y, FixedMath.mul(velocity.y, dt));
	}
	/**
	 * angularVelocity accumulates the heading here, with speed as its rate of change.
	 */
	public final void advanceAngle(int dt) {
		//compute angle at t+h
		angularVelocity = FixedMath.add(angularVelocity, FixedMath.mul(speed, dt));
	}
	public final void moveBy(int dx, int dy){
		// dx and dy are added as given, with no conversion.
		position.setRaw(FixedMath.add(position.x, dx), FixedMath.add(position.y, dy));
	}
	public final void moveTo(Vector2 target){
		position.setRaw(target.x, target.y);
	}
}
