/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvidex.mechat;

public class RecordPlay {
}
