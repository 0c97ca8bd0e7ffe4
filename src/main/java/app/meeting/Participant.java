package app.meeting;

import android.graphics.Bitmap;

/**
 * uid is fixed at construction and name starts from the server entry, while avatar and status start
 * null. Name and avatar are filled in later from the matching member profile.
 */
public final class Participant
{
	private final String uid;
	private String name;
	private Bitmap avatar;
	private String status;

	public Participant(String uid, String name)
	{
		this.uid = uid;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public String getStatus() {
		return status;
	}

	public String getUid() {
		return uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
