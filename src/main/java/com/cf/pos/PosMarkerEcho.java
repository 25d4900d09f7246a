/*
 * Declares an abstract class with no members; subclasses get only Object's behaviour.
 */
package com.cf.pos;

public abstract class PosMarkerEcho {}
