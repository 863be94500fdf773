/*
 * Joins two bodies at one world point. It stores that point in each body's local frame and pushes
 * the bodies' velocities toward agreement there. The constructor converts the anchor once.
 * computeEffectiveMass then fills rA, rB, bias and effectiveMass, which solveVelocity only reads.
 * The two methods share accumulated across calls: one reapplies the summed impulse and the other
 * adds to it. Impulses go to bodyA with a minus sign and to bodyB with a plus sign, and fixed
 * bodies are skipped.
 */
package unnamed;

import main.Collision;
import main.FixedVector;

public final class Joint {
	/**
	 * Shared by all joints and incremented on each construction, so ids start at 0 and follow
	 * creation order; hashCode and equals rely on it.
	 */
	private static int idCounter = 0;
	
	private Body bodyA, bodyB;
	private Mat2 effectiveMass =
		new Mat2();
	/**
	 * localAnchorA and localAnchorB stay in body-local form from construction. rA and rB are those
	 * anchors rotated to the current angles and refreshed by computeEffectiveMass. bias holds the
	 * position correction and accumulated holds the summed impulse.
	 */
	private Sweep localAnchorA = new Sweep(),
		localAnchorB = new Sweep(),
		rA = new Sweep(),
		rB = new Sweep(),
		bias = new Sweep(),
		accumulated = new Sweep();
	private FixedVector stepValue = new FixedVector();
	private int id = idCounter++;
	
	public Joint( Body bodyA, Body bodyB, Sweep anchor ) {
		//@formatter:off
		this.bodyA = bodyA;
		this.bodyB = bodyB;
		
		// The transposes are applied to world offsets, which expresses the anchor relative to each
		// body's orientation at construction.
		Mat2 ra =
			new Mat2( this.bodyA.getAngle() ),
			
			rb =
			new Mat2( this.bodyB.getAngle() ),
			
			raInv = ra.transpose(),
			rbInv = rb.transpose();
			
		// Offsets come from pooled sweeps and are released at the end of the constructor. The
		// transformed results are copied into the anchor fields rather than stored.
		Sweep offsetA = Collision.createSweep( anchor );
		
		offsetA.subtract( this.bodyA.getPosition() );
		
		Sweep anchorDeltaA = Geometry.transform(
			//@formatter:on
			raInv,
			offsetA
			);
		
		this.localAnchorA.x = anchorDeltaA.x;
		this.localAnchorA.y = anchorDeltaA.y;
		
		Sweep offsetB = Collision.createSweep( anchor );
		
		offsetB.subtract( this.bodyB.getPosition() );
		
		Sweep anchorDeltaB = Geometry.transform(
			rbInv,
			offsetB
			);
		
		this.localAnchorB.x = anchorDeltaB.x;
		this.localAnchorB.y = anchorDeltaB.y;
		
		// The summed impulse starts at zero, so the first computeEffectiveMass call makes no
		// warm-start velocity change.
		accumulated.x = FixedVector.ZERO;
		accumulated.y = FixedVector.ZERO;
		
		stepValue.exponent = 0;
		stepValue.mantissa = 1;
		
		Collision.releaseSweep( offsetA );
		Collision.releaseSweep( offsetB );
	}
	
	public final Pair getLocalAnchorA() {
		return localAnchorA;
	}
	
	public final Pair getLocalAnchorB() {
		return localAnchorB;
	}
	
	public final Body getBodyA() {
		return bodyA;
	}
	
	public final Body getBodyB() {
		return bodyB;
	}
	
