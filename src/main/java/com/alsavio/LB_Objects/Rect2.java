package com.alsavio.LB_Objects;

  /**
   * Rectangle edges given once, plus scaled copies that are set separately. The scaled values are
   * 0.0 until a setter runs.
   */
  public final class Rect2 {
     private final double left;
     private final double right;
     private final double top;
     private final double bottom;
     private final int type;
     private double scaledLeft;
     private double scaledRight;
     private double scaledTop;
     private double scaledBottom;

     public final double getLeft() {
        return this.left;
     }

     public final double getScaledLeft() {
        return this.scaledLeft;
     }

     public final void setScaledLeft(double scaledLeft) {
        this.scaledLeft = scaledLeft;
     }

     public final double getRight() {
        return this.right;
     }

     public final double getScaledRight() {
        return this.scaledRight;
     }

     public final void setScaledRight(double scaledRight) {
        this.scaledRight = scaledRight;
     }

     public final double getTop() {
        return this.top;
     }

     public final double getScaledTop() {
        return this.scaledTop;
     }

     public final void setScaledTop(double scaledTop) {
        this.scaledTop = scaledTop;
     }

     public final double getBottom() {
        return this.bottom;
     }

     public final double getScaledBottom() {
        return this.scaledBottom;
     }

     public final void setScaledBottom(double scaledBottom) {
        this.scaledBottom = scaledBottom;
     }

     public final int getType() {
        return this.type;
     }

     /**
      * The argument order is left, right, top, bottom, not the left, top, right, bottom order of
      * Android's Rect.
      */
     public Rect2(double left, double right, double top, double bottom, int type) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.type = type;
     }
  }
