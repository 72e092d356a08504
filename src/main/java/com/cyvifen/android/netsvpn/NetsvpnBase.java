/*
 * Declares an abstract base type that has no fields or methods.
 */
package com.cyvifen.android.netsvpn;

public abstract class NetsvpnBase {}
