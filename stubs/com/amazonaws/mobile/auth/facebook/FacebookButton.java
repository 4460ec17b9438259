// Stand-in for AWS Mobile sign-in's Facebook button: the stand-in sign-in screen shows a plain
// button for each registered provider.
package com.amazonaws.mobile.auth.facebook;

public class FacebookButton {
}
