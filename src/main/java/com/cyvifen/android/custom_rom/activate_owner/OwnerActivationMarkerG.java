/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.cyvifen.android.custom_rom.activate_owner;

public abstract class OwnerActivationMarkerG {
}
