package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the registered library name/version pairs into a single string.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  /**
   * A string built once; the set passed to the constructor is not read again.
   */
  private final String containerUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  /**
   * The container's libraries are formatted once here; the registry's set is read again on every
   * getUserAgent() call.
   */
  DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registrar) {
    this.containerUserAgent = toUserAgent(libraries);
    this.registrar = registrar;
  }

  // Formats each entry as "name/version", separated by spaces.
  private static String toUserAgent(Set<LibraryVersion> libraries) {
    // Example: {("fire-core","1.0"),("fire-iid","2.1")} gives "fire-core/1.0 fire-iid/2.1"; an
    // empty set gives "". Order follows the set's iterator.
    StringBuilder result = new StringBuilder();
    Iterator<LibraryVersion> i = libraries.iterator();

    while (i.hasNext()) {
      LibraryVersion libraryInfo = i.next();
      result.append(libraryInfo.getLibraryName());
      result.append('/');
      result.append(libraryInfo.getVersion());
      // The separator goes only between entries, so there is no trailing space.
      if (i.hasNext()) {
        result.append(' ');
      }
    }

    return result.toString();
  }

  /** @return a component that can be used to read library versions. */
  public static Component<UserAgentPublisher> component() {
    // The factory receives every LibraryVersion the container holds as one set.
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(DefaultUserAgentPublisherFactory.getInstance())
        .build();
  }

  @Override
  public String getUserAgent() {
    // Skipping the join when the registry is empty avoids a trailing space.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return containerUserAgent;
    }
    // Example: container part "fire-core/1.0" and registry {("kotlin","1.3")} give "fire-core/1.0
    // kotlin/1.3".
    return containerUserAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
  }
}
