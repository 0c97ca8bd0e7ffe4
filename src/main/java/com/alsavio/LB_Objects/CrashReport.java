/*
 * Immutable pair of a crash description and its stack trace text, both set once in the constructor
 * and read through getters.
 */
package com.alsavio.LB_Objects;

public final class  CrashReport {
    private final String description;
    private final String stacktrace;


    public CrashReport(String description, String stacktrace) {
        this.description = description;
        this.stacktrace = stacktrace;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getStacktrace() {
        return this.stacktrace;
    }


    }
