// Stand-in for a Cognito user's attributes: a() the name-to-value map.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> attributes;

    CognitoUserAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> a() {
        return attributes;
    }
}
