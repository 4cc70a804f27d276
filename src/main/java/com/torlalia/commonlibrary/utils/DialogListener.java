/*
 * Callback pair for a dialog's positive and negative choices.
 */
package com.torlalia.commonlibrary.utils;

public interface DialogListener {
    void positive();
    void negative();
}
