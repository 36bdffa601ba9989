/*
 * Extends the Swrve Unity application so that multidex support is installed when the base context
 * is attached.
 */
package com.meltarel.swrvepatch;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.swrve.sdk.SwrveUnityApplication;

public class SwrveUnityMultidexApplication extends SwrveUnityApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the parent call, since installing needs the attached base context.
        MultiDex.install(this);
    }

}
