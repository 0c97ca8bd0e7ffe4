/*
 * Log record of an event string, with its timestamp stored as a decimal string, either the
 * caller's value or System.currentTimeMillis, and a mutable index that starts at 0.
 */
package com.alsavio.LB_Objects;

  public final class LogEvent {
    private final String event;
    private int index;
   private String timestamp;

    public LogEvent(long timestamp, String event) {
      this.event = event;
      this.index = 0;
      this.timestamp = String.valueOf(timestamp);
   }

    public LogEvent(String event) {
        this.event = event;
        this.index = 0;
        this.timestamp = String.valueOf(System.currentTimeMillis());
     }

   public final String getEvent() {
      return this.event;
   }

   public final int getIndex() {
      return this.index;
   }

   public final String getTimestamp() {
      return this.timestamp;
   }

   public final void setIndex(int paramInt) {
    this.index = paramInt;
   }

  }
