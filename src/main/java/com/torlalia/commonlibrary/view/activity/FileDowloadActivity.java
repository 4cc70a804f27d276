/*
 * Screen that downloads one file named by the downloadUrl and fileName extras, shows its progress
 * and size, and then opens it. onCreate binds the views, reads the extras and strips any directory
 * part from the file name. If a URL is present, it checks storage permissions. downloadFile hands
 * the URL to FileDowloadManger only when the permissions are already granted, when one is granted
 * in the request result, or when the user returns from the settings page. Listener callbacks for
 * this URL either update the progress view directly or post messages to the handler. The handler
 * shows the size or, on success, reveals the open button and previews the file with the PDF
 * screen, the Tencent file reader or a system viewer.
 */
package com.torlalia.commonlibrary.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.FileDowloadManger;
import com.torlalia.commonlibrary.utils.FileDownloadFun;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.LogUtil;
import com.torlalia.commonlibrary.utils.MyMimeMap;
import com.torlalia.commonlibrary.utils.X5WebViewUtils;
import com.torlalia.commonlibrary.view.component.CircleProgressView;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * @Description文件下载
 */
public class FileDowloadActivity extends BaseActivity {

    /**
     * Ring progress view, shown while the download runs and hidden once the file is complete.
     */
    private CircleProgressView circleProgressView;
    private TextView fileNameView;
    /**
     * Shown only after a size message reaches the handler.
     */
    private TextView fileSizeView;

    /**
     * Visible when the file was already complete or after a success message; its click opens the
     * downloaded file again.
     */
    private View openBtn;
    @Autowired
    public String downloadUrl = "";
    @Autowired
    public String fileName = "";

