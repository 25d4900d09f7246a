/*
 * Declares an abstract class with no members, so only subclasses instantiate.
 */
package com.cf.pos;

public abstract class PosMarkerBravo {}
