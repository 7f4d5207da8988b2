/*
 * Writes one content-sync answer into SQLite so that all of it lands or none of it does. Entity
 * tables go through store, which upserts rows by id, deletes rows that are no longer sent and sets
 * download flags for url columns. Translations and languages have no id, so replace wipes and
 * refills them. Auth providers are also cleared and rewritten. Tag listeners are told only after
 * the transaction has ended without an exception.
 */
package com.velrifen.helper.sync.sync.modelstore

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.velrifen.helper.dbagents.ApplicationAuthProviderOidcDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.COL_ID
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.COL_NEEDS_DOWNLOAD
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.FALSE
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TRUE
import com.velrifen.helper.dbagents.getStringOf
import com.velrifen.helper.extensions.mapUntilComplete
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.sync.models.ContentSyncData
import com.velrifen.helper.tags.TagsUpdatedBus

/**
 * Stores what the content sync returned, in one transaction.
 */
open class SyncModelStoreHelper(private val context: Context) {

    /**
     * A null section leaves its table untouched. An empty list is different: it empties the table,
     * because store deletes every old id and replace deletes every row.
     */
    open fun storeDatabaseModels(data: ContentSyncData) {
        val db = VelriFenDatabaseHelper.getInstance(context).writableDatabase
        // If any step throws before setTransactionSuccessful, endTransaction rolls back all
        // sections together.
        db.beginTransaction()
        try {
            data.products?.let { products ->
                store(db, VelriFenDatabaseHelper.TABLE_PRODUCT, products.map {
                    // Only product_thumb is a downloadable url here; its flag goes into
                    // COL_NEEDS_DOWNLOAD.
                    it.id to contentValuesOf("product_name" to it.productName, "product_thumb" to it.productThumb)
                }, mapOf("product_thumb" to COL_NEEDS_DOWNLOAD))
            }
            data.categories?.let { categories ->
                store(db, VelriFenDatabaseHelper.TABLE_CONTENT_CATEGORY, categories.map {
                    it.id to contentValuesOf("product_id" to it.productId, "category_name" to it.categoryName,
                        "category_description" to it.categoryDescription, "category_thumb" to it.categoryThumb,
                        "sort_order" to it.order)
                }, mapOf("category_thumb" to COL_NEEDS_DOWNLOAD))
            }
            data.files?.let { files ->
                store(db, VelriFenDatabaseHelper.TABLE_CONTENT_FILE, files.map {
                    // Files carry two urls, each tracked by its own flag column, so a changed
                    // thumbnail does not mark the file itself for download.
                    it.id to contentValuesOf("readable_name" to it.readableName, "file_name" to it.fileName,
                        "s3_url" to it.s3Url, "thumbnail" to it.thumbnail, "mime_type" to it.mimType.name,
                        "link_path" to it.linkPath, "sharable" to if (it.isSharable) 1 else 0, "category_id" to it.categoryId)
                }, mapOf("s3_url" to COL_NEEDS_DOWNLOAD, "thumbnail" to VelriFenDatabaseHelper.COL_THUMBNAIL_NEEDS_DOWNLOAD))
            }
            // Rooms have no url column, so the empty map means only the upsert and delete are
            // done.
            data.rooms?.let { rooms ->
                store(db, VelriFenDatabaseHelper.TABLE_ROOM, rooms.map { it.id to contentValuesOf("button_title" to it.buttonTitle) }, mapOf())
            }
            data.hierarchies?.let { hierarchies ->
                store(db, VelriFenDatabaseHelper.TABLE_HIERARCHY, hierarchies.map {
                    it.id to contentValuesOf("name" to it.name, "image" to it.image)
                }, mapOf("image" to COL_NEEDS_DOWNLOAD))
            }
            data.tags?.let { tags ->
                store(db, VelriFenDatabaseHelper.TABLE_TAG, tags.map {
                    it.id to contentValuesOf("name" to it.name, "visible" to if (it.isVisible) 1 else 0)
                }, mapOf())
            }
            data.translations?.let { translations ->
                replace(db, VelriFenDatabaseHelper.TABLE_TRANSLATION, translations.map {
                    contentValuesOf("content_id" to it.contentId, "field_name" to it.fieldName,
                        "locale_code" to it.localeCode, "text" to it.text)
                })
            }
            data.languages?.let { languages ->
                replace(db, VelriFenDatabaseHelper.TABLE_LANGUAGE, languages.map { contentValuesOf("code" to it.code, "name" to it.name) })
            }
            // The provider table is emptied first so that providers the CMS dropped do not linger.
            data.authProviders?.let { providers ->
                db.delete(VelriFenDatabaseHelper.TABLE_AUTH_PROVIDER_OIDC, null, null)
                providers.forEach { ApplicationAuthProviderOidcDAO().store(it) }
            }
            data.application?.let { ApplicationModel.setCurrentApplication(it) }
            db.setTransactionSuccessful()
        } finally {
            // This commits only if the transaction was marked successful; otherwise it rolls back,
            // and the exception then propagates past the bus call below.
            db.endTransaction()
        }
        // Reached only when no exception was thrown, so listeners never hear of a rolled-back
        // write.
        TagsUpdatedBus.tagsUpdated()
    }

