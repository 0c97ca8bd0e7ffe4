/*
 * Callbacks receiving a Vote and its VoteView, with an extra int on change.
 */
package app.callbacks;

import app.meeting.Vote;

import com.alsavio.LB_Custom_Views.VoteView;

public interface VoteCallback {
    void onVoteUp(Vote vote, VoteView v) ;
    void onVoteChanged(Vote votingItem, VoteView v, int p) ;
}
