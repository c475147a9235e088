/*
 * Builds two mirrored Contact records for a pair of CarPhysics bodies. computeContacts sums each
 * car's wheel forces and projects both sets of vertices. It clamps each car's interval to its
 * extents, recording which vertex was clamped. The projection helpers then derive per-car corners,
 * sides and offsets. solvePair writes one contact per direction, each pairing one car's corner
 * with the other car's projection, and every step shares the buffers allocated once in the
 * constructor.
 */
package unnamed;

public final class ContactSolver extends Collider {
	public CarPhysics carA;
	public CarPhysics carB;
	/**
	 * side1 sizes projectionsA and tangents, side2 sizes projectionsB, and bodyCount sizes the
	 * per-body arrays and indices.
	 */
	public int side1 = 4;
	public int side2 = 2;
	public int bodyCount = 2;
	
	/**
	 * Java runs field initialisers in textual order, so these sizes must stay declared above the
	 * arrays; moved below, they would still be 0 here.
	 */
	public int[] indices = new int[bodyCount];
	public int[] gap = new int[side2 + 1];
	public Vector2[] contactPoints = new Vector2[side2 + 1];
	
	private void allocateBuffers(){
		corners = new Vector2[bodyCount];
		sideVectors = new Vector2[bodyCount];
		normals = new Vector2[bodyCount];
		projectionsA = new Vector2[side1];
		tangents = new Vector2[side1];
		projectionsB = new Vector2[side2];
		for(int i = 0; i < tangents.length; i++){
			tangents[i] = new Vector2();
			projectionsA[i] = new Vector2();
		}
		for(int i = 0; i < projectionsB.length; i++){
			projectionsB[i] = new Vector2();
		}
		for(int i = 0; i < bodyCount; i++){
			corners[i] = new Vector2();
			normals[i] = new Vector2();
			sideVectors[i] = new Vector2();
		}
		scratch = new Vector2();
		for(int i = 0; i < contactPoints.length; i++){
			contactPoints[i] = new Vector2();
		}
	}
	public ContactSolver(){
		allocateBuffers();
	}

	/**
	 * The two sums are reset to zero first, because addInPlace accumulates into them.
	 */
	private static void projectVertices(CarPhysics body1, CarPhysics body2, int[] minResult, int[] startResult, Vector2 maxResult, Vector2 offset2, Vector2 axis){
		//retrieve weight forces for each body
		maxResult.setXY(0, 0);
		offset2.setXY(0, 0);
		body1.computeWheelForces();
		body2.computeWheelForces();
		// The loop runs over body1's wheel count and indexes body2's forces the same way, so body2
		// needs at least as many wheels.
		for(int i = 0; i < body1.wheelForces.length; i++){
			maxResult.addInPlace(body1.wheelForces[i]);
			offset2.addInPlace(body2.wheelForces[i]);
		}
		// startResult gets body1's force sum plus the axis dotted with body2's vertices, while
		// minResult gets body2's sum minus the axis dotted with body1's vertices; plus and minus
		// allocate a new vector on each pass.
		for(int i = 0; i < startResult.length; i++){
			//compute box ranges in body points
			startResult[i] = maxResult.plus(axis).dot(body2.vertices[i]);
			
			minResult[i] = offset2.minus(axis).dot(body1.vertices[i]);
		}
	}

	/**
	 * contactPoint is passed to applyPairImpulse first and then used as the projection axis.
	 */
	private final void computeContacts(RigidBody bodyA, RigidBody bodyB) {
		carA = (CarPhysics)bodyA;
		carB = (CarPhysics)bodyB;
		
		applyPairImpulse(carA, carB, contactPoint);
		projectVertices(carA, carB, minBounds, maxBounds, tangents[0], tangents[1], contactPoint);
		// Clamping must come before projectWithWeights, which reads projectedMin, and it also sets
		// indices[0], which chooses contactPoints[0].
		clampAxis(carA, minBounds, projectedMin, 0);
		projectWithWeights(carA, projectedMin, sideVectors[0], corners[0], normals[0]);
		computeOffset(carA, tangents[0], projectionsA[0], projectionsB[0]); //check body 2 against body 1
		clampAxis(carB, maxBounds, projectedMax, 1);
		projectWithWeights(carB, projectedMax, sideVectors[1], corners[1], normals[1]);
		computeOffset(carB, tangents[1], projectionsA[1], projectionsB[1]);
		//create contact data for body interpenetration
		this.gap[0] = projectionsA[1].distance(corners[0]);
		//get representative feature
		contactPoints[0].copyFrom(carA.vertices[indices[0]]);
		// Each gap pairs one car's corner with the other car's projection, so both computeOffset
		// calls must finish first.
		this.gap[1] = projectionsA[0].distance(corners[1]);
		//set point on face
		contactPoints[1].copyFrom(carB.vertices[indices[1]]);
	}

	/**
	 * contacts needs at least two non-null entries; contacts[0] has carB as bodyA with depth
	 * gap[0], and contacts[1] is the mirror with depth gap[1].
	 */
	public final void solvePair(Contact[] contacts, RigidBody bodyA, RigidBody bodyB, int willCollide){
		carA = (CarPhysics)bodyA;
		carB = (CarPhysics)bodyB;
		computeContacts(carA, carB);
		//create contact data between two boxes
		contacts[0].configure(carB, carA, projectionsA[1], corners[0], tangents[1], sideVectors[0], projectionsB[1], normals[0], contactPoints[0], gap[0], willCollide);
		contacts[1].configure(carA, carB, projectionsA[0], corners[1], tangents[0], sideVectors[1], projectionsB[0], normals[1], contactPoints[1], gap[1], willCollide);
	}

	public final boolean isClose(RigidBody bodyA, RigidBody bodyB) {
		carA = (CarPhysics)bodyA;
		carB = (CarPhysics)bodyB;
		
		return super.isClose(carA, carB);
	}	
	public final boolean collides(Contact contact, int moveType) {
		return super.collides(contact, moveType);
	}
	
	/**
	 * Works like a plain clamp but also records the clamped vertex: with starts {12,-3} and
	 * extents {10,5}, the results are {10,-3} and indices[axisIndex] becomes 0. If several entries
	 * clamp, the last one wins, and if none does, the earlier index is kept.
	 */
	private void clampAxis(RigidBody body1, int[] starts, int[] maxResults, int axisIndex) {
		for(int i = 0; i < starts.length; i++){
			if(starts[i] >= body1.extents[i]){
				maxResults[i] = body1.extents[i];
				//retrieve face vertex
				indices[axisIndex] = i;
			}
			else if(starts[i] <= -body1.extents[i]){
				maxResults[i] =  -body1.extents[i];
				//retrieve face vertex
				indices[axisIndex] = i;
			}
			else if( Math.abs(starts[i]) <  body1.extents[i])
				maxResults[i] = starts[i];
		}		
	}
}
