/*
 * Runs app-wide setup at process start, calling AppStartup and then AdHelper with this
 * application.
 */
package my.tensorflow.lite.examples.classification;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppStartup.init(this);
        AdHelper.init(this);
    }
}
