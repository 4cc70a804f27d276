/*
 * Stand-in for the image picker library's entry point (not served here). It does the work through
 * the system's own intents: the camera app takes a photo or a video into the app's files folder
 * through the app's FileProvider (copied to DCIM when asked), and the system content picker
 * chooses from the album; each chosen item is copied into the app's external files folder so that
 * callers get a file path.
 */
package com.ypx.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.UriPathInfo;
import com.ypx.imagepicker.data.OnImagePickCompleteListener;
import com.ypx.imagepicker.presenter.IPickerPresenter;
import com.ypx.imagepicker.utils.PBitmapUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the system camera or content picker from a viewless RequestFragment added to the
 * activity, and builds ImageItems for the listener only on RESULT_OK. A capture is written into
 * the external files folder's capture directory through the package's ".fileprovider" authority. A
 * pick copies each accepted Uri into the "picked" external files folder.
 */
public class ImagePicker {
    private static final String TAG = "ImagePickerRequest";

    public static void takePhoto(FragmentActivity activity, String imageName, boolean copyInDCIM, OnImagePickCompleteListener listener) {
        capture(activity, MediaStore.ACTION_IMAGE_CAPTURE, imageName, MimeType.JPEG, 0, copyInDCIM, listener);
    }

    public static void takeVideo(FragmentActivity activity, String videoName, long maxDuration, boolean copyInDCIM, OnImagePickCompleteListener listener) {
        capture(activity, MediaStore.ACTION_VIDEO_CAPTURE, videoName, MimeType.MP4, maxDuration, copyInDCIM, listener);
    }

    /**
     * The presenter is ignored here, and the picker screen is the system's own, unlike the
     * library, whose picker draws its screens through the presenter.
     */
    public static MultiPickerBuilder withMulti(IPickerPresenter presenter) {
        return new MultiPickerBuilder();
    }

    private static void capture(FragmentActivity activity, String action, String name, final MimeType mimeType,
                                long maxDuration, final boolean copyInDCIM, final OnImagePickCompleteListener listener) {
        File dir = new File(activity.getExternalFilesDir(null), "capture");
        dir.mkdirs();
        final String fileName = name != null ? name : String.valueOf(System.currentTimeMillis());
        final File file = new File(dir, fileName + "." + mimeType.getSuffix());
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (maxDuration > 0) {
            // The extra takes whole seconds, so a maxDuration of 15000 ms becomes 15 and 1500
            // becomes 1.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) (maxDuration / 1000));
        }
        start(activity, intent, new ResultHandler() {
            @Override
            public void onResult(Context context, Intent data) {
                ImageItem item = new ImageItem();
                item.setPath(file.getAbsolutePath());
                item.setMimeType(mimeType.getMimeTypeName());
                if (copyInDCIM) {
                    UriPathInfo info = PBitmapUtils.copyFileToDCIM(context, file.getAbsolutePath(), fileName, mimeType);
                    if (info != null) {
                        item.setPath(info.absolutePath);
                    }
                }
                ArrayList<ImageItem> items = new ArrayList<>();
                items.add(item);
                listener.onImagePickComplete(items);
            }
        });
    }

    public static class MultiPickerBuilder {
        private int maxCount = 9;
        private final Set<MimeType> mimeTypes = new HashSet<>();

        public MultiPickerBuilder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public MultiPickerBuilder mimeTypes(Set<MimeType> types) {
            mimeTypes.addAll(types);
            return this;
        }

        public MultiPickerBuilder filterMimeTypes(MimeType... types) {
            for (MimeType type : types) {
                mimeTypes.remove(type);
            }
            return this;
        }

        public void pick(FragmentActivity activity, final OnImagePickCompleteListener listener) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            List<String> names = new ArrayList<>();
            for (MimeType type : mimeTypes) {
                names.add(type.getMimeTypeName());
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, names.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            start(activity, intent, new ResultHandler() {
                @Override
                public void onResult(Context context, Intent data) {
                    List<Uri> uris = new ArrayList<>();
                    ClipData clip = data == null ? null : data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            uris.add(clip.getItemAt(i).getUri());
                        }
                    } else if (data != null && data.getData() != null) {
                        uris.add(data.getData());
                    }
                    ArrayList<ImageItem> items = new ArrayList<>();
                    for (int i = 0; i < uris.size() && items.size() < maxCount; i++) {
                        ImageItem item = copyToCache(context, uris.get(i));
                        if (item != null) {
                            items.add(item);
                        }
                    }
                    listener.onImagePickComplete(items);
                }
            });
        }

        private ImageItem copyToCache(Context context, Uri uri) {
            ContentResolver resolver = context.getContentResolver();
            String type = resolver.getType(uri);
            if (type == null && uri.getPath() != null) {
                String path = uri.getPath().toLowerCase();
                // With no type from the resolver, the type is taken from the path's ending, so
                // "a.PNG" gives image/png and any other ending gives image/jpeg.
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            }
            // Only a type in mimeTypes keeps an item. The set starts empty, so without a mimeTypes
            // call every item is dropped and the listener gets an empty list.
            for (MimeType mimeType : mimeTypes) {
                if (mimeType.getMimeTypeName().equals(type)) {
                    File file = new File(context.getExternalFilesDir("picked"), System.nanoTime() + "." + mimeType.getSuffix());
                    try (InputStream in = resolver.openInputStream(uri)) {
                        Files.copy(in, file.toPath());
                    } catch (Exception e) {
                        return null;
                    }
                    ImageItem item = new ImageItem();
                    item.setPath(file.getAbsolutePath());
                    item.setMimeType(type);
                    item.setUri(uri);
                    return item;
                }
            }
            return null;
        }
    }

    interface ResultHandler {
        void onResult(Context context, Intent data);
    }

    private static void start(FragmentActivity activity, Intent intent, ResultHandler handler) {
        RequestFragment fragment = new RequestFragment();
        fragment.handler = handler;
        fragment.intent = intent;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
    }

    /**
     * A fragment without a view that starts the system screen and receives its result.
     */
    public static class RequestFragment extends Fragment {
        ResultHandler handler;
        Intent intent;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent != null) {
                startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Context context = requireContext().getApplicationContext();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (resultCode == Activity.RESULT_OK && handler != null) {
                handler.onResult(context, data);
            }
        }
    }
}
