package com.velrifen.helper.utilities;

import com.velrifen.helper.models.User;

/**
 * Outcome of a sign-in: the user the CMS returned, a reason it refused, or an error on the way.
 */
public interface AuthenticationResponseHandler {
    void onSuccess(User user);

    void onFailure(String reason);

    void onError(Throwable error);
}
