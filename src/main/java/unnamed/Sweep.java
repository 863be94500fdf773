/*
 * Two-dimensional vector of FixedVector components used throughout the collision code, with prev,
 * next and flag for linking it into lists. add, subtract, scale and normalize assign freshly
 * computed components to x and y. addLocal and normalizeLocal instead update the existing
 * component objects, so any other holder of those same objects, such as a Pair passed to setFrom,
 * sees the change.
 */
package unnamed;

import main.FixedVector;

public final class Sweep extends Pair {
    public Sweep next = null;
    public Sweep prev = null;
    public byte flag = -1;

    static {
        new Sweep(FixedVector.ZERO, FixedVector.ZERO);
    }

    public Sweep(){
        this.x = new FixedVector();
        this.y = new FixedVector();
    }

    public Sweep(Pair p){
        this(p.x,p.y);
    }

    /**
     * Builds new FixedVector objects from x and y, so this Sweep does not hold the argument
     * objects themselves.
     */
    public Sweep(FixedVector x, FixedVector y){
        this.x = new FixedVector(x);
        this.y = new FixedVector(y);
    }

    /**
     * Shares p's component objects rather than building new ones, so a later addLocal or
     * normalizeLocal also changes p.
     */
    public final void setFrom(Pair p){
        this.x = p.x;
        this.y = p.y;
    }

    public final FixedVector dot(Pair p){
        FixedVector v1 = new FixedVector(this.x), v2 = new FixedVector(this.y);
        v1.multiplyAssign(p.x);
        v2.multiplyAssign(p.y);
        v1.addAssign(v2);
        return v1;
    }

    public final void add(Pair p){
        this.x = this.x.add(p.x);
        this.y = this.y.add(p.y);
    }

    public final void addLocal(Pair p){
        this.x.addAssign(p.x);
        this.y.addAssign(p.y);
    }

    public final void subtract(Pair p){
        this.x = this.x.subtract(p.x);
        this.y = this.y.subtract(p.y);
    }

    public final void scale(FixedVector s){
        this.x = this.x.multiply(s);
        this.y = this.y.multiply(s);
    }

    public final void normalize(){
        FixedVector l = FixedVector.sqrt(this.lengthSquared());
        // A zero-length vector is left unchanged rather than dividing by zero.
        if(l.isZero()) return;
        FixedVector normal = FixedVector.ONE.divide(l);
        this.x = this.x.multiply(normal);
        this.y = this.y.multiply(normal);
    }

    public final void normalizeLocal(){
        FixedVector l = FixedVector.sqrt(this.lengthSquared());
        if(l.isZero()) return;
        FixedVector normal = FixedVector.ONE.divide(l);
        this.x.multiplyAssign(normal);
        this.y.multiplyAssign(normal);
    }

    public final FixedVector lengthSquared(){
        FixedVector v1 = new FixedVector(this.x), v2 = new FixedVector(this.y);
        v1.multiplyAssign(this.x);
        v2.multiplyAssign(this.y);
        v1.addAssign(v2);
        return v1;
    }

    public final FixedVector length(){
        return FixedVector.sqrt(this.lengthSquared());
    }

    // writes the projection of this onto t into out
    public final void project(Pair t, Sweep out){
        // This equals the projection only when t has unit length; otherwise the result is also
        // scaled by t's squared length.
        FixedVector d = t.dot(this);
        out.x = d.multiply(t.x);
        out.y = d.multiply(t.y);
    }

    public final FixedVector distance(Pair p){
        return FixedVector.sqrt(this.distanceSquared(p));
    }

    /**
     * Computes (p − this)·(p − this) without a square root; distance takes the root on top of
     * this.
     */
    public final FixedVector distanceSquared(Pair p){
        FixedVector v1 = new FixedVector(p.x), v2 = new FixedVector(p.y);
        v1.subtractAssign(this.x);
        v2.subtractAssign(this.y);
        v1.multiplyAssign(v1);
        v2.multiplyAssign(v2);
        v1.addAssign(v2);
        return v1;
    }

    public final boolean isClose(Pair input){
        // Both coordinates must pass FixedVector.isNear; one close coordinate is not enough.
        if(input.x.isNear(this.x) && input.y.isNear(this.y)){
            return true;
        }
        return false;
    }

}
