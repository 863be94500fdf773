package unnamed;

import main.FixedVector;

/**
 * Walks one outline across an overlap for ToiSolver, in the order of rising projection on the
 * solver's second sweep (the direction from the first crossing to the second). The walk holds the
 * outline's vertices between the two crossings; one more vertex at each end closes the edges that
 * the crossings lie on. The depth of a point is its distance along the solver's first sweep.
 */
final class Cursor {
	private final ToiSolver solver;
	private final Sweep[] outline;
	private final int from;
	private final int to;
	private final boolean reversed;
	private final int count;
	private final FixedVector normalLength;
	private int step = 0;

	/**
	 * Forward, the walk runs from vertex from to vertex to + 1 and holds from + 1 to to. Reversed,
	 * it runs from vertex to back to vertex from - 1 and holds to - 1 down to from.
	 */
	Cursor(ToiSolver solver, Sweep[] outline, int from, int to, boolean reversed) {
		this.solver = solver;
		this.outline = outline;
		this.from = from;
		this.to = to;
		this.reversed = reversed;
		// This counts the steps from from to to around the outline. With 5 vertices, from 3 and to
		// 1 give (1 - 3 + 5) % 5 = 3.
		count = (to - from + outline.length) % outline.length;
		// the second sweep joins the two crossings, whose projections are the offsets, and the
		// first is as long, so its length is the root of their difference
		normalLength = FixedVector.sqrt(ToiSolver.getOffsetB(solver).subtract(ToiSolver.getOffsetA(solver)));
	}

	private Sweep vertex(int k) {
		int n = outline.length;
		// Adding n keeps the index non-negative. With n 4, to 0 and k 1, the index is 3.
		return outline[reversed ? ((to - k) % n + n) % n : (from + k) % n];
	}

	private FixedVector projection(Sweep v) {
		return ToiSolver.getSweepB(solver).dot(v);
	}

	private FixedVector depth(Sweep v) {
		// The first sweep is not of unit length, so dividing by its length turns the dot product
		// into a distance.
		return ToiSolver.getSweepA(solver).dot(v).divide(normalLength);
	}

	final boolean hasNext() {
		return step < count;
	}

	/**
	 * The projection of the next held vertex, or INFINITY when none is left.
	 */
	final FixedVector nextProjection() {
		// INFINITY lets a caller comparing two cursors always take the other one once this one is
		// done.
		return hasNext() ? projection(vertex(step + 1)) : FixedVector.INFINITY;
	}

	final void advance() {
		step++;
	}

	final FixedVector currentProjection() {
		return projection(vertex(step));
	}

	final FixedVector currentDepth() {
		return depth(vertex(step));
	}

	/**
	 * The depth of the outline where it projects to p, on the edge from the current vertex to the
	 * next one of the walk.
	 */
	final FixedVector depthAt(FixedVector p) {
		Sweep a = vertex(step);
		Sweep b = vertex(step + 1);
		FixedVector p0 = projection(a);
		FixedVector span = projection(b).subtract(p0);
		FixedVector d0 = depth(a);
		// An edge with no projection span would divide by zero, so its start depth is used.
		if (span.isZero()) {
			return d0;
		}
		// This interpolates linearly. Projections 0 and 4 with depths 1 and 3 give depth 2 at p =
		// 2.
		return d0.add(depth(b).subtract(d0).multiply(p.subtract(p0)).divide(span));
	}
}