	/**
	 * Builds the rotated anchor arms, the combined 2x2 matrix and its inverse, then applies the
	 * accumulated impulse to both bodies. Must run before solveVelocity, which reads rA, rB,
	 * bias and effectiveMass.
	 */
	public final void computeEffectiveMass( FixedVector step ) {
		
		//@formatter:off
		
		Mat2 ra = new Mat2( bodyA.getAngle() ),
			rb = new Mat2( bodyB.getAngle() );
		
		// Rotating the stored local anchors by the current angles gives the world-space arms from
		// each body's position to the joint point.
		Sweep stepRA = Geometry.transform( ra, localAnchorA );
		
		rA.x = stepRA.x;
		rA.y = stepRA.y;
		
		Sweep stepRB = Geometry.transform( rb, this.localAnchorB );
		
		rB.x = stepRB.x;
		rB.y = stepRB.y;
		
		Mat2	k1 = new Mat2(),
				k2 = new Mat2(),
				k3 = new Mat2();
				
		// k1 is the linear part: the sum of both inverse masses on the diagonal and zero off it.
		// For example, inverse masses 0.5 and 0 put 0.5 on both diagonal entries.
		k1.col1.x = bodyA.getInvMass().add( bodyB.getInvMass() );
		k1.col2.x = FixedVector.ZERO;
		k1.col1.y = FixedVector.ZERO;
		k1.col2.y = bodyA.getInvMass().add( bodyB.getInvMass() );
		
		// k2 and k3 are the rotational parts, each invInertia times [ry*ry, -rx*ry; -rx*ry,
		// rx*rx]. With invInertia 2 and arm (1, 0), k2 has only col2.y = 2, because every term
		// with ry is zero.
		k2.col1.x =
			bodyA.getInvInertia().multiply(
				rA.y ).multiply( rA.y );
			
		k2.col2.x =
			bodyA.getInvInertia().multiply(
				rA.x ).multiply( rA.y ).negate();
			
		k2.col1.y =
			bodyA.getInvInertia().multiply(
				rA.x ).multiply( rA.y ).negate();
			
		k2.col2.y =
			bodyA.getInvInertia().multiply(
				rA.x ).multiply( rA.x );
			
		k3.col1.x =
			bodyB.getInvInertia().multiply(
				rB.y ).multiply( rB.y );
			
		k3.col2.x =
			bodyB.getInvInertia().multiply(
				rB.x ).multiply( rB.y ).negate();
			
		k3.col1.y =
			bodyB.getInvInertia().multiply(
				rB.x ).multiply( rB.y ).negate();
			
		k3.col2.y =
			bodyB.getInvInertia().multiply( rB.x )
			.multiply( rB.x );
			
		Mat2	result =
			Geometry.add(
				Geometry.add( k1,
					k2
					),
				k3
				),
				
			matrix = result;
		
		FixedVector	m00 = matrix.col1.x, m01 = matrix.col2.x,
					m10 = matrix.col1.y, m11 = matrix.col2.y;
		
		//@formatter:on
		// invert the combined 2x2 mass matrix
		Mat2 inv = new Mat2();
		
		// The determinant = m00*m11 - m01*m10. For example, with 2, 1, 1, 3 it gives 6 - 1 = 5.
		FixedVector a = new FixedVector(m00), b = new FixedVector(
			m01 );
		
		a.multiplyAssign( m11 );
		b.multiplyAssign( m10 );
		a.subtractAssign( b );
		
		FixedVector det =
			new FixedVector( a );
		
		// A zero determinant has no inverse. The call throws before effectiveMass or any body
		// velocity is changed.
		if ( det.equalsValue( FixedVector.ZERO ) ) {
			throw new RuntimeException(
				"Matrix2f: invert() - determinate is zero!" );
		} else {
			
			// a is reset to the same fields stepValue gets in the constructor and then divided by
			// det. The result and its sign-flipped copy b scale the swapped diagonal and the
			// off-diagonal entries.
			a.exponent = 0;
			a.mantissa = 1;
			a.divideAssign( det );
			
			b.set( a );
			b.mantissa = -b.mantissa;
			
			inv.col1.x = a.multiply( m11 );
			inv.col2.x = b.multiply( m01 );
			inv.col1.y = b.multiply( m10 );
			inv.col2.y = a.multiply( m00 );
			
		}
		
		effectiveMass = inv;
		Sweep	anchorA = Collision.createSweep( bodyA
				.getPosition() );
		
		anchorA.add( rA );
		
		Sweep anchorB = Collision.createSweep( bodyB
				.getPosition() );
		
		anchorB.add( rB );
		
		// separation is the world gap from bodyA's anchor point to bodyB's, and it is zero when
		// both points coincide.
		Sweep separation = Collision.createSweep( anchorB );
		
		separation.subtract( anchorA );
		
		bias.x = separation.x;
		bias.y = separation.y;
		// The gap is scaled by NEG_TENTH and by step, and solveVelocity adds the result to the
		// velocity it targets.
		bias.scale( FixedVector.NEG_TENTH );
		bias.scale( step );
		// stepValue is set only in the constructor. The scaled total is then applied as a warm
		// start, with the same signs solveVelocity uses.
		accumulated.scale( stepValue );
		
		if ( !bodyA.isFixed() ) {
			Sweep delta = Collision.createSweep(
				accumulated );
				
			delta.scale( bodyA.getInvMass().negate() );
			bodyA.addVelocity( delta );
			
			bodyA.addAngularVelocity( bodyA.getInvInertia()
				.multiply(
					Geometry.cross( rA, accumulated ) )
				.negate() );
				
			Collision.releaseSweep( delta );
		}
		
		if ( !bodyB.isFixed() ) {
			Sweep delta = Collision.createSweep(
				accumulated );
				
			delta.scale( bodyB.getInvMass() );
			bodyB.addVelocity( delta );
			
			bodyB.addAngularVelocity( bodyB.getInvInertia()
				.multiply(
					Geometry.cross( rB, accumulated ) ) );
					
			Collision.releaseSweep( delta );
		}
		
		Collision.releaseSweep( anchorA );
		Collision.releaseSweep( anchorB );
		Collision.releaseSweep( separation );
		
	}
	
