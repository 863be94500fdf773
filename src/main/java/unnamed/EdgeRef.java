package unnamed;

/**
 * A point where edge indexA of one outline crosses edge indexB of the other. Edge i runs from
 * vertex i to vertex i + 1.
 */
public final class EdgeRef {
	public final int indexA;
	public final int indexB;
	/**
	 * This is the crossing point, which lies on both edges.
	 */
	public final Sweep point;

	public EdgeRef(int indexA, int indexB, Sweep point) {
		this.indexA = indexA;
		this.indexB = indexB;
		this.point = point;
	}
}
