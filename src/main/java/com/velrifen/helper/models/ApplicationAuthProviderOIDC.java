/*
 * Signs a user in against an OpenID Connect provider with AppAuth and PKCE, then sends the
 * resulting ID token to the app's CMS login endpoint. relogin picks one of three paths: reuse the
 * stored ID token if it has not expired, exchange the stored refresh token, or start a full
 * browser authorization. FetchAuthorizationCode launches the authorization activity, and the
 * caller must later pass its AuthorizationResponse to FetchIDTokenWithAuthResponse. One in-flight
 * flow is shared through static fields across all instances. setAsCurrentAuth fills them, and
 * clearCurrentAuth disposes the service and empties them once login succeeds or fails.
 */
package com.velrifen.helper.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.velrifen.helper.dbagents.ApplicationAuthProviderOidcDAO;
import com.velrifen.helper.password.LocalPasswordRetrieval;
import com.velrifen.helper.utilities.AuthenticationResponseHandler;
import com.velrifen.helper.utilities.HelperUtil;
import com.velrifen.helper.utilities.JWTUtils;
import com.velrifen.helper.utilities.SSHttpHelper;

import java.util.Date;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class ApplicationAuthProviderOIDC extends ApplicationAuthProvider {

    /**
     * Request code passed to startActivityForResult, so the host activity can recognise the result
     * of the authorization activity.
     */
    public static final int RC_OIDC_AUTH = 1230;

    public static final String TAG = "AuthProviderOIDC";

    @Expose
    private String client_id;
    @Expose
    private String issuer;
    @Expose
    private String authentication_endpoint;
    /**
     * Together with authentication_endpoint, this feeds getServiceConfig; the issuer is stored but
     * no discovery is done from it here.
     */
    @Expose
    private String token_endpoint;
    @Expose
    private String response_mode;
    @Expose
    private String response_type;
    /**
     * Sent with "offline_access " prepended, so the provider is asked for a refresh token as well.
     */
    @Expose
    private String scope;

    // keep track of any in progress oidc auth
    // and corresponding redirect
    private static ApplicationAuthProviderOIDC authInProgress;
    /**
     * Service that launched the pending browser flow; it is reused for the code exchange and
     * disposed only in clearCurrentAuth.
     */
    private static AuthorizationService authServiceInProgress;
    /**
     * Handler of the pending flow, read by FetchIDTokenWithAuthResponse because that method gets
     * no handler of its own.
     */
    private static AuthenticationResponseHandler authResponseHandler;
    /**
     * PKCE verifier of the pending request; it is set and cleared together with the other three
     * statics.
     */
    private static String authCodeVerifier;

    public ApplicationAuthProviderOIDC() { }

    /**
     * Returns the provider whose browser flow is pending, or null, so the activity result can be
     * routed back to it.
     */
    public static ApplicationAuthProviderOIDC getAuthInProgress() {
        return authInProgress;
    }

    public String getClientID() {
        return client_id;
    }

    public void setClientID(String clientID) {
        this.client_id = clientID;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAuthenticationEndpoint() {
        return authentication_endpoint;
    }

    public void setAuthenticationEndpoint(String authenticationEndpoint) {
        this.authentication_endpoint = authenticationEndpoint;
    }

    public String getTokenEndpoint() {
        return token_endpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.token_endpoint = tokenEndpoint;
    }

    public String getResponseMode() {
        return response_mode;
    }

    public void setResponseMode(String responseMode) {
        this.response_mode = responseMode;
    }

    public String getResponseType() {
        return response_type;
    }

    public void setResponseType(String responseType) {
        this.response_type = responseType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRedirectURI() {
        return HelperUtil.appContext.getPackageName().toLowerCase() + "://ssocallback";
    }

    /**
     * Persists this provider's settings through the DAO; the context argument is not used.
     */
    public void writeToDataBase(Context context) {
        ApplicationAuthProviderOidcDAO applicationAuthProviderOidcDAO = new ApplicationAuthProviderOidcDAO();
        applicationAuthProviderOidcDAO.store(this);
    }

    @Override
    public void relogin(Activity activity, AuthenticationResponseHandler authResponseHandler) {
        User user = User.getLiveUser();

        if (user == null) {
            authResponseHandler.onFailure("No user credentials");
            FlurryAgent.logEvent("No User Credentials found when relogging previously stored user");
            return;
        }

        // Expiry is judged from the stored ID token's exp claim, not from the server.
        if (isExpired()) {
            FlurryAgent.logEvent("Token has expired");
            String refreshToken = user.getAuthProviderOidcRefreshToken();
            // A null or empty refresh token leaves only the interactive flow.
            if (refreshToken == null || refreshToken.isEmpty()) {
                // a whole new auth process
                FetchAuthorizationCode(activity, authResponseHandler);
            } else {
                FlurryAgent.logEvent("Attempting refresh token exchange");
                // refresh the auth to fetch a new id
                ExchangeRefreshToken(refreshToken, activity, authResponseHandler);
            }
        } else {
            // re-use the existing auth token
            JsonObject loginObj = new JsonObject();

            // set that user has previously accepted terms.
            // or else, if existing auth exists, then assume so
            loginObj.addProperty("terms", 1);
            loginObj.addProperty("id_token", user.getAuthProviderOidcToken());
            loginObj.addProperty("refresh_token", user.getAuthProviderOidcRefreshToken());
            // A fresh 10-character random state is sent on each reuse.
            loginObj.addProperty("state", HelperUtil.getRandomString(10));

            // dataObj is non-null here, so login goes straight to the HTTP branch.
            login(activity, loginObj, authResponseHandler);
        }
    }

    @Override
    public void login(final Activity activity, final JsonObject dataObj,
                      final AuthenticationResponseHandler authResponseHandler) {

        // A null dataObj with an activity means "start from scratch"; any non-null dataObj is
        // posted as-is to the CMS login endpoint.
        if (dataObj == null && activity != null) {
            FetchAuthorizationCode(activity, authResponseHandler);
        } else {
            SSHttpHelper.getInstance().requestAsync(SSHttpHelper.getInstance().getRetrofitService().login(
                HelperUtil.getCmsEndpoint(false),
                dataObj
            ), new SSHttpHelper.SSHttpHandler() {
                @Override
                public void onSuccess(JsonObject data) {
                    // The server response supplies the user fields, while the OIDC fields below
                    // come from the request object that was sent.
                    User user = new Gson().fromJson(data, User.class);
                    // clear local password as user logged in through OIDC
                    (new LocalPasswordRetrieval(HelperUtil.appContext)).clearPassword();

                    // set oidc details
                    user.setAuthProviderOidcID(getId());
                    user.setAuthProviderOidcToken(dataObj.get("id_token").getAsString());

                    // A missing, JSON-null or empty refresh token is all stored as null, so a
                    // later relogin on expiry falls back to full authorization.
                    if (!dataObj.has("refresh_token") ||
                            dataObj.get("refresh_token").isJsonNull() ||
                            dataObj.get("refresh_token").getAsString().isEmpty()) {
                        user.setAuthProviderOidcRefreshToken(null);
                    } else {
                        user.setAuthProviderOidcRefreshToken(dataObj.get("refresh_token").getAsString());
                    }

                    // clear current auth if login complete
                    clearCurrentAuth();
                    authResponseHandler.onSuccess(user);
                }

                @Override
                public void onFailure(String reason) {
                    // Clearing on failure matters: both flow starters return early while
                    // authInProgress is set, so a stale entry would block every later attempt.
                    Log.w(TAG, "OIDC login failed");
                    authResponseHandler.onFailure(reason);
                    FlurryAgent.logEvent(reason);
                    // clear current auth if login complete
                    clearCurrentAuth();
                }

                @Override
                public void onError(Throwable error) {
                    Log.w(TAG, "OIDC login error");
                    authResponseHandler.onError(error);
                    FlurryAgent.onError("Login Error", error.getMessage(), error);
                    // clear current auth if login complete
                    clearCurrentAuth();
                }
            });
        }
    }

    /**
     * If a flow is already pending, this returns without calling the handler at all.
     */
    private void ExchangeRefreshToken(String refreshToken, final Activity activity,
                                      final AuthenticationResponseHandler authResponseHandler) {
        // check if a login request is already being executed
        if (authInProgress != null) {
            Log.w(TAG, "OIDC auth already in progress");
            return;
        }

        // exchange the refresh token
        TokenRequest.Builder tokenRequestBuilder = new TokenRequest.Builder(getServiceConfig(), getClientID())
                .setRefreshToken(refreshToken)
                .setRedirectUri(Uri.parse(getRedirectURI()));

        // A separate service is created per refresh and disposed at the start of its callback; the
        // shared static service is not touched.
        AuthorizationService authorizationService = new AuthorizationService(activity);
        authorizationService.performTokenRequest(tokenRequestBuilder.build(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                authorizationService.dispose();
                // Success needs a non-empty ID token. Any other outcome, including an error in ex,
                // falls back to interactive authorization with the same activity.
                if (tokenResponse != null && tokenResponse.idToken != null && !tokenResponse.idToken.isEmpty()) {
                    // login using id to token
                    JsonObject loginObj = new JsonObject();

                    // This path sends terms 0, whereas the other two login paths send 1.
                    loginObj.addProperty("terms", 0);
                    loginObj.addProperty("id_token", tokenResponse.idToken);
                    loginObj.addProperty("state", HelperUtil.getRandomString(10));
                    if (tokenResponse.refreshToken != null) {
                        loginObj.addProperty("refresh_token", tokenResponse.refreshToken);
                    }

                    // Passing a null activity is fine because dataObj is set, so no new browser
                    // flow can start from here.
                    login(null, loginObj, authResponseHandler);

                } else {
                    // a whole new auth process
                    FetchAuthorizationCode(activity, authResponseHandler);
                }
            }
        });
    }

    /**
     * A new configuration is built on every call, straight from the two stored endpoint strings.
     */
    private AuthorizationServiceConfiguration getServiceConfig() {
        return new AuthorizationServiceConfiguration(Uri.parse(authentication_endpoint), Uri.parse(token_endpoint));
    }

    private void FetchAuthorizationCode(Activity activity, AuthenticationResponseHandler authResponseHandler) {

        // check if a login request is already being executed
        if (authInProgress != null) {
            Log.w(TAG, "OIDC auth already in progress");
            return;
        }

        // fetch auth code
        AuthorizationRequest.Builder authReqBuilder = new AuthorizationRequest.Builder(getServiceConfig(),
                getClientID(),
                "code",
                Uri.parse(getRedirectURI())
        );

        // AppAuth derives the code challenge from this verifier, and the token exchange later
        // sends the verifier back.
        String verifier = CodeVerifierUtil.generateRandomCodeVerifier();
        AuthorizationRequest authRequest = authReqBuilder
                .setScope("offline_access " + scope)
                .setState(HelperUtil.getRandomString(10))
                .setCodeVerifier(verifier)
                .build();

        AuthorizationService authorizationService = new AuthorizationService(activity);

        // The flow must be registered before launching, because FetchIDTokenWithAuthResponse
        // ignores responses when nothing is registered.
        setAsCurrentAuth(authorizationService, verifier, authResponseHandler);
        Intent authIntent = authorizationService.getAuthorizationRequestIntent(authRequest);
        // The result arrives in the activity's onActivityResult under RC_OIDC_AUTH; that code has
        // to extract the response and call the method below.
        activity.startActivityForResult(authIntent, RC_OIDC_AUTH);
    }

    /**
     * Completes the browser flow by trading the authorization code for tokens, using the static
     * service and handler registered by FetchAuthorizationCode.
     */
    public void FetchIDTokenWithAuthResponse(AuthorizationResponse authResponse) {
        // check if an auth is being executed
        if (authServiceInProgress == null || authInProgress == null) {
            Log.w(TAG, "No OIDC auth in progress to handle AuthorizationResponse");
            return;
        }

        // if the auth failed
        if (authResponse == null) {
            // A null response means the browser step failed or was cancelled; the pending flow
            // ends here.
            authResponseHandler.onFailure("Authentication failed");
            // safe to clear here as auth is complete
            clearCurrentAuth();
            return;
        }

        // The state from the authorization response is forwarded to the CMS instead of a new
        // random one.
        final String theState = authResponse.state;

        // fetch id token
        TokenRequest tokenRequest = authResponse.createTokenExchangeRequest();
        // The service stays registered through the CMS login, whose callbacks call
        // clearCurrentAuth and dispose it.
        authServiceInProgress.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                if (tokenResponse != null) {
                    JsonObject loginObj = new JsonObject();

                    // set that user has accepted terms
                    loginObj.addProperty("terms", 1);
                    loginObj.addProperty("id_token", tokenResponse.idToken);
                    loginObj.addProperty("state", theState);

                    if (tokenResponse.refreshToken != null) {
                        loginObj.addProperty("refresh_token", tokenResponse.refreshToken);
                    }

                    login(null, loginObj, authResponseHandler);

                } else {
                    // failed to login
                    authResponseHandler.onFailure("Failed to verify identity");
                    // safe to clear here as auth is now completely over
                    clearCurrentAuth();
                }
            }
        });
    }

    /**
     * Registers this provider as the single pending flow; it overwrites any earlier values without
     * disposing them.
     */
    private void setAsCurrentAuth(AuthorizationService authorizationService,
                                  String verifier,
                                  AuthenticationResponseHandler authenticationResponseHandler) {
        authResponseHandler = authenticationResponseHandler;
        authServiceInProgress = authorizationService;
        authInProgress = this;
        authCodeVerifier = verifier;
    }

    /**
     * Static so it can be called after the flow's instance is gone. Disposal happens before the
     * reference is dropped, so the service's browser connection is released.
     */
    public static void clearCurrentAuth() {
        if (authServiceInProgress != null) {
            authServiceInProgress.dispose();
        }
        authInProgress = null;
        authServiceInProgress = null;
        authResponseHandler = null;
        authCodeVerifier = null;
    }

    /**
     * Treats the token as expired when there is no user, the JWT payload cannot be parsed, or the
     * payload is null.
     */
    @Override
    public boolean isExpired() {
        User user = User.getLiveUser();
        if (user == null) return true;

        JsonObject idJson;
        try {
            idJson = JWTUtils.getPayload(user.getAuthProviderOidcToken());
        } catch (Exception e) {
            return true;
        }

        if (idJson == null) return true;
        // exp is in seconds and Date takes milliseconds, so exp 1700000000 becomes 1700000000000
        // ms. A token that expires exactly now still counts as valid.
        Date expDate = new Date(idJson.get("exp").getAsLong() * 1000);
        return expDate.compareTo(new Date()) < 0;
    }

}
