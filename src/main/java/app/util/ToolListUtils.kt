/*
 * Decides which tool names the tools list offers, and styles rows as new or seen.
 * getAvailableToolNames starts from poll, survey and announcement and drops each one whose feature
 * flag is in the current group's disabled list. The styling methods come in reset/mark pairs, one
 * for adapter ViewHolders and one for row views looked up by id. Reset hides the orange flag and
 * sets black title text; mark shows the flag, hides the new-dot and applies the primary color.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.adapters.ToolsListAdapter
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

object ToolListUtils {
    fun getAvailableToolNames(context: Context): ArrayList<String> {
        val availableToolsNames = ArrayList<String>()
        availableToolsNames.add("poll")
        availableToolsNames.add("survey")
        availableToolsNames.add("announcement")

        val application: LBApplication? = LBApplication.getApplication(context)

        // If there is no application or group model, all three tools stay available.
        if (application?.groupModel != null) {
            val groupModel = LBApplication.getApplication(context)?.groupModel

            if (groupModel?.disabledFeatureNames != null) {
                var disabledFeatureNames = LBApplication.getApplication(context)?.groupModel?.disabledFeatureNames

                if (disabledFeatureNames == null) {
                    disabledFeatureNames = ArrayList()
                }

                // The mapping is fixed: polls_feature removes poll, surveys_feature removes
                // survey, and announcements_feature removes announcement. Other names have no
                // effect.
                if (ViewUtils.isNotEmpty(disabledFeatureNames)) {
                    if (disabledFeatureNames.contains("polls_feature")) {
                        availableToolsNames.remove("poll")
                    }

                    if (disabledFeatureNames.contains("surveys_feature")) {
                        availableToolsNames.remove("survey")
                    }

                    if (disabledFeatureNames.contains("announcements_feature")) {
                        availableToolsNames.remove("announcement")
                    }
                }
            }
        }

        return availableToolsNames
    }

    fun resetToolViewHolder(context: Context, viewHolder: ToolsListAdapter.ViewHolder?) {
        // A null holder is ignored; markToolViewHolderAsNew takes a non-null holder instead.
        if (viewHolder == null) {
            return
        }

        ViewUtils.setViewVisibility(viewHolder.orangeFlagView, View.INVISIBLE)
        ViewUtils.setTextColorSafe(viewHolder.titleView, ViewUtils.getColorSafe(context, android.R.color.black))
    }

    fun markToolViewHolderAsNew(context: Context, viewHolder: ToolsListAdapter.ViewHolder) {
        ViewUtils.setViewVisibility(viewHolder.orangeFlagView, View.VISIBLE)
        ViewUtils.setViewVisibility(viewHolder.newDotView, View.INVISIBLE)
        ViewUtils.setTextColorSafe(viewHolder.titleView, ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
    }

    fun resetToolRow(context: Context, row_view: View?) {
        if (row_view == null) {
            return
        }

        // Only RelativeLayout rows are changed. The row must contain the title view id, because
        // the cast to TextView fails if it is missing.
        if (row_view is RelativeLayout) {
            val orangeFlag = row_view.findViewById<View>(R.id.tool_list_orange_flag_view)
            val titleLabel = row_view.findViewById<View>(R.id.tools_title_text_view) as TextView

            ViewUtils.setViewVisibility(orangeFlag, View.INVISIBLE)
            ViewUtils.setTextColorSafe(titleLabel, ViewUtils.getColorSafe(context, android.R.color.black))
        }
    }

    fun markToolRowAsNew(context: Context, row_view: View) {
        // Rows of other view types are left unchanged, as in resetToolRow.
        if (row_view is RelativeLayout) {
            val orangeFlag = row_view.findViewById<View>(R.id.tool_list_orange_flag_view)
            val titleLabel = row_view.findViewById<View>(R.id.tools_title_text_view) as TextView
            val newDot = row_view.findViewById<View>(R.id.tools_list_new_dot)

            ViewUtils.setViewVisibility(orangeFlag, View.VISIBLE)
            ViewUtils.setViewVisibility(newDot, View.INVISIBLE)
            ViewUtils.setTextColorSafe(titleLabel, ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
        }
    }
}
