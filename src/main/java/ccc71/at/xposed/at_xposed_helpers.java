/*
 * Both helpers ignore their arguments and return constants: 0 and an empty string.
 */
package ccc71.at.xposed;

import android.content.Context;

public class at_xposed_helpers {

    public static int isXposedEnabled()
    {
        return 0;
    }

    public static String getXposedConfig(Context c, String local, String fallback)
    {
        return "";
    }
}
