// Stand-in for Firebase's user-agent publisher: a() the versions joined.
package com.google.firebase.d;

public interface g {
    String a();
}
