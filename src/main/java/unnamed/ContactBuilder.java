package unnamed;

import main.Collision;
import main.FixedVector;

/**
 * Finds where the edges of two outlines cross and groups the crossings into contacts.
 */
public final class ContactBuilder {
	private final Sweep[] edgesA;
	private final Sweep[] edgesB;
	// each crossing, with its place along a's edge and whether a goes into b there
	private final EdgeRef[] crossings;
	private final FixedVector[] places;
	private final boolean[] entering;
	private int count = 0;

	public ContactBuilder(Sweep[] edgesA, Sweep[] edgesB) {
		this.edgesA = edgesA;
		this.edgesB = edgesB;
		// There is room for every pair of edges, so count stays in range even if all of them
		// cross.
		crossings = new EdgeRef[edgesA.length * edgesB.length];
		places = new FixedVector[crossings.length];
		entering = new boolean[crossings.length];
	}

	/**
	 * Records where edge i of a crosses edge j of b, if they cross. An edge holds its start and
	 * not its end, so a crossing at a vertex is found once.
	 */
	public final void add(int i, int j) {
		Sweep p = edgesA[i];
		Sweep q = edgesB[j];
		// The modulo wraps the last edge back to vertex 0.
		Sweep endA = edgesA[(i + 1) % edgesA.length];
		Sweep endB = edgesB[(j + 1) % edgesB.length];
		Sweep r = Collision.newVector(endA.x.subtract(p.x), endA.y.subtract(p.y));
		Sweep s = Collision.newVector(endB.x.subtract(q.x), endB.y.subtract(q.y));
		FixedVector denominator = Geometry.cross(r, s);
		// parallel edges do not cross at one point
		if (denominator.isZero()) {
			return;
		}
		Sweep qp = Collision.newVector(q.x.subtract(p.x), q.y.subtract(p.y));
		// t is the place along a's edge and u the place along b's; 0 is the edge's start and 1 its
		// end.
		FixedVector t = Geometry.cross(qp, s).divide(denominator);
		FixedVector u = Geometry.cross(qp, r).divide(denominator);
		// The range is half open, so a crossing at an edge's end belongs to the next edge, which
		// starts there.
		if (t.isNegative() || !t.lessThan(FixedVector.ONE) || u.isNegative()
				|| !u.lessThan(FixedVector.ONE)) {
			return;
		}
		crossings[count] = new EdgeRef(i, j,
				Collision.newVector(p.x.add(r.x.multiply(t)), p.y.add(r.y.multiply(t))));
		places[count] = t;
		// b's outward side at edge j is perpendicular(s), and r . perpendicular(s) = r x s
		entering[count] = denominator.isNegative();
		count++;
	}

	/**
	 * Along a's outline the crossings take turns: a goes into b, then out again. Each stretch in
	 * between is one overlap, given as {in, out}; a crossing left without a partner stands alone.
	 */
	public final EdgeRef[][] build() {
		// order the crossings along a: by edge, then by place on the edge
		for (int i = 1; i < count; i++) {
			// This is an insertion sort that moves places and entering with each crossing, so the
			// three arrays stay lined up.
			for (int k = i; k > 0 && (crossings[k].indexA < crossings[k - 1].indexA
					|| crossings[k].indexA == crossings[k - 1].indexA
							&& places[k].lessThan(places[k - 1])); k--) {
				swap(k, k - 1);
			}
		}
		int first = 0;
		// This finds the first crossing where a goes in. If there is none, it stops at the last
		// crossing.
		while (first < count - 1 && !entering[first]) {
			first++;
		}
		// With no crossings, the result is empty.
		EdgeRef[][] groups = new EdgeRef[count][];
		int size = 0;
		for (int k = 0; k < count; k++) {
			// The walk starts at first and wraps, so a pair may run from the last crossing around
			// to the first.
			int i = (first + k) % count;
			int next = (i + 1) % count;
			// The k + 1 < count check stops the last crossing from pairing with one already used
			// at the start.
			if (entering[i] && k + 1 < count && !entering[next]) {
				groups[size++] = new EdgeRef[] { crossings[i], crossings[next] };
				k++;
			} else {
				groups[size++] = new EdgeRef[] { crossings[i] };
			}
		}
		EdgeRef[][] built = new EdgeRef[size][];
		System.arraycopy(groups, 0, built, 0, size);
		return built;
	}

	private void swap(int a, int b) {
		EdgeRef crossing = crossings[a];
		crossings[a] = crossings[b];
		crossings[b] = crossing;
		FixedVector place = places[a];
		places[a] = places[b];
		places[b] = place;
		boolean in = entering[a];
		entering[a] = entering[b];
		entering[b] = in;
	}
}
