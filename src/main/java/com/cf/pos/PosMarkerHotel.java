/*
 * Declares an empty abstract class with no fields and no methods.
 */
package com.cf.pos;

public abstract class PosMarkerHotel {}
