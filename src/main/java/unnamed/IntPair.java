/*
 * Mutable pair of ints, set by the constructor.
 */
package unnamed;

public final class IntPair {
	public int x;
	public int y;
	
	public IntPair(int x, int y) {
		super();
		this.x = x;
		this.y = y;
	}
}
