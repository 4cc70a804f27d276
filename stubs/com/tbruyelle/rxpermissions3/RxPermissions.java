/*
 * Stand-in for RxPermissions (not served here): request(String...) emits true when every
 * permission is held, asking for the missing ones through a fragment without a view, and false
 * when any of them is refused.
 */
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Checks each permission against the activity and emits true at once when all are held; otherwise
 * a viewless RequestFragment is added on subscription, asks for the missing ones, removes itself,
 * emits whether every answer was a grant (an empty answer gives false) and completes.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissionsRequest";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        final RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        return fragment.result.doOnSubscribe(d -> activity.getSupportFragmentManager()
                .beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss());
    }

    /**
     * A fragment without a view that asks for the permissions and receives the answer.
     */
    public static class RequestFragment extends Fragment {
        final PublishSubject<Boolean> result = PublishSubject.create();
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null) {
                requestPermissions(permissions, 42);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int grant : grantResults) {
                granted = granted && grant == PackageManager.PERMISSION_GRANTED;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            result.onNext(granted);
            result.onComplete();
        }
    }
}
