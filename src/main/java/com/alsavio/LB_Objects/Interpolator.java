/*
 * Single-method contract that turns a fraction into a value using start and end.
 */
package com.alsavio.LB_Objects;

  public interface Interpolator {
     float interpolate(float fraction, float start, float end);
  }
