/*
 * Holds one meeting's attendance as five separate participant lists (unconfirmed, absent, present,
 * delegate, remote), plus a vote string and a list of uids, all supplied by the caller. Getters
 * hand back the stored references, so a caller that edits a returned list changes this object too.
 * The five participant lists can be replaced through setters, while canVote and the uid list are
 * fixed at construction.
 */
package app.meeting;

import java.util.ArrayList;

public final class Attendance
{
	private ArrayList<Participant> absentParticipants, delegateParticipants, unconfirmedParticipants, presentParticipants, remoteParticipants;
	private final String canVote;
	private final ArrayList<String> presentOrVisionUids;

	/**
	 * Parameters come in a different order from the fields: unconfirmed, absent, present,
	 * delegate, then canVote and the uid list, with remote last, so positional callers must keep
	 * that order.
	 */
	public Attendance(ArrayList<Participant> unconfirmedParticipants, ArrayList<Participant> absentParticipants, ArrayList<Participant> presentParticipants, ArrayList<Participant> delegateParticipants, String canVote, ArrayList<String> presentOrVisionUIDStringArrayList, ArrayList<Participant> remoteParticipants)
	{
		// Each list is stored as passed, without copying, and null is accepted.
		this.unconfirmedParticipants = unconfirmedParticipants;
		this.absentParticipants = absentParticipants;
		this.presentParticipants = presentParticipants;
		this.delegateParticipants = delegateParticipants;
		this.canVote = canVote;
		this.presentOrVisionUids = presentOrVisionUIDStringArrayList;
		this.remoteParticipants = remoteParticipants;
	}

	public String getCanVote() {
		return canVote;
	}

	public ArrayList<String> getPresentOrVisionUids() {
		return presentOrVisionUids;
	}

	public ArrayList<Participant> getAbsentParticipants() {
		return absentParticipants;
	}

	public ArrayList<Participant> getDelegateParticipants() {
		return delegateParticipants;
	}

	public ArrayList<Participant> getUnconfirmedParticipants() {
		return unconfirmedParticipants;
	}

	public ArrayList<Participant> getPresentParticipants() {
		return presentParticipants;
	}

	public void setAbsentParticipants(ArrayList<Participant> absentParticipants) {
		this.absentParticipants = absentParticipants;
	}

	public void setDelegateParticipants(ArrayList<Participant> delegateParticipants) {
		this.delegateParticipants = delegateParticipants;
	}

	public ArrayList<Participant> getRemoteParticipants() {
		return remoteParticipants;
	}

	public void setUnconfirmedParticipants(ArrayList<Participant> unconfirmedParticipants) {
		this.unconfirmedParticipants = unconfirmedParticipants;
	}

	public void setPresentParticipants(ArrayList<Participant> presentParticipants) {
		this.presentParticipants = presentParticipants;
	}

	public void setRemoteParticipants(ArrayList<Participant> remoteParticipants) {
		this.remoteParticipants = remoteParticipants;
	}
}
