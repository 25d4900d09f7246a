/*
 * Declares an empty abstract class whose implicit constructor takes no arguments.
 */
package com.cf.pos;

public abstract class PosMarkerFoxtrot {}
