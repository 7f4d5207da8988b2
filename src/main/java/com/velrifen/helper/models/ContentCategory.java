/*
 * A CMS content category of a product, read from JSON by Gson and passed between Android
 * components as a Parcelable. writeToParcel writes six strings and CREATOR reads them back in the
 * same order into the full constructor.
 */
package com.velrifen.helper.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContentCategory extends SSBaseModel implements Parcelable {

    @Expose
    @SerializedName("product_id")
    private String productId;
    @Expose
    @SerializedName("category_name")
    private String categoryName;
    @Expose
    @SerializedName("category_description")
    private String categoryDescription;
    @Expose
    @SerializedName("category_thumb")
    private String categoryThumb;
    /**
     * The sort order is held as text, as sent under sort_order.
     */
    @Expose
    @SerializedName("sort_order")
    private String order;

    public ContentCategory() { }

    public ContentCategory(String id, String productId, String categoryName, String categoryDescription,
                           String categoryThumb, String order) {
        this.id = id;
        this.productId = productId;
        this.categoryName = categoryName;
        this.categoryDescription = categoryDescription;
        this.categoryThumb = categoryThumb;
        this.order = order;
    }

    public String getProductId() { return productId; }

    public String getCategoryName() { return categoryName; }

    public String getCategoryDescription() { return categoryDescription; }

    public String getCategoryThumb() { return categoryThumb; }

    public String getOrder() { return order; }

    @Override
    public int describeContents() { return 0; }

    /**
     * The write order id, productId, categoryName, categoryDescription, categoryThumb, order must
     * match the constructor's parameter order, since createFromParcel feeds its reads straight
     * into it; swapping two writes would swap those fields on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(productId);
        dest.writeString(categoryName);
        dest.writeString(categoryDescription);
        dest.writeString(categoryThumb);
        dest.writeString(order);
    }

    public static final Creator<ContentCategory> CREATOR = new Creator<ContentCategory>() {
        @Override
        public ContentCategory createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so each readString takes the next
            // string in write order.
            return new ContentCategory(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public ContentCategory[] newArray(int size) { return new ContentCategory[size]; }
    };
}
