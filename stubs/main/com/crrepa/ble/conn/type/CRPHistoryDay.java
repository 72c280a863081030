// Stand-in for the CRP watch SDK's history day (com.crrepa.ble.conn.type.CRPHistoryDay): its ordinal is the number of days ago.
package com.crrepa.ble.conn.type;

public enum CRPHistoryDay {
    TODAY, YESTERDAY, DAYS_AGO_2, DAYS_AGO_3, DAYS_AGO_4, DAYS_AGO_5, DAYS_AGO_6, DAYS_AGO_7,
    DAYS_AGO_8, DAYS_AGO_9, DAYS_AGO_10, DAYS_AGO_11, DAYS_AGO_12, DAYS_AGO_13, DAYS_AGO_14;

    /** The day that lies daysAgo days back (0 = today, up to 14). */
    public static CRPHistoryDay getInstance(int daysAgo) {
        if (daysAgo < 0 || daysAgo >= values().length) {
            throw new IllegalArgumentException("no history day " + daysAgo);
        }
        return values()[daysAgo];
    }
}
