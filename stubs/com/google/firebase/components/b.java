// Stand-in for Firebase's component description: what it provides, what it depends on and the
// factory that makes it. a(type) starts a builder; its a(n) adds a dependency, a(g) sets the
// factory and c() builds.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b<T> {
    final Class<T> type;
    final List<n> dependencies;
    final g factory;

    private b(Class<T> type, List<n> dependencies, g factory) {
        this.type = type;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    public static <T> a<T> a(Class<T> type) {
        return new a<>(type);
    }

    public static final class a<T> {
        private final Class<T> type;
        private final List<n> dependencies = new ArrayList<>();
        private g factory;

        private a(Class<T> type) {
            this.type = type;
        }

        public a<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public a<T> a(g factory) {
            this.factory = factory;
            return this;
        }

        public b<T> c() {
            if (factory == null)
                throw new IllegalStateException("a component needs a factory");
            return new b<>(type, new ArrayList<>(dependencies), factory);
        }
    }
}
