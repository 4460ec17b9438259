// Stand-in for Gson's serialized-name annotation under the short name the API models use; the
// GameApi proxy (ApiClientFactory stand-in) reads it to name the JSON fields.
package com.google.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface b {
    String a();
}
