/*
 * A CMS product, mapped by Gson from product_name and product_thumb plus the inherited id; the
 * full constructor sets all three directly.
 */
package com.velrifen.helper.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product extends SSBaseModel {

    @Expose
    @SerializedName("product_name")
    private String productName;
    @Expose
    @SerializedName("product_thumb")
    private String productThumb;

    public Product() { }

    public Product(String id, String productName, String productThumb) {
        this.id = id;
        this.productName = productName;
        this.productThumb = productThumb;
    }

    public String getProductName() { return productName; }

    public String getProductThumb() { return productThumb; }
}
