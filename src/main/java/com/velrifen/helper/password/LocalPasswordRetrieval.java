package com.velrifen.helper.password;

import android.content.Context;

import com.velrifen.helper.models.User;
import com.velrifen.helper.utilities.AppStorageAgent;

/**
 * The password kept on the device for a user who signed in with one.
 */
public class LocalPasswordRetrieval {

    private final Context context;

    public LocalPasswordRetrieval(Context context) {
        this.context = context;
    }

    public void clearPassword() {
        AppStorageAgent.removeEntry(User.KEY_USER_PASSWORD, context);
    }
}
