// Stand-in for Unity's Java-to-C# bridge: logs each message under the tag "Unity" as
// "<gameObject> <method> <parameter>", so a run can read what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Only logs; Unity's call invokes the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i(TAG, gameObject + " " + method + " " + parameter);
    }
}
