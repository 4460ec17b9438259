package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class LibraryVersionsTest {
    private static com.google.firebase.d.e library(final String name, final String version) {
        return new com.google.firebase.d.e() {
            @Override
            public String a() {
                return name;
            }

            @Override
            public String b() {
                return version;
            }
        };
    }

    @Test
    public void publisherComponentJoinsTheContainersLibraryVersions() {
        b<com.google.firebase.d.g> component = com.google.firebase.d.b.b();
        assertSame(com.google.firebase.d.g.class, component.type);
        assertEquals(1, component.dependencies.size());
        assertSame(com.google.firebase.d.e.class, component.dependencies.get(0).type);

        final Set<com.google.firebase.d.e> libraries = new LinkedHashSet<>(Arrays.asList(
                library("fire-core", "1.0"), library("fire-iid", "2.1")));
        // The container's part: hand the factory the set of registered library versions.
        com.google.firebase.d.g publisher = (com.google.firebase.d.g) component.factory.a(new e() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> b(Class<T> type) {
                assertSame(com.google.firebase.d.e.class, type);
                return (Set<T>) libraries;
            }
        });
        assertEquals("fire-core/1.0 fire-iid/2.1", publisher.a());
    }
}
