// Stand-in for the Facebook SDK (a sign-in service these machines can't reach): only what
// PluginFacebook calls.
package com.facebook;

public final class FacebookSdk {
    public static String getSdkVersion() {
        return "stand-in 1.0";
    }
}
