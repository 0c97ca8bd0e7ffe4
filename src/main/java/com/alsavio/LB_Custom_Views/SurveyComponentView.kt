/*
 * Renders one survey fieldset as a vertical list of answer rows and keeps each row's answer in
 * SurveyAnswerStore, keyed by survey id and then component id. The host calls bindComponent, which
 * builds one row per child of the fieldset. Text area and text field rows write single answers as
 * the text changes. Checkbox and radio rows open a selection dialog, and chosen lists are stored
 * through onBind. Each row reports its answer state to the PageCallback given to bindComponent:
 * onPageSelected when the component holds an answer, and onPageChanged when it is emptied or when
 * it is required and its title is drawn.
 */
package com.alsavio.LB_Custom_Views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.callbacks.BindCallback
import app.callbacks.PageCallback
import app.dialog.SurveySelectFieldDialogFragment
import app.node.WebForm
import app.node.WebForm.ComponentType
import app.util.ViewUtils
import com.alsavio.LB_Objects.SurveyAnswerStore
import com.alsavio.R

/**
 * Implements BindCallback and passes itself to the selection dialog in openSelectDialog.
 */
class SurveyComponentView(context: Context) : LinearLayout(context), BindCallback {

    private var titleTextView: TextView? = null
    private var fieldSetLayout: LinearLayout? = null
    /**
     * Stays null until bindComponent runs, so every callback made through it before then is
     * skipped by the safe calls.
     */
    private var answerListener: PageCallback? = null

    /**
     * Inflates the container now so titleTextView and fieldSetLayout exist before bindComponent
     * fills them.
     */
    init {
        initViews()
    }

    override fun onBind(
        view: TextView?,
        list: ArrayList<String>?,
        component: WebForm.WebFormComponent?,
        surveyId: String
    ) {
        // Refreshes the summary text first, then stores the selection. If multiAnswersFor returns
        // null for this survey, nothing is stored, but saveSurvey still runs.
        val componentId = component?.id
        component?.let { setChoiceSummary(view, list, it) }
        componentId?.let {
            // Replaces any earlier list with a fresh one before the copy, so a new selection
            // overwrites the old one instead of adding to it; stored [a, b] and a new list [c]
            // leave [c].
            SurveyAnswerStore.multiAnswersFor(surveyId)?.put(
                it, ArrayList<String>())
        }
        if (list != null && componentId != null) {
            SurveyAnswerStore.multiAnswersFor(surveyId)?.get(componentId)?.addAll(list)
        }
        // Save changes if any
        SurveyAnswerStore.saveSurvey(context, surveyId)
    }

    /**
     * Component types other than these four add no row, so a nested fieldset is skipped.
     */
    private fun addComponent(component: WebForm.WebFormComponent, isLast: Boolean, surveyId: String) {
        when(component.options.type){
            ComponentType.textarea -> addTextAreaRow(component, isLast, surveyId)
            ComponentType.textfield -> addTextFieldRow(component, isLast, surveyId)
            ComponentType.checkboxes, ComponentType.radio -> addChoiceRow(component, isLast, surveyId)
            else -> {}
        }
    }

    /**
     * Builds a chevron row whose summary shows the stored selection. The row's tag holds the
     * component so openSelectDialog can get it back from the clicked view.
     */
    private fun addChoiceRow(component: WebForm.WebFormComponent, isLast: Boolean, surveyId: String) {
        val componentRow = inflateChevronRow()
        fieldSetLayout?.addView(componentRow)
        val surveyTitleTextView = componentRow.findViewById<TextView>(R.id.surveySelectTextView)
        applyTitle(surveyTitleTextView, component)
        val surveySelectedTextView = componentRow.findViewById<TextView>(R.id.surveySelectedTextView)
        val selectedItems = SurveyAnswerStore.multiAnswersFor(surveyId)?.get(component.id)
        setChoiceSummary(surveySelectedTextView, selectedItems, component)
        componentRow.tag = component
        componentRow.setOnClickListener {
            openSelectDialog(this, surveySelectedTextView, surveyId, it)
        }
        // The divider under the last row is hidden; the same check appears in every row builder.
        if (isLast) {
            val bottomViewLine = componentRow.findViewById<View>(R.id.bottomViewLine)
            ViewUtils.setViewVisibility(bottomViewLine, View.GONE)
        }
    }

