package unnamed;

/** 
 * An impulse solver.
 */
public final class ImpulseSolver {
	private RigidBody bodyA, bodyB;
	private Vector2 offsetA, offsetB, axisA, axisB, normal;
	private Vector2 scratch = new Vector2();
	private int[] projections = new int[2];
	public int impulse;
	
	/**
	 * Keeps references to the contact's bodies and vectors in fields, so one solver must not serve
	 * two contacts at once.
	 */
	public final void applyImpulse(Contact contact, int divisor) {
		this.bodyA = contact.bodyA;
		this.bodyB = contact.bodyB;
		this.offsetA = contact.endPoints[0];
		this.offsetB = contact.endPoints[1];
		this.axisA = contact.offsets[0];
		this.axisB = contact.offsets[1];
		this.normal = contact.normal;
		
		computeImpulse(this.bodyA,this.bodyB,this.offsetA,this.offsetB,this.axisA,this.axisB,this.normal,divisor);
	}
	
	private void computeImpulse(RigidBody bodyA, RigidBody bodyB, Vector2 a, Vector2 b, 
									Vector2 axisA, Vector2 axisB, Vector2 n, int divisor) {
		int velocityAlongNormal = 0;
		int k = 0;
		
		// The difference of the two contact offsets stands in for the relative velocity.
		scratch.subtract(axisA,axisB);
		
		//Project contact area into normal
		this.projections[0] = a.cross(n);
		this.projections[1] = b.cross(n);
		
		// The relative normal velocity is scaled by one plus divisor.
		velocityAlongNormal = FixedMath.multiply(FixedMath.add(FixedMath.fromInt(1),divisor),scratch.dot(n));
		// The denominator sums both bodies' invSizeX, plus twice each body's absolute cross term
		// times its invSizeY.
		k = FixedMath.add(bodyA.invSizeX,bodyB.invSizeX) + FixedMath.add(FixedMath.multiply(FixedMath.scale(FixedMath.abs(projections[0]),FixedMath.fromInt(2)),bodyA.invSizeY),FixedMath.multiply(FixedMath.scale(FixedMath.abs(projections[1]),FixedMath.fromInt(2)),bodyB.invSizeY));
		this.impulse = -FixedMath.divide(velocityAlongNormal,k);
		
		// The impulse is applied with opposite signs to the two bodies, so they receive equal and
		// opposite changes.
		applyDelta(bodyA,-this.impulse,n,projections[0]);
		applyDelta(bodyB,this.impulse,n,projections[1]);
	}
	
	/**
	 * Applies a calculated delta to a body's linear and angular velocity.
	 * @param body
	 * @param delta
	 * @param normalV
	 * @param axisV
	 */
	private static void applyDelta(RigidBody body, int delta, Vector2 normalV, int axisV) {
		// Linear velocity changes along the normal by delta times invSizeX. Speed changes by delta
		// times invSizeY times the cross term.
		int scaler = FixedMath.multiply(delta,body.invSizeX);
		int crosser = FixedMath.multiply(delta,body.invSizeY);
		
		body.velocity.x = FixedMath.subtract(body.velocity.x,FixedMath.multiply(normalV.x,scaler));
		body.velocity.y = FixedMath.subtract(body.velocity.y,FixedMath.multiply(normalV.y,scaler));
		
		body.speed = FixedMath.subtract(body.speed,FixedMath.multiply(crosser,axisV));
	}
	
	/**
	 * Applies a linear impulse to a linear velocity.
	 * @param body
	 * @param delta
	 * @param normalV
	 */
	private static void applyLinearDelta(RigidBody body, int delta, Vector2 normalV) {
		int scaler = FixedMath.multiply(delta,body.invSizeX);
		
		body.velocity.x = FixedMath.subtract(body.velocity.x,FixedMath.multiply(normalV.x,scaler));
		body.velocity.y = FixedMath.subtract(body.velocity.y,FixedMath.multiply(normalV.y,scaler));
	}
	
	/**
	 * Solves an impulse using only the second end point and applies it linearly to the first body.
	 * @param contact
	 * @param divisor
	 */
	public final void solveTangent(Contact contact, int divisor) {
		this.bodyA = contact.bodyA;
		this.bodyB = contact.bodyB;
		this.offsetA = contact.endPoints[0];
		this.offsetB = contact.endPoints[1];
		this.axisA = contact.offsets[0];
		this.axisB = contact.offsets[1];
		this.normal = contact.normal;
		
		computeTangentImpulse(this.bodyA,this.bodyB,this.offsetB,this.axisA,this.axisB,this.normal,divisor);
	}
	
	/**
	 * Only body B's cross term enters the denominator, and only body A's linear velocity is
	 * changed. Body B and both speeds stay untouched.
	 */
	private void computeTangentImpulse(RigidBody bodyA, RigidBody bodyB, Vector2 b, Vector2 axisA, Vector2 axisB, Vector2 n, int m){
				int velocityAlongNormal = 0;
				int k = 0;
				
				//Relative velocity is the difference of the two velocities
				scratch.subtract(axisA,axisB);
				
				//Project contact area into normal
				projections[1] = b.cross(n);
				
				//Dot product d = A * B * cos(a)
				//this is the multiple of vector length along the component.
				velocityAlongNormal = FixedMath.multiply(FixedMath.add(FixedMath.fromInt(1),m),scratch.dot(n));
				k = FixedMath.add(bodyB.invSizeX,bodyA.invSizeX) + FixedMath.add(FixedMath.fromInt(0),FixedMath.multiply(FixedMath.scale(FixedMath.abs(projections[1]),FixedMath.fromInt(2)),bodyB.invSizeY));
				this.impulse = -FixedMath.divide(velocityAlongNormal,k);
		
				applyLinearDelta(bodyA,-this.impulse,n);
	}
}
