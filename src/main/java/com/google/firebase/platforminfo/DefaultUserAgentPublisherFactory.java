package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A singleton factory which produces {@link DefaultUserAgentPublisher} instances from the
 * container's libraries and the global registry.
 */
final class DefaultUserAgentPublisherFactory implements ComponentFactory<UserAgentPublisher> {
  /**
   * Created eagerly; it holds no state, so one instance serves every container.
   */
  private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

  private DefaultUserAgentPublisherFactory() {}

  public static ComponentFactory<UserAgentPublisher> getInstance() {
    return INSTANCE;
  }

  @Override
  public UserAgentPublisher create(ComponentContainer componentContainer) {
    // Each call builds a new publisher; the registry is the process-wide one, not taken from the
    // container.
    return new DefaultUserAgentPublisher(componentContainer.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
