/*
 * Declares the data-binding variable id table, holding only _all at zero.
 */
package com.torlalia.commonlibrary;

public class BR {
  public static final int _all = 0;
}
