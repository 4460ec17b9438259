package com.google.firebase.d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A process-wide singleton registry of library versions.
 */
public class d {
  private static volatile d b;

  private final Set<e> a = new HashSet<>();

  d() {}

  /** Returns a singleton instance of this class. */
  public static d b() {
    // Double-checked locking; the field is volatile so a thread never sees a partly built
    // instance.
    d result = b;
    if (result == null) {
      synchronized (d.class) {
        result = b;
        if (result == null) {
          result = new d();
          b = result;
        }
      }
    }
    return result;
  }

  /** @return an unmodifiable view of the registered libraries. */
  Set<e> a() {
    // The view is live, so later changes to the set show through it after this lock is released.
    synchronized (a) {
      return Collections.unmodifiableSet(a);
    }
  }
}
