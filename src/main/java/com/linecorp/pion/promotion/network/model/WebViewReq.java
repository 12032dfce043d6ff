/*
 * Carries the promotion page's request parameters to the promotion screen; although Parcelable, it
 * writes itself into the parcel as one Serializable, so writeToParcel and CREATOR must stay
 * paired.
 */
package com.linecorp.pion.promotion.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

/**
 * What the promotion page is asked with. It travels to the promotion screen in a Bundle.
 */
@Data
@Builder
public class WebViewReq implements Parcelable, Serializable {
    private String trigger;
    private String promotionId;
    private String templateId;
    private String advertisingId;
    private String language;
    private String osType;
    private String country;
    private String appId;
    private String appVersion;
    private String region;
    private String userKey;
    private Long screenHeight;
    private Long screenWidth;
    private Float scale;

    public static final Creator<WebViewReq> CREATOR = new Creator<WebViewReq>() {
        @Override
        public WebViewReq createFromParcel(Parcel in) {
            // readSerializable rebuilds the object by Java serialization, so every field type must
            // stay serializable, as String, Long and Float are.
            return (WebViewReq) in.readSerializable();
        }

        @Override
        public WebViewReq[] newArray(int size) {
            return new WebViewReq[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }
}
