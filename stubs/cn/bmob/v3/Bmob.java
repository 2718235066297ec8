/*
 * Stand-in for the maker's data SDK entry, which is not served: it keeps what the IM library
 * hands it at start and does nothing else.
 */
package cn.bmob.v3;

import android.content.Context;

public class Bmob {

    static Context applicationContext;
    static String applicationId;

    public static void initialize(Context context, String applicationId) {
        Bmob.applicationContext = context.getApplicationContext();
        Bmob.applicationId = applicationId;
    }
}