    /**
     * The stored answer is written into the field before the watcher is attached, so restoring it
     * does not pass through afterTextChanged. Edits here update the in-memory map but do not call
     * saveSurvey.
     */
    private fun addTextAreaRow(component: WebForm.WebFormComponent, isLast: Boolean, surveyId: String) {
        val componentRow = inflateTextAreaRow()
        fieldSetLayout?.addView(componentRow)
        val surveyTitleTextView = componentRow.findViewById<TextView>(R.id.textAreaTitleTextView)
        val surveyAnswerTextView = componentRow.findViewById<EditText>(R.id.textAreaEditText)
        applyTitle(surveyTitleTextView, component)
        val description = SurveyAnswerStore.singleAnswersFor(surveyId)?.get(component.id)
        ViewUtils.setTextSafe(surveyAnswerTextView, description)
        if (!ViewUtils.isNullOrEmpty(description)) {
            answerListener?.onPageSelected(component.id)
        }
        if (isLast) {
            val bottomViewLine = componentRow.findViewById<View>(R.id.bottomViewLine)
            ViewUtils.setViewVisibility(bottomViewLine, View.GONE)
        }
        surveyAnswerTextView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            // An empty field reports onPageChanged and a non-empty one onPageSelected. Either way
            // the current text, even an empty one, replaces the stored answer.
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    answerListener?.onPageSelected(component.id)
                }
                else {
                    answerListener?.onPageChanged(component.id)
                }
                SurveyAnswerStore.singleAnswersFor(surveyId)?.set(component.id, s.toString())
            }
        })
    }

    /**
     * The watcher is attached before restoreAnswer runs, so text set during the restore passes
     * through afterTextChanged, which stores the same value again and saves the survey.
     */
    private fun addTextFieldRow(component: WebForm.WebFormComponent, isLast: Boolean, surveyId: String) {
        val componentRow = inflateTextFieldRow()
        fieldSetLayout?.addView(componentRow)
        val surveyTitleTextView = componentRow.findViewById<TextView>(R.id.surveyTextFieldTextView)
        val surveyAnswerTextView = componentRow.findViewById<EditText>(R.id.surveyTextFieldEditText)
        applyTitle(surveyTitleTextView, component)
        if (isLast) {
            val bottomViewLine = componentRow.findViewById<View>(R.id.bottomViewLine)
            ViewUtils.setViewVisibility(bottomViewLine, View.GONE)
        }
        surveyAnswerTextView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    answerListener?.onPageSelected(component.id)
                }
                else {
                    answerListener?.onPageChanged(component.id)
                }
                SurveyAnswerStore.singleAnswersFor(surveyId)?.set(component.id, s.toString())
                // Save changes if any
                SurveyAnswerStore.saveSurvey(context, surveyId)
            }
        })
        restoreAnswer(surveyAnswerTextView, component, surveyId)
    }

    /**
     * A required component gets a trailing asterisk in the primary color and reports
     * onPageChanged. Every row builder calls this before restoring the answer, so a required
     * component that already has one then reports onPageSelected.
     */
    private fun applyTitle(view: TextView, component: WebForm.WebFormComponent) {
        if (component.isRequired) {
            ViewUtils.setSpannableText(
                view,
                ViewUtils.applyColorSpan(
                    component.name + "*",
                    "*",
                    ViewUtils.getColorSafe(context, R.color.lbPrimaryColor)
                )
            )
            answerListener?.onPageChanged(component.id)
        }
        else {
            ViewUtils.setTextSafe(view, component.name)
        }
    }

    /**
     * Passing false for attachToRoot keeps the row out of this view, and the caller adds it to
     * fieldSetLayout instead; the other two inflaters follow the same rule.
     */
    private fun inflateChevronRow(): LinearLayout {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.simple_line_with_chevron, this, false) as LinearLayout
    }

    private fun inflateTextFieldRow(): RelativeLayout {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.survey_text_field, this, false) as RelativeLayout
    }

    private fun inflateTextAreaRow(): LinearLayout {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.survey_text_area_row, this, false) as LinearLayout
    }

    private fun initViews() {
        inflate(context, R.layout.survey_component_container, this)
        titleTextView = findViewById(R.id.componentTitleTextView)
        fieldSetLayout = findViewById(R.id.surveyFieldSetLinearLayout)
    }

    /**
     * A null or empty list shows a prompt chosen by type and makes no callback. One item shows
     * that item's text; more show a count, for example [x, y, z] gives SURVEY_N_CHOICES_SELECTED
     * with "3". Only a non-empty list reports onPageSelected.
     */
    private fun setChoiceSummary(view: TextView?, list: ArrayList<String>?, component: WebForm.WebFormComponent) {
        val componentId = component.id
        if (list.isNullOrEmpty()) {
            if (component.options.type == ComponentType.radio) {
                ViewUtils.setTextSafe(view, resources.getString(R.string.SURVEY_SELECT_ONE_CHOICE))
            }
            else if (component.options.type == ComponentType.checkboxes) {
                ViewUtils.setTextSafe(view, resources.getString(R.string.SURVEY_SELECT_MANY_CHOICES))
            }
        }
        else {
            val summary = if (list.size == 1) {
                list[0]
            }
            else {
                resources.getString(R.string.SURVEY_N_CHOICES_SELECTED, list.size.toString())
            }
            ViewUtils.setTextSafe(view, summary)
            answerListener?.onPageSelected(componentId)
        }
    }

    /**
     * Returns early when the survey has no single-answer map. A null or empty answer leaves the
     * field as it is and reports nothing.
     */
    private fun restoreAnswer(view: TextView, component: WebForm.WebFormComponent, surveyId: String) {
        val hashMap = SurveyAnswerStore.getSingleAnswers()
        if (hashMap[surveyId] == null) {
            return
        }
        val answer = hashMap[surveyId]?.get(component.id)
        if (!ViewUtils.isNullOrEmpty(answer)) {
            ViewUtils.setTextSafe(view, answer)
            answerListener?.onPageSelected(component.id)
        }
    }

    /**
     * Only a fieldset builds rows; any other type only replaces the listener. Removing old rows
     * first keeps a rebind from duplicating them. With null children the title is set and no rows
     * are added.
     */
    fun bindComponent(component: WebForm.WebFormComponent, listener: PageCallback, surveyId: String) {
        this.answerListener = listener
        if (component.options.type == ComponentType.fieldset) {
            fieldSetLayout?.removeAllViews()
            ViewUtils.setTextSafe(titleTextView, component.name)
            val children = component.children ?: return
            val componentLastIndex = children.size - 1
            // With an empty list the range 0..-1 is empty, so no rows are added. The last child is
            // the only one passed isLast = true.
            for (index in 0..componentLastIndex) {
                val child = children[index]
                addComponent(child, index == children.size - 1, surveyId)
            }
        }
    }

    companion object {
        /**
         * Does nothing unless the view's context is a FragmentActivity. The cast of the tag relies
         * on addChoiceRow having stored the component there.
         */
        private fun openSelectDialog(
            surveyComponentView: SurveyComponentView,
            view: TextView,
            surveyId: String,
            clickView: View
        ) {
            if (surveyComponentView.context is FragmentActivity) {
                val dialog = SurveySelectFieldDialogFragment()
                val component = clickView.tag
                dialog.setSurvey(component as WebForm.WebFormComponent, surveyComponentView, view, surveyId)
                dialog.show((surveyComponentView.context as FragmentActivity).supportFragmentManager, "surveySelectFieldDialog")
            }
        }
    }

}
