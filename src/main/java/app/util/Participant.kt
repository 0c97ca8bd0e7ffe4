package app.util

import android.os.Parcel
import android.os.Parcelable

/**
 * The two-factor login step a login response asks for: how the code is sent (tfaMethod), the user
 * (uid), the login hash to send back with the code, and the code length (rank, 0 or null when
 * the server gives none). Parcelable, so the code prompt keeps it across a restart.
 */
class Participant(method: String?, val uid: String?, val loginHash: String?, val rank: Int?) : Parcelable {
    val tfaMethod: String = method ?: ""

    // The read order matches writeToParcel; a flag byte 0 means the rank is null.
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readByte().toInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tfaMethod)
        dest.writeString(uid)
        dest.writeString(loginHash)
        if (rank == null) {
            dest.writeByte(0)
        } else {
            dest.writeByte(1)
            dest.writeInt(rank)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Participant> {
            override fun createFromParcel(parcel: Parcel): Participant = Participant(parcel)

            override fun newArray(size: Int): Array<Participant?> = arrayOfNulls(size)
        }
    }
}
