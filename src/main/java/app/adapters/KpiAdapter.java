/*
 * Binds KPI items to cells that show a name, a date, a value with its unit, an optional evolution
 * marker and an optional progress bar measured against a target. Each bind runs in three stages.
 * The evolution stage shows either a signed percentage or one of three arrow drawables. The target
 * stage sizes the bar and places a cursor from the ratio of value to target. The last stage sets
 * the cell's end margin. All bar widths and cursor offsets derive from the kpiProgressBarWidth
 * dimension read through the adapter's context, and holders cache their child views and the
 * layout's end margin for reuse.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsavio.R;

import app.meeting.KpiItem;
import app.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class KpiAdapter extends RecyclerView.Adapter<KpiAdapter.KpiViewHolder> {
    /**
     * After construction this is the caller's list itself, not a copy, and both the item count and
     * every bind read it directly, so changes to it reach the screen only after the adapter is
     * notified.
     */
    private ArrayList<KpiItem> kpis = new ArrayList<KpiItem>();
    /**
     * Used for inflation, colors, drawables and the bar width dimension; where the lookups below
     * find it null, drawables are cleared and widths and offsets become zero.
     */
    private Context context;

    public KpiAdapter(Context context, ArrayList<KpiItem> groupKPI) {
        this.kpis = groupKPI;
        this.context = context;
    }

    @Override
    public KpiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the cell the parent's layout
        // params, which lets the holder read the cell's end margin when it is created.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.kpi_cell_layout, parent, false);
        return new KpiViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return kpis.size();
    }

    @Override
    public void onBindViewHolder(KpiAdapter.KpiViewHolder  viewHolder, int position) {
        final KpiItem kpi = kpis.get(position);
        Resources resources;

        int width;
        // Formats with at least one integer digit and up to six fraction digits, dropping trailing
        // zeros: 12.5 gives "12.5", 3.0 gives "3", and 0.1234567 rounds to "0.123457".
        DecimalFormat decimalFormatter = new DecimalFormat("0.######");
        String valueString = "";
        // A null main or target value leaves its string empty rather than formatting a zero.
        if(kpi.getMainValue() != null){
            valueString = decimalFormatter.format(kpi.getMainValue());
        }
        String targetString = "";
        if(kpi.getTargetValue() != null){
            targetString = decimalFormatter.format(kpi.getTargetValue());
        }

        TextView dateView = viewHolder.getDateView();
        if (dateView != null) {
            dateView.setText(kpi.getDate());
        }
        TextView valueView = viewHolder.getValueView();
        if (valueView != null){
            // Value and unit are joined by one space, so 12.5 with unit kg shows "12.5 kg".
            valueView.setText(valueString + " " + kpi.getMainValueUnit());
        }
        TextView nameView = viewHolder.getNameView();
        if (nameView != null) {
            nameView.setText(kpi.getKpiName());
        }
        dateView = viewHolder.getDateView();
        if (dateView != null) {
            dateView.setText(kpi.getDate());
        }

        // Evolution percentage or arrows
        if(kpi.isEvolutionEnabled() && kpi.getEvolutionType() != null){
            // This stage runs only when evolution is enabled and a type is set. Each case shows
            // one marker view and hides the other, because a recycled holder may still show the
            // other one from an earlier item.
            KpiItem.EvolutionType evolutionType = kpi.getEvolutionType();
            switch (evolutionType) {
                case percentage:
                    LinearLayout arrowLayoutView = viewHolder.getArrowLayout();
                    if (arrowLayoutView != null) {
                        arrowLayoutView.setVisibility(View.GONE);
                    }
                    TextView percentageView = viewHolder.getPercentageView();
                    if (percentageView != null) {
                        percentageView.setVisibility(View.VISIBLE);
                    }
                    String percentageText = "";
                    // A positive value gets a "+" prefix and green text, e.g. 4.5 gives "+4.5%". A
                    // negative value already carries its minus sign, so -2.0 gives "-2.0%" in red.
                    // Zero or null leaves the text empty and the text color as it was before.
                    if( kpi.getEvolutionValue() != null && kpi.getEvolutionValue() > 0.0f){
                        percentageText = "+" + kpi.getEvolutionValue() + "%";
                        TextView percenatgeViewCopy = viewHolder.getPercentageView();
                        if(percenatgeViewCopy != null){
                            percenatgeViewCopy.setTextColor( ViewUtils.INSTANCE.getColorSafe(context, R.color.kpiUpGreen));
                        }
                    } else if (kpi.getEvolutionValue() != null && kpi.getEvolutionValue() < 0.0f) {
                        // The negative branch colors the same percentage view, fetched again from
                        // the holder.
                        TextView percenatgeViewCopy = viewHolder.getPercentageView();
                        if (percenatgeViewCopy != null) {
                            percenatgeViewCopy.setTextColor(ViewUtils.INSTANCE.getColorSafe(context, R.color.kpiDownRed));
                        }
                        percentageText = kpi.getEvolutionValue() + "%";
                    }
                    if (percentageView != null){
                        percentageView.setText(percentageText);
                    }
                    break;
                case arrow_down:
                    arrowLayoutView = viewHolder.getArrowLayout();
                    if (arrowLayoutView != null) {
                        arrowLayoutView.setVisibility(View.VISIBLE);
                    }
                    percentageView = viewHolder.getPercentageView();
                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                    // The arrow drawable is set as the view's background, not its image. Without a
                    // context or resources the background is cleared to null.
                    ImageView arrowView = viewHolder.getArrowView();
                    if (arrowView != null) {
                        Drawable arrowDrawable;
                        if ((context) != null&& (resources = context.getResources()) != null) {
                            arrowDrawable = resources.getDrawable(R.drawable.ic_arrow_down);
                        } else {
                            arrowDrawable = null;
                        }
                        arrowView.setBackground(arrowDrawable);
                    }
                break;
                case arrow_up:
                    arrowLayoutView = viewHolder.getArrowLayout();
                    if (arrowLayoutView != null) {
                        arrowLayoutView.setVisibility(View.VISIBLE);
                    }
                    percentageView = viewHolder.getPercentageView();
                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                    arrowView = viewHolder.getArrowView();
                    if (arrowView != null) {
                        Drawable arrowDrawable;
                        if (context != null&& (resources = context.getResources()) != null) {
                            arrowDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
                        } else {
                            arrowDrawable = null;
                        }
                        arrowView.setBackground(arrowDrawable);
                    }
                    break;
                case arrow_horizontal:
                    arrowLayoutView = viewHolder.getArrowLayout();
                    if (arrowLayoutView != null) {
                        arrowLayoutView.setVisibility(View.VISIBLE);
                    }
                    percentageView = viewHolder.getPercentageView();
                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                    arrowView = viewHolder.getArrowView();
                    if (arrowView != null) {
                        Drawable arrowDrawable;
                        if (context != null&& (resources = context.getResources()) != null) {
                            arrowDrawable = resources.getDrawable(R.drawable.ic_arrow_horizontal);
                        } else {
                            arrowDrawable = null;
                        }
                        arrowView.setBackground(arrowDrawable);
                    }
                    break;
            }
        } else {
            // With evolution disabled or no type set, both the arrow layout and the percentage
            // text are gone, so no marker space remains in the cell.
            LinearLayout arrowLayoutView = viewHolder.getArrowLayout();
            if (arrowLayoutView != null) {
                arrowLayoutView.setVisibility(View.GONE);
            }
            TextView percentageView = viewHolder.getPercentageView();
            if (percentageView != null) {
                percentageView.setVisibility(View.GONE);
            }
        }

        // Progress bar and cursor
        if (kpi.isTargetEnabled() && kpi.getTargetValue() != null && kpi.getMainValue()!= null) {
            // This stage runs only when a target is enabled and both values are present. The guard
            // has just checked both values, so these zero fallbacks leave the numbers unchanged
            // and only turn them into floats.
            float tempMainValue =  kpi.getMainValue() == null ? 0.0F : kpi.getMainValue();
            float toComparewithMain = kpi.getTargetValue() == null ? 0.0F : kpi.getTargetValue();
            final LinearLayout bottomKPILayout = viewHolder.getBottomLayout();
            if (bottomKPILayout != null) {
                 bottomKPILayout.setVisibility(View.VISIBLE);
            }
            TextView targetLabelView = viewHolder.getTargetLabelView();
            if (targetLabelView != null) {
                targetLabelView.setText(kpi.getTargetLabel() + ": " + targetString);
            }
            // Value below target: the cursor is hidden and the bar is scaled by value over target.
            // For example, value 30 and target 120 give 0.25, so a 200 px bar dimension yields a
            // 50 px bar.
            if (toComparewithMain > tempMainValue) {
                ImageView cursorView = viewHolder.getCursorView();
                if (cursorView != null) {
                    cursorView.setVisibility(View.GONE);
                }
                float proportion = tempMainValue / toComparewithMain;
                Float targetWidthObj = null;
                if (context != null&&(resources = context.getResources()) !=null) {
                     targetWidthObj = resources.getDimension(R.dimen.kpiProgressBarWidth);
                }
                // getDimension returns pixels as a float. The product is truncated to whole
                // pixels, and it falls to 0 when there is no context.
                width = targetWidthObj != null ? (int)(proportion * targetWidthObj) : 0;
                View progressBarView = viewHolder.getProgressBarView();
                ViewGroup.LayoutParams params = progressBarView == null ? null : progressBarView.getLayoutParams();
                if (params != null) {
                    params.width = width;
                }
                if (progressBarView != null) {
                    progressBarView.requestLayout();
                }
            } else if (toComparewithMain == tempMainValue) {
                // Equal values fill the whole bar. The cursor is INVISIBLE rather than GONE, so it
                // keeps its space in the layout.
                ImageView cursorView = viewHolder.getCursorView();
                if (cursorView != null) {
                cursorView.setVisibility(View.INVISIBLE);
                }
                setProgressBarWidth(viewHolder, 1.0F);
            } else {
                // Value above target: the bar is drawn full, and the cursor is shifted right by
                // target over value times the bar width to mark where the target falls. For
                // example, value 150 and target 100 give 0.667, so a 200 px dimension moves the
                // cursor about 133 px.
                final ImageView cursorView = viewHolder.getCursorView();
                if (cursorView != null) {
                    cursorView.setVisibility(View.VISIBLE);
                }
                float proportion = toComparewithMain / tempMainValue;
                Float targetWidthObj = null;
                if (context != null&&(resources =  context.getResources()) != null) {
                    targetWidthObj = resources.getDimension(R.dimen.kpiProgressBarWidth);
                }
                if (cursorView != null ) {
                    cursorView.setTranslationX( targetWidthObj != null ? proportion * targetWidthObj: 0.0F);
                }
                setProgressBarWidth(viewHolder, 1.0F);
            }
        } else {
            final LinearLayout bottomKPILayout = viewHolder.getBottomLayout();
            // INVISIBLE keeps the bottom layout's space, so a cell without a target keeps the same
            // size as one with a target.
            if (bottomKPILayout != null) {
                 bottomKPILayout.setVisibility(View.INVISIBLE);
            }
        }

        // last kpi view so remove margin end
        if (position == kpis.size()- 1) {
            // Only the last cell has its end margin set to zero, so no gap trails the final item.
            View rootView = viewHolder.getRootView();
            ViewGroup.LayoutParams layoutParams = rootView == null ? null : rootView.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(0);
                if (rootView != null) {
                    rootView.requestLayout();
                }
            }
        } else {
            // Other positions get back the margin their holder read from the layout. This matters
            // because a holder last bound as the final item can be reused in the middle of the
            // list.
            View rootView = viewHolder.getRootView();
            ViewGroup.LayoutParams layoutParams = rootView == null ? null : rootView.getLayoutParams();
            // The margin is rewritten and a layout requested only when the current value differs,
            // so ordinary binds skip the extra layout pass.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams
                    && ((ViewGroup.MarginLayoutParams) layoutParams).getMarginEnd() != viewHolder.marginEnd) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(viewHolder.marginEnd);
                rootView.requestLayout();
            }
        }

    }

    /**
     * Sets the bar to a fraction of the kpiProgressBarWidth dimension, truncated to whole pixels.
     * It uses 0 when there is no context, and does nothing when the bar view or its params are
     * missing. Here it is always called with 1.0 for a full bar.
     */
    private void setProgressBarWidth(KpiViewHolder viewHolder, float proportion) {
        Resources resources = context == null ? null : context.getResources();
        View progressBarView = viewHolder.getProgressBarView();
        ViewGroup.LayoutParams params = progressBarView == null ? null : progressBarView.getLayoutParams();
        if (params != null) {
            params.width = resources != null ? (int) (proportion * resources.getDimension(R.dimen.kpiProgressBarWidth)) : 0;
            progressBarView.requestLayout();
        }
    }

    /**
     * Looks up each child view once per holder, so binds only read fields. findViewById returns
     * null for an id that is not in the layout, which is why every bind step checks these fields
     * for null.
     */
    public static final class KpiViewHolder extends RecyclerView.ViewHolder {
        private  View rootView;
        private  TextView nameView;
        private  TextView dateView;
        private  TextView valueView;
        private  View progressBarView;
        private  TextView percentageView;
        private  TextView targetLabelView;
        private  ImageView arrowView;
        private  LinearLayout arrowLayout;
        private  LinearLayout bottomLayout;
        private  ImageView cursorView;
        private View greyBarView;
        private int marginEnd;

        public KpiViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.nameView = (TextView) itemView.findViewById(R.id.kpiNameTextView);
            this.dateView = (TextView) itemView.findViewById(R.id.kpiDateTextView);
            this.valueView = (TextView) itemView.findViewById(R.id.kpiMainValueTextView);
            this.progressBarView = itemView.findViewById(R.id.progressBarKPIView);
            this.percentageView = (TextView) itemView.findViewById(R.id.kpiPercentageValueTextView);
            this.targetLabelView = (TextView) itemView.findViewById(R.id.targetKPILabel);
            this.arrowView = (ImageView) itemView.findViewById(R.id.arrowProgressImageView);
            this.arrowLayout = (LinearLayout) itemView.findViewById(R.id.arrowProgressLayout);
            this.bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottomKPI);
            this.cursorView = (ImageView) itemView.findViewById(R.id.targetCursorImageView);
            this.greyBarView = itemView.findViewById(R.id.greyProgressBarKPIView);
            // Reads the end margin from the XML layout before any bind changes it. The bind's
            // margin stage restores this value, and it stays 0 when the params are not margin
            // params.
            ViewGroup.LayoutParams rootParams = itemView.getLayoutParams();
            this.marginEnd = rootParams instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) rootParams).getMarginEnd() : 0;
        }

        public final ImageView getArrowView() {
            return this.arrowView;
        }

        public final LinearLayout getArrowLayout() {
            return this.arrowLayout;
        }

        public final LinearLayout getBottomLayout() {
            return this.bottomLayout;
        }

        public final TextView getDateView() {
            return this.dateView;
        }

        public final TextView getValueView() {
            return this.valueView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getPercentageView() {
            return this.percentageView;
        }

        public final View getProgressBarView() {
            return this.progressBarView;
        }

        public final View getRootView() {
            return this.rootView;
        }

        public final ImageView getCursorView() {
            return this.cursorView;
        }

        public final TextView getTargetLabelView() {
            return this.targetLabelView;
        }
    }
}
