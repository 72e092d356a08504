/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.cyvifen.android.netsvpn;

public abstract class AbstractDeviceInfoBase {
}
