/*
 * Job states; queries store and match them by their name() text.
 */
package com.ralsaren.database.util;

public enum JobStatus {
    accepted
    , assigned
    , cancelled
    , completed
    , inprogress
    , unassigned
    , rejected
}
