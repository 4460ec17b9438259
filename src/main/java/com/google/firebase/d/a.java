package com.google.firebase.d;

import javax.annotation.Nonnull;

/**
 * A library name paired with its version.
 */
final class a extends e {
  private final String a;
  private final String b;

  /**
   * Both arguments are null-checked up front, so a() and b() never return null and equals/hashCode
   * can dereference the fields freely.
   */
  a(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.a = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.b = version;
  }

  @Override
  @Nonnull
  public String a() {
    return a;
  }

  @Override
  @Nonnull
  public String b() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any e, not just this class, through the accessors, so another e with the
    // same name and version is equal.
    if (o instanceof e) {
      e that = (e) o;
      return this.a.equals(that.a())
          && this.b.equals(that.b());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    // Multiply-then-xor per field keeps the result order-sensitive: swapping name and version
    // gives a different hash.
    hash *= 1000003;
    hash ^= a.hashCode();
    hash *= 1000003;
    hash ^= b.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName="
        + a
        + ", "
        + "version="
        + b
        + "}";
  }
}
