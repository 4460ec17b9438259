// Stand-in for Firebase's library version: the library's name and its version.
package com.google.firebase.platforminfo;

public abstract class LibraryVersion {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
