package com.google.firebase.d;

/**
 * A singleton factory which produces {@link b} instances from the container's libraries and the
 * global registry.
 */
final class c implements com.google.firebase.components.g {
  private static final c a = new c();

  private c() {}

  public static com.google.firebase.components.g a() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e componentContainer) {
    return new b(componentContainer.b(e.class), d.b());
  }
}
