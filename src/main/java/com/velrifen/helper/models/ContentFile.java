/*
 * Models a CMS content file: Gson fills its fields from JSON, getMIMType turns the stored mime
 * string into a MIMFileType that picks viewers and placeholders, and getAbsolutePath derives the
 * local download path from the S3 URL, which hasLocalFile checks on disk. Equality and hashing use
 * only the id, which list lookups such as contains rely on.
 */
package com.velrifen.helper.models;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velrifen.helper.R;
import com.velrifen.helper.utilities.S3Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A content file from the CMS; its S3 object is downloaded to getAbsolutePath.
 */
public class ContentFile extends SSBaseModel {

    public enum MIMFileType {
        MIMFileTypePDF, MIMFileTypeImage, MIMFileTypeSpin, MIMFileTypeWeb, MIMFileTypeVideo, MIMFileTypeUnknown;

        /**
         * Reads an enum name or a MIME type such as "application/pdf".
         */
        public static MIMFileType fromString(String type) {
            if (type == null) return MIMFileTypeUnknown;
            // Enum names are tried first so a stored constant name round-trips; then the MIME
            // checks run in order and the first match wins.
            for (MIMFileType value : values()) {
                if (value.name().equals(type)) return value;
            }
            // Order matters: "video/spin" hits the video check first and gives MIMFileTypeVideo,
            // while "application/x-spin" gives MIMFileTypeSpin; matching is case-sensitive, so
            // "Application/PDF" gives MIMFileTypeUnknown.
            if (type.equals("application/pdf")) return MIMFileTypePDF;
            if (type.startsWith("image/")) return MIMFileTypeImage;
            if (type.startsWith("video/")) return MIMFileTypeVideo;
            if (type.contains("spin")) return MIMFileTypeSpin;
            if (type.equals("text/html") || type.equals("text/uri-list")) return MIMFileTypeWeb;
            return MIMFileTypeUnknown;
        }

        /**
         * The placeholder shown when the file has no thumbnail.
         */
        @DrawableRes
        public int defaultThumbnailResolver() {
            // Only MIMFileTypeUnknown lacks its own case, so it alone gets the generic icon.
            switch (this) {
                case MIMFileTypePDF: return R.drawable.ic_thumb_pdf;
                case MIMFileTypeImage: return R.drawable.ic_thumb_image;
                case MIMFileTypeSpin: return R.drawable.ic_thumb_spin;
                case MIMFileTypeWeb: return R.drawable.ic_thumb_web;
                case MIMFileTypeVideo: return R.drawable.ic_thumb_video;
                default: return R.drawable.ic_thumb_unknown;
            }
        }
    }

    @Expose
    @SerializedName("readable_name")
    private String readableName;
    @Expose
    @SerializedName("file_name")
    private String fileName;
    @Expose
    @SerializedName("s3_url")
    private String s3Url;
    @Expose
    private String thumbnail;
    @Expose
    @SerializedName("mime_type")
    private String mimeType;
    @Expose
    @SerializedName("link_path")
    private String linkPath;
    @Expose
    private boolean sharable;
    @Expose
    @SerializedName("category_id")
    private String categoryId;
    private boolean bookmarked;

    public ContentFile() { }

    public ContentFile(String id, String readableName, String fileName, String s3Url, String thumbnail,
                       String mimeType, String linkPath, boolean sharable, String categoryId, boolean bookmarked) {
        this.id = id;
        this.readableName = readableName;
        this.fileName = fileName;
        this.s3Url = s3Url;
        this.thumbnail = thumbnail;
        this.mimeType = mimeType;
        this.linkPath = linkPath;
        this.sharable = sharable;
        this.categoryId = categoryId;
        this.bookmarked = bookmarked;
    }

    /**
     * Keeps list order and duplicates, adds null ids as they are, and returns an empty list for an
     * empty input.
     */
    public static List<String> getListOfContentFileIDs(List<ContentFile> files) {
        List<String> ids = new ArrayList<>();
        for (ContentFile file : files) {
            ids.add(file.getId());
        }
        return ids;
    }

    public String getReadableName() { return readableName; }

    public String getFileName() { return fileName; }

    public String getS3Url() { return s3Url; }

    public String getThumbnail() { return thumbnail; }

    /**
     * Derived on each call from the raw mimeType string, and never null, since fromString returns
     * an enum value on every path.
     */
    public MIMFileType getMIMType() { return MIMFileType.fromString(mimeType); }

    public String getCategoryId() { return categoryId; }

    public boolean getBookmarked() { return bookmarked; }

    public boolean isSharable() { return sharable; }

    public boolean hasLinkPath() { return linkPath != null && !linkPath.isEmpty(); }

    /**
     * True when the file is shared and opened through its link rather than a local copy.
     */
    public boolean isLinkPath() { return hasLinkPath(); }

    public String getLinkPath() { return linkPath; }

    /**
     * Where the sync stores the file: external files dir + the S3 key's dir + the file name;
     * null for a file without S3 object.
     */
    public String getAbsolutePath(Context context) {
        // A null or empty s3Url means no download exists, so the path is null and hasLocalFile is
        // false.
        if (s3Url == null || s3Url.isEmpty()) return null;
        S3Item.S3URL url = new S3Item.S3URL(s3Url);
        // The parts are joined by plain string concatenation, with "/" added only between the
        // directory and the file name.
        return context.getExternalFilesDir(null) + url.getDir() + "/" + url.getFileName();
    }

    public boolean hasLocalFile(Context context) {
        String path = getAbsolutePath(context);
        return path != null && new File(path).exists();
    }

    @Override
    public boolean equals(Object other) {
        // A file with a null id equals no file, itself included; two objects with the same id are
        // equal whatever their other fields.
        return other instanceof ContentFile && id != null && id.equals(((ContentFile) other).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
