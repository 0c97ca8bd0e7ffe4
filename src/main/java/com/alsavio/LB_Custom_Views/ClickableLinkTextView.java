/*
 * Displays HTML text whose links open in an external app. setTextViewHTML turns the markup into
 * spans and replaces every URLSpan with a UrlClickSpan over the same range. It then installs
 * LinkMovementMethod so that taps reach those spans.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;

import app.util.ViewUtils;

public final class ClickableLinkTextView extends  androidx.appcompat.widget.AppCompatTextView {

    public ClickableLinkTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    // Swaps the plain URL span for one that opens the link through an ACTION_VIEW intent
    private void replaceUrlSpan(SpannableStringBuilder strBuilder, URLSpan span) {
        // The new span copies the old span's start, end and flags, so it covers exactly the same
        // characters; it is added before the old one is removed.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        UrlClickSpan clickable = new UrlClickSpan(span, this);
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public final void setTextViewHTML(String html) {
        Spanned sequence = ViewUtils.INSTANCE.htmlToSpanned(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The span array is fetched once before the loop, so replacing spans inside the loop does
        // not affect the iteration.
        URLSpan[] urls = (URLSpan[])
                strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            this.replaceUrlSpan(strBuilder, span);
        }
        this.setText((CharSequence)strBuilder);
        // Without a movement method, taps on the text are not passed to ClickableSpan.onClick.
        this.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
