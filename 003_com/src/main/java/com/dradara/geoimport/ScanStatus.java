/*
 * Result of a pass: success, cancellation or failure.
 */
package com.dradara.geoimport;

public enum ScanStatus {
    SUCCESS,
    CANCELLED,
    FAILED
}
