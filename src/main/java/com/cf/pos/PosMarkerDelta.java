/*
 * Declares an empty abstract class carrying no state and no behaviour.
 */
package com.cf.pos;

public abstract class PosMarkerDelta {}
