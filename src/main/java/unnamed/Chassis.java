/*
 * Rigid body with a wheels array, whose inverse sizes are zeroed.
 */
package unnamed;

public class Chassis extends RigidBody{

	public Vector2[] wheels;
	
	public Chassis(){
		
		invSizeY = FixedMath.toFixed(0);
		invSizeX = FixedMath.toFixed(0);		
	}
}
