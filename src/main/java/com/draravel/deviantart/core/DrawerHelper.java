/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.draravel.deviantart.core;

public class DrawerHelper {
}
