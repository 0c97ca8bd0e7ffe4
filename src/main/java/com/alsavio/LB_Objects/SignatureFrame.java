/*
 * Wraps a signature image shown in a RelativeLayout together with its border and resize controls.
 * The constructor stores the signature's aspect ratio as scale, and setBordersVisible shows or
 * hides the close and resize buttons and recolours the four border views to match. The context is
 * kept only to resolve colours.
 */
package com.alsavio.LB_Objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import app.meeting.SignatureImage;
import app.util.ViewUtils;

import com.alsavio.R;

   public final class SignatureFrame {
      private final Context context;
      private final RelativeLayout layout;
      private final SignatureImage signature;
      /**
       * Height divided by width of the signature bitmap, or 1.0 when there is no bitmap.
       */
      private double scale;

      public final SignatureImage getSignature() {
         return this.signature;
      }

      public final double getScale() {
         return this.scale;
      }

      public final RelativeLayout getLayout() {
         return this.layout;
      }

      /**
       * true shows the close button and the three resize buttons and paints the borders with
       * vote_button_color; false hides them with setVisibleOrGone and paints the borders
       * border_grey. Every view is looked up by id, and the four borders are used without a null
       * check, so the layout must contain them.
       */
      public final void setBordersVisible(boolean visible) {
         View firstBorder = layout.findViewById(R.id.first_signature_border);
         View secondBorder = layout.findViewById(R.id.second_signature_border);
         View thirdBorder = layout.findViewById(R.id.third_signature_border);
         View forthBorder = layout.findViewById(R.id.forth_signature_border);
         View closeButton = layout.findViewById(R.id.close_signature_image_view);
         View resizeDownLeft = layout.findViewById(R.id.resize_button_down_left);
         View resizeDownRight = layout.findViewById(R.id.resize_button_down_right);
         View resizeUpLeft = layout.findViewById(R.id.resize_button_up_left);
         ViewUtils viewUtils = ViewUtils.INSTANCE;
         viewUtils.setVisibleOrGone(closeButton, visible);
         viewUtils.setVisibleOrGone(resizeDownLeft, visible);
         viewUtils.setVisibleOrGone(resizeDownRight, visible);
         viewUtils.setVisibleOrGone(resizeUpLeft, visible);
         int borderColor = viewUtils.getColorSafe(context, R.color.vote_button_color);
         int greyColor = viewUtils.getColorSafe(context, R.color.border_grey);
         if (!visible) {
            borderColor = greyColor;
         }

         firstBorder.setBackgroundColor(borderColor);
         secondBorder.setBackgroundColor(borderColor);
         thirdBorder.setBackgroundColor(borderColor);
         forthBorder.setBackgroundColor(borderColor);
      }

      public SignatureFrame( Context context,  RelativeLayout signatureRelativeLayout,  SignatureImage signature) {
         this.context = context;
         this.layout = signatureRelativeLayout;
         this.signature = signature;
         this.scale = (double)1.0F;
         if (signature.getBitmap() != null) {
            Bitmap bitmap = signature.getBitmap();
            double newScale = (double)0.0F;
            if (bitmap != null) {
               double width = (double)bitmap.getWidth();
               Bitmap signatureBitmap = this.getSignature().getBitmap();
               // An int height over a double width gives a real ratio, so a 400x100 bitmap gives a
               // scale of 0.25.
               Double ratio = signatureBitmap != null ? signatureBitmap.getHeight() / width : null;
               if (ratio != null) {
                  newScale = ratio;
               }
            }

            this.scale = newScale;
         }

      }
   }
