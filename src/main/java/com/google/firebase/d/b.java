package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the registered library name/version pairs into a single string.
 */
public class b implements g {
  private final String a;
  private final d b_3;

  /**
   * The container's libraries are formatted once here; the registry's set is read again on every
   * a() call.
   */
  b(Set<e> libraries, d registry) {
    this.a = a(libraries);
    this.b_3 = registry;
  }

  // Formats each entry as "name/version", separated by spaces.
  private static String a(Set<e> libraries) {
    // Example: {("fire-core","1.0"),("fire-iid","2.1")} gives "fire-core/1.0 fire-iid/2.1"; an
    // empty set gives "". Order follows the set's iterator.
    StringBuilder result = new StringBuilder();
    Iterator<e> i = libraries.iterator();

    while (i.hasNext()) {
      e libraryInfo = i.next();
      result.append(libraryInfo.a());
      result.append('/');
      result.append(libraryInfo.b());
      if (i.hasNext()) {
        result.append(' ');
      }
    }

    return result.toString();
  }

  /** @return a component that can be used to read library versions. */
  public static com.google.firebase.components.b<g> b() {
    return com.google.firebase.components.b.a(g.class)
        .a(n.b(e.class))
        .a(c.a())
        .c();
  }

  @Override
  public String a() {
    // Skipping the join when the registry is empty avoids a trailing space.
    if (b_3.a().isEmpty()) {
      return a;
    }
    return a + ' ' + a(b_3.a());
  }
}
