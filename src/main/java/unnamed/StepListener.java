package unnamed;

import main.FixedVector;

/**
 * The broad phase. It lays a grid of square cells over the bodies and hands the bodies of each
 * cell to PhysicsWorld.updateContacts, so only bodies that share a cell are paired.
 */
public final class StepListener {
	private final FixedVector cellSize;
	private final FixedVector margin;
	private final BodyList cell = new BodyList();

	/**
	 * A body covers the cells its bounds reach, widened by margin, so a pair that has just come
	 * apart still shares a cell once more and is dropped from the store.
	 */
	public StepListener(int cellSize, int margin) {
		this.cellSize = new FixedVector(cellSize);
		this.margin = new FixedVector(margin);
	}

	public final void onStep(PhysicsWorld world, BodyList bodies, FixedVector dt) {
		int size = bodies.size();
		// Fewer than two bodies cannot form a pair.
		if (size < 2) {
			return;
		}
		// the cells each body covers: first and last column, first and last row
		int[] covered = new int[size << 2];
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < size; i++) {
			Body body = bodies.get(i);
			Pair position = body.getPosition();
			// The same reach on both axes, so each body covers a square block of cells.
			FixedVector reach = body.getShape().getBounds().getRadius().add(margin);
			// Four ints per body, at 4 * i: body 3 uses slots 12 to 15.
			int k = i << 2;
			covered[k] = cellOf(position.x.subtract(reach));
			covered[k + 1] = cellOf(position.y.subtract(reach));
			covered[k + 2] = cellOf(position.x.add(reach));
			covered[k + 3] = cellOf(position.y.add(reach));
			left = Math.min(left, covered[k]);
			top = Math.min(top, covered[k + 1]);
			right = Math.max(right, covered[k + 2]);
			bottom = Math.max(bottom, covered[k + 3]);
		}
		// Every cell of the rectangle spanning all bodies is visited, even an empty one. The cost
		// grows with that rectangle's area.
		for (int column = left; column <= right; column++) {
			for (int row = top; row <= bottom; row++) {
				cell.clear();
				for (int i = 0; i < size; i++) {
					int k = i << 2;
					if (covered[k] <= column && column <= covered[k + 2] && covered[k + 1] <= row
							&& row <= covered[k + 3]) {
						cell.add(bodies.get(i));
					}
				}
				// A pair that shares several cells is handed over once for each cell it shares.
				if (cell.size() > 1) {
					world.updateContacts(cell, dt);
				}
			}
		}
	}

	private int cellOf(FixedVector v) {
		// value() truncates toward zero, so cell 0 is twice as wide as the others. With cellSize
		// 50, both -30 and 30 map to cell 0.
		return (int) v.divide(cellSize).value();
	}
}
