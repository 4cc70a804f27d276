/*
 * Stand-in for the PDF viewer's load listener (the renderer is not available here).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
