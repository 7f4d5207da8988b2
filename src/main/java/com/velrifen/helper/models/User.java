/*
 * User model parsed by Gson from the login response, with static helpers that mirror one "live"
 * user into shared key-value storage through AppStorageAgent. storeAsLiveUser writes each field
 * under its key constant, getLiveUser reads every key back into a fresh object, and eraseLiveUser
 * removes entries. The OIDC id, token and refresh token are not exposed to Gson, so they travel
 * only through setters and storage.
 */
package com.velrifen.helper.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velrifen.helper.utilities.AppStorageAgent;
import com.velrifen.helper.utilities.HelperUtil;

public class User extends SSBaseModel{
    /**
     * Key for the inbound email address; unlike the other key constants it is private.
     */
    private static String KEY_INBOUND_USER_EMAIL = "user_inbound_email_address";
    /**
     * This key is removed by eraseLiveUser but is never written by this class.
     */
    public static String KEY_USER_PASSWORD = "user_password";
    public static String KEY_USER_LATEST_VERSION = "user_latest_version";
    public static String KEY_USER_LATEST_ACTIVITY = "user_latest_activity";
    public static String KEY_USER_AUTH_PROVIDER_OIDC_ID = "oidc_id";
    public static String KEY_USER_AUTH_PROVIDER_OIDC_TOKEN = "oidc_id_token";
    public static String KEY_USER_AUTH_PROVIDER_OIDC_REFRESH_TOKEN = "oidc_refresh_token";

    @Expose
    private String email;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("latest_version")
    private String latestVersion;
    @Expose
    @SerializedName("latest_activity")
    private String latestActivity;
    @Expose
    @SerializedName("current_expiration")
    String currentExpiration;
    @Expose
    @SerializedName("user_inbound_email_address")
    String inboundEmailAddress;
    @Expose
    @SerializedName("expiration_dismissals_allowed")
    String expirationDismissalsAllowed;

    private String activeOidcID;
    private String activeOidcToken;
    private String activeOidcRefreshToken;

    /**
     * True only for a numeric stored id above zero: "42" passes, "0" does not.
     */
    public static boolean currentUserExists(){
        String storedId = AppStorageAgent.getSharedStoredString(User.KEY_USER_ID, HelperUtil.appContext);
        return HelperUtil.isNumeric(storedId) && Integer.parseInt(storedId) > 0;
    }

    /**
     * Writes every field, including the OIDC ones, so callers should set those before storing;
     * null fields are passed to storage as they are.
     */
    public static void storeAsLiveUser(User user){
        Context context = HelperUtil.appContext;

        // id is inherited from the base model, which also supplies setId used below.
        AppStorageAgent.setSharedStoreString(KEY_USER_ID, user.id, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_EMAIL, user.email, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_DISPLAYNAME, user.displayName, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_LATEST_VERSION, user.latestVersion, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_LATEST_ACTIVITY, user.latestActivity, context);
        AppStorageAgent.setSharedStoreString(KEY_CURRENT_EXPIRATION, user.currentExpiration, context);
        AppStorageAgent.setSharedStoreString(KEY_INBOUND_USER_EMAIL, user.inboundEmailAddress, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_REMAINING_DISMISSALS, user.expirationDismissalsAllowed, context);

        AppStorageAgent.setSharedStoreString(KEY_USER_AUTH_PROVIDER_OIDC_ID, user.activeOidcID, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_AUTH_PROVIDER_OIDC_TOKEN, user.activeOidcToken, context);
        AppStorageAgent.setSharedStoreString(KEY_USER_AUTH_PROVIDER_OIDC_REFRESH_TOKEN, user.activeOidcRefreshToken, context);
    }

    /**
     * Always returns a new object, even when nothing is stored; missing keys yield whatever
     * AppStorageAgent returns for them.
     */
    public static User getLiveUser(){
        Context context = HelperUtil.appContext;

        User user = new User();
        user.setId(AppStorageAgent.getSharedStoredString(KEY_USER_ID, context));
        user.setEmail(AppStorageAgent.getSharedStoredString(KEY_USER_EMAIL, context));
        user.setDisplayName(AppStorageAgent.getSharedStoredString(KEY_USER_DISPLAYNAME, context));
        user.setLatestVersion(AppStorageAgent.getSharedStoredString(KEY_USER_LATEST_VERSION, context));
        user.setLatestActivity(AppStorageAgent.getSharedStoredString(KEY_USER_LATEST_ACTIVITY, context));
        user.setCurrentExpiration(AppStorageAgent.getSharedStoredString(KEY_CURRENT_EXPIRATION, context));
        user.setInboundEmailAddress(AppStorageAgent.getSharedStoredString(KEY_INBOUND_USER_EMAIL, context));
        user.setExpirationDismissalsAllowed(AppStorageAgent.getSharedStoredString(KEY_USER_REMAINING_DISMISSALS, context));

        user.setAuthProviderOidcID(AppStorageAgent.getSharedStoredString(KEY_USER_AUTH_PROVIDER_OIDC_ID, context));
        user.setAuthProviderOidcToken(AppStorageAgent.getSharedStoredString(KEY_USER_AUTH_PROVIDER_OIDC_TOKEN, context));
        user.setAuthProviderOidcRefreshToken(AppStorageAgent.getSharedStoredString(KEY_USER_AUTH_PROVIDER_OIDC_REFRESH_TOKEN, context));

        return user;
    }

