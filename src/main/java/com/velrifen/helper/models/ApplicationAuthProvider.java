package com.velrifen.helper.models;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.velrifen.helper.utilities.AuthenticationResponseHandler;

/**
 * A way of signing the user in. Each outcome is reported to the handler.
 */
public abstract class ApplicationAuthProvider extends SSBaseModel {

    public abstract void login(Activity activity, JsonObject dataObj,
                               AuthenticationResponseHandler authResponseHandler);

    public abstract void relogin(Activity activity, AuthenticationResponseHandler authResponseHandler);

    public abstract boolean isExpired();
}
