// Stand-in for the permissions library (not served): asks for one runtime permission.
package com.zipoapps.permissions;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class PermissionRequester extends BasePermissionRequester {

    private Consumer<PermissionRequester> onGranted;
    private Consumer<PermissionRequester> onDenied;
    private Consumer<PermissionRequester> onRationale;
    private BiConsumer<PermissionRequester, Boolean> onPermanentlyDenied;

    public PermissionRequester(FragmentActivity activity, String permission) {
        super(activity, new String[]{permission});
    }

    /** Sets what runs when the permission is granted. */
    public PermissionRequester r(Consumer<PermissionRequester> callback) {
        onGranted = callback;
        return this;
    }

    /** Sets what runs when the permission is denied. */
    public PermissionRequester p(Consumer<PermissionRequester> callback) {
        onDenied = callback;
        return this;
    }

    /** Sets what runs when it was denied for good, with that Android asks no more (true). */
    public PermissionRequester t(BiConsumer<PermissionRequester, Boolean> callback) {
        onPermanentlyDenied = callback;
        return this;
    }

    /** Sets what runs when it was denied and may be asked for again. */
    public PermissionRequester v(Consumer<PermissionRequester> callback) {
        onRationale = callback;
        return this;
    }

    /** Whether the permission is granted. */
    public boolean n() {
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
            onDenied.accept(this);
        }
        if (!permanentlyDenied.isEmpty() && onPermanentlyDenied != null) {
            onPermanentlyDenied.accept(this, true);
        } else if (onRationale != null) {
            onRationale.accept(this);
        }
    }
}
