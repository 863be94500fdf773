package unnamed;

import main.Collision;
import main.FixedVector;

/**
 * A line. As a body's shape it is centred on the body; SweepCollider also sets its ends to an
 * edge in world space and measures a circle against it.
 */
public final class Segment extends ShapeBase {
	private Sweep start;
	private Sweep end;

	/**
	 * The line through the origin from -(x, y)/2 to (x, y)/2.
	 */
	public Segment(FixedVector x, FixedVector y) {
		// x 4 and y 2 give ends (-2, -1) and (2, 1).
		this(new Sweep(x.divide(FixedVector.TWO).negate(), y.divide(FixedVector.TWO).negate()),
				new Sweep(x.divide(FixedVector.TWO), y.divide(FixedVector.TWO)));
	}

	public Segment(Sweep start, Sweep end) {
		// The bounds radius is the farther end's distance from the origin. set() does not change
		// it.
		super(FixedVector.max(start.length(), end.length()));
		this.start = start;
		this.end = end;
	}

	public final void set(Sweep start, Sweep end) {
		// The given Sweeps are kept, not copied, and the bounds stay as they were.
		this.start = start;
		this.end = end;
	}

	/**
	 * Writes the point of the line nearest to p into out, replacing out's components.
	 */
	public final void closestPoint(Pair p, Sweep out) {
		FixedVector dx = end.x.subtract(start.x);
		FixedVector dy = end.y.subtract(start.y);
		FixedVector lengthSquared = dx.multiply(dx).add(dy.multiply(dy));
		FixedVector t = FixedVector.ZERO;
		// For a line of zero length, t stays 0, so the nearest point is start.
		if (!lengthSquared.isZero()) {
			// how far along the line p falls, kept between the ends
			t = p.x.subtract(start.x).multiply(dx).add(p.y.subtract(start.y).multiply(dy)).divide(lengthSquared);
			t = Geometry.clamp(t, FixedVector.ZERO, FixedVector.ONE);
		}
		out.x = start.x.add(dx.multiply(t));
		out.y = start.y.add(dy.multiply(t));
	}

	public final FixedVector distanceSquared(Pair p) {
		// This is a pooled vector, valid until the next Collision.recycle().
		Sweep nearest = Collision.newVector(FixedVector.ZERO, FixedVector.ZERO);
		closestPoint(p, nearest);
		FixedVector dx = p.x.subtract(nearest.x);
		FixedVector dy = p.y.subtract(nearest.y);
		// This is squared, so there is no root; compare it with a radius squared.
		return dx.multiply(dx).add(dy.multiply(dy));
	}

	/**
	 * The two ends in world space for a body at position turned by angle.
	 */
	public final Sweep[] getVertices(Pair position, FixedVector angle) {
		Mat2 rotation = new Mat2(angle);
		Sweep a = Geometry.transform(rotation, start);
		Sweep b = Geometry.transform(rotation, end);
		return new Sweep[] { Collision.newVector(a.x.add(position.x), a.y.add(position.y)),
				Collision.newVector(b.x.add(position.x), b.y.add(position.y)) };
	}

	// m * l * l / 12
	final FixedVector inertia(FixedVector mass) {
		FixedVector dx = end.x.subtract(start.x);
		FixedVector dy = end.y.subtract(start.y);
		// Length 6 and mass 2 give 2 * 36 / 12 = 6.
		return mass.multiply(dx.multiply(dx).add(dy.multiply(dy))).multiply(FixedVector.ONE_TWELFTH);
	}
}
