package unnamed;

import main.Collision;
import main.FixedVector;

/**
 * Vector and matrix helpers. Vectors come from the pool in Collision, so they live until the next
 * Collision.recycle().
 */
public final class Geometry {
	/**
	 * Degrees multiplied by this give radians; 180 gives PI.
	 */
	public static final FixedVector DEG_TO_RAD = FixedVector.PI.divide(new FixedVector(180L));
	public static final FixedVector RAD_TO_DEG = new FixedVector(180L).divide(FixedVector.PI);

	/**
	 * The z part of the cross product of a and b.
	 */
	public static FixedVector cross(Pair a, Pair b) {
		// For example, (1, 0) x (0, 1) = 1, and swapping the two vectors gives -1.
		return a.x.multiply(b.y).subtract(a.y.multiply(b.x));
	}

	/**
	 * v crossed with s out of the plane: (s * v.y, -s * v.x).
	 */
	public static Sweep cross(Pair v, FixedVector s) {
		return Collision.newVector(s.multiply(v.y), s.multiply(v.x).negate());
	}

	/**
	 * s out of the plane crossed with v: (-s * v.y, s * v.x).
	 */
	public static Sweep cross(FixedVector s, Pair v) {
		// With s = 2 and v = (1, 0), this gives (0, 2).
		return Collision.newVector(s.multiply(v.y).negate(), s.multiply(v.x));
	}

	public static Sweep scale(Pair v, FixedVector s) {
		return Collision.newVector(v.x.multiply(s), v.y.multiply(s));
	}

	/**
	 * The edge from a to b turned a quarter: (dy, -dx), as long as the edge. On the outlines that
	 * Shape describes, it points outward.
	 */
	public static Sweep perpendicular(Sweep a, Sweep b) {
		// With a = (0, 0) and b = (2, 0), this gives (0, -2).
		return Collision.newVector(b.y.subtract(a.y), a.x.subtract(b.x));
	}

	public static Sweep transform(Mat2 m, Pair v) {
		// This computes m times v. With a rotation Mat2 it turns v; with the transpose it turns v
		// back.
		return Collision.newVector(m.col1.x.multiply(v.x).add(m.col2.x.multiply(v.y)),
				m.col1.y.multiply(v.x).add(m.col2.y.multiply(v.y)));
	}

	/**
	 * Combines two mass matrices entry by entry, the way Joint sums k1, k2 and k3.
	 */
	public static Mat2 add(Mat2 a, Mat2 b) {
		Mat2 m = new Mat2();
		m.col1.x = a.col1.x.add(b.col1.x);
		m.col1.y = a.col1.y.add(b.col1.y);
		m.col2.x = a.col2.x.add(b.col2.x);
		m.col2.y = a.col2.y.add(b.col2.y);
		return m;
	}

	public static FixedVector clamp(FixedVector a, FixedVector low, FixedVector high) {
		// If low is above high, the result is always low.
		return FixedVector.max(low, FixedVector.min(a, high));
	}
}
