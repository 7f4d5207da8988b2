/*
 * Holds the settings the CMS sends for the application and caches the current one in a static
 * field, backed by a single JSON row in table_application. getCurrentApplication loads that row
 * lazily and reloads it when HelperUtil.appContext changes; setCurrentApplication replaces the
 * row, the cache and the stored tint colour together. Gson maps the fields by their serialized
 * names both ways.
 */
package com.velrifen.helper.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper;
import com.velrifen.helper.utilities.AppStorageAgent;
import com.velrifen.helper.utilities.HelperUtil;

/**
 * The application settings the CMS sends with each sync. The current one is kept as JSON in
 * table_application.
 */
public class ApplicationModel extends SSBaseModel {

    public static final String TABLE = "table_application";
    public static final String KEY_APP_TINT_COLOR = "APPDATA_appTintColor";

    /**
     * Cache of the loaded application and the context it was loaded with; a different context
     * forces a reload.
     */
    private static ApplicationModel currentApplication;
    private static Context currentContext;

    @Expose
    private String name;
    @Expose
    @SerializedName("storysmarts_url")
    private String storysmartsUrl;
    /**
     * A primitive, so a missing value reads as false, while myFilesEnabled below stays null when
     * absent.
     */
    @Expose
    @SerializedName("thumbnail_enabled")
    private boolean thumbnailEnabled;
    @Expose
    @SerializedName("my_files_enabled")
    private Boolean myFilesEnabled;
    @Expose
    @SerializedName("app_item_title_color")
    private String appItemTitleColor;
    @Expose
    @SerializedName("app_item_subtitle_color")
    private String appItemSubtitleColor;
    @Expose
    @SerializedName("app_card_background_color")
    private String appCardBackgroundColor;
    @Expose
    @SerializedName("app_tint_color")
    private String appTintColor;
    @Expose
    @SerializedName("login_portal_name")
    private String loginPortalName;
    @Expose
    @SerializedName("share_encrypt_key_hex")
    private String shareEncryptKeyHex;
    @Expose
    @SerializedName("share_encrypt_iv_hex")
    private String shareEncryptIVHex;
    @Expose
    @SerializedName("comms_entity_name")
    private String commsEntityName;

    /**
     * The application stored by the last sync; an empty one (all settings unset) before the first.
     */
    public static ApplicationModel getCurrentApplication() {
        // The context check compares references, so a new appContext object triggers a reload even
        // for the same app.
        if (currentApplication == null || currentContext != HelperUtil.appContext) {
            currentContext = HelperUtil.appContext;
            SQLiteDatabase db = VelriFenDatabaseHelper.getInstance(currentContext).getReadableDatabase();
            // The "1" limit reads at most one row; an empty table yields a fresh model with null
            // strings and false for thumbnailEnabled.
            try (Cursor cursor = db.query(TABLE, new String[]{"json"}, null, null, null, null, null, "1")) {
                currentApplication = cursor.moveToFirst()
                        ? new Gson().fromJson(cursor.getString(0), ApplicationModel.class)
                        : new ApplicationModel();
            }
        }
        return currentApplication;
    }

    /**
     * Replaces the stored application and stores its tint colour for the screens that read it.
     */
    public static void setCurrentApplication(ApplicationModel application) {
        Context context = HelperUtil.appContext;
        SQLiteDatabase db = VelriFenDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", application.getId());
        values.put("json", new Gson().toJson(application));
        // Deleting every row before the insert keeps table_application at one row, the one
        // getCurrentApplication reads.
        db.delete(TABLE, null, null);
        db.insert(TABLE, null, values);
        // A null tint leaves the tint already stored under KEY_APP_TINT_COLOR untouched.
        if (application.appTintColor != null) {
            AppStorageAgent.setSharedStoreString(KEY_APP_TINT_COLOR, application.appTintColor, context);
        }
        // Updating the cache here means the next getCurrentApplication returns this object without
        // a database read, as long as appContext is unchanged.
        currentContext = context;
        currentApplication = application;
    }

    public String getName() { return name; }

    public String getStorysmartsUrl() { return storysmartsUrl; }

    public boolean getThumbnailEnabled() { return thumbnailEnabled; }

    public Boolean getMyFilesEnabled() { return myFilesEnabled; }

    public String getAppItemTitleColor() { return appItemTitleColor; }

    public String getAppItemSubtitleColor() { return appItemSubtitleColor; }

    public String getAppCardBackgroundColor() { return appCardBackgroundColor; }

    public String getLoginPortalName() { return loginPortalName; }

    public String getShareEncryptKeyHex() { return shareEncryptKeyHex; }

    public String getShareEncryptIVHex() { return shareEncryptIVHex; }

    public String getCommsEntityName() { return commsEntityName; }
}
