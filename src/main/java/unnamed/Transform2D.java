/*
 * Stores an angle's cosine and sine in 16.16 form and rotates vectors with the standard rotation
 * matrix.
 */
package unnamed;

/**
 * A rotation by a fixed-point angle (radians).
 */
public final class Transform2D {
	public int cos = FixedMath.ONE;
	public int sin = 0;

	public final void setRotation(int angle) {
		double a = angle / 65536.0;
		// Rounds to nearest: angle 0 gives cos 65536, that is ONE, and sin 0.
		cos = (int) Math.floor(Math.cos(a) * 65536.0 + 0.5);
		sin = (int) Math.floor(Math.sin(a) * 65536.0 + 0.5);
	}

	public final void copyFrom(int angle) {
		setRotation(angle);
	}

	public final void transform(Vector2 v, Vector2 out) {
		out.setRaw(FixedMath.sub(FixedMath.mul(cos, v.x), FixedMath.mul(sin, v.y)),
				FixedMath.add(FixedMath.mul(sin, v.x), FixedMath.mul(cos, v.y)));
	}

	public final void rotateAndTransform(int angle, Vector2 out, Vector2 v) {
		setRotation(angle);
		transform(v, out);
	}
}
