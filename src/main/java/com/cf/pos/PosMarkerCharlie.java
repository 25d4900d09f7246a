/*
 * Declares a memberless abstract class; it cannot be instantiated by itself.
 */
package com.cf.pos;

public abstract class PosMarkerCharlie {}
