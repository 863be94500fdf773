package unnamed;

import main.FixedVector;

/**
 * One point of contact between two bodies, with what the solver keeps for it. The normal points
 * from the pair's first body to its second; a negative separation is an overlap.
 */
public final class ContactPoint {
	public Sweep position = new Sweep();
	public Sweep normal = new Sweep();
	public FixedVector separation = FixedVector.ZERO;
	public FixedVector normalImpulse = FixedVector.ZERO;
	public FixedVector tangentImpulse = FixedVector.ZERO;
	public FixedVector biasImpulse = FixedVector.ZERO;
	public FixedVector massNormal = FixedVector.ZERO;
	public FixedVector massTangent = FixedVector.ZERO;
	public FixedVector bounce = FixedVector.ZERO;
	public FixedVector bias = FixedVector.ZERO;
	/**
	 * A default Feature equals every other default one.
	 */
	public Feature feature = new Feature();

	// Sweeps are copied by value: the colliders pass pooled and shared ones.
	public final void setPosition(Pair p) {
		position.x = new FixedVector(p.x);
		position.y = new FixedVector(p.y);
	}

	public final void setNormal(Pair n) {
		normal.x = new FixedVector(n.x);
		normal.y = new FixedVector(n.y);
	}

	public final void setSeparation(FixedVector separation) {
		// The value is kept as given, not copied like the sweeps.
		this.separation = separation;
	}

	public final void setFeature(Feature feature) {
		this.feature = feature;
	}

	/**
	 * Position and normal go into this point's own Sweeps. The feature and the scalars are shared
	 * with other, not copied.
	 */
	public final void set(ContactPoint other) {
		setPosition(other.position);
		setNormal(other.normal);
		separation = other.separation;
		normalImpulse = other.normalImpulse;
		tangentImpulse = other.tangentImpulse;
		biasImpulse = other.biasImpulse;
		massNormal = other.massNormal;
		massTangent = other.massTangent;
		bounce = other.bounce;
		bias = other.bias;
		feature = other.feature;
	}
}
