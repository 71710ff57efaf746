/*
 * Declares an empty class with no fields or methods.
 */
package com.midania.designcreator;

public class PlaceholderHolder {
}
