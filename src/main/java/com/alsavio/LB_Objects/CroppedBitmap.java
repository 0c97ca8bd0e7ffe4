/*
 * Trims empty margins from a bitmap. Companion.crop scans rows from the top and bottom and columns
 * from the left and right, treating a line as empty when every pixel is 0, then copies the
 * remaining box into a new bitmap. The result records that box's left and top offsets in the
 * source so callers can map positions back; on failure it holds the source bitmap with offsets 0,
 * 0.
 */
package com.alsavio.LB_Objects;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

public final class CroppedBitmap {
   public static final Companion Companion = new Companion();
   private Bitmap bitmap;
   private int left = -1;
   private int top = -1;

   public final Bitmap getBitmap() {
      return this.bitmap;
   }

   public final int getLeft() {
      return this.left;
   }

   public final int getTop() {
      return this.top;
   }

   public CroppedBitmap( Bitmap croppedBitmap, int left, int top) {
      this.left = left;
      this.top = top;
      this.bitmap = croppedBitmap;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Example: a 10x10 bitmap with content only in rows 2 to 5 and columns 3 to 7 gives top 2,
       * bottom 5, left 3, right 7, and a 5x4 crop at offset (3, 2). A fully empty bitmap keeps its
       * full size at offset 0, 0.
       */
      public static CroppedBitmap crop(Context context, Bitmap bitmap) {
         int bitmapHeight = bitmap.getHeight();
         int bitmapWidth = bitmap.getWidth();
         int[] blankRow = new int[bitmapWidth];
         int[] rowPixels = new int[bitmapWidth];
         // A pixel value of 0 is fully transparent black, so only such pixels count as empty.
         Arrays.fill(blankRow, 0);

         // first non-blank row, 0 when there is none
         int top;
         topSearch:
         {
            for (top = 0; top < bitmapHeight; top++) {
               bitmap.getPixels(rowPixels, 0, bitmapWidth, 0, top, bitmapWidth, 1);
               if (!Arrays.equals(blankRow, rowPixels)) {
                  break topSearch;
               }
            }
            top = 0;
         }

         // last non-blank row below the top one, the full height when there is none
         int bottom;
         bottomSearch:
         {
            for (bottom = bitmapHeight - 1; bottom > top; bottom--) {
               bitmap.getPixels(rowPixels, 0, bitmapWidth, 0, bottom, bitmapWidth, 1);
               if (!Arrays.equals(blankRow, rowPixels)) {
                  break bottomSearch;
               }
            }
            bottom = bitmapHeight - 1;
         }

         int[] blankColumn = new int[bitmapHeight];
         int[] columnPixels = new int[bitmapHeight];
         Arrays.fill(blankColumn, 0);

         // first non-blank column, 0 when there is none
         int left;
         leftSearch:
         {
            for (left = 0; left < bitmapWidth; left++) {
               // Stride 1 with width 1 reads one full-height column into the array, one pixel per
               // entry.
               bitmap.getPixels(columnPixels, 0, 1, left, 0, 1, bitmapHeight);
               if (!Arrays.equals(blankColumn, columnPixels)) {
                  break leftSearch;
               }
            }
            left = 0;
         }

         // last non-blank column right of the left one, the full width when there is none
         int right;
         rightSearch:
         {
            for (right = bitmapWidth - 1; right > left; right--) {
               bitmap.getPixels(columnPixels, 0, 1, right, 0, 1, bitmapHeight);
               if (!Arrays.equals(blankColumn, columnPixels)) {
                  break rightSearch;
               }
            }
            right = bitmapWidth - 1;
         }

         int cropWidth = right - left + 1;
         int cropHeight = bottom - top + 1;
         CroppedBitmap croppedBitmap;

         try {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
            croppedBitmap = new CroppedBitmap(newBitmap, left, top);
         } catch (Exception e) {
            // Any Exception from createBitmap falls back to the uncropped source, so callers get a
            // result instead of an exception.
            croppedBitmap = new CroppedBitmap(bitmap, 0, 0);
         }

         return croppedBitmap;
      }
   }
}
