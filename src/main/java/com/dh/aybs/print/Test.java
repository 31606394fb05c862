/*
 * Declares an empty class that has no fields or methods.
 */
package com.dh.aybs.print;

public class Test {
}
