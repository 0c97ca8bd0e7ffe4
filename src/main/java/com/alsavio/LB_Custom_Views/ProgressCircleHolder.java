/*
 * Immutable pair of a Circle_Fill and an integer progress value, both fixed at construction and
 * exposed only through getters.
 */
package com.alsavio.LB_Custom_Views;

public final class ProgressCircleHolder
{
    private final Circle_Fill circleFill;
    private final int progress;

    public ProgressCircleHolder(Circle_Fill event, int progress)
    {
        this.circleFill = event;
        this.progress = progress;
    }

    public final Circle_Fill getCircleFill() {
        return this.circleFill;
    }

    public final int getProgress() {
        return this.progress;
    }
}
