/*
 * Holds a user id and a phone number as a Parcelable so the user's identity can cross Binder. The
 * two strings are written and read in the same order. isValid requires both values to be
 * non-empty, and isSameAs compares both fields.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 用户 AIDL 封装对象
 */
public class ZQBUserAIDL implements Parcelable {

    /**
     * Android looks up this field by name when unparcelling, and it builds instances through the
     * private Parcel constructor.
     */
    public static final Creator<ZQBUserAIDL> CREATOR = new Creator<ZQBUserAIDL>() {

        @Override
        public ZQBUserAIDL createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public ZQBUserAIDL[] newArray(int size) {
            return createArray(size);
        }

        public ZQBUserAIDL parseParcel(Parcel source) {
            return new ZQBUserAIDL(source);
        }

        public ZQBUserAIDL[] createArray(int size) {
            return new ZQBUserAIDL[size];
        }
    };

    private String userId;
    private String phoneNumber;

    public ZQBUserAIDL() {}

    private ZQBUserAIDL(Parcel source) {
        readFromParcel(source);
    }

    public ZQBUserAIDL(String userId, String phoneNumber) {
        this.userId = userId;
        this.phoneNumber = phoneNumber;
    }

    /**
     * The id is read first and the phone number second, matching writeToParcel.
     */
    private void readFromParcel(Parcel source) {
        userId = source.readString();
        phoneNumber = source.readString();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A null or empty value in either field makes the user invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(phoneNumber);
    }

    /**
     * A null argument returns false. Two users whose fields are both null count as the same, even
     * though neither one is valid.
     */
    public boolean isSameAs(ZQBUserAIDL user) {
        if (user != null && TextUtils.equals(userId, user.userId) && TextUtils.equals(phoneNumber, user.phoneNumber)) {
            return true;
        }
        return false;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ZQBUserAIDL{");
        sb.append("mUserId='").append(userId).append('\'');
        sb.append(", mPhoneNumber='").append(phoneNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The order here must stay in step with readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(phoneNumber);
    }
}
