/*
 * Pairs a bitmap with an ImageResolution value; the resolution is given at construction and can be
 * changed later, while the image stays null until setImage runs.
 */
package com.alsavio.LB_Objects;

import android.graphics.Bitmap;

public final class ResolvedImage {
      private CountryContacts.ImageResolution resolution;
      private Bitmap image;

      public final CountryContacts.ImageResolution getResolution() {
         return this.resolution;
      }

      public final void setResolution(CountryContacts.ImageResolution resolution) {
         this.resolution = resolution;
      }

      public final Bitmap getImage() {
         return this.image;
      }

      public final void setImage(Bitmap image) {
         this.image = image;
      }

      public ResolvedImage(CountryContacts.ImageResolution resolution) {
         this.resolution = resolution;
      }
   }
