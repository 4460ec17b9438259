// Stand-in for Firebase's user-agent publisher: the versions joined.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
