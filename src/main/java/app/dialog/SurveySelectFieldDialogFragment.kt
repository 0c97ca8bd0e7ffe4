/*
 * Shows the options of one web-form select component as a list, keeps the chosen labels in
 * selectedChoices and reports every tap through a BindCallback. setSurvey must be called before
 * the dialog is shown: it supplies the component, callback, target text view and survey id, and it
 * seeds the selection from SurveyAnswerStore. onCreateView binds the views, and onViewCreated
 * builds the adapter; each tap then hands the current selection back to that adapter.
 */
package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.adapters.SurveySelectAdapter
import app.callbacks.BindCallback
import app.node.WebForm.ComponentType
import app.node.WebForm.WebFormComponent
import app.util.ViewUtils
import com.alsavio.LB_Objects.SurveyAnswerStore
import com.alsavio.R

class SurveySelectFieldDialogFragment : DialogFragment() {

    private var activity: Activity? = null
    private var listView: ListView? = null
    private var titleView: TextView? = null

    var surveyComponent: WebFormComponent? = null
    var selectedChoices: ArrayList<String>? = null

    var choiceSelection: BindCallback? = null
    var selectedTextView : TextView? = null

    var choiceType: ComponentType? = null
    var surveyId: String? = null

    private fun setupAdapter() {
        // Without options the list is empty. getActivity()!! needs the fragment to be attached,
        // which is the case when onViewCreated calls this.
        val labels = surveyComponent?.options?.optionLabels ?: ArrayList()

        val adapter = SurveySelectAdapter(getActivity()!!, labels, selectedChoices)
        listView?.adapter = adapter
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { parent, itemView, position, _ ->
                if (selectedChoices == null) selectedChoices = ArrayList()

                val checkImageView = itemView.findViewById<View>(R.id.checkChoiceImageView)

                val unselectedText = parent.adapter.getItem(position) as String
                // Radio: the tapped label replaces the whole selection. An exception from dismiss() is
                // only logged, so the adapter and callback below are still updated.
                if(choiceType == ComponentType.radio) {
                    selectedChoices!!.clear()
                    selectedChoices!!.add(unselectedText)
                    ViewUtils.setVisibleOrGone(checkImageView, true)
                    try {
                        dismiss()
                    }
                    catch(ex : Exception) {
                        ViewUtils.logException(ex)
                    }
                }
                else if(choiceType == ComponentType.checkboxes){
                    if (!selectedChoices!!.contains(unselectedText)) {
                        selectedChoices!!.add(unselectedText)
                        ViewUtils.setVisibleOrGone(checkImageView, true)
                    } else {
                        selectedChoices!!.remove(unselectedText)
                        ViewUtils.setVisibleOrGone(checkImageView, false)
                    }
                }

                (parent.adapter as SurveySelectAdapter).setSelectedChoices(selectedChoices!!)
                // Runs after every tap, including for a choice type that is neither radio nor
                // checkboxes, whose selection stays unchanged. surveyId!! requires setSurvey to
                // have run.
                choiceSelection?.onBind(selectedTextView, selectedChoices, surveyComponent, surveyId!!)
            }
    }

    fun setSurvey(component: WebFormComponent,
                  surveyChoiceSelection: BindCallback,
                  surveySelectedTextView: TextView,
                  surveyId: String) {
        this.surveyComponent = component
        this.choiceSelection = surveyChoiceSelection
        this.selectedTextView = surveySelectedTextView
        this.surveyId = surveyId
        // Null when the store has no answers for this survey or component. A returned list is
        // itself changed by later taps.
        selectedChoices = SurveyAnswerStore.multiAnswersFor(surveyId)?.get(component.id)

        this.choiceType = component.options.type
    }

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, save: Bundle?)
            : View? {
        activity = getActivity()
        val fragmentView = inflater.inflate(R.layout.survey_select_field, container, false)
        listView = fragmentView.findViewById<View>(R.id.choices_list_view) as ListView
        titleView = fragmentView.findViewById<View>(R.id.title_text_view) as TextView

        return fragmentView
    }

    override fun onViewCreated(view: View, save: Bundle?) {
        super.onViewCreated(view, save)

        ViewUtils.setTextSafe(titleView, getString(R.string.SURVEY_SELECT_MANY_CHOICES))

        setupAdapter()
    }
}
