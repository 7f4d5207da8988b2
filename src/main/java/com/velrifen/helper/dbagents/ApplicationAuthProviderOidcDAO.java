package com.velrifen.helper.dbagents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrifen.helper.models.ApplicationAuthProviderOIDC;
import com.velrifen.helper.utilities.HelperUtil;

/**
 * OIDC providers, one row each in table_auth_provider_oidc: the id and the @Expose fields as JSON.
 */
public class ApplicationAuthProviderOidcDAO {

    private static final String TABLE = VelriFenDatabaseHelper.TABLE_AUTH_PROVIDER_OIDC;
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /** Replaces the stored provider with the same id. */
    public void store(ApplicationAuthProviderOIDC provider) {
        SQLiteDatabase db = VelriFenDatabaseHelper.getInstance(HelperUtil.appContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", provider.getId());
        values.put("json", GSON.toJson(provider));
        db.delete(TABLE, "_id = ?", new String[]{provider.getId()});
        db.insert(TABLE, null, values);
    }

    /** The stored provider with this id, or null. */
    public ApplicationAuthProviderOIDC getProvider(String id) {
        if (id == null) return null;
        SQLiteDatabase db = VelriFenDatabaseHelper.getInstance(HelperUtil.appContext).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"json"}, "_id = ?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? GSON.fromJson(cursor.getString(0), ApplicationAuthProviderOIDC.class) : null;
        }
    }
}
