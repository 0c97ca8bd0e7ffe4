package com.alsavio.LB_Objects;

  /**
   * A text match in page points, plus scaled edges that are set separately. The scaled values are
   * 0.0 until a setter runs.
   */
  public final class Rect2 {
     private final double x;
     private final double baselineY;
     private final double height;
     private final double width;
     private final int pageIndex;
     private double scaledLeft;
     private double scaledRight;
     private double scaledTop;
     private double scaledBottom;

     public final double getX() {
        return this.x;
     }

     public final double getScaledLeft() {
        return this.scaledLeft;
     }

     public final void setScaledLeft(double scaledLeft) {
        this.scaledLeft = scaledLeft;
     }

     public final double getBaselineY() {
        return this.baselineY;
     }

     public final double getScaledRight() {
        return this.scaledRight;
     }

     public final void setScaledRight(double scaledRight) {
        this.scaledRight = scaledRight;
     }

     public final double getHeight() {
        return this.height;
     }

     public final double getScaledTop() {
        return this.scaledTop;
     }

     public final void setScaledTop(double scaledTop) {
        this.scaledTop = scaledTop;
     }

     public final double getWidth() {
        return this.width;
     }

     public final double getScaledBottom() {
        return this.scaledBottom;
     }

     public final void setScaledBottom(double scaledBottom) {
        this.scaledBottom = scaledBottom;
     }

     public final int getPageIndex() {
        return this.pageIndex;
     }

     /**
      * A match in page points: x, baseline y, height and width, then the 0-based page index. The
      * arguments are not the left, top, right, bottom of Android's Rect.
      */
     public Rect2(double x, double baselineY, double height, double width, int pageIndex) {
        this.x = x;
        this.baselineY = baselineY;
        this.height = height;
        this.width = width;
        this.pageIndex = pageIndex;
     }
  }
