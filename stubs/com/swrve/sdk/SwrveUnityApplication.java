// Stand-in for the Swrve Unity SDK's Application: a plain Application.
package com.swrve.sdk;

import android.app.Application;

public class SwrveUnityApplication extends Application {
}
