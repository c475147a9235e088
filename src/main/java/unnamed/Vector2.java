/*
 * 2D vector of ints passed through FixedMath. In-place methods overwrite the receiver, while
 * scaled, plus, minus and distance allocate new vectors. setXY converts its inputs with toFixed
 * and setRaw stores them as given, so callers must choose the one that matches their units.
 */
package unnamed;

public final class Vector2 {
	public int x, y;

	//----------------------------------------------------------------------------------------------
	//	Operations
	//----------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	public Vector2(int x, int y){
		this.x = x;
		this.y = y;
	}
	public Vector2(){
		// The fields are still zero when this body runs, so both become toFixed(0).
		x = FixedMath.toFixed(x);
		y = FixedMath.toFixed(y);
	}
	public final void copyFrom(Vector2 other){
		// Copies the values, not the reference, so later changes to other do not affect this
		// vector.
		setRaw(other.x, other.y);
	}
	public final void setXY(int x, int y){
		// Inputs are converted here, so OpponentCar's targetX and targetY are unconverted values.
		this.x = FixedMath.toFixed(x);
		this.y = FixedMath.toFixed(y);
	}
	public final void setRaw(int x, int y){
		this.x = x;
		this.y = y;
	}
	//----------------------------------------------------------------------------------------------
	public final int length() {
		// The exponent is converted too; a vector (3,4) gives the square root of 9 + 16, which is
		// 5.
		final int square = FixedMath.toFixed(2);
		return FixedMath.sqrt(
			   FixedMath.add(	FixedMath.pow(FixedMath.abs(x), square), FixedMath.pow(FixedMath.abs(y), square)));
	}

	//----------------------------------------------------------------------------------------------
	public final void scale(int factor) {
		x = FixedMath.mul(x,factor);
		y = FixedMath.mul(y,factor);
	}

	//----------------------------------------------------------------------------------------------
	private void divide(int divisor) {
		// normalize calls this with the length, so a zero vector gives FixedMath.div a zero
		// divisor.
		x =  FixedMath.div(x,divisor);
		y =  FixedMath.div(y,divisor);
	}

	//----------------------------------------------------------------------------------------------
	public final Vector2 scaled(int factor) {
		// Works on a copy and leaves this vector unchanged.
		final Vector2 result = new Vector2();
		result.copyFrom(this);
		result.scale(factor);
		return result;
	}

	//----------------------------------------------------------------------------------------------
	public final void scaleFrom(final int factor, final Vector2 source) {
		// source may be this vector itself.
		x = FixedMath.mul(source.x, factor);
		y = FixedMath.mul(source.y, factor);
	}

	//----------------------------------------------------------------------------------------------
	public final void add(Vector2 first, Vector2 second) {
		// Both sums are computed before setRaw, so this may be first or second.
		setRaw(FixedMath.add(first.x, second.x), FixedMath.add(first.y, second.y));
	}

	//----------------------------------------------------------------------------------------------
	public final void subtract(Vector2 first, Vector2 second) {
		setRaw(FixedMath.sub(first.x, second.x), FixedMath.sub(first.y, second.y));
	}

	//----------------------------------------------------------------------------------------------
	public final void applyTo(Transform2D transform, Vector2 result){
		// Passes this vector and result on to transform.transform.
		transform.transform(this, result);
	}

	//----------------------------------------------------------------------------------------------
	public final void normalize() {
		divide(length());
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * return the z-component of the cross product of this with
	 * another vector.
	 * @param other The other vector operand
	 * @return The resulting 3rd dimensional cross product
	 */

	public final int cross(Vector2 other) {
		// The sign shows the turn from this to other: (1,0) crossed with (0,1) gives 1, and
		// OpponentCar.steer relies on this sign.
		return FixedMath.sub(FixedMath.mul(this.x,other.y), FixedMath.mul(this.y,other.x));
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * set this to the scalar "scalar" crossed with the vector "v".
	 * @param scalar The input scalar operand
	 * @param v The input vector operand
	 */

	public final void crossScalar(int scalar, Vector2 v) {
		// Sets the result to (-s*v.y, s*v.x); for example, s = 2 and v = (1,0) give (0,2). v may
		// be this vector, since both values are read before setRaw.
		setRaw(FixedMath.mul(FixedMath.toFixed(-1), FixedMath.mul(scalar, v.y)), FixedMath.mul(scalar, v.x));
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * compute the dot product of another vector wrt this.
	 * @param other The input vector operand
	 * @return The resultant dot product
	 */

	public final int dot(Vector2 other) {
		// For example, (1,2) dotted with (3,4) gives 11.
		return FixedMath.add(FixedMath.mul(x, other.x), FixedMath.mul(y, other.y));
	}
	public final int distance(Vector2 other) {
		// Allocates a temporary on every call.
		Vector2 diff = new Vector2();
		diff.subtract(this, other);
		return diff.length();
	}	
	public final void addInPlace(Vector2 other) {
		// Adds other to this vector in place.
		this.x = FixedMath.add(other.x, this.x);
		this.y = FixedMath.add(other.y, this.y);
	}
	public final Vector2 plus(Vector2 other) {
		// Returns a new vector and leaves both operands unchanged.
		Vector2 sum = new Vector2();
		sum.add(this, other);
		return sum;
	}
	public final void subtractInPlace(Vector2 other) {
		// Subtracts other from this vector in place.
		x = FixedMath.sub(x, other.x);
		y = FixedMath.sub(y, other.y);
	}	
	public final Vector2 minus(Vector2 other) {
		// Returns a new vector holding this minus other.
		Vector2 diff = new Vector2();
		diff.subtract(this, other);
		return diff;
	}	
}
