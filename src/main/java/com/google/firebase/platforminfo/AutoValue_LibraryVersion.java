package com.google.firebase.platforminfo;

import javax.annotation.Nonnull;

/**
 * A library name paired with its version.
 */
final class AutoValue_LibraryVersion extends LibraryVersion {
  private final String libraryName;
  private final String version;

  /**
   * Both arguments are null-checked up front, so getLibraryName() and getVersion() never return
   * null and equals/hashCode can dereference the fields freely.
   */
  AutoValue_LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    // Identity short-cut before the field comparison.
    if (o == this) {
      return true;
    }
    // Compares against any LibraryVersion, not just this class, through the accessors, so another
    // LibraryVersion with the same name and version is equal.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return this.libraryName.equals(that.getLibraryName())
          && this.version.equals(that.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // hash = ((1 * 1000003) ^ name.hashCode()) * 1000003 ^ version.hashCode(); int overflow wraps
    // without error.
    int hash = 1;
    // Multiply-then-xor per field keeps the result order-sensitive: swapping name and version
    // gives a different hash.
    hash *= 1000003;
    hash ^= libraryName.hashCode();
    hash *= 1000003;
    hash ^= version.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    // Example: LibraryVersion{libraryName=fire-core, version=1.0}.
    return "LibraryVersion{"
        + "libraryName="
        + libraryName
        + ", "
        + "version="
        + version
        + "}";
  }
}
