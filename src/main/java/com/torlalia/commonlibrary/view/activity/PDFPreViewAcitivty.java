/*
 * Shows a local PDF file, with the file name as the title in a title bar. startActivity rejects an
 * empty path with a toast and otherwise passes the path in the "filePath" extra. onCreate reads
 * that extra, sets the title and the back button, then loads the file into PDFView starting at
 * page 0 with vertical scrolling and double-tap zoom.
 */
package com.torlalia.commonlibrary.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.torlalia.commonlibrary.R;

import java.io.File;

public class PDFPreViewAcitivty extends BaseActivity {

    private PDFView pdfView;
    private TextView titleView;

    /**
     * Checks the path, then opens the viewer; a null or empty path shows a toast and starts
     * nothing.
     */
    public static void startActivity(Activity from, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(from, "文件地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        intent.setClass(from, PDFPreViewAcitivty.class);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);
        pdfView = findViewById(R.id.pdfView);
        titleView = findViewById(R.id.activity_pdf_preview_titlebar).findViewById(R.id.title_text);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            filePath = bundle.getString("filePath");
        }
        // initView and loadFile both read filePath, so the extra must be read first.
        initView();

        loadFile();
    }

    private void initView() {
        String title = "";
        // The title is the text after the last "/". Example: "/sdcard/doc/a.pdf" gives "a.pdf". A
        // path with no slash, or with its only slash at index 0, gives an empty title.
        int index = filePath.lastIndexOf("/");
        if (index > 0 ) {
            title = filePath.substring(index+1);
        }
        titleView.setText(title);
        findViewById(R.id.activity_pdf_preview_titlebar).findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The right-hand button of the title bar is hidden here.
        findViewById(R.id.activity_pdf_preview_titlebar).findViewById(R.id.title_right_btn_container).setVisibility(View.GONE);
    }

    private void loadFile() {
        // Page-change and load-complete listeners do nothing; swipeHorizontal(false) keeps pages
        // scrolling vertically.
        pdfView.fromFile(new File(filePath))
                .defaultPage(0)
                .enableDoubletap(true)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int total) {

                    }
                })
                .enableAnnotationRendering(true)
                .onLoad(
                        new OnLoadCompleteListener() {
                            @Override
                            public void loadComplete(int nbPages) {

                            }
                        })
                .enableDoubletap(true)
                .swipeHorizontal(false)
                .load();


    }


}
