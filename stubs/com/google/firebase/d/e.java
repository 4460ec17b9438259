// Stand-in for Firebase's library version: a() the library's name, b() its version.
package com.google.firebase.d;

public abstract class e {
    public abstract String a();

    public abstract String b();
}
