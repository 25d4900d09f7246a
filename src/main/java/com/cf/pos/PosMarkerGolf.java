/*
 * Declares a memberless abstract class that can only be used through subclasses.
 */
package com.cf.pos;

public abstract class PosMarkerGolf {}
