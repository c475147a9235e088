/*
 * Models a car as a rigid body whose mass and size come from its wheel base and track width. It
 * keeps two perpendicular axis vectors in vertices, each paired with the extent of the same index.
 * initBodies or initScalars sets the axes for the current orientation. computeWheelForces and
 * computeCorners then build wheel forces and the four body corners from those axes and extents, so
 * one of the first two must run before either of the last two.
 */
package unnamed;

public class CarPhysics extends RigidBody {
   public int                                wheelBase;
   public int                                trackWidth;
   public final Vector2                      wheelPositions[] = new Vector2[2];
   public Vector2                            wheelForces[];
   // corner points of the body, computed from its position and axis vectors
   public Vector2                            cornerPoints[]   = new Vector2[4];
   public int[][]                            cornerOffsets    = new int[4][2];
   public Vector2                            tempVector       = new Vector2();
   
   public CarPhysics(int wheelBase, int trackWidth) {
      super();
      
      this.wheelBase = wheelBase;
      this.trackWidth = trackWidth;
      
      sizeX = FixedMath.toFixed(1);
      
      int sizeY2 = FixedMath.pow(wheelBase, FixedMath.toFixed(2));
      int sizeX2 = FixedMath.pow(trackWidth, FixedMath.toFixed(2));
      int sizeZ2 = FixedMath.add(sizeY2, sizeX2);
      
      // Mass is the diagonal of the footprint: a wheel base of 4 and a track width of 3 give
      // squares summing to 25 and a root of 5, and density becomes 1.2 times that, 6.
      mass = FixedMath.sqrt(sizeZ2);
      this.density = mass;
      density = FixedMath.mul(FixedMath.parse("1.2"), density);
      
      this.sizeY = FixedMath.div(FixedMath.mul(sizeZ2, sizeX), FixedMath.toFixed(3));
      setSize(sizeX, sizeY, mass);
      
      extents = new int[2];
      
      vertices = new Vector2[2];
      wheelForces = new Vector2[2];
      
      for (int i = 0; i < vertices.length; i++) {
         wheelPositions[i] = new Vector2();
         vertices[i] = new Vector2();
         wheelForces[i] = new Vector2();
      }
      
      for (int i = 0; i < cornerPoints.length; i++) {
         cornerPoints[i] = new Vector2();
      }
      
      // Index 0 (track width) scales the first axis and index 1 (wheel base) the second; both
      // compute methods rely on this pairing.
      extents[0] = this.trackWidth;
      extents[1] = this.wheelBase;
      
      // initial wheel offsets and axis vectors
      wheelPositions[0].setXY(0, -1);
      wheelPositions[1].setXY(1, 0);
      
      vertices[0].setXY(0, 1);
      vertices[1].setXY(1, 0);
   }
   
   /**
    * The first axis comes from gravity applied to a copy of angularVelocity held in space.
    */
   public final void initBodies() {
      space.copyFrom(angularVelocity);
      gravity.applyTo(space, vertices[0]);
      // second axis is the first one rotated by 90 degrees
      vertices[1].setRaw(-vertices[0].y, vertices[0].x);
   }
   
   /**
    * Takes the first axis straight from forward instead of from the gravity step.
    */
   public final void initScalars() {
      vertices[0].copyFrom(forward);
      // second axis is the first one rotated by 90 degrees
      vertices[1].setRaw(-vertices[0].y, vertices[0].x);
   }
   
   public final void computeWheelForces() {
      for (int i = 0; i < wheelForces.length; i++) {
         wheelForces[i].scaleFrom(extents[i], vertices[i]);
      }
   }
   
   public final void computeCorners() {
      int s = -1;
      int[] t = new int[2];
      tempVector.scaleFrom(FixedMath.toFixed(5), forward);
      tempVector.addInPlace(position);
      for (int i = 0; i < cornerPoints.length; i++) {
         cornerPoints[i].setRaw(position.x, position.y);
      }
      // each corner is the position offset by +/- extent along both axes
      for (int v = -1; v < 2; v += 2) {
         t[0] = FixedMath.toFixed(v);
         for (int o = -1; o < 2; o += 2) {
            s++;
            t[1] = FixedMath.toFixed(o);
            for (int u = 0; u < vertices.length; u++) {
               cornerPoints[s].x += FixedMath.mul(
                  FixedMath.mul(t[u], extents[u]), vertices[u].x);
               cornerPoints[s].y += FixedMath.mul(
                  FixedMath.mul(t[u], extents[u]), vertices[u].y);
            }
         }
      }
   }
   
}
