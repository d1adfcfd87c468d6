/*
 * Forwards lifecycle events to an AppOpenManager. Only a specific ON_START event calls onStart;
 * the onAny pass and all other events do nothing. When a MethodCallsLogger is given, it must
 * approve the call first, which stops onStart from running twice for one event.
 */
package my.tensorflow.lite.examples.classification;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {

    final  AppOpenManager mReceiver;

    AppOpenManager_LifecycleAdapter(AppOpenManager receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No receiver method handles every event, so the onAny pass returns without calling
        // anything.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            return;
        }
    }
}
