/*
 * Recycles Sweep vectors and ContactPair objects from fixed pools so they need not be allocated on
 * every request. initPools must run before any other method, because each one reads the pools or
 * their list ends. Obtaining an entry takes the free entry at the tail end, moves it to the head
 * and flags it 1; releasing an entry moves it to the tail end and flags it -1. When the tail entry
 * is not free, a new object outside the pool is returned instead.
 */
package main;

import unnamed.Body;
import unnamed.ContactPair;
import unnamed.Pair;
import unnamed.Sweep;

/**
 * Pools of 2000 vectors and 40 contact pairs, each a doubly linked list. Entries in use (flag 1) gather
 * at the head end and free entries (flag -1) at the tail end.
 */
public final class Collision {
    private static Sweep[] vectorPool = null;
    private static Sweep vectorHead = null;
    private static Sweep vectorTail = null;
    private static ContactPair[] contactPool = null;
    private static ContactPair contactHead = null;
    private static ContactPair contactTail = null;

    // Preallocated pools chained into lists; a flag of -1 marks a free entry.
    public static final void initPools() {
        int i = 0;
        vectorPool = new Sweep[2000];
        for (i = 0; i < 2000; i++) {
            vectorPool[i] = new Sweep();
            vectorPool[i].flag = -1;
        }
        // The vector links run opposite to the contact links: here prev points to the next higher
        // index and next to the lower one.
        vectorPool[0].prev = vectorPool[1];
        for (i = 1; i < 1999; i++) {
            vectorPool[i].next = vectorPool[i - 1];
            vectorPool[i].prev = vectorPool[i + 1];
        }
        vectorPool[1999].next = vectorPool[1998];
        vectorHead = vectorPool[0];
        vectorTail = vectorPool[1999];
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
        contactHead = contactPool[0];
        contactTail = contactPool[39];
    }

    /**
     * Example on fresh pools: entry 39 receives the bodies, is linked in front of entry 0 and
     * becomes the head, and entry 38 becomes the tail. If the tail is free but either body is
     * null, this returns null and leaves the list unchanged.
     */
    public static final ContactPair createPair(Body a, Body b) {
        if (contactTail.flag == -1) {
            if (a != null && b != null) {
                contactTail.setBodies(a, b);
            } else {
                return null;
            }
            contactTail.next = contactHead;
            contactHead.prev = contactTail;
            contactTail = contactTail.prev;
            contactTail.next = null;
            contactHead = contactHead.prev;
            contactHead.prev = null;
            contactHead.flag = 1;
            return contactHead;
        }
        return new ContactPair(a, b);
    }

    /**
     * A head entry is moved past the tail, and a tail entry is already at the free end, so it only
     * needs its flag. A middle entry is unlinked, with its neighbours joined, and appended at the
     * tail. An entry linked on neither side is not in the list, so it is left alone.
     */
    public static final void releasePair(ContactPair c) {
        if (c == null)
            return;
        if (c == contactHead) {
            contactTail.next = contactHead;
            contactHead.prev = contactTail;
            contactHead = contactHead.next;
            contactHead.prev = null;
            contactTail = contactTail.next;
            contactTail.next = null;
            contactTail.flag = -1;
        } else if (c == contactTail) {
            contactTail.flag = -1;
        } else {
            if (c.prev == null && c.next == null)
                return;
            c.flag = -1;
            c.prev.next = c.next;
            c.next.prev = c.prev;
            c.prev = contactTail;
            contactTail.next = c;
            contactTail = contactTail.next;
            contactTail.next = null;
        }
    }

    /**
     * Takes the free tail vector exactly as createPair takes a contact, moving along the mirrored
     * links. A null source gives FixedVector.ZERO for both coordinates.
     */
    public static final Sweep createSweep(Pair source) {
        if (vectorTail.flag == -1) {
            vectorTail.prev = vectorHead;
            vectorHead.next = vectorTail;
            vectorTail = vectorTail.next;
            vectorTail.prev = null;
            vectorHead = vectorHead.next;
            vectorHead.next = null;
            vectorHead.flag = 1;
            if (source != null) {
                // Shares the x and y references of source.
                vectorHead.x = source.x;
                vectorHead.y = source.y;
            } else {
                vectorHead.x = FixedVector.ZERO;
                vectorHead.y = FixedVector.ZERO;
            }
            return vectorHead;
        }
        if (source == null) {
            return new Sweep();
        }
        return new Sweep(source);
    }

    /**
     * Works like createSweep, but the pooled vector takes the two coordinate references exactly as
     * passed.
     */
    public static final Sweep newVector(FixedVector a, FixedVector b) {
        if (vectorTail.flag == -1) {
            vectorTail.prev = vectorHead;
            vectorHead.next = vectorTail;
            vectorTail = vectorTail.next;
            vectorTail.prev = null;
            vectorHead = vectorHead.next;
            vectorHead.next = null;
            vectorHead.flag = 1;
            vectorHead.x = a;
            vectorHead.y = b;
            return vectorHead;
        }
        return new Sweep(a, b);
    }

    /**
     * For a middle vector, its two neighbours are joined before it moves to the tail, so the rest
     * of the list keeps its order.
     */
    public static final void releaseSweep(Sweep m) {
        if (m == null)
            return;
        // Same moves as releasePair, with prev and next swapped to match this list's direction.
        if (m == vectorHead) {
            vectorTail.prev = vectorHead;
            vectorHead.next = vectorTail;
            vectorHead = vectorHead.prev;
            vectorHead.next = null;
            vectorTail = vectorTail.prev;
            vectorTail.prev = null;
            vectorTail.flag = -1;
        } else if (m == vectorTail) {
            vectorTail.flag = -1;
        } else {
            if (m.next == null && m.prev == null)
                return;
            m.flag = -1;
            m.next.prev = m.prev;
            m.prev.next = m.next;
            m.next = vectorTail;
            vectorTail.prev = m;
            vectorTail = vectorTail.prev;
            vectorTail.prev = null;
        }
    }

    /**
     * Only the flags change and the links stay as they are; createPair keeps taking entries from
     * the tail, and after this each one is free.
     */
    public static final void resetContacts() {
        for (int i = 0; i < 40; i++) {
            contactPool[i].flag = -1;
        }
    }

    /**
     * As with contacts, only the flags are reset, so every pooled vector becomes obtainable again.
     */
    public static final void recycle() {
        int i = 0;
        for (i = 0; i < 2000; i++) {
            vectorPool[i].flag = -1;
        }
    }
}
