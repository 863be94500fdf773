package unnamed;

import main.Collision;
import main.FixedVector;

/**
 * Picks the collider for two bodies by their shapes. Other shapes, such as segments, collide with
 * nothing.
 */
public final class CollisionDispatcher {
	private static final CollisionSource POLYGONS = new Collider();
	private static final CollisionSource POLYGON_CIRCLE = new SweepCollider();

	/**
	 * Fills contacts with normals from a to b and returns their count.
	 */
	public static int computeContacts(ContactPoint[] contacts, Body a, Body b) {
		ShapeBase shapeA = a.getShape();
		ShapeBase shapeB = b.getShape();
		// The test uses instanceof, so BoxShape, which extends Shape, takes the polygon path.
		if (shapeA instanceof Shape && shapeB instanceof Shape) {
			return POLYGONS.computeContacts(contacts, a, b);
		}
		if (shapeA instanceof Shape && shapeB instanceof CircleShape) {
			return POLYGON_CIRCLE.computeContacts(contacts, a, b);
		}
		if (shapeA instanceof CircleShape && shapeB instanceof Shape) {
			// SweepCollider takes the polygon first, so its normals point from b to a
			int count = POLYGON_CIRCLE.computeContacts(contacts, b, a);
			for (int i = 0; i < count; i++) {
				Sweep normal = contacts[i].normal;
				// The normals are negated in place in the caller's array, so they end up pointing
				// from a to b.
				normal.x = normal.x.negate();
				normal.y = normal.y.negate();
			}
			return count;
		}
		if (shapeA instanceof CircleShape && shapeB instanceof CircleShape) {
			return circles(contacts, a, b);
		}
		// Segment shapes and any other pairing end here with no contacts.
		return 0;
	}

	/**
	 * Two discs touch at one point when their centres are closer than the sum of the radii. The
	 * point is on a's rim, on the line between the centres.
	 */
	private static int circles(ContactPoint[] contacts, Body a, Body b) {
		FixedVector radiusA = ((CircleShape) a.getShape()).getRadius();
		FixedVector reach = radiusA.add(((CircleShape) b.getShape()).getRadius());
		Pair centerA = a.getPosition();
		Pair centerB = b.getPosition();
		Sweep normal = Collision.newVector(centerB.x.subtract(centerA.x), centerB.y.subtract(centerA.y));
		FixedVector distance = normal.length();
		// Touching exactly, with distance equal to reach, gives no contact.
		if (!distance.lessThan(reach)) {
			return 0;
		}
		normal.normalize();
		ContactPoint contact = contacts[0];
		contact.setNormal(normal);
		// Radii 2 and 3 with centres 4 apart give a separation of -1.
		contact.setSeparation(distance.subtract(reach));
		contact.setPosition(Collision.newVector(centerA.x.add(normal.x.multiply(radiusA)),
				centerA.y.add(normal.y.multiply(radiusA))));
		// Every disc contact gets an equal default Feature, so a pair's one point always matches
		// the one from the step before.
		contact.setFeature(new Feature());
		return 1;
	}
}
