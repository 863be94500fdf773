/*
 * Holds the contact points between two bodies and resolves them with accumulated impulses.
 * updateContacts or setContacts fills the ten preallocated ContactPoint slots, and setContacts
 * keeps the normal and tangent impulses of any contact whose Feature matches one from the previous
 * set. updateFriction derives the combined friction coefficient. integrate computes each contact's
 * effective masses, bounce and bias and applies the carried-over impulses. solve reads the values
 * integrate wrote, so integrate must run after the contacts change and before solve is iterated.
 * prev, next and flag let the pair sit in an external linked list.
 */
package unnamed;

import main.Collision;
import main.FixedVector;

public final class ContactPair {
	public byte flag = -1;
	public ContactPair prev = null;
	public ContactPair next = null;

	private ContactPoint[] contacts;
	private int contactCount;
	private Body bodyA;
	private Body bodyB;
	private FixedVector friction = new FixedVector();

	/**
	 * Staging area for setContacts, so old contacts stay readable until every new contact has been
	 * matched. Like contacts it has 10 entries, which caps the count setContacts can take.
	 */
	private ContactPoint[] mergedContacts = new ContactPoint[10];
	
	private static final FixedVector ALLOWED_PENETRATION = new FixedVector(1L, -2L);
	private static final FixedVector BIAS_FACTOR = new FixedVector(8L, -1L);
	
	public ContactPair(Body bodyA, Body bodyB){
		contacts = new ContactPoint[10];
		for(int i = 0; i < 10; i++){
			contacts[i] = new ContactPoint();
		}
		for(int i = 0; i < 10; i++){
			mergedContacts[i] = new ContactPoint();
		}
		// With a null body both body fields stay null while the contact slots are still allocated.
		// setBodies must supply real bodies before hashCode, equals or any solver method runs.
		if(bodyA == null || bodyB == null) return;
		// order the pair by hash code; a static second body is always moved first
		if(bodyB instanceof StaticBody || bodyA.hashCode() >= bodyB.hashCode()){
			this.bodyB = bodyA;
			this.bodyA = bodyB;
		} else {
			this.bodyA = bodyA;
			this.bodyB = bodyB;
		}
	}
	
	final public void setBodies(Body bodyA, Body bodyB){
		// Clearing the count and friction makes a reused pair start with no contacts, so
		// updateFriction returns early and the solver loops do nothing until new contacts arrive.
		contactCount = 0;
		friction.reset(0L, 0L);
		// Uses the same ordering rule as the constructor, so a pair reused through setBodies
		// equals a newly built pair for the same bodies.
		if(bodyB instanceof StaticBody || bodyA.hashCode() >= bodyB.hashCode()){
			this.bodyA = bodyB;
			this.bodyB = bodyA;
		} else {
			this.bodyA = bodyA;
			this.bodyB = bodyB;
		}
	}
	
	public final void updateContacts(FixedVector step) {
		// The dispatcher writes into the preallocated slots and its return value becomes the
		// count; entries past the count keep old data.
		contactCount = CollisionDispatcher.computeContacts(contacts, bodyA, bodyB);
	}

	final ContactPoint getContact(int i) {
		return contacts[i];
	}

	public final void updateFriction() {
		// With no contacts the previous coefficient is kept. The combined value is the square root
		// of the product, so coefficients 0.25 and 1 give 0.5.
		if(contactCount <= 0) return;
		friction.set(FixedVector.sqrt(bodyA.getFriction().multiply(bodyB.getFriction())));
	}

	public final ContactPoint[] getContacts(){
		// Returns the internal array itself; only the first getContactCount entries are current.
		return contacts;
	}
	
	public final int getContactCount(){
		return contactCount;
	}
	
	public final Body getBodyA(){
		return bodyA;
	}

	public final Body getBodyB(){
		return bodyB;
	}

	public final void setContacts(ContactPoint[] newContacts, int count){
		for(int i = 0; i < count; i++){
			ContactPoint cp = newContacts[i];
			int match = -1;
			// Only the first previous contact with an equal feature is taken as the match.
			for(int j = 0; j < this.contactCount; j++){
				ContactPoint old = contacts[j];
				if(cp.feature.equals(old.feature)){
					match = j;
					break;
				}
			}
			if(match > -1){
				// same feature as before: carry over the accumulated impulses
				ContactPoint merged = mergedContacts[i];
				ContactPoint old = contacts[match];
				merged.set(cp);
				merged.normalImpulse = old.normalImpulse;
				merged.tangentImpulse = old.tangentImpulse;
			} else {
				// Without a match the contact keeps whatever impulses the incoming point already
				// carries.
				mergedContacts[i].set(newContacts[i]);
			}
		}
		// Copying waits until all matching is done. Suppose new contact 0 matched old contact 1
		// and new contact 1 matched old contact 0. Writing contacts[0] inside the first loop would
		// overwrite old contact 0 before new contact 1 read its impulses.
		for(int i = 0; i < count; i++){
			contacts[i].set(mergedContacts[i]);
		}
		this.contactCount = count;
	}

