// Stand-in for the API Gateway SDK's client factory: build() gives a Proxy of the API interface
// that sends each call, as JSON named by the models' @SerializedName annotations, to the
// in-process game server stand-in (gameserver.GameServer) as the signed-in identity, and reads
// the JSON answer back into the method's response model.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import gameserver.GameServer;

public class ApiClientFactory {
    static final Gson GSON = new Gson();

    /**
     * The provider is ignored here; the SDK signs each request with its credentials.
     */
    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                Operation op = method.getAnnotation(Operation.class);
                String body = args == null || args.length == 0 ? "{}" : GSON.toJson(args[0]);
                String caller = IdentityManager.getDefaultIdentityManager().getCachedUserID();
                String answer = GameServer.get().call(caller, op.method(), op.path(), body);
                return GSON.fromJson(answer, method.getReturnType());
            }
        });
    }
}
