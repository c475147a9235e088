/*
 * Builds a contact between a CarPhysics body and a Vehicle. The car's side comes from the
 * projection helpers, with the interval clamped to the car's extents. The vehicle's side is placed
 * along the unit direction from the vehicle's position toward the car's corner, pushed out by the
 * vehicle's mass. solve runs computeContact and copies the results into a Contact with the vehicle
 * as bodyA, so the shared vector buffers are reused on every call.
 */
package unnamed;

public final class ChainSolver extends Collider {
	/**
	 * Both body fields are overwritten by every solve and isClose call and keep the last pair
	 * seen.
	 */
	public CarPhysics car;
	public Vehicle vehicle;
	
	/**
	 * Index 0 of each array holds the car's data and index 1 the vehicle's, matching the order
	 * solve passes to configure.
	 */
	private void allocateVectors(){
		sideVectors = new Vector2[2];
		corners = new Vector2[2];
		normals = new Vector2[2];
		for(int i = 0; i < sideVectors.length; i++){
			sideVectors[i] = new Vector2();
			corners[i] = new Vector2();
			normals[i] = new Vector2();
		}
	}
	public ChainSolver(){allocateVectors();}
	//----------------------------------------------------------------------------------------------
	private void computeContact(CarPhysics car, Vehicle vehicle){
		// The order matters: the car-side corner must exist before the vehicle-side point can be
		// aimed at it, and startX is reused first as a length and then as the depth.
		this.car = car; 
		this.vehicle = vehicle;
		
		//compute interval on axis of minkowski line-cuboid difference
		fillProjections(minBounds, this.car, this.vehicle.position);
		// Each interval entry is clamped to the car's extents before it is used as a weight in
		// projectWithWeights.
		clampInterval(this.car, minBounds, projectedMin);
		//compute geometrical data from extremal points
		projectWithWeights(this.car, projectedMin, sideVectors[0], corners[0], normals[0]);
		
		// contactPoint is normalised by hand here; when the corner sits exactly on the vehicle's
		// position the zero length is skipped, the vector stays zero, and corners[1] equals the
		// position.
		contactPoint.subtract(corners[0], this.vehicle.position);
		startX = contactPoint.length();
		if(startX != 0)
			contactPoint.scale(FixedMath.div(FixedMath.toFixed(1), startX));
		// In real terms, with the vehicle at (0,0), corners[0] at (3,4) and mass 2, the unit
		// direction is (0.6,0.8), sideVectors[1] is (1.2,1.6) and corners[1] is (1.2,1.6).
		sideVectors[1].scaleFrom(this.vehicle.mass, contactPoint);
		corners[1].add(this.vehicle.position, sideVectors[1]);
		transformOffset(this.vehicle, sideVectors[1], normals[1]);
		// Continuing the example, the depth is the distance from (3,4) to (1.2,1.6), which is 3.
		startX = corners[0].distance(corners[1]);
		// The flip makes the stored normal point from the car toward the vehicle.
		contactPoint.scale(FixedMath.toFixed(-1));
	}

	//----------------------------------------------------------------------------------------------
	public final void solve(Contact contact, RigidBody bodyA, RigidBody bodyB, int contacts) {
		// The casts throw ClassCastException unless bodyA is a CarPhysics and bodyB is a Vehicle.
		car = (CarPhysics)bodyA;
		vehicle = (Vehicle)bodyB;
		
		computeContact(car, vehicle);
		//create contact data between two boxes
		contact.configure(vehicle, car, corners[1], corners[0], sideVectors[1], sideVectors[0], normals[1], normals[0], contactPoint, startX, contacts);
	}	
	/**
	 * Casts the bodies in the same way solve does, so a mismatched pair fails here before any
	 * contact is built.
	 */
	public final boolean isClose(RigidBody bodyA, RigidBody bodyB) {
		car = (CarPhysics)bodyA;
		vehicle = (Vehicle)bodyB;
		
		return super.isClose(car, vehicle);
	}	
	public final boolean collides(Contact contact, int contacts) {
		return super.collides(contact, contacts);
	}
	/**
	 * Each entry is clamped to the range from -extents[i] to extents[i]; for example, with an
	 * extent of 10, an input of 14 gives 10, -12 gives -10 and 3 gives 3.
	 */
	private static void clampInterval(RigidBody body, int[] intervals, int[] results) {
		for(int i = 0; i < intervals.length; i++){
			//check min range
			if(intervals[i] >= body.extents[i])
				results[i] = body.extents[i];
			else if(intervals[i] <= -body.extents[i])
				results[i] =  -body.extents[i];
			else if( Math.abs(intervals[i]) <  body.extents[i])
				results[i] = intervals[i];
		}		
	}
}
