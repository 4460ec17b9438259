// Stand-in for a Facebook Graph "me" request: newMeRequest(token, callback) makes it,
// setParameters(Bundle) sets its parameters, executeAsync() runs it and answers the asked fields
// (id, name) of the token's user.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Calls back at once on this thread here; the SDK sends the request in the background.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields").split(","))
                me.put(field, field.equals("name") ? token.name : String.valueOf(token.name.hashCode()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(me, new GraphResponse());
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
