package com.cyvifen.android.netsvpn;

/**
 * Declares an empty abstract base type with no members or behavior.
 */
public abstract class ReservedBase {
}
