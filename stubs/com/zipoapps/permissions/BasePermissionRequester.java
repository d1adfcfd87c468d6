// Stand-in for the permissions library (not served): asks Android for runtime permissions through a
// fragment without view, which gets the answer, and tells the callbacks the app set.
package com.zipoapps.permissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePermissionRequester {

    private static final int REQUEST_CODE = 1;

    protected final FragmentActivity activity;
    private final String[] permissions;

    BasePermissionRequester(FragmentActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /** Asks for the permissions that are not granted yet; when all are, reports granted at once. */
    public void k() {
        if (hasPermissions()) {
            onGranted();
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "permissions:" + String.join(",", permissions);
        ResultFragment fragment = (ResultFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ResultFragment();
            fragmentManager.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss();
        }
        fragment.requester = this;
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void onAnswer() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        List<String> permanentlyDenied = new ArrayList<>();
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            result.put(permission, granted);
            // Denied and no rationale to show: Android asks no more.
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permanentlyDenied.add(permission);
            }
        }
        if (!result.containsValue(false)) {
            onGranted();
        } else {
            onDenied(result, permanentlyDenied);
        }
    }

    abstract void onGranted();

    /**
     * Tells the denied callback, then the permanently denied callback when Android asks no more
     * (with true), else the callback of a denial that may be asked again.
     */
    abstract void onDenied(Map<String, Boolean> result, List<String> permanentlyDenied);

    /** Gets the answer of the permission request. */
    public static class ResultFragment extends Fragment {

        BasePermissionRequester requester;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE && requester != null) {
                requester.onAnswer();
            }
        }
    }
}
