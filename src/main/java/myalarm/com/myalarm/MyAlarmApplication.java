/*
 * Starts Fabric with Crashlytics once, when the application process is created and before any
 * activity or receiver runs.
 */
package myalarm.com.myalarm;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MyAlarmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }
}
