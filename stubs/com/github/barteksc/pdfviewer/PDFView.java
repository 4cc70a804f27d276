/*
 * Plain stand-in for the PDF viewer's PDFView: the real one renders through native pdfium, which
 * cannot load on a JVM. This view renders nothing; it keeps the file it is given, counts its
 * pages from the PDF's page objects and reports the load and the first page to the listeners.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private File file;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final File source;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        Configurator(File source) {
            this.source = source;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /**
         * Double-tap zoom, annotation rendering and horizontal swiping are accepted and ignored,
         * since nothing is drawn.
         */
        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        /**
         * The work runs at once on the calling thread, whereas the library decodes in the
         * background and calls loadComplete later. An unreadable file reports nothing here, where
         * the library calls its error listener.
         */
        public void load() {
            file = source;
            pageCount = 0;
            try {
                Matcher matcher = PAGE.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1));
                while (matcher.find()) {
                    pageCount++;
                }
            } catch (Exception e) {
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null && pageCount > 0) {
                onPageChangeListener.onPageChanged(defaultPage, pageCount);
            }
        }
    }
}
