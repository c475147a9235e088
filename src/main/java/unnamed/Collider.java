package unnamed;

/**
 * A collider object.
 */
public class Collider {
	public Vector2 contactPoint = new Vector2();
	
	public boolean collided, approaching;
	
	public Vector2[] corners;
	public Vector2[] normals;
	public Vector2[] sideVectors;
	public Vector2[] projectionsA, projectionsB, tangents;
	public int[] minBounds = new int[2];
	public int[] maxBounds = new int[2];
	public int[] projectedMin = new int[2];
	public int[] projectedMax = new int[2];
	
	public int startX, dist0, dist1, separation, threshold;
	
	public Vector2 scratch = new Vector2();
	
	/**
	 * Overwrites contactP with the offset between the two positions. Each vertex of A is scaled by
	 * the negated sign of its dot with that offset, and each vertex of B by the plain sign, so a
	 * vertex with a zero dot is scaled by the zero result.
	 */
	public final void applyPairImpulse(RigidBody bodyA, RigidBody bodyB, Vector2 contactP) {
		contactP.subtract(bodyA.position,bodyB.position);
		
		for (int i = 0; i < bodyA.vertices.length; i++)
			bodyA.vertices[i].scale(-sign(contactP.dot(bodyA.vertices[i])));
		
		for (int i = 0; i < bodyB.vertices.length; i++)
			bodyB.vertices[i].scale(sign(contactP.dot(bodyB.vertices[i])));
	}
	
	public final void computeOffset(RigidBody body, Vector2 endPoint, Vector2 projection, Vector2 relative) {
		projection.add(body.position,endPoint);
		transformOffset(body,endPoint,relative);
	}
	
	/**
	 * The order matters here: endPoint is overwritten with the weighted vertex sum first, and both
	 * later calls read that new value.
	 */
	public final void projectWithWeights(RigidBody body, int[] projections, Vector2 endPoint, Vector2 projection, Vector2 relative) {
		projectOntoAxis(projections,body.vertices,endPoint);
		projection.add(body.position,endPoint);
		transformOffset(body,endPoint,relative);
	}
	
	/**
	 * The projections array needs at least vertices.length entries. With no vertices, normal is
	 * set to the fromInt(0) pair.
	 */
	public static void projectOntoAxis(int[] projections, Vector2[] vertices, Vector2 normal) {
		int tx = FixedMath.fromInt(0);
		int ty = FixedMath.fromInt(0);
		
		for (int i = 0; i < vertices.length; i++) {
			tx += FixedMath.multiply(projections[i],vertices[i].x);
			ty += FixedMath.multiply(projections[i],vertices[i].y);
		}
		normal.setRaw(tx,ty);
	}
	
	public final void transformOffset(RigidBody body, Vector2 center, Vector2 projection) {
		// This uses the shared scratch field, so overlapping calls on one Collider would clobber
		// each other.
		this.scratch.crossScalar(body.speed,center);
		projection.add(body.velocity,this.scratch);
	}
	
	/**
	 * The projections array must hold at least body.vertices.length entries. A new Vector2 is
	 * allocated on every call.
	 */
	public static void fillProjections(int[] projections, RigidBody body, Vector2 normal) {
		Vector2 diff = new Vector2();
		
		diff.subtract(normal,body.position);
		
		for (int i = 0; i < body.vertices.length; i++)
			projections[i] = diff.dot(body.vertices[i]);
	}
	
	/**
	 * The threshold parameter shadows the field. It reaches isPenetrating as falloff, while
	 * this.threshold holds the scaled separation.
	 */
	public final boolean testSeparation(Contact contact, int divisor, int slop, int threshold) {
		this.collided = false;
		this.threshold = 0;
		
		this.dist0 = contact.offsets[0].dot(contact.normal);
		this.dist1 = contact.offsets[1].dot(contact.normal);
		
		this.separation = FixedMath.subtract(this.dist0,this.dist1);
		
		this.threshold = FixedMath.multiply(FixedMath.abs(this.separation),divisor);
		
		if (this.separation < 0) //Objects are approaching
			approaching = true;
		else
			approaching = false;
		
		this.collided = isPenetrating(contact.depth,this.threshold,this.separation,slop,threshold);
		
		return this.collided;
	}
	
	/**
	 * Checks if the two bodies presented are actually close to each other.
	 * @param a
	 * @param b
	 * @return <b> true </b> if the bodies are in close proximity to one another.
	 */
	public boolean isClose(RigidBody a, RigidBody b) {
		// This is a box test on each axis, using the summed densities as the reach. Equality on
		// both axes counts as close.
		if (FixedMath.abs(FixedMath.subtract(a.position.x,b.position.x)) <= FixedMath.add(a.density,b.density) && 
				FixedMath.abs(FixedMath.subtract(a.position.y,b.position.y)) <= FixedMath.add(a.density,b.density))
			return true;
		
		return false;
	}
	
	/**
	 * A private method used to test if two objects are penetrating.
	 * @param depth
	 * @param threshold
	 * @param separation
	 * @param slop
	 * @param falloff
	 * @return <b> true </b> if the two objects are actually penetrating.
	 */
	private boolean isPenetrating(int depth, int threshold, int separation, int slop, int falloff) {
		this.collided = false;
		
		// Both parts must hold: the depth left after the threshold must be within slop plus
		// falloff, and the separation must be negative.
		if (FixedMath.subtract(depth,threshold) <= FixedMath.add(slop,falloff) && separation < 0)
			this.collided = true;
		else
			this.collided = false;
		
		return this.collided;
	}
	
	/**
	 * Public accessor method for checking if the two objects involved in the contact are in a
	 * colliding state.
	 * @param contact
	 * @param divisor
	 * @return <b> true </b> if the bodies are currently colliding.
	 */
	public boolean collides(Contact contact, int divisor) {
		this.collided = false;
		this.approaching = false;
		
		// Slop and falloff are both fromInt(0) here.
		this.collided = testSeparation(contact,divisor,FixedMath.fromInt(0),FixedMath.fromInt(0));
		
		//Only report a collision while the objects are approaching each other
		if (this.collided && this.approaching)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the sign of the specified value as a fixed-point -1, 0 or 1.
	 * @param n
	 * @return signum of n.
	 */
	public static int sign(int n) {
		// The result is built with fromInt, so it is in the same units and usable directly as a
		// multiply or scale factor.
		int r = FixedMath.fromInt(0);
		if (n < FixedMath.fromInt(0))
			r = FixedMath.fromInt(-1);
		else if (n == FixedMath.fromInt(0))
			r = FixedMath.fromInt(0);
		else if (n > FixedMath.fromInt(0))
			r = FixedMath.fromInt(1);
		
		return r;
	}
}
