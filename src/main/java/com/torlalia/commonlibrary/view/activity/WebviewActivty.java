package com.torlalia.commonlibrary.view.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.databinding.ActivityLightwebviewBinding;
import com.torlalia.commonlibrary.utils.URLSchemeService;

/**
 * h5 webViewForH5页面：打开 common_uri，加载中显示进度条，加载失败显示错误页
 */
public class WebviewActivty extends BaseActivity {
    private ActivityLightwebviewBinding binding;
    private String mTitle;
    /**
     * Set by onReceivedError and cleared at each page start, so the error layout reflects only the
     * latest load.
     */
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLightwebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mTitle = getIntent().getStringExtra("common_title");
        final TextView titleView = binding.toolbar.findViewById(R.id.title_text);
        titleView.setText(mTitle);
        binding.toolbar.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the toolbar button also walks web history first.
                onBackPressed();
            }
        });
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clearing per load lets a retry that succeeds hide the error layout.
                loadFailed = false;
                binding.progressBar2.setVisibility(View.VISIBLE);
                binding.layoutErr.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.progressBar2.setVisibility(View.GONE);
                // The error layout is decided once loading stops, not inside onReceivedError.
                binding.layoutErr.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
            }
        });
        binding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                binding.progressBar2.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title passed by the caller wins; the page title is used only when none was
                // given.
                if (TextUtils.isEmpty(mTitle)) {
                    titleView.setText(title);
                }
            }
        });
        String url = URLSchemeService.buildurl(getIntent().getStringExtra("common_uri"));
        // With no uri the web view stays blank.
        if (!TextUtils.isEmpty(url)) {
            binding.webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack();
        } else {
            // Leaves the activity only when there is no web history to go back to.
            super.onBackPressed();
        }
    }
}
