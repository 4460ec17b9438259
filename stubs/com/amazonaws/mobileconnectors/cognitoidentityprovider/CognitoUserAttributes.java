// Stand-in for a Cognito user's attributes: the name-to-value map.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> attributes;

    CognitoUserAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
