/*
 * A tag with a name and a visibility flag; Gson maps both by field name, and visible reads false
 * when absent.
 */
package com.velrifen.helper.models;

import com.google.gson.annotations.Expose;

public class Tag extends SSBaseModel {

    @Expose
    private String name;
    @Expose
    private boolean visible;

    public Tag() { }

    public Tag(String id, String name, boolean visible) {
        this.id = id;
        this.name = name;
        this.visible = visible;
    }

    public String getName() { return name; }

    public boolean isVisible() { return visible; }
}
