package com.gb.optimize_battery;

/**
 * Optimize battery status.
 */
enum Status {
    /**
     * Success value; the other constants name why optimizing could not proceed.
     */
    OK,
    NO_ACTIVITY,
    ACTIVITY_NOT_FOUND
}
