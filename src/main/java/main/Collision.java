package main;

import unnamed.Body;
import unnamed.ContactPair;
import unnamed.Pair;
import unnamed.Sweep;

/**
 * Pools of 2000 bodies and 40 contacts, each a doubly linked list. Entries in use (flag 1) gather
 * at the head end and free entries (flag -1) at the tail end.
 */
public final class Collision {
    private static Sweep[] bodyPool = null;
    private static Sweep freeBodyHead = null;
    private static Sweep freeBodyTail = null;
    private static ContactPair[] contactPool = null;
    private static ContactPair freeContactHead = null;
    private static ContactPair freeContactTail = null;

    // Preallocated pools chained into lists; a flag of -1 marks a free entry.
    public static final void initPools() {
        int i = 0;
        bodyPool = new Sweep[2000];
        for (i = 0; i < 2000; i++) {
            bodyPool[i] = new Sweep();
            bodyPool[i].flag = -1;
        }
        // The body links run opposite to the contact links: here prev points to the next higher
        // index and next to the lower one.
        bodyPool[0].prev = bodyPool[1];
        for (i = 1; i < 1999; i++) {
            bodyPool[i].next = bodyPool[i - 1];
            bodyPool[i].prev = bodyPool[i + 1];
        }
        bodyPool[1999].next = bodyPool[1998];
        freeBodyHead = bodyPool[0];
        freeBodyTail = bodyPool[1999];
        contactPool = new ContactPair[40];
        for (i = 0; i < 40; i++) {
            contactPool[i] = new ContactPair(null, null);
            contactPool[i].flag = -1;
        }
        contactPool[0].next = contactPool[1];
        for (i = 1; i < 39; i++) {
            contactPool[i].prev = contactPool[i - 1];
            contactPool[i].next = contactPool[i + 1];
        }
        contactPool[39].prev = contactPool[38];
        freeContactHead = contactPool[0];
        freeContactTail = contactPool[39];
    }

    public static final ContactPair createPair(Body a, Body b) {
        // A free tail means the pool has room, so the tail entry is unlinked, moved to the head
        // and marked in use. When the pool is exhausted, a plain object outside the lists is
        // returned.
        if (freeContactTail.flag == -1) {
            if (a != null && b != null) {
                freeContactTail.setBodies(a, b);
            } else {
                return null;
            }
            freeContactTail.next = freeContactHead;
            freeContactHead.prev = freeContactTail;
            freeContactTail = freeContactTail.prev;
            freeContactTail.next = null;
            freeContactHead = freeContactHead.prev;
            freeContactHead.prev = null;
            freeContactHead.flag = 1;
            return freeContactHead;
        }
        return new ContactPair(a, b);
    }

    public static final void releasePair(ContactPair c) {
        if (c == null)
            return;
        // Releasing the head moves it to the tail end and marks it free.
        if (c == freeContactHead) {
            freeContactTail.next = freeContactHead;
            freeContactHead.prev = freeContactTail;
            freeContactHead = freeContactHead.next;
            freeContactHead.prev = null;
            freeContactTail = freeContactTail.next;
            freeContactTail.next = null;
            freeContactTail.flag = -1;
        } else if (c == freeContactTail) {
            freeContactTail.flag = -1;
        } else {
            // Objects made outside the pool have no links and are ignored.
            if (c.prev == null && c.next == null)
                return;
            c.flag = -1;
            c.prev.next = c.next;
            c.next.prev = c.prev;
            c.prev = freeContactTail;
            freeContactTail.next = c;
            freeContactTail = freeContactTail.next;
            freeContactTail.next = null;
        }
    }

    public static final Sweep createSweep(Pair s1) {
        if (freeBodyTail.flag == -1) {
            freeBodyTail.prev = freeBodyHead;
            freeBodyHead.next = freeBodyTail;
            freeBodyTail = freeBodyTail.next;
            freeBodyTail.prev = null;
            freeBodyHead = freeBodyHead.next;
            freeBodyHead.next = null;
            freeBodyHead.flag = 1;
            if (s1 != null) {
                // Shares the x and y references of s1. s1 must be a Sweep, since it is cast.
                freeBodyHead.x = ((Sweep) s1).x;
                freeBodyHead.y = ((Sweep) s1).y;
            } else {
                freeBodyHead.x = FixedVector.ZERO;
                freeBodyHead.y = FixedVector.ZERO;
            }
            return freeBodyHead;
        }
        if (s1 == null) {
            return new Sweep();
        }
        return new Sweep(s1);
    }

    public static final Sweep newVector(FixedVector a, FixedVector b) {
        if (freeBodyTail.flag == -1) {
            freeBodyTail.prev = freeBodyHead;
            freeBodyHead.next = freeBodyTail;
            freeBodyTail = freeBodyTail.next;
            freeBodyTail.prev = null;
            freeBodyHead = freeBodyHead.next;
            freeBodyHead.next = null;
            freeBodyHead.flag = 1;
            freeBodyHead.x = a;
            freeBodyHead.y = b;
            return freeBodyHead;
        }
        return new Sweep(a, b);
    }

    public static final void releaseSweep(Sweep m) {
        if (m == null)
            return;
        // Same moves as releasePair, with prev and next swapped to match this list's direction.
        if (m == freeBodyHead) {
            freeBodyTail.prev = freeBodyHead;
            freeBodyHead.next = freeBodyTail;
            freeBodyHead = freeBodyHead.prev;
            freeBodyHead.next = null;
            freeBodyTail = freeBodyTail.prev;
            freeBodyTail.prev = null;
            freeBodyTail.flag = -1;
        } else if (m == freeBodyTail) {
            freeBodyTail.flag = -1;
        } else {
            if (m.next == null && m.prev == null)
                return;
            m.flag = -1;
            m.next.prev = m.prev;
            m.prev.next = m.next;
            m.next = freeBodyTail;
            freeBodyTail.prev = m;
            freeBodyTail = freeBodyTail.prev;
            freeBodyTail.prev = null;
        }
    }

    /**
     * Only the flags are reset and the links keep their order, so every pooled contact can be
     * handed out again. References still held elsewhere must be dropped first.
     */
    public static final void resetContacts() {
        for (int i = 0; i < 40; i++) {
            contactPool[i].flag = -1;
        }
    }

    /**
     * As with contacts, only the flags are reset, so every pooled body becomes obtainable again.
     */
    public static final void recycle() {
        int i = 0;
        for (i = 0; i < 2000; i++) {
            bodyPool[i].flag = -1;
        }
    }
}
