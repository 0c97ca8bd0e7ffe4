/*
 * Moves a participant between the attendance lists of a meeting record and looks participants up
 * across those lists. updateStatus takes the participant out of the list for its old status, puts
 * it into the list for its new one, then writes all five lists back through the setters.
 * findMember searches the same five lists in a fixed order and returns the first entry whose uid
 * or name equals the given string. The class is used through its single static instance and holds
 * no state of its own.
 */
package app.util;

import app.meeting.Attendance;
import app.meeting.Participant;

import com.alsavio.LB_Objects.CountryContacts;

import java.util.ArrayList;
import java.util.Objects;

public final class QuorumTracker {

    /**
     * The private constructor leaves this field as the only instance.
     */
    public static final QuorumTracker instance = new QuorumTracker();

    private QuorumTracker() {
        // singleton
    }

    public final void updateStatus(
            Attendance lbMeetingQuorum,
            Participant userInQuorum,
            CountryContacts.Attendance lastStatus,
            CountryContacts.Attendance newStatus) {

        // Status-to-list mapping used by both switches: each status uses its own list, Attending the
        // present list. findMember reads these same getters.
        ArrayList<Participant> unconfirmed = lbMeetingQuorum.getUnconfirmedParticipants();
        // These are the record's own list objects, so remove and add below change the record
        // directly.
        ArrayList<Participant> absent = lbMeetingQuorum.getAbsentParticipants();
        ArrayList<Participant> attending = lbMeetingQuorum.getPresentParticipants();
        ArrayList<Participant> remote = lbMeetingQuorum.getRemoteParticipants();
        ArrayList<Participant> delegate = lbMeetingQuorum.getDelegateParticipants();

        // Remove from old bucket
        switch (lastStatus) {
            case Absent:
                if (absent != null) {
                    absent.remove(userInQuorum);
                }
                break;

            case Attending:
                if (attending != null) {
                    attending.remove(userInQuorum);
                }
                break;

            case Unconfirmed:
                if (unconfirmed != null) {
                    unconfirmed.remove(userInQuorum);
                }
                break;

            case Remote:
                if (remote != null) {
                    remote.remove(userInQuorum);
                }
                break;

            case Delegate:
                if (delegate != null) {
                    delegate.remove(userInQuorum);
                }
                break;

            // Statuses with no case here leave all lists untouched.
            default:
                // no-op
                break;
        }

        // Add to new bucket
        switch (newStatus) {
            case Absent:
                // A null list is skipped, so a status whose list was never created loses the
                // participant without adding it anywhere.
                if (absent != null) {
                    absent.add(userInQuorum);
                }
                break;

            case Attending:
                if (attending != null) {
                    attending.add(userInQuorum);
                }
                break;

            case Unconfirmed:
                if (unconfirmed != null) {
                    unconfirmed.add(userInQuorum);
                }
                break;

            case Remote:
                if (remote != null) {
                    remote.add(userInQuorum);
                }
                break;

            case Delegate:
                if (delegate != null) {
                    delegate.add(userInQuorum);
                }
                break;

            default:
                // no-op
                break;
        }

        // Writes back the same references that were read, so the setters see every list after the
        // update.
        lbMeetingQuorum.setAbsentParticipants(absent);
        lbMeetingQuorum.setUnconfirmedParticipants(unconfirmed);
        lbMeetingQuorum.setPresentParticipants(attending);
        lbMeetingQuorum.setRemoteParticipants(remote);
        lbMeetingQuorum.setDelegateParticipants(delegate);
    }

    /**
     * Searches unconfirmed, absent, present, remote and delegate, in that order. The first match
     * wins, so a participant listed twice is found in the earlier list.
     */
    public final Participant findMember(Attendance lbMeetingQuorum, String user_id) {
        ArrayList<Participant> unconfirmed = lbMeetingQuorum.getUnconfirmedParticipants();
        ArrayList<Participant> absent = lbMeetingQuorum.getAbsentParticipants();
        ArrayList<Participant> attending = lbMeetingQuorum.getPresentParticipants();
        ArrayList<Participant> remote = lbMeetingQuorum.getRemoteParticipants();
        ArrayList<Participant> delegate = lbMeetingQuorum.getDelegateParticipants();

        // Search in each list
        if (unconfirmed != null) {
            for (Participant participant : unconfirmed) {
                if (participant == null) continue;
                // The string may be either the uid or the name. Objects.equals treats two nulls as
                // equal, so a null user_id matches the first participant whose uid or name is
                // null.
                if (Objects.equals(participant.getUid(), user_id) || Objects.equals(participant.getName(), user_id)) {
                    return participant;
                }
            }
        }

        if (absent != null) {
            for (Participant participant : absent) {
                if (participant == null) continue;
                if (Objects.equals(participant.getUid(), user_id) || Objects.equals(participant.getName(), user_id)) {
                    return participant;
                }
            }
        }

        if (attending != null) {
            for (Participant participant : attending) {
                if (participant == null) continue;
                if (Objects.equals(participant.getUid(), user_id) || Objects.equals(participant.getName(), user_id)) {
                    return participant;
                }
            }
        }

        if (remote != null) {
            for (Participant participant : remote) {
                if (participant == null) continue;
                if (Objects.equals(participant.getUid(), user_id) || Objects.equals(participant.getName(), user_id)) {
                    return participant;
                }
            }
        }

        if (delegate != null) {
            for (Participant participant : delegate) {
                if (participant == null) continue;
                if (Objects.equals(participant.getUid(), user_id) || Objects.equals(participant.getName(), user_id)) {
                    return participant;
                }
            }
        }

        // Null means no non-null entry in any list matched.
        return null;
    }
}