	public final boolean contains(Body body){
		return bodyA == body || bodyB == body;
	}

	public final void integrate(FixedVector invDt, FixedVector dt, FixedVector step){
		Sweep r1 = new Sweep();
		Sweep r2 = new Sweep();
		Sweep vel = new Sweep();
		FixedVector rn1 = new FixedVector();
		FixedVector rn2 = new FixedVector();
		FixedVector kNormal = new FixedVector();
		FixedVector rt1 = new FixedVector();
		FixedVector rt2 = new FixedVector();
		FixedVector kTangent = new FixedVector();
		FixedVector threshold = new FixedVector();
		FixedVector dv = new FixedVector();
		FixedVector d = new FixedVector();
	
		for (int i = 0; i < contactCount; i++) {
			ContactPoint cp = this.contacts[i];
			// Normalizing in place changes the stored normal, which solve later reuses.
			cp.normal.normalizeLocal();
			r1.x.set(cp.position.x);
			r1.y.set(cp.position.y);
			r1.subtract(bodyA.getPosition());
			r2.x.set(cp.position.x);
			r2.y.set(cp.position.y);
			r2.subtract(this.bodyB.getPosition());
	
			// Calculate the mass normal
			rn1.set(r1.dot(cp.normal));
			rn2.set(r2.dot(cp.normal));
			// kNormal is invMassA + invMassB + invInertiaA(r1·r1 − rn1²) + invInertiaB(r2·r2 −
			// rn2²), where r1 and r2 are the contact offsets from each body's position, and
			// massNormal is step divided by it. With invMassA 1, invMassB 0 and both inverse
			// inertias 0, kNormal is 1 and massNormal equals step.
			kNormal.set(bodyA.getInvMass());
			kNormal.addAssign(this.bodyB.getInvMass());
			dv.set(bodyA.getInvInertia());
			d.set(r1.dot(r1));
			d.subtractAssign(rn1.multiply(rn1));
			dv.multiplyAssign(d);
			d.set(this.bodyB.getInvInertia());
			d.multiplyAssign(r2.dot(r2).subtract(rn2.multiply(rn2)));
			dv.addAssign(d);
			kNormal.addAssign(dv);
			cp.massNormal = step.divide(kNormal);
	
			// Calculate the mass tangent
			Sweep tangent = Geometry.cross(cp.normal, FixedVector.ONE);
			rt1.set(r1.dot(tangent));
			rt2.set(r2.dot(tangent));
			kTangent.set(bodyA.getInvMass());
			kTangent.addAssign(this.bodyB.getInvMass());
			dv.set(bodyA.getInvInertia());
			d.set(r1.dot(r1));
			d.subtractAssign(rt1.multiply(rt1));
			dv.multiplyAssign(d);
			d.set(this.bodyB.getInvInertia());
			d.multiplyAssign(r2.dot(r2).subtract(rt2.multiply(rt2)));
			dv.addAssign(d);
			kTangent.addAssign(dv);
			cp.massTangent = step.divide(kTangent);
	
			// Relative velocity along the normal, scaled by the restitution
			vel.x = this.bodyB.getVelocity().x;
			vel.y = this.bodyB.getVelocity().y;
			vel.add(Geometry.cross(r2, this.bodyB.getAngularVelocity()));
			vel.subtract(bodyA.getVelocity());
			vel.subtract(Geometry.cross(r1, bodyA.getAngularVelocity()));
			FixedVector restitution = bodyA.getRestitution().multiply(this.bodyB.getRestitution());
			d.set(cp.normal.dot(vel));
			// Negating the normal velocity turns a negative value into a positive bounce, scaled
			// by the product of the restitutions. Restitutions 0.5 and 0.5 with normal velocity −4
			// give bounce 1. The max with zero below drops the opposite case.
			d.mantissa = -d.mantissa;
			cp.bounce = restitution.multiply(d);
			cp.bounce = FixedVector.max(cp.bounce, FixedVector.ZERO);
	
			// Calculate the separation bias
			dv.set(cp.separation);
			dv.mantissa = -dv.mantissa;
			dv.divideAssign(dt);
			// threshold is −separation/dt. Separation −0.1 with dt 0.1 gives threshold 1, so any
			// bounce of 1 or more leaves bias at zero.
			threshold.set(dv);
			// Position bias applies only when the bounce is below separation/dt; otherwise it
			// stays zero so position correction does not add to a bounce.
			if(!cp.bounce.lessThan(threshold)){
				cp.bias = FixedVector.ZERO;
			} else {
				dv.set(BIAS_FACTOR);
				dv.mantissa = -dv.mantissa;
				dv.multiplyAssign(invDt);
				d.set(cp.separation);
				d.addAssign(ALLOWED_PENETRATION);
				// Only the part of the separation past ALLOWED_PENETRATION counts, because min with
				// zero drops the rest, and it is scaled by -BIAS_FACTOR times invDt.
				cp.bias = dv.multiply(FixedVector.min(FixedVector.ZERO, d));
			}
	
			// apply the accumulated impulses along the normal and the tangent
			cp.normalImpulse = cp.normalImpulse.multiply(step);
			Sweep p = Geometry.scale(cp.normal, cp.normalImpulse);
			p.add(Geometry.scale(tangent, cp.tangentImpulse));
			dv.set(bodyA.getInvMass());
			dv.mantissa = -dv.mantissa;
			bodyA.addVelocity(Geometry.scale(p, dv));
			dv.set(bodyA.getInvInertia());
			dv.mantissa = -dv.mantissa;
			dv.multiplyAssign(Geometry.cross(r1, p));
			bodyA.addAngularVelocity(dv);
			this.bodyB.addVelocity(Geometry.scale(p, this.bodyB.getInvMass()));
			dv.set(this.bodyB.getInvInertia());
			dv.multiplyAssign(Geometry.cross(r2, p));
			this.bodyB.addAngularVelocity(dv);
			// The bias impulse restarts at zero on every integrate, so position correction never
			// carries over between steps.
			cp.biasImpulse = FixedVector.ZERO;
		}
	}

