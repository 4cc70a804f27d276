/*
 * Stand-in for the PDF viewer's page listener (the renderer is not available here).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
