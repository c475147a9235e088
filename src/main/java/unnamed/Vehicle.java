/*
 * Rigid body that takes its mass and density from the argument, with sizeX 0.05 and invSizeX its
 * reciprocal.
 */
package unnamed;

public class Vehicle extends RigidBody{

	public Vehicle(int mass){
		// The RigidBody constructor has already run, so these values overwrite its converted
		// defaults without going through toFixed themselves.
		this.mass = mass;
		this.density = mass;
		this.sizeX = FixedMath.parse("0.05");

		invSizeY = FixedMath.toFixed(0);

		//calculate reciprocals

		invSizeX = FixedMath.div(FixedMath.toFixed(1), sizeX);
	}
}
