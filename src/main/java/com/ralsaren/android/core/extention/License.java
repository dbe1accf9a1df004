/*
 * Licensed services converted to and from int ids. The ids are the constants' ordinals, so
 * reordering or inserting constants changes every stored id.
 */
package com.ralsaren.android.core.extention;

public enum License {
    Voice,
    Text,
    Location,
    Job;

    public static int[] toIds(License[] licenses) {
        int[] serviceIds = new int[licenses.length];
        for (int i=0; i<licenses.length; i++) {
            serviceIds[i] = licenses[i].ordinal();
        }
        return serviceIds;
    }

    /**
     * Example: {1, 7} gives {Text, null}, since 7 is past the four constants.
     */
    public static License[] fromIds(int[] serviceIds) {
        License[] licenses = new License[serviceIds.length];
        License[] values = License.values();

        for(int i=0; i<serviceIds.length; i++) {
            int id = serviceIds[i];
            // Unknown ids are left as null
            licenses[i] = (id >= 0 && id < values.length) ? values[id] : null;
        }

        return licenses;
    }
}
