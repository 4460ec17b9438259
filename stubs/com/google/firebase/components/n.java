// Stand-in for Firebase's component dependency: b(type) depends on the set of every registered
// instance of that type.
package com.google.firebase.components;

public final class n {
    final Class<?> type;

    private n(Class<?> type) {
        this.type = type;
    }

    public static n b(Class<?> type) {
        return new n(type);
    }
}
