package unnamed;

import main.FixedVector;

/**
 * A 2x2 matrix stored by columns.
 */
public final class Mat2 {
	public Sweep col1 = new Sweep();
	public Sweep col2 = new Sweep();

	public Mat2() {
	}

	/**
	 * The rotation by angle, in radians. sin and cos reduce their argument in place, so they are
	 * given copies.
	 */
	public Mat2(FixedVector angle) {
		FixedVector c = FixedVector.cos(new FixedVector(angle));
		FixedVector s = FixedVector.sin(new FixedVector(angle));
		col1.x = c;
		col1.y = s;
		// The columns are (c, s) and (-s, c), so an angle of PI/2 maps (1, 0) to (0, 1).
		col2.x = s.negate();
		col2.y = c;
	}

	/**
	 * For a rotation, the transpose is its inverse. The components are shared with this matrix,
	 * not copied.
	 */
	public final Mat2 transpose() {
		Mat2 t = new Mat2();
		t.col1.x = col1.x;
		t.col1.y = col2.x;
		t.col2.x = col1.y;
		t.col2.y = col2.y;
		return t;
	}
}
