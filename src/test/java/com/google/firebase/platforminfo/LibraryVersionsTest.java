/*
 * Checks that the user-agent publisher, when the component runtime builds it, reports each of two
 * library versions given to the container as a name/version token. The runtime gathers the
 * set-of-LibraryVersion dependency and hands it to the publisher's factory when UserAgentPublisher
 * is requested.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Executor;

import org.junit.Test;

public class LibraryVersionsTest {
    /**
     * An anonymous LibraryVersion whose accessors return the captured name and version; the
     * publisher reads only these two when it formats an entry.
     */
    private static LibraryVersion library(final String name, final String version) {
        return new LibraryVersion() {
            @Override
            public String getLibraryName() {
                return name;
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
    }

    @Test
    public void publisherComponentJoinsTheContainersLibraryVersions() {
        // Runs each submitted task at once on the calling thread, so any work the runtime hands to
        // it has finished before the assertions.
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        // The container holds the registered library versions and builds the publisher from them.
        ComponentRuntime container = new ComponentRuntime(direct, Collections.<ComponentRegistrar>emptyList(),
                Component.intoSet(library("fire-core", "1.0"), LibraryVersion.class),
                Component.intoSet(library("fire-iid", "2.1"), LibraryVersion.class),
                DefaultUserAgentPublisher.component());
        String userAgent = container.get(UserAgentPublisher.class).getUserAgent();
        // The string is split on spaces and compared as a set, because the joined order follows
        // the set's iteration order, which is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/1.0", "fire-iid/2.1")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }
}
