/*
 * Job statuses. ACTIVE groups assigned, accepted and inprogress, and LOG groups rejected,
 * completed and cancelled, so unassigned belongs to neither.
 */
package com.ralsaren.android.core.database.util;

public enum JobStatus {
    accepted, assigned, cancelled, completed, inprogress, unassigned, rejected;

    public final static JobStatus[] ACTIVE = {
            assigned,
            accepted, inprogress
    };

    public final static JobStatus[] LOG = {
            rejected, completed, cancelled
    };
}
