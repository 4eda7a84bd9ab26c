package com.zalviren.shaded.cover.ris.runtime.shadow;

import com.zalviren.shaded.cover.ris.runtime.e.m;

import java.util.Iterator;

/**
 * A "shadow" object records invocations associated with a receiver, which is
 * identified by its identity hash code.
 */
public final class Shadow {

  /**
   * An empty shadow, used as a sentinel value.
   */
  public static final Shadow DUMMY = new Shadow(Shadow.class);

  /**
   * To respect memory limits, shadow values will never exceed a certain
   * fixed size. This value is used as a cap on the number of stored
   * invocations.
   */
  private static final int MAX_INVOCATIONS = 256;

  /**
   * Object ID of the receiver
   */
  public final int oid;

  /**
   * Linked list storing the shadow value. Points to the head element, which
   * is the most recent invocation, so forward iteration is rearward in time.
   */
  private Invocation invocationsHead;
  /** Number of elements in {@link #invocationsHead} */
  private int invocationsSize;

  /**
   * Linked list storing the invocations that return {@code this}.
   */
  private Invocation returnThisHead;
  /** Number of elements in {@link #returnThisHead} */
  private int returnThisSize;

  /**
   * Constructs a shadow tracking a receiver by OID.
   * @param receiver
   *          is an Object instance
   */
  public Shadow(final Object receiver) {
    // An identity hash code is not unique, so two live receivers can share an oid. No reference to
    // the receiver is kept. DUMMY's oid is the identity hash of Shadow.class.
    this.oid = System.identityHashCode(receiver);
  }

  /**
   * Accumulates method invocation, subject to the memory limits of the
   * shadow. Once the cap is reached, further items are dropped.
   * @param invocation
   *          is the data object to add
   */
  public final void add(final Invocation invocation) {
    // memory safety condition
    if (invocationsSize >= MAX_INVOCATIONS) {
      // Late calls are dropped silently. Once 256 are stored, the list keeps the oldest 256 and
      // loses newer ones.
      return;
    }

    // This overwrites invocation.next, so an Invocation can sit in only one shadow's invocations
    // list. Separate next and nextReturn links let it sit in both lists of one shadow.
    invocation.next = invocationsHead ;
    invocationsHead = invocation;
    invocationsSize++;
  }

  /**
   * Accumulates method invocation that returns {@code this}, subject to the
   * memory limits of the shadow. Once the cap is reached, further items are
   * dropped.
   * @param invocation
   *          is the data object to add
   */
  public final void addReturn(final Invocation invocation) {
    // memory safety condition
    if (returnThisSize >= MAX_INVOCATIONS) {
      return;
    }

    // This overwrites invocation.nextReturn, so the same one-list-per-link rule as add() applies.
    invocation.nextReturn = returnThisHead;
    returnThisHead = invocation;
    returnThisSize++;
  }

  /**
   * Empties the invocation data
   */
  public final void chop() {
    invocationsHead = null;
    invocationsSize = 0;
  }

  /**
   * Empties the return-via data
   */
  public final void chopReturn() {
    returnThisHead = null;
    returnThisSize = 0;
  }

  /**
   * Returns an iterable over the list of stored invocations, in forward order.
   * Note that this iterator is going backward through time.
   * @return iterable facade
   */
  public final Iterable<Invocation> invocations() {
    return new Iterable<Invocation>() {
      @Override
      public final Iterator<Invocation> iterator() {
        // The head is read when iterator() is called, so each loop starts from the newest
        // invocation at that moment.
        return new a_2(invocationsHead);
      }
    };
  }

  /**
   * Returns an iterable over the stored invocations returning {@code this},
   * in forward order. Note that this iterator is going backward through time.
   * @return iterable facade
   */
  public final Iterable<Invocation> invocationsReturning() {
    return new Iterable<Invocation>() {
      @Override
      public final Iterator<Invocation> iterator() {
        return new b(returnThisHead);
      }
    };
  }

  /**
   * @return number of stored invocations
   */
  public final int size() {
    // This never exceeds MAX_INVOCATIONS. It stays at 256 once the cap is reached, until chop().
    return invocationsSize;
  }

  /**
   * @return size of the backing list for {@link #invocationsReturning()}
   */
  public final int sizeReturning() {
    return returnThisSize;
  }

  @Override
  public final String toString() {
    m buf =
        new m(1 << 10);

    buf.a("== begin shadow ==");
    buf.a("\nOID: x");
    // Example: oid 255 prints "OID: xff". A negative oid prints as eight hex digits, for example
    // -1 gives "ffffffff".
    buf.a(Integer.toHexString(this.oid));

    // stage 1: method invocations that hit on this object
    buf.a("\nInstance methods: ");
    buf.a(size());
    // stage 2: append each invocation
    for (Invocation invoke : invocations()) {
      buf.a("\n  ");
      buf.a(invoke);
    }

    // stage 3: methods that return this
    buf.a("\nInvocations returning: ");
    buf.a(sizeReturning());
    for (Invocation invoke : invocationsReturning()) {
      buf.a("\n  ");
      buf.a(invoke);
    }

    buf.a("\n== end shadow ==");
    return buf.toString();
  }
}
