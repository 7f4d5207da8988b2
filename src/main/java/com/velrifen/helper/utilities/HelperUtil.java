package com.velrifen.helper.utilities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.velrifen.helper.R;
import com.velrifen.helper.models.ContentFile;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class HelperUtil {

    /**
     * The application context, set by the Application before anything else runs.
     */
    public static Context appContext;

    /**
     * The files the image gallery pages through when not in portrait mode.
     */
    public static List<ContentFile> HelperContentFiles = new ArrayList<>();

    private static final String KEY_INSTALL_COMPLETED = "fresh_installation_completed";
    private static final String KEY_LAST_UPDATED_TOKEN = "last_updated_token";
    public static final String KEY_CMS_ENDPOINT = "cms_endpoint";
    public static final String KEY_S3_ENDPOINT = "s3_endpoint";

    /**
     * True until the first sync has stored the content models.
     */
    public static boolean isFreshInstallation() {
        return !AppStorageAgent.getSharedStoredBoolean(KEY_INSTALL_COMPLETED, appContext);
    }

    public static void setFreshInstallationCompleted() {
        AppStorageAgent.setSharedStoreBoolean(KEY_INSTALL_COMPLETED, true, appContext);
    }

    /**
     * Seconds since the epoch of the last completed download; 0 before the first one.
     */
    public static long getLastUpdatedToken() {
        return AppStorageAgent.getSharedPreference(appContext).getLong(KEY_LAST_UPDATED_TOKEN, 0L);
    }

    public static void setLastUpdatedToken(long token) {
        AppStorageAgent.getSharedPreference(appContext).edit().putLong(KEY_LAST_UPDATED_TOKEN, token).apply();
    }

    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+");
    }

    public static String getRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * The "cms_endpoint" setting (default R.string.cms_endpoint): with api, the base URL of the
     * CMS API; without, the CMS login URL.
     */
    public static String getCmsEndpoint(boolean api) {
        return getEndpoint(KEY_CMS_ENDPOINT, R.string.cms_endpoint) + (api ? "api/" : "login");
    }

    /**
     * The "s3_endpoint" setting (default R.string.s3_endpoint), ending in a slash.
     */
    public static String getS3Endpoint() {
        return getEndpoint(KEY_S3_ENDPOINT, R.string.s3_endpoint);
    }

    private static String getEndpoint(String key, int defaultResource) {
        String base = AppStorageAgent.getSharedStoredString(key, appContext);
        if (base == null || base.isEmpty()) {
            base = appContext.getString(defaultResource);
        }
        return base.endsWith("/") ? base : base + "/";
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Bytes the app's heap can still grow by.
     */
    public static long getCurrentFreeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * The size to load the image at path with: index 0 the height, 1 the width, the image's own
     * size scaled down to fit the screen (the screen size when the image cannot be read).
     */
    public static int[] overrideImageSizeForPath(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = options.outHeight;
        int width = options.outWidth;
        if (height <= 0 || width <= 0) {
            return new int[]{metrics.heightPixels, metrics.widthPixels};
        }
        float scale = Math.min(1f, Math.min((float) metrics.heightPixels / height, (float) metrics.widthPixels / width));
        return new int[]{Math.max(1, Math.round(height * scale)), Math.max(1, Math.round(width * scale))};
    }
}
