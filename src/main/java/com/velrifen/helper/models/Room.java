/*
 * A room record holding only the inherited id and the button_title text that Gson maps into
 * buttonTitle.
 */
package com.velrifen.helper.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Room extends SSBaseModel {

    @Expose
    @SerializedName("button_title")
    private String buttonTitle;

    public Room() { }

    public Room(String id, String buttonTitle) {
        this.id = id;
        this.buttonTitle = buttonTitle;
    }

    public String getButtonTitle() { return buttonTitle; }
}
