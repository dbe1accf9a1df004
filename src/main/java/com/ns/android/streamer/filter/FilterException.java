/*
 * Checked exception for filter errors, carrying only a detail message.
 */
package com.ns.android.streamer.filter;

public class FilterException extends Exception {
  public FilterException(String detailMessage) {
    super(detailMessage);
  }
}