    /**
     * Builds the extras this activity reads; a null fileName is left out, so the screen falls back
     * to the name at the end of the URL.
     */
    public static Bundle getBundle(String downloadUrl,String fileName){
        Bundle bundle = new Bundle();
        bundle.putString("downloadUrl",downloadUrl);
        if(fileName!=null)
            bundle.putString("fileName",fileName);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_download);
        // Views must be bound before getDataFromBundle, which writes the name view and may start
        // the download that updates them.
        initView();
        getDataFromBundle();
        QbSdk.forceSysWebView();
    }

    private void initView() {
        fileNameView = findViewById(R.id.activity_file_download_filename);
        fileSizeView = findViewById(R.id.activity_file_download_size);
        circleProgressView = findViewById(R.id.activity_file_download_progressView);
        circleProgressView.setIndexStr("正在下载");

        openBtn = findViewById(R.id.activity_file_open_btn);
        // The title bar's left button closes the screen, and its right-hand button container is
        // hidden.
        findViewById(R.id.activity_file_download_titlebar).findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.activity_file_download_titlebar).findViewById(R.id.title_right_btn_container).setVisibility(View.GONE);
    }

    private void getDataFromBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // These are read straight from the extras, so a missing key yields null here even
            // where the injector kept its default.
            downloadUrl = bundle.getString("downloadUrl");
            fileName = bundle.getString("fileName");
        }
        LogUtil.e("downloadUrl=" + downloadUrl);

        if (TextUtils.isEmpty(fileName) || fileName.equals("null")) {
            int index = downloadUrl.lastIndexOf("/");
            if (index > 0) {
                fileName = downloadUrl.substring(index + 1);
            }
        }

        // Drops any directory part that the name or the URL tail still carries.
        fileName = baseName(fileName);

        fileNameView.setText(fileName);

        // With an empty URL nothing is downloaded, and the screen only shows the name.
        if (!TextUtils.isEmpty(downloadUrl)) {
            requestPermission();
        }
    }


    /**
     * Returns the text after the last '/' or '\', e.g. "x/y\report.doc" gives "report.doc". With
     * neither present the index is -1 and the whole name is kept. A bare "." or ".." becomes the
     * empty string, and null passes through.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(index + 1);
        return base.equals(".") || base.equals("..") ? "" : base;
    }

    private void downloadFile(final String fileUrl) {
        // The manager reports whether the file is already fully downloaded and also receives the
        // listener for progress, size, failure and success.
        boolean isComplete = FileDowloadManger.getInstance().isCompleteDownloadFile(getApplicationContext(), fileUrl,fileName, new FileDownloadFun.DownloadListener() {
            @Override
            public void progress(String url,int progress) {
                if (downloadUrl.equals(url)) {
                    // Progress goes to the view directly, unlike size and success, which travel
                    // through the handler.
                    circleProgressView.setProgress(progress);

                }
            }

            @Override
            public void getFileSize(String url,String size) {
                if (downloadUrl.equals(url)) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = size;
                    msg.sendToTarget();
                }
            }

            @Override
            public void downloadFail(String url,String error) {
                if (downloadUrl.equals(url)) {
                    // A failure resets the ring, shows the size as unknown through the same size
                    // message, and toasts the error text from the manager.
                    circleProgressView.setProgress(0);
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "未知";
                    msg.sendToTarget();
                    Toast.makeText(FileDowloadActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void downloadSuccess(String url,String path) {
                if (downloadUrl.equals(url)) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = path;
                    msg.sendToTarget();
                }

            }
        });
        // An already complete file hides the ring and shows the open button at once; otherwise the
        // reverse holds until a success message arrives.
        circleProgressView.setVisibility(isComplete ? View.GONE:View.VISIBLE);
        openBtn.setVisibility(isComplete ? View.VISIBLE:View.GONE);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is recomputed from the URL and name at click time. An .apk path goes to
                // the install intent from FileUtil, and any other path goes to FileUtil.openFile
                // rather than the preview used on success.
                String path =  FileDowloadManger.getInstance().getFilePath(FileDowloadActivity.this,downloadUrl,fileName);
                if(path.endsWith(".apk")){
                    startActivity(FileUtil.getApkFileIntent(FileDowloadActivity.this,new File(path)));
                }else{
                    FileUtil.openFile(FileDowloadActivity.this,new File(path));
                }
            }
        });
    }


    /**
     * Created with the looper of the thread that initializes the activity's fields. A message with
     * what 0 carries a size string for the size text, and what 1 carries the finished file path.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String size = (String) msg.obj;
                fileSizeView.setVisibility(View.VISIBLE);
                fileSizeView.setText(getResources().getString(R.string.file_size,size));
            }

            if (msg.what == 1) {
                String path = (String) msg.obj;
                circleProgressView.setVisibility(View.GONE);
                openBtn.setVisibility(View.VISIBLE);
                // Success also previews the file right away, without a click.
                openFile(path);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Passes null to the manager's listener setter whenever the screen stops.
        FileDowloadManger.getInstance().setmDowloadProListener(null);
    }


    /**
     * Storage permissions checked before any download.
     */
    private final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Collects the permissions found missing; the rationale dialog asks again for exactly this
     * list.
     */
    List<String> mPermissionList = new ArrayList<>();


    /**
     * Starts the download at once when both are granted; otherwise it asks for the missing ones
     * with request code 1, which onRequestPermissionsResult answers.
     */
    public void requestPermission() {
        //先判断有没有权限 ，没有就在这里进行权限的申请
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                //没有权限
                mPermissionList.add(permission);

            }
        }


        if (mPermissionList.isEmpty()) {
            //有权限开始下载
            downloadFile(downloadUrl);
        } else {
            //请求权限方法
            String[] permissions = mPermissionList.toArray(new String[0]);//将List转为数组
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // A grant for any single permission in the result is enough to start the download and
            // stop checking the rest.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(downloadUrl);
                    return;
                } else {
                    // If a request can still be shown, the dialog asks again. Otherwise it opens
                    // this app's system settings page with request code 2. One dialog serves
                    // every denied permission.
                    if (mDialog != null && mDialog.isShowing()) {
                        // While a dialog from an earlier denial is open, no second dialog is
                        // built.
                        continue;
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        //用户拒绝过但仍可再次申请, 提示用户后重新申请
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("授权");
                        builder.setMessage("需要允许授权才可预览");
                        builder.setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDialog != null) {
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                }
                                //去请求权限
                                String[] permissions = mPermissionList.toArray(new String[0]);//将List转为数组
                                ActivityCompat.requestPermissions(FileDowloadActivity.this, permissions, 1);
                            }
                        });
                        // Stored in mDialog so the button handler and the check above can see it;
                        // a touch outside does not close it.
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("授权");
                        builder.setMessage("需要允许授权才可预览");
                        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDialog != null) {
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                }
                                //去设置权限页面
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // Request code 2 is the one onActivityResult watches for.
                                startActivityForResult(intent, 2);
                            }
                        });
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }

                }
            }
        }
    }

    /**
     * The permission dialog currently or last shown, or null before any denial.
     */
    private AlertDialog mDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings page starts the download without checking the result code or
        // the permissions again.
        if (requestCode == 2) {
            downloadFile(downloadUrl);
        }
    }


    //腾讯 文件预览
    private boolean canUseQbSdk(String filePath) {
        // The extension keeps its dot and is lowercased, e.g. "/sdcard/Report.DOCX" gives ".docx",
        // which is looked up in the Tencent reader's supported list. A dot at index 0 or no dot
        // gives false.
        int i = filePath.lastIndexOf(".");
        if (i > 0) {
            String extension = filePath.substring(i, filePath.length()).toLowerCase(Locale.getDefault());
            List<String> qbSupports = MyMimeMap.getQbSupports();
            return qbSupports.contains(extension);
        }
        return false;
    }

    private void openFile(String filePath) {
        try {
            String type = FileUtil.getMimeTypeFromFile(new File(filePath));
            // PDFs always open in the in-app PDF screen. Other types use the Tencent reader only
            // when the X5 setup succeeded and the extension is supported, and otherwise the system
            // handler through FileUtil.
            if(type.equals("application/pdf")){
                PDFPreViewAcitivty.startActivity(this,filePath);
            }else if (X5WebViewUtils.isPreSuccess && canUseQbSdk(filePath)) {
                HashMap<String, String> param = new HashMap();
                param.put("style", "2");
                param.put("local", "true");
                // The reader's result callback is left empty.
                QbSdk.openFileReader(this, filePath, param, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            } else {
                FileUtil.openFile(this, new File(filePath));
            }
        } catch (Exception e) {
            // Any exception while detecting the type or opening the file is caught, and a
            // can't-open toast is shown instead.
            e.printStackTrace();
            Toast.makeText(this, "无法打开该文件", Toast.LENGTH_SHORT).show();
        }
    }

}
