/*
 * Declares an empty public abstract class with no fields or methods.
 */
package com.cf.pos;

public abstract class ReservedTypeQ {}
