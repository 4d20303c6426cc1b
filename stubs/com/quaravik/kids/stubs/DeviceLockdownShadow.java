// Stand-in for the device's DevicePolicyManager where Robolectric stores nothing: keeps the always-on VPN
// package and puts Private DNS into Settings.Global (private_dns_mode / private_dns_specifier) as the device
// would, answering them back and reporting success.
package com.quaravik.kids.stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DeviceLockdownShadow extends ShadowDevicePolicyManager {
    private String alwaysOn;

    @Implementation
    protected void setAlwaysOnVpnPackage(ComponentName admin, String pkg, boolean lockdown) {
        alwaysOn = pkg;
    }

    @Implementation
    protected String getAlwaysOnVpnPackage(ComponentName admin) {
        return alwaysOn;
    }

    @Implementation
    protected int setGlobalPrivateDnsModeSpecifiedHost(ComponentName admin, String host) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "private_dns_mode", "hostname");
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "private_dns_specifier", host);
        // Always succeeds; Android may return PRIVATE_DNS_SET_ERROR_HOST_NOT_SERVING when the host
        // is unusable.
        return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
    }
}
