// Stand-in for Firebase's component container: b(type) is the set of its instances of that type.
package com.google.firebase.components;

import java.util.Set;

public interface e {
    <T> Set<T> b(Class<T> type);
}
