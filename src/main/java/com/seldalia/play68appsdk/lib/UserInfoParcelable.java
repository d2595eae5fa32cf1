/*
 * Carries a string-to-string map across a Parcel for Android IPC or Bundle storage. writeToParcel
 * writes the map as one entry, and CREATOR's createFromParcel reads it back into a new instance's
 * map, so both sides must keep this single-map layout.
 */
package com.seldalia.play68appsdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class UserInfoParcelable implements Parcelable {
    public Map<String, String> map = new HashMap<>();

    public static final Parcelable.Creator<UserInfoParcelable> CREATOR = new Parcelable.Creator<UserInfoParcelable>() {
        public UserInfoParcelable createFromParcel(Parcel in) {
            UserInfoParcelable u = new UserInfoParcelable();
            // readMap adds the parceled entries into the map already allocated by the field
            // initializer rather than replacing it.
            in.readMap(u.map, Map.class.getClassLoader());
            return u;
        }

        public UserInfoParcelable[] newArray(int size) {
            return null;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.map);
    }
}
