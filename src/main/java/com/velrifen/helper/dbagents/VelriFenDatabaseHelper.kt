/*
 * Defines the schema of velrifen.db and hands out one shared open helper. onCreate runs every
 * CREATE TABLE statement in TABLES, including StorySmartsDatabaseHelper's. onUpgrade does nothing,
 * so raising DATABASE_VERSION alone leaves an installed schema as it was. The DAOs build their
 * queries from the table and column names in the companion. The download flag columns hold the
 * TRUE and FALSE strings.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velrifen.helper.storysmarts.StorySmartsDatabaseHelper

/**
 * The app's database, "velrifen.db". Download flag columns hold 'TRUE' or 'FALSE'.
 */
class VelriFenDatabaseHelper private constructor(val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. A statement added
     * to TABLES later reaches existing installs only through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        TABLES.forEach { db.execSQL(it) }
    }

    // Only version 1 exists so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val DATABASE_NAME = "velrifen.db"
        private const val DATABASE_VERSION = 1

        /**
         * The flags are stored as text, not 0/1. VelriFenDAO.getDownloadableItems matches flag
         * columns against this exact string, so 'true' or 1 would not match.
         */
        const val TRUE = "TRUE"
        const val FALSE = "FALSE"

        const val TABLE_CONTENT_FILE = "table_content_file"
        const val TABLE_CONTENT_CATEGORY = "table_content_category"
        const val TABLE_PRODUCT = "table_product"
        const val TABLE_ROOM = "table_room"
        const val TABLE_HIERARCHY = "table_hierarchy"
        const val TABLE_TAG = "table_tag"
        const val TABLE_SEARCH_TERM = "table_search_term"
        const val TABLE_TRANSLATION = "table_translation"
        const val TABLE_LANGUAGE = "table_language"
        const val TABLE_AUTH_PROVIDER_OIDC = "table_auth_provider_oidc"
        const val COL_ID = "_id"
        const val COL_NEEDS_DOWNLOAD = "needs_download"
        const val COL_THUMBNAIL_NEEDS_DOWNLOAD = "thumbnail_needs_download"

        /**
         * table_search_term's UNIQUE(content_file_id, term) lets SearchTermDAO.storeBatch skip
         * repeats with CONFLICT_IGNORE. Every other table's _id is the row key the DAOs look up
         * by.
         */
        private val TABLES = listOf(
            "CREATE TABLE $TABLE_CONTENT_FILE($COL_ID INTEGER PRIMARY KEY, readable_name TEXT, file_name TEXT, s3_url TEXT, thumbnail TEXT, mime_type TEXT, link_path TEXT, sharable INTEGER, category_id TEXT, $COL_NEEDS_DOWNLOAD TEXT, $COL_THUMBNAIL_NEEDS_DOWNLOAD TEXT, bookmarked INTEGER DEFAULT 0, user_trending_count INTEGER DEFAULT 0, app_trending_count INTEGER DEFAULT 0, last_accessed INTEGER DEFAULT 0)",
            "CREATE TABLE $TABLE_CONTENT_CATEGORY($COL_ID INTEGER PRIMARY KEY, product_id TEXT, category_name TEXT, category_description TEXT, category_thumb TEXT, sort_order INTEGER, $COL_NEEDS_DOWNLOAD TEXT)",
            "CREATE TABLE $TABLE_PRODUCT($COL_ID INTEGER PRIMARY KEY, product_name TEXT, product_thumb TEXT, $COL_NEEDS_DOWNLOAD TEXT)",
            "CREATE TABLE $TABLE_ROOM($COL_ID INTEGER PRIMARY KEY, button_title TEXT)",
            "CREATE TABLE $TABLE_HIERARCHY($COL_ID INTEGER PRIMARY KEY, name TEXT, image TEXT, $COL_NEEDS_DOWNLOAD TEXT)",
            "CREATE TABLE $TABLE_TAG($COL_ID INTEGER PRIMARY KEY, name TEXT, visible INTEGER)",
            "CREATE TABLE $TABLE_SEARCH_TERM($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, content_file_id INTEGER, term TEXT, UNIQUE(content_file_id, term))",
            "CREATE TABLE $TABLE_TRANSLATION(content_id TEXT, field_name TEXT, locale_code TEXT, text TEXT)",
            "CREATE TABLE $TABLE_LANGUAGE(code TEXT PRIMARY KEY, name TEXT)",
            "CREATE TABLE table_application(id TEXT, json TEXT)",
            "CREATE TABLE table_personal_file($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, file_name TEXT, s3_url TEXT, pending_upload INTEGER, pending_delete INTEGER)",
            "CREATE TABLE $TABLE_AUTH_PROVIDER_OIDC($COL_ID TEXT PRIMARY KEY, json TEXT)",
            StorySmartsDatabaseHelper.TABLE_CREATE
        )

        /**
         * The cached helper. It is replaced, not reused, when getInstance receives a different
         * application context.
         */
        private var instance: VelriFenDatabaseHelper? = null

        /**
         * One helper per application context (a new one when the application changes, as between
         * tests).
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VelriFenDatabaseHelper {
            // applicationContext can be null for some Context objects; the given context itself
            // then serves as the key.
            val appContext = context.applicationContext ?: context
            // Compared by identity: only the very same context object reuses the cached helper.
            // @Synchronized keeps two threads from each creating one.
            return instance?.takeIf { it.context === appContext }
                ?: VelriFenDatabaseHelper(appContext).also { instance = it }
        }
    }
}
