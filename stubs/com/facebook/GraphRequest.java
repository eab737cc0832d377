package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (facebook-core, given a stand-in here). It answers
 * from the access token itself, on the main thread: GET "me" gives the fields asked for in the
 * "fields" parameter ("id", and "email" if the token was granted the email permission and the
 * user has one); DELETE "me/permissions" revokes the token. A missing or revoked token, or any
 * other request, gets an error (and a null object for "me").
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private final GraphJSONObjectCallback objectCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method,
                        Callback callback) {
        this(accessToken, graphPath, parameters, method, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method,
                         Callback callback, GraphJSONObjectCallback objectCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.replaceAll("^/+|/+$", "");
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
        this.objectCallback = objectCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        JSONObject object = null;
        String error = null;
        if (accessToken == null || accessToken.revoked) {
            error = "An active access token must be used";
        } else if (method == HttpMethod.GET && graphPath.equals("me")) {
            object = me();
        } else if (method == HttpMethod.DELETE && graphPath.equals("me/permissions")) {
            accessToken.revoked = true;
        } else {
            error = "Unsupported " + method + " request: " + graphPath;
        }
        GraphResponse response = new GraphResponse(error == null ? null : new FacebookRequestError(error));
        if (objectCallback != null) {
            objectCallback.onCompleted(object, response);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private JSONObject me() {
        JSONObject object = new JSONObject();
        String fields = parameters.getString("fields", "id");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    object.put("id", accessToken.userId);
                } else if (field.equals("email") && accessToken.permissions.contains("email")
                        && accessToken.email != null) {
                    object.put("email", accessToken.email);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
