package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A process-wide singleton registry of library versions.
 */
public class GlobalLibraryVersionRegistrar {
  private static volatile GlobalLibraryVersionRegistrar INSTANCE;

  /**
   * Reads go through this set's own monitor.
   */
  private final Set<LibraryVersion> libraryVersions = new HashSet<>();

  /**
   * Package-private: outside the package getInstance is the only way to get one.
   */
  GlobalLibraryVersionRegistrar() {}

  /** Returns a singleton instance of this class. */
  public static GlobalLibraryVersionRegistrar getInstance() {
    // Double-checked locking; the field is volatile so a thread never sees a partly built
    // instance.
    GlobalLibraryVersionRegistrar result = INSTANCE;
    if (result == null) {
      synchronized (GlobalLibraryVersionRegistrar.class) {
        result = INSTANCE;
        if (result == null) {
          result = new GlobalLibraryVersionRegistrar();
          INSTANCE = result;
        }
      }
    }
    // Returning the local saves a second volatile read.
    return result;
  }

  /** @return an unmodifiable view of the registered libraries. */
  Set<LibraryVersion> getRegisteredVersions() {
    // The view is live, so later changes to the set show through it after this lock is released.
    synchronized (libraryVersions) {
      return Collections.unmodifiableSet(libraryVersions);
    }
  }
}
