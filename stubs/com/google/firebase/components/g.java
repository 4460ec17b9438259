// Stand-in for Firebase's component factory: makes the component's instance from the container.
package com.google.firebase.components;

public interface g {
    Object a(e container);
}
