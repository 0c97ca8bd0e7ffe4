package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.alsavio.R

import app.meeting.Vote
import app.meeting.Vote.ChoiceResult
import app.util.ViewUtils

class VoteResultsAdapter(context: Context,
                        private val results: ArrayList<ChoiceResult>,
                        private val vote: Vote)
    : ArrayAdapter<ChoiceResult>(context, R.layout.vote_results_dialog_row_layout, results) {

    // [Int] to store the resource id for the layout to be used in the list
    private val itemLayoutId = R.layout.vote_results_dialog_row_layout

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // Obtain the layout inflater
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Obtain the view for the row
        val rowView = inflater.inflate(itemLayoutId, parent, false)
        // Obtain the text and check views to set content
        val textView = rowView.findViewById<TextView>(R.id.vote_result_text_view)
        val percentageView = rowView.findViewById<TextView>(R.id.select_choice_percentage_text_view)
        val checkView = rowView.findViewById<ImageView>(R.id.check_user_choice_image_view)
        // Get the choice result for this position
        val result = results[position]
        // Get the choice text from the result
        val text = vote.getChoiceText(result.getChoiceId())
        // Check if the user's choice is the current item
        val userChoice = vote.getUserChoice()
        // The ids are compared ignoring case. The check mark is set only here, so other rows keep
        // the layout's default.
        if(ViewUtils.equalsIgnoreCase(result.getChoiceId(), userChoice)) {
            ViewUtils.setViewVisibility(checkView, View.VISIBLE)
        }
        // Hide the bottom line for the last row
        if(results.size - 1 == position) {
            val lineView = rowView.findViewById<View>(R.id.bottom_line_view)
            ViewUtils.setViewVisibility(lineView, View.GONE)
        }
        // Set the choice text and show the percentage only if the vote has results
        ViewUtils.setTextSafe(textView, text)
        // The percentage view is hidden while the vote has no results.
        ViewUtils.setVisibleOrGone(percentageView, vote.hasResults())
        // Check if the vote has the results
        if(vote.hasResults()) {
            // Add the percentage and the number of votes
            val percentageText =
                "${vote.getPercentage(result.getChoiceId())}% (${result.getNumber()}/${vote.totalVotes})"
            ViewUtils.setTextSafe(percentageView, percentageText)
            // Show the percentage text view
            ViewUtils.setVisibleOrGone(percentageView, true)
        }
        // Set the choice result as the tag for the view
        rowView.tag = result
        return rowView
    }
}
