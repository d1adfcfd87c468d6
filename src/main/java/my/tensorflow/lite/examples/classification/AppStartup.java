package my.tensorflow.lite.examples.classification;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * What runs when the app process starts: the app-open ad manager follows the activities and the
 * process, so an app-open ad loads on start and shows when the app comes to the foreground.
 */
public class AppStartup {

    public static void init(Application application) {
        AppOpenManager appOpenManager = new AppOpenManager(application);
        application.registerActivityLifecycleCallbacks(appOpenManager);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appOpenManager);
    }
}
