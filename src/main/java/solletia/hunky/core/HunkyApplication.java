/*
 * Creates the HunkyManager singleton when the application starts.
 */
package solletia.hunky.core;

import android.app.Application;

public class HunkyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HunkyManager.init(this);
    }
}
