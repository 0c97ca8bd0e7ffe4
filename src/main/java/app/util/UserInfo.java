/*
 * Holds a user's id, display name, email, note and optional rank, and passes them between Android
 * components as a Parcelable.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    String userId;
    String displayName;
    String note;
    String email;
    Integer rank;

    protected UserInfo(Parcel in) {
        userId = in.readString();
        displayName = in.readString();
        email = in.readString();
        note = in.readString();
        // The marker byte written by writeToParcel tells whether an int follows, so a null rank
        // round-trips as null.
        rank = in.readByte() == 0 ? null : in.readInt();
    }

    /**
     * Parameters are in a different order from the fields; note is not set here and stays null.
     */
    public UserInfo(String userId, String email, String displayName, Integer rank) {
        this.userId = userId;
        this.displayName = displayName;
        this.email = email;
        this.rank = rank;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() { return userId; }

    public Integer getRank() {
        return rank;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly, since Parcel reads values back by
        // position.
        dest.writeString(userId);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(note);
        if (rank == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(rank);
        }
    }
}
