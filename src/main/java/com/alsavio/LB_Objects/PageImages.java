/*
 * Mutable holder for one page's bitmaps in four forms, cropped, original, preview and thumbnail,
 * plus a rotation value. Each field starts null or 0 and changes only through its setter; no field
 * is derived from another.
 */
package com.alsavio.LB_Objects;

import android.graphics.Bitmap;

   public final class PageImages {
      private Bitmap cropped;
      private Bitmap original;
      private Bitmap preview;
      private Bitmap thumbnail;
      /**
       * Plain int with no unit or range checks; callers decide what it means.
       */
      private int rotation;

      public final Bitmap getCropped() {
         return this.cropped;
      }

      public final void setCropped(Bitmap cropped) {
         this.cropped = cropped;
      }

      public final Bitmap getOriginal() {
         return this.original;
      }

      public final void setOriginal(Bitmap original) {
         this.original = original;
      }

      public final Bitmap getPreview() {
         return this.preview;
      }

      public final void setPreview(Bitmap preview) {
         this.preview = preview;
      }

      public final Bitmap getThumbnail() {
         return this.thumbnail;
      }

      public final void setThumbnail(Bitmap thumbnail) {
         this.thumbnail = thumbnail;
      }

      public final int getRotation() {
         return this.rotation;
      }

      public final void setRotation(int rotation) {
         this.rotation = rotation;
      }
   }
