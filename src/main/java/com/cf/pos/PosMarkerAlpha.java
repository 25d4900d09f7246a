/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.cf.pos;

public abstract class PosMarkerAlpha {}
