/*
 * Declares a public class with no fields or methods.
 */
package com.garsatro.now;

public class Constants {
}
