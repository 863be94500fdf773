package unnamed;

/**
 * Names where a contact point came from by the edges that made it, so that a point found again in
 * the next step can be matched to the one before.
 */
public final class Feature {
	private final int edgeA1;
	private final int edgeB1;
	private final int edgeA2;
	private final int edgeB2;

	/**
	 * All features made this way are equal.
	 */
	public Feature() {
		this(0, 0, 0, 0);
	}

	public Feature(int edgeA1, int edgeB1, int edgeA2, int edgeB2) {
		this.edgeA1 = edgeA1;
		this.edgeB1 = edgeB1;
		this.edgeA2 = edgeA2;
		this.edgeB2 = edgeB2;
	}

	public final boolean equals(Object o) {
		if (!(o instanceof Feature)) {
			return false;
		}
		Feature f = (Feature) o;
		// Order matters: (1, 2, 0, 0) differs from (2, 1, 0, 0).
		return edgeA1 == f.edgeA1 && edgeB1 == f.edgeB1 && edgeA2 == f.edgeA2 && edgeB2 == f.edgeB2;
	}

	public final int hashCode() {
		// This uses the same fields that equals compares, so equal features hash alike.
		return ((edgeA1 * 31 + edgeB1) * 31 + edgeA2) * 31 + edgeB2;
	}
}
