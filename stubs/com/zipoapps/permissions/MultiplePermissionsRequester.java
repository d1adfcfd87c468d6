// Stand-in for the permissions library (not served): asks for several runtime permissions at once.
package com.zipoapps.permissions;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class MultiplePermissionsRequester extends BasePermissionRequester {

    /** Callback of a denial for good: the answer per permission and that Android asks no more (true). */
    public interface PermanentlyDeniedCallback {
        void accept(MultiplePermissionsRequester requester, Map<String, Boolean> result, Boolean permanentlyDenied);
    }

    private Consumer<MultiplePermissionsRequester> onGranted;
    private BiConsumer<MultiplePermissionsRequester, Map<String, Boolean>> onDenied;
    private PermanentlyDeniedCallback onPermanentlyDenied;
    private BiConsumer<MultiplePermissionsRequester, List<String>> onRationale;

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

    /** Sets what runs when some were denied for good, with the answer per permission. */
    public MultiplePermissionsRequester w(PermanentlyDeniedCallback callback) {
        onPermanentlyDenied = callback;
        return this;
    }

    /** Sets what runs when some were denied and may be asked for again, with the denied permissions. */
    public MultiplePermissionsRequester y(BiConsumer<MultiplePermissionsRequester, List<String>> callback) {
        onRationale = callback;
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
            onPermanentlyDenied.accept(this, result, true);
        } else if (onRationale != null) {
            onRationale.accept(this, result.keySet().stream().filter(p -> !result.get(p)).collect(Collectors.toList()));
        }
    }
}
