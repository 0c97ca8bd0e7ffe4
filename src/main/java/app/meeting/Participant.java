package app.meeting;

import android.graphics.Bitmap;

/**
 * uid and name are fixed at construction, while avatar and status start null and are filled in
 * later.
 */
public final class Participant
{
	private final String uid, name;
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

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