    /**
     * Every old row is deleted before inserting, so the table holds exactly the rows sent, or
     * nothing when the list is empty.
     */
    private fun replace(db: SQLiteDatabase, table: String, rows: List<ContentValues>) {
        db.delete(table, null, null)
        rows.forEach { db.insert(table, null, it) }
    }

    /**
     * Upserts each row by _id, keeping the local columns (bookmarks, counts), and deletes rows the
     * CMS no longer sends. Each url column of urlFlags gets its flag 'TRUE' when the url is new,
     * changed or still waiting for download, else 'FALSE'.
     */
    private fun store(db: SQLiteDatabase, table: String, rows: List<Pair<String?, ContentValues>>, urlFlags: Map<String, String>) {
        // For files, the query reads COL_ID, s3_url, COL_NEEDS_DOWNLOAD, thumbnail and
        // COL_THUMBNAIL_NEEDS_DOWNLOAD, in that order.
        val columns = arrayOf(COL_ID) + urlFlags.flatMap { listOf(it.key, it.value) }
        // Maps each stored id to its current url and flag values, so the rows sent can be compared
        // with the rows stored.
        val old = db.query(table, columns, null, null, null, null, null).use { cursor ->
            cursor.mapUntilComplete().associate { row -> row.getStringOf(COL_ID) to columns.associateWith { row.getStringOf(it) } }
        }
        // A row sent without an id is neither stored nor counted as kept.
        val ids = rows.mapNotNull { (id, values) ->
            id ?: return@mapNotNull null
            val previous = old[id]
            urlFlags.forEach { (urlColumn, flagColumn) ->
                val url = values.getAsString(urlColumn)
                // Example: stored "a.pdf" with flag FALSE and sent "a.pdf" is not pending. Sent
                // "b.pdf" is pending. Stored "a.pdf" with flag still TRUE stays pending, because
                // it was never downloaded.
                val pending = previous == null || previous[urlColumn] != url || previous[flagColumn] == TRUE
                // A null or empty url always gets FALSE, since there is nothing to download.
                values.put(flagColumn, if (!url.isNullOrEmpty() && pending) TRUE else FALSE)
            }
            // An update writes only the columns in values, which is what keeps the local columns
            // of existing rows.
            if (previous == null) {
                values.put(COL_ID, id)
                db.insert(table, null, values)
            } else {
                db.update(table, values, "$COL_ID = ?", arrayOf(id))
            }
            // The id is returned so that the old ids missing from this list can be deleted
            // afterwards.
            id
        }
        (old.keys - ids.toSet()).forEach { db.delete(table, "$COL_ID = ?", arrayOf(it)) }
    }
}
