/*
 * Maps rows of table_content_file to ContentFile objects and gathers the files and thumbnails
 * still to download. Every reader goes through getContentFiles, which takes any selection and
 * ordering, so SearchTermDAO reuses the same row mapping.
 */
package com.velrifen.helper.dbagents;

import android.content.Context;

import com.velrifen.helper.models.ContentFile;
import com.velrifen.helper.utilities.S3Item;

import java.util.ArrayList;
import java.util.List;

import static com.velrifen.helper.dbagents.VelriFenDAOKt.getIntOf;
import static com.velrifen.helper.dbagents.VelriFenDAOKt.getStringOf;

public class ContentFileDAO {

    public static final String TABLE = VelriFenDatabaseHelper.TABLE_CONTENT_FILE;

    /**
     * Null when no content file has this id.
     */
    public static ContentFile getContentFileForID(Context context, String id) {
        List<ContentFile> files = getContentFiles(context, "_id = ?", new String[]{id}, null);
        // _id is the INTEGER PRIMARY KEY, so at most one row matches.
        return files.isEmpty() ? null : files.get(0);
    }

    public static List<ContentFile> getContentFilesForCategory(Context context, String categoryId) {
        return getContentFiles(context, "category_id = ?", new String[]{categoryId}, "readable_name");
    }

    public static List<ContentFile> getContentFiles(Context context, String selection, String[] args, String orderBy) {
        // Integer flags become booleans by != 0: any non-zero sharable or bookmarked value reads
        // as true. A NULL read through getInt gives 0.
        return VelriFenDAO.query(context, TABLE, selection, args, orderBy, cursor -> new ContentFile(
                getStringOf(cursor, "_id"), getStringOf(cursor, "readable_name"), getStringOf(cursor, "file_name"),
                getStringOf(cursor, "s3_url"), getStringOf(cursor, "thumbnail"), getStringOf(cursor, "mime_type"),
                getStringOf(cursor, "link_path"), getIntOf(cursor, "sharable") != 0, getStringOf(cursor, "category_id"),
                getIntOf(cursor, "bookmarked") != 0));
    }

    /**
     * The files and thumbnails still to download, thumbnails first.
     */
    public static List<S3Item> getDownloadableItems(Context context) {
        // Thumbnails come first at priority 0, then files at priority 1. A row with both flags
        // 'TRUE' yields two items, one per URL.
        List<S3Item> items = new ArrayList<>(VelriFenDAO.getDownloadableItems(context, TABLE, "thumbnail",
                VelriFenDatabaseHelper.COL_THUMBNAIL_NEEDS_DOWNLOAD, 0));
        items.addAll(VelriFenDAO.getDownloadableItems(context, TABLE, "s3_url", VelriFenDatabaseHelper.COL_NEEDS_DOWNLOAD, 1));
        return items;
    }
}