	public final void solve() {
		Body bodyA = this.bodyA;
		Body bodyB = this.bodyB;
		Sweep r1 = new Sweep();
		Sweep r2 = new Sweep();
		Sweep dv = new Sweep();
		FixedVector vn = new FixedVector();
		FixedVector dPn = new FixedVector();
		FixedVector oldPn = new FixedVector();
		FixedVector vnBias = new FixedVector();
		FixedVector dPnBias = new FixedVector();
		FixedVector oldPnBias = new FixedVector();
		FixedVector maxFriction = new FixedVector();
		FixedVector vt = new FixedVector();
		FixedVector dPt = new FixedVector();
		FixedVector oldPt = new FixedVector();
		FixedVector work = new FixedVector();
		FixedVector term = new FixedVector();
	
		for (int i = 0; i < contactCount; i++) {
			ContactPoint cp = this.contacts[i];
			r1.x = cp.position.x;
			r1.y = cp.position.y;
			r1.subtract(bodyA.getPosition());
			r2.x = cp.position.x;
			r2.y = cp.position.y;
			r2.subtract(bodyB.getPosition());
	
			// normal impulse
			dv.x = bodyB.getVelocity().x;
			dv.y = bodyB.getVelocity().y;
			dv.add(Geometry.cross(bodyB.getAngularVelocity(), r2));
			dv.subtract(bodyA.getVelocity());
			dv.subtract(Geometry.cross(bodyA.getAngularVelocity(), r1));
			// vn is the relative velocity along the normal at the contact point, and the increment
			// is massNormal times (bounce − vn).
			vn.set(dv.dot(cp.normal));
			work.set(cp.massNormal);
			term.set(cp.bounce);
			term.subtractAssign(vn);
			work.multiplyAssign(term);
			dPn.set(work);
			oldPn.set(cp.normalImpulse);
			// The running normal impulse is clamped at zero and only its change is applied. An old
			// value of 2 with an increment of −3 becomes 0, so −2 is applied and the contact never
			// pulls the bodies together.
			cp.normalImpulse = FixedVector.max(oldPn.add(dPn), FixedVector.ZERO);
			work.set(cp.normalImpulse);
			work.subtractAssign(oldPn);
			dPn.set(work);
			Sweep p = Geometry.scale(cp.normal, dPn);
			work.set(bodyA.getInvMass());
			work.mantissa = -work.mantissa;
			bodyA.addVelocity(Geometry.scale(p, work));
			work.set(bodyA.getInvInertia());
			work.multiplyAssign(Geometry.cross(r1, p));
			work.mantissa = -work.mantissa;
			bodyA.addAngularVelocity(work);
			bodyB.addVelocity(Geometry.scale(p, bodyB.getInvMass()));
			work.set(bodyB.getInvInertia());
			work.multiplyAssign(Geometry.cross(r2, p));
			bodyB.addAngularVelocity(work);
	
			// bias impulse
			dv.x = bodyB.getBiasVelocity().x;
			dv.y = bodyB.getBiasVelocity().y;
			dv.add(Geometry.cross(bodyB.getBiasAngularVelocity(), r2));
			dv.subtract(bodyA.getBiasVelocity());
			dv.subtract(Geometry.cross(bodyA.getBiasAngularVelocity(), r1));
			vnBias.set(dv.dot(cp.normal));
			work.set(cp.massNormal);
			term.set(cp.bias);
			term.subtractAssign(vnBias);
			work.multiplyAssign(term);
			dPnBias.set(work);
			oldPnBias.set(cp.biasImpulse);
			cp.biasImpulse = FixedVector.max(oldPnBias.add(dPnBias), FixedVector.ZERO);
			work.set(cp.biasImpulse);
			work.subtractAssign(oldPnBias);
			dPnBias.set(work);
			Sweep pb = Geometry.scale(cp.normal, dPnBias);
			work.set(bodyA.getInvMass());
			work.mantissa = -work.mantissa;
			bodyA.addBiasVelocity(Geometry.scale(pb, work));
			work.set(bodyA.getInvInertia());
			work.multiplyAssign(Geometry.cross(r1, pb));
			work.mantissa = -work.mantissa;
			bodyA.addBiasAngularVelocity(work);
			bodyB.addBiasVelocity(Geometry.scale(pb, bodyB.getInvMass()));
			work.set(bodyB.getInvInertia());
			work.multiplyAssign(Geometry.cross(r2, pb));
			bodyB.addBiasAngularVelocity(work);
	
			// friction impulse, clamped to the friction cone
			work.set(friction);
			work.multiplyAssign(cp.normalImpulse);
			maxFriction.set(work);
			dv.x = bodyB.getVelocity().x;
			dv.y = bodyB.getVelocity().y;
			dv.add(Geometry.cross(bodyB.getAngularVelocity(), r2));
			dv.subtract(bodyA.getVelocity());
			dv.subtract(Geometry.cross(bodyA.getAngularVelocity(), r1));
			Sweep tangent = Geometry.cross(cp.normal, FixedVector.ONE);
			vt.set(dv.dot(tangent));
			work.set(cp.massTangent);
			term.set(vt);
			term.mantissa = -term.mantissa;
			work.multiplyAssign(term);
			dPt.set(work);
			oldPt.set(cp.tangentImpulse);
			work.set(oldPt);
			work.addAssign(dPt);
			term.set(maxFriction);
			term.mantissa = -term.mantissa;
			// The running tangent impulse is clamped to ±friction × normalImpulse, and only the
			// change from the old value is applied. Friction 0.5 with normal impulse 4 allows −2
			// to 2.
			cp.tangentImpulse = new FixedVector(Geometry.clamp(work, term, maxFriction));
			work.set(cp.tangentImpulse);
			work.subtractAssign(oldPt);
			dPt.set(work);
			Sweep pt = Geometry.scale(tangent, dPt);
			work.set(bodyA.getInvMass());
			work.mantissa = -work.mantissa;
			bodyA.addVelocity(Geometry.scale(pt, work));
			work.set(bodyA.getInvInertia());
			work.mantissa = -work.mantissa;
			work.multiplyAssign(Geometry.cross(r1, pt));
			bodyA.addAngularVelocity(work);
			bodyB.addVelocity(Geometry.scale(pt, bodyB.getInvMass()));
			work.set(bodyB.getInvInertia());
			work.multiplyAssign(Geometry.cross(r2, pt));
			bodyB.addAngularVelocity(bodyB.getInvInertia().multiply(Geometry.cross(r2, pt)));
		}
		Collision.releaseSweep(r1);
		Collision.releaseSweep(r2);
		Collision.releaseSweep(dv);
	}

	@Override
	public final int hashCode(){
		// The sum is the same for either body order.
		return bodyA.hashCode() + bodyB.hashCode();
	}
	
	@Override
	public final boolean equals(Object other){
		boolean ret = true;
		if(other == null || !other.getClass().equals(getClass())){
			ret = false;
		} else {
			ContactPair cp = ((ContactPair)other);
			// Compares bodies in their stored order, which the constructor and setBodies keep
			// consistent; both pairs need non-null bodies.
			if(!cp.bodyA.equals(bodyA) || !cp.bodyB.equals(bodyB)) ret = false;
		}
		return ret;
	}
}
