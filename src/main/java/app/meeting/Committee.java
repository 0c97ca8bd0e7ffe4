/*
 * Immutable pair of a committee name and its node id, set once in the constructor and read through
 * two getters.
 */
package app.meeting;

public final class Committee {
    private final String committeeName;
    private final String committeeNid;

    public Committee(String committeeName, String committeeNid) {
        this.committeeName = committeeName;
        this.committeeNid = committeeNid;
    }

    public final String getCommitteeName() {
        return this.committeeName;
    }

    public final String getCommitteeNid() {
        return this.committeeNid;
    }
}
