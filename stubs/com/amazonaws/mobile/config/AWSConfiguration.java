// Stand-in for AWS Mobile's configuration: reads the plain settings file res/raw/awsconfiguration.json.
package com.amazonaws.mobile.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class AWSConfiguration {
    private final JSONObject settings;

    public AWSConfiguration(Context context) {
        int id = context.getResources().getIdentifier("awsconfiguration", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            settings = new JSONObject(scanner.next());
        } catch (Exception e) {
            throw new IllegalStateException("res/raw/awsconfiguration.json can't be read", e);
        }
    }

    /** The "Default" settings of one section, e.g. optJsonObject("CognitoUserPool"). */
    public JSONObject optJsonObject(String section) throws JSONException {
        // A missing section throws JSONException here; the SDK's optJsonObject returns null
        // instead.
        return settings.getJSONObject(section).getJSONObject("Default");
    }
}
