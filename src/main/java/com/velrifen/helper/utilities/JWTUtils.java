package com.velrifen.helper.utilities;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class JWTUtils {

    /**
     * The claims of a JWT (header.payload.signature): its middle part, base64url-decoded.
     * A malformed token throws.
     */
    public static JsonObject getPayload(String token) {
        String[] parts = token.split("\\.");
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
    }
}
