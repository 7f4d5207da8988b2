package com.velrifen.helper.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the models the CMS identifies by id.
 */
public class SSBaseModel {

    @Expose
    @SerializedName("id")
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
