/*
 * Plain record of one collision between two bodies. Index 0 of each point array belongs to bodyA
 * and index 1 to bodyB, with one normal and an integer depth alongside. configure fills every
 * field from the caller's vectors by value, so the caller's working buffers can be reused right
 * away.
 */
package unnamed;

public final class Contact {
	//----------------------------------------------------------------------------------------------
	//	Attributes
	//----------------------------------------------------------------------------------------------
	
	public RigidBody bodyA;
	public RigidBody bodyB;
	/**
	 * Each pair is created in allocate and replaced by fresh vectors on each configure call.
	 */
	public Vector2[] startPoints = new Vector2[2];
	public Vector2[] endPoints = new Vector2[2];
	public Vector2[] offsets = new Vector2[2];
	public Vector2 normal;
	public int depth;

	//----------------------------------------------------------------------------------------------
	//	Operations
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public Contact(){allocate();}
	//----------------------------------------------------------------------------------------------
	private void allocate(){
		startPoints[0] = new Vector2();
		startPoints[1] = new Vector2();
		endPoints[0] = new Vector2();
		endPoints[1] = new Vector2();
		offsets[0] = new Vector2();
		offsets[1] = new Vector2();
		normal = new Vector2();
	}
	/**
	 * willCollide is accepted so that solvers can pass their move flag through.
	 */
	public final void configure(RigidBody bodyA, RigidBody bodyB, Vector2 startPointA, Vector2 startPointB, Vector2 endPointA, Vector2 endPointB, Vector2 offsetA, Vector2 offsetB, Vector2 normal, int depth, int willCollide){
		// Runs before the copies, so a vector taken from an earlier configure call keeps its old
		// values and no longer tracks this object.
		allocate();
		this.bodyA = bodyA; 
		this.bodyB = bodyB; 
		this.depth = depth;
		startPoints[0].copyFrom(startPointA);
		startPoints[1].copyFrom(startPointB);
		endPoints[0].copyFrom(endPointA);
		endPoints[1].copyFrom(endPointB);
		offsets[0].copyFrom(offsetA);
		offsets[1].copyFrom(offsetB);
		this.normal.copyFrom(normal);
	}
}