	/**
	 * Takes the velocity of bodyB's anchor point minus bodyA's, each found as linear velocity plus
	 * angular velocity crossed with its arm.
	 */
	public final void solveVelocity() {
		Sweep	relative = Collision.createSweep( bodyB
				.getVelocity() );
		
		relative.add( Geometry.cross(
			bodyB.getAngularVelocity(), rB ) );
			
		relative.subtract( bodyA.getVelocity() );
		relative.subtract(
			Geometry.cross( bodyA.getAngularVelocity(), rA ) );
			
		// Negating the relative velocity and adding bias gives the target that effectiveMass turns
		// into an impulse. For example, relative (0, 2) with zero bias becomes (0, -2).
		relative.scale( FixedVector.MINUS_ONE );
		relative.add( bias );
		
		// A zero target leaves both bodies and accumulated unchanged.
		if ( relative.lengthSquared().isZero() ) {
			return;
		} else {
			// Only this result is applied to the bodies and added to accumulated.
			Sweep impulse =
				Geometry.transform( effectiveMass, relative );
			
			// A fixed body is skipped here, but the full impulse is still added to accumulated
			// below.
			if ( !bodyA.isFixed() ) {
				Sweep delta =
					Collision.createSweep( impulse );
					
				delta.scale( bodyA.getInvMass()
					.negate() );
					
				bodyA.addVelocity( delta );
				
				bodyA.addAngularVelocity(
					bodyA.getInvInertia().negate()
						.multiply(
							Geometry.cross(
								rA, impulse ) ) );
								
				Collision.releaseSweep( delta );
			}
			
			if ( !bodyB.isFixed() ) {
				Sweep delta =
					Collision.createSweep( impulse );
					
				delta.scale( bodyB.getInvMass() );
				bodyB.addVelocity( delta );
				
				bodyB.addAngularVelocity(
					bodyB.getInvInertia().multiply(
						Geometry.cross( rB, impulse ) ) );
						
				Collision.releaseSweep( delta );
			}
			// The total carries over to the next computeEffectiveMass call.
			accumulated.add( impulse );
		}
	}
	
	/**
	 * Hash and equality use only the id, so two joints between the same bodies are still distinct.
	 */
	@Override
	public final int hashCode() {
		return id;
	}
	
	@Override
	public final boolean equals( Object o ) {
		// The exact class must match; no subclass can occur because Joint is final.
		if ( o != null && o.getClass() == getClass() ) {
			if ( ( (Joint)o ).id == id ) {
				return true;
			}
		}
		return false;
	}
}
