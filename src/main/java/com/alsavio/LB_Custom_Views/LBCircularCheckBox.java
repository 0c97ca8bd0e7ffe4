/*
 * Implements a circular selectable marker. The layout is inflated into this FrameLayout, and each
 * click toggles between two looks. select() gives the ring a filled round background and shows a
 * white check; deselect() restores the outline background and clears the image. viewIsClicked
 * holds the state. A click notifies the ViewListener, if one is set, while setViewState, select
 * and deselect change only the look.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavio.R;

import app.callbacks.ViewListener;

public final class LBCircularCheckBox extends FrameLayout {

    private ImageView selectImageView;

    private View downView;

    /**
     * True while the selected look is shown; select and deselect set it together with the
     * drawables, so the flag and the look stay in step.
     */
    private boolean viewIsClicked;

    private ViewListener checkBoxListener;

    public LBCircularCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final boolean getViewIsClicked() {
        return this.viewIsClicked;
    }

    public final void setViewIsClicked(boolean viewIsClicked) {
        this.viewIsClicked = viewIsClicked;
    }

    private final void initViews() {
        View.inflate(getContext(), R.layout.circular_check_box, this);
        selectImageView = findViewById(R.id.select_member_image_view);
        downView = findViewById(R.id.down_view);
        // The lambda passes this check box explicitly; onViewClick ignores the clicked view
        // argument.
        setOnClickListener(view -> onViewClick(this, view));
    }

    private static void onViewClick(LBCircularCheckBox checkBox, View view){checkBox.toggle();}

    private void toggle()
    {
        // The listener is called after the look has changed, so getViewIsClicked already returns
        // the new state inside the callback.
        if(viewIsClicked){
            deselect();
            if(checkBoxListener != null) checkBoxListener.onViewAdded(this);
        }else{
            select();
            if(checkBoxListener != null)  checkBoxListener.onViewRemoved(this);
        }
    }


    /**
     * Sets the look from outside without calling the listener, unlike a click.
     */
    public final void setViewState(boolean select){
        this.viewIsClicked = select;

        if(viewIsClicked) select(); else deselect();
    }


    public final void setCallback(ViewListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }

    public final void select(){
        this.viewIsClicked = true;

        // The child views are looked up by id in initViews and each is checked for null before it
        // is used.
        View view = this.downView;
        if (view != null) {
            Context context = this.getContext();
            view.setBackground(context == null ? null : context.getDrawable(R.drawable.delete_note_selected_full_round_border));
        }

        ImageView imageView = this.selectImageView;
        if (imageView != null) {
            if (imageView != null) {
                imageView.setImageResource(R.drawable.check_white);
            }
        }
    }

    public final void deselect(){
        this.viewIsClicked = false;

        View view = this.downView;
        if (view != null) {
            Context context = this.getContext();
            view.setBackground(context == null ? null : context.getDrawable(R.drawable.select_delete_note_border));
        }

        ImageView imageView = this.selectImageView;
        if (imageView != null) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }
    }
}