    /**
     * The current-expiration and remaining-dismissals keys are not removed here, so they outlive
     * an erase.
     */
    public static void eraseLiveUser(){
        Context context = HelperUtil.appContext;

        AppStorageAgent.removeEntry(KEY_USER_ID, context);
        AppStorageAgent.removeEntry(KEY_USER_EMAIL, context);
        AppStorageAgent.removeEntry(KEY_USER_PASSWORD, context);
        AppStorageAgent.removeEntry(KEY_USER_DISPLAYNAME, context);
        AppStorageAgent.removeEntry(KEY_USER_LATEST_VERSION, context);
        AppStorageAgent.removeEntry(KEY_USER_LATEST_ACTIVITY, context);
        AppStorageAgent.removeEntry(KEY_INBOUND_USER_EMAIL, context);

        AppStorageAgent.removeEntry(KEY_USER_AUTH_PROVIDER_OIDC_ID, context);
        AppStorageAgent.removeEntry(KEY_USER_AUTH_PROVIDER_OIDC_TOKEN, context);
        AppStorageAgent.removeEntry(KEY_USER_AUTH_PROVIDER_OIDC_REFRESH_TOKEN, context);
    }

    public User(){}

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestActivity() {
        return latestActivity;
    }

    public void setLatestActivity(String latestActivity) {
        this.latestActivity = latestActivity;
    }

    public String getCurrentExpiration() {
        return currentExpiration;
    }

    public void setCurrentExpiration(String currentExpiration) {
        this.currentExpiration = currentExpiration;
    }

    public String getInboundEmailAddress() {
        return inboundEmailAddress;
    }

    public void setInboundEmailAddress(String inboundEmailAddress) {
        this.inboundEmailAddress = inboundEmailAddress;
    }

    public String getExpirationDismissalsAllowed() {
        return expirationDismissalsAllowed;
    }

    public void setExpirationDismissalsAllowed(String expirationDismissalsAllowed) {
        this.expirationDismissalsAllowed = expirationDismissalsAllowed;
    }

    /**
     * These accessors use the AuthProviderOidc names but read and write the activeOidc fields.
     */
    public String getAuthProviderOidcRefreshToken() {
        return activeOidcRefreshToken;
    }

    public void setAuthProviderOidcRefreshToken(String oidcRefreshToken) {
        this.activeOidcRefreshToken = oidcRefreshToken;
    }

    public String getAuthProviderOidcToken() {
        return activeOidcToken;
    }

    public void setAuthProviderOidcToken(String oidcToken) {
        this.activeOidcToken = oidcToken;
    }

    public String getAuthProviderOidcID() {
        return activeOidcID;
    }

    public void setAuthProviderOidcID(String oidcID) {
        this.activeOidcID = oidcID;
    }

    /**
     * Static fields are initialised at class load before any static method runs, so the methods
     * above still see these values despite being declared earlier.
     */
    public static String KEY_USER_ID = "user_id";
    public static String KEY_USER_EMAIL = "user_email";
    public static String KEY_USER_DISPLAYNAME = "user_display_name";
    public static String KEY_CURRENT_EXPIRATION = "user_current_expiration";
    public static String KEY_USER_REMAINING_DISMISSALS = "user_remainingDismissals";

    /**
     * id and email go through String.valueOf and print "null" when unset, while the other fields
     * are skipped when null.
     */
    public void log(){
        Log.d("--User details--", "");
        Log.d("id", String.valueOf(this.id));
        Log.d("email", String.valueOf(this.email));
        if (this.displayName != null){
            Log.d("display name", this.displayName);
        }
        if (this.latestVersion != null){
            Log.d("latest version", this.latestVersion);
        }
        if (this.latestActivity != null){
            Log.d("latest activity", this.latestActivity);
        }
        Log.d("---/User details---", "");
    }
}
