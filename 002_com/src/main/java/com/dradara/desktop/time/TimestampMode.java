/*
 * Chooses how TimestampFormat shows and reads a timestamp: local zone, UTC or raw milliseconds.
 */
package com.dradara.desktop.time;

public enum TimestampMode {
    USER_LOCAL,
    UTC,
    RAW;
}
