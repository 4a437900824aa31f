/*
 * Defines two consecutive integer constants named as sharing request codes.
 */
package com.alrero.kickthebuddy;

public class LLActivityRequestCodes {
    public static final int RC_SHARING = 5200;
    public static final int RC_SHARING_ACTIVITY = 5201;
}
