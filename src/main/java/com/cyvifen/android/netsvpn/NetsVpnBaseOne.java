/*
 * Declares an empty abstract type with no fields or methods of its own.
 */
package com.cyvifen.android.netsvpn;

public abstract class NetsVpnBaseOne {
}
