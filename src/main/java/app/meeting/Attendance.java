package app.meeting;

import java.util.ArrayList;

/**
 * Meeting participants split by attendance state. The lists are stored and returned by reference,
 * so changes made by a caller show up here.
 */
public final class Attendance
{
	private ArrayList<Participant> votedParticipants, absentParticipants, presentParticipants, visionParticipants, voteParticipants;
	private final String canVote;
	/**
	 * The reference is final, but the list itself can still be modified by whoever holds it.
	 */
	private final ArrayList<String> presentOrVisionUids;

	/**
	 * Every list argument has the same type and the order differs from the field declarations.
	 * Swapping two arguments compiles silently and mislabels the participants.
	 */
	public Attendance(ArrayList<Participant> presentParticipants, ArrayList<Participant> votedParticipants, ArrayList<Participant> visionParticipants, ArrayList<Participant> absentParticipants, String canVote, ArrayList<String> presentOrVisionUIDStringArrayList, ArrayList<Participant> voteParticipants)
	{
		this.presentParticipants = presentParticipants;
		this.votedParticipants = votedParticipants;
		this.visionParticipants = visionParticipants;
		this.absentParticipants = absentParticipants;
		this.canVote = canVote;
		this.presentOrVisionUids = presentOrVisionUIDStringArrayList;
		this.voteParticipants = voteParticipants;
	}

	public String getCanVote() {
		return canVote;
	}

	public ArrayList<String> getPresentOrVisionUids() {
		return presentOrVisionUids;
	}

	public ArrayList<Participant> getVotedParticipants() {
		return votedParticipants;
	}

	public ArrayList<Participant> getAbsentParticipants() {
		return absentParticipants;
	}

	public ArrayList<Participant> getPresentParticipants() {
		return presentParticipants;
	}

	public ArrayList<Participant> getVisionParticipants() {
		return visionParticipants;
	}

	public void setVotedParticipants(ArrayList<Participant> votedParticipants) {
		this.votedParticipants = votedParticipants;
	}

	public void setAbsentParticipants(ArrayList<Participant> absentParticipants) {
		this.absentParticipants = absentParticipants;
	}

	public ArrayList<Participant> getVoteParticipants() {
		return voteParticipants;
	}

	public void setPresentParticipants(ArrayList<Participant> presentParticipants) {
		this.presentParticipants = presentParticipants;
	}

	public void setVisionParticipants(ArrayList<Participant> visionParticipants) {
		this.visionParticipants = visionParticipants;
	}

	public void setVoteParticipants(ArrayList<Participant> voteParticipants) {
		this.voteParticipants = voteParticipants;
	}
}
