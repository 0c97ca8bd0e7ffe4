/*
 * Opens the address of the wrapped URLSpan with an ACTION_VIEW intent when clicked, starting it
 * from the owning ClickableLinkTextView's context.
 */
package com.alsavio.LB_Custom_Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public final class UrlClickSpan extends ClickableSpan {

     final URLSpan span;
     final ClickableLinkTextView textView;


      UrlClickSpan(URLSpan span, ClickableLinkTextView textView) {
         super();
         this.span = span;
         this.textView = textView;
     }

    @Override
    public void onClick(View view) {
        // The href string from the HTML becomes the intent data as it is.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.span.getURL()));
        // The text view's context is used, not the one from the clicked view passed in.
        Context context = this.textView.getContext();
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this link; nothing to open.
        }
    }
}
