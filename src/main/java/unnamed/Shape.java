package unnamed;

import main.Collision;
import main.FixedVector;

/**
 * A polygon, convex or not. The outline runs clockwise on screen, where y points down (a box goes
 * top left, top right, bottom right, bottom left), so that Geometry.perpendicular of each edge
 * points outward. BoxShape and the goal shape are built that way.
 */
public class Shape extends ShapeBase {
	private final Sweep[] vertices;
	private final Sweep centroid;

	/**
	 * The points are copied, so pooled sweeps may be passed.
	 */
	public Shape(Sweep[] points) {
		// The bounds radius is the largest vertex distance from the local origin, or zero for no
		// points.
		super(farthest(points));
		vertices = new Sweep[points.length];
		for (int i = 0; i < points.length; i++) {
			vertices[i] = new Sweep(points[i]);
		}
		// area-weighted centre: sum((v_i + v_i+1) * c_i) / (3 * sum(c_i)), c_i = v_i x v_i+1
		FixedVector sumX = FixedVector.ZERO, sumY = FixedVector.ZERO, sum = FixedVector.ZERO;
		for (int i = 0; i < vertices.length; i++) {
			Sweep a = vertices[i];
			// The modulo closes the outline, pairing the last vertex with the first.
			Sweep b = vertices[(i + 1) % vertices.length];
			FixedVector c = Geometry.cross(a, b);
			sum = sum.add(c);
			sumX = sumX.add(a.x.add(b.x).multiply(c));
			sumY = sumY.add(a.y.add(b.y).multiply(c));
		}
		// sum(c_i) is twice the signed area, so 3 * sum equals 6 * area. The sign cancels, so
		// either winding gives the same centre. A zero-area outline makes the divisor zero.
		// Example: the square (0,0), (2,0), (2,2), (0,2) gives sum 8 and sumX 24, so x = 24 / 24 =
		// 1.
		FixedVector thrice = sum.multiply(new FixedVector(3L));
		centroid = new Sweep(sumX.divide(thrice), sumY.divide(thrice));
	}

	private static FixedVector farthest(Sweep[] points) {
		FixedVector max = FixedVector.ZERO;
		for (int i = 0; i < points.length; i++) {
			max = FixedVector.max(points[i].length(), max);
		}
		return max;
	}

	/**
	 * Fresh world-space vertices of the shape at position, turned by angle.
	 */
	public final Sweep[] getVertices(Pair position, FixedVector angle) {
		Mat2 rotation = new Mat2(angle);
		Sweep[] world = new Sweep[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			Sweep v = Geometry.transform(rotation, vertices[i]);
			world[i] = Collision.newVector(v.x.add(position.x), v.y.add(position.y));
		}
		return world;
	}

	/**
	 * The centre of area in local coordinates.
	 */
	public final Pair getCentroid() {
		return centroid;
	}

	// m * sum(c_i * (v_i.v_i + v_i.v_i+1 + v_i+1.v_i+1)) / (6 * sum(c_i))
	final FixedVector inertia(FixedVector mass) {
		FixedVector top = FixedVector.ZERO, sum = FixedVector.ZERO;
		for (int i = 0; i < vertices.length; i++) {
			Sweep a = vertices[i];
			Sweep b = vertices[(i + 1) % vertices.length];
			FixedVector c = Geometry.cross(a, b);
			sum = sum.add(c);
			top = top.add(c.multiply(a.dot(a).add(a.dot(b)).add(b.dot(b))));
		}
		// The mass is multiplied in before the single division, as in the formula above.
		return mass.multiply(top).divide(sum.multiply(FixedVector.SIX));
	}
}
