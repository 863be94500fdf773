package unnamed;

import main.FixedVector;

/**
 * Projects items of two sides onto an axis, each item a range, and pairs the items of side a with
 * those of side b whose ranges overlap. Edges that cross overlap on every axis, so the pairs of
 * two outlines' edges hold all their crossings.
 */
public final class Segmenter {
	private final Sweep axis;
	// [0] side a, [1] side b: each item's smallest and largest projection, by index
	private final FixedVector[][] lows = new FixedVector[2][0];
	private final FixedVector[][] highs = new FixedVector[2][0];

	public Segmenter(Sweep axis) {
		this.axis = axis;
	}

	/**
	 * Adds each edge i of an outline, from vertex i to vertex i + 1, as item i.
	 */
	public final void addEdges(boolean sideA, Sweep[] vertices) {
		// An empty outline adds no items. Each edge adds two values, so its range spans both of
		// its endpoints.
		for (int i = 0; i < vertices.length; i++) {
			addRange(i, sideA, axis.dot(vertices[i]));
			// The modulo closes the outline: the last edge runs from the last vertex back to
			// vertex 0.
			addRange(i, sideA, axis.dot(vertices[(i + 1) % vertices.length]));
		}
	}

	/**
	 * Widens item index of one side so that its range holds value, a projection on the axis.
	 */
	public final void addRange(int index, boolean sideA, FixedVector value) {
		int side = sideA ? 0 : 1;
		// Both arrays of a side grow to index + 1, so items may arrive in any order. Slots never
		// filled stay null and are skipped by getPairs.
		if (index >= lows[side].length) {
			FixedVector[] low = new FixedVector[index + 1];
			FixedVector[] high = new FixedVector[index + 1];
			System.arraycopy(lows[side], 0, low, 0, lows[side].length);
			System.arraycopy(highs[side], 0, high, 0, highs[side].length);
			lows[side] = low;
			highs[side] = high;
		}
		// A null slot means the item has no value yet, so the first value sets both its low and
		// its high.
		if (lows[side][index] == null || value.lessThan(lows[side][index])) {
			lows[side][index] = value;
		}
		if (highs[side][index] == null || value.greaterThan(highs[side][index])) {
			highs[side][index] = value;
		}
	}

	/**
	 * The pairs {item of a, item of b} whose ranges overlap; touching counts.
	 */
	public final int[][] getPairs() {
		// Sized for every possible pair, then trimmed to count below.
		int[][] pairs = new int[lows[0].length * lows[1].length][];
		int count = 0;
		for (int i = 0; i < lows[0].length; i++) {
			for (int j = 0; j < lows[1].length; j++) {
				// lessThan is strict, so ranges that only touch still pair. Two ranges overlap
				// when neither lies wholly below the other.
				if (lows[0][i] != null && lows[1][j] != null && !highs[0][i].lessThan(lows[1][j])
						&& !highs[1][j].lessThan(lows[0][i])) {
					pairs[count++] = new int[] { i, j };
				}
			}
		}
		int[][] found = new int[count][];
		System.arraycopy(pairs, 0, found, 0, count);
		return found;
	}
}
