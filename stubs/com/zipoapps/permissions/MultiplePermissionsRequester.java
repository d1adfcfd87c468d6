// Stand-in for the permissions library (not served): asks for several runtime permissions at once.
package com.zipoapps.permissions;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class MultiplePermissionsRequester extends BasePermissionRequester {

    /** Callback of a denial that may be asked again: the answer per permission and whether to show a rationale. */
    public interface RationaleCallback {
        void accept(MultiplePermissionsRequester requester, Map<String, Boolean> result, Boolean showRationale);
    }

    private Consumer<MultiplePermissionsRequester> onGranted;
    private BiConsumer<MultiplePermissionsRequester, Map<String, Boolean>> onDenied;
    private RationaleCallback onRationale;
    private BiConsumer<MultiplePermissionsRequester, List<String>> onPermanentlyDenied;

    public MultiplePermissionsRequester(FragmentActivity activity, String[] permissions) {
        super(activity, permissions);
    }

    /** Sets what runs when all permissions are granted. */
    public MultiplePermissionsRequester u(Consumer<MultiplePermissionsRequester> callback) {
        onGranted = callback;
        return this;
    }

    /** Sets what runs when some are denied, with the answer per permission. */
    public MultiplePermissionsRequester s(BiConsumer<MultiplePermissionsRequester, Map<String, Boolean>> callback) {
        onDenied = callback;
        return this;
    }

    /** Sets what runs when some were denied and may be asked for again. */
    public MultiplePermissionsRequester w(RationaleCallback callback) {
        onRationale = callback;
        return this;
    }

    /** Sets what runs when some were denied for good, with those permissions. */
    public MultiplePermissionsRequester y(BiConsumer<MultiplePermissionsRequester, List<String>> callback) {
        onPermanentlyDenied = callback;
        return this;
    }

    /** Whether all permissions are granted. */
    public boolean q() {
        return hasPermissions();
    }

    @Override
    void onGranted() {
        if (onGranted != null) {
            onGranted.accept(this);
        }
    }

    @Override
    void onDenied(Map<String, Boolean> result, List<String> permanentlyDenied) {
        if (onDenied != null) {
            onDenied.accept(this, result);
        }
        if (!permanentlyDenied.isEmpty() && onPermanentlyDenied != null) {
            onPermanentlyDenied.accept(this, permanentlyDenied);
        } else if (onRationale != null) {
            onRationale.accept(this, result, permanentlyDenied.isEmpty());
        }
    }
}
