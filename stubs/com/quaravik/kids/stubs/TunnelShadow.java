// Stand-in for the device's VPN tunnel, which Robolectric lacks: a shadow of VpnService.Builder that keeps
// what it was given and establishes a real file descriptor (a pipe), so the tunnel's shape can be read back.
package com.quaravik.kids.stubs;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class TunnelShadow {
    /** The builder behind the last tunnel established. */
    public static TunnelShadow established;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excluded = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excluded.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowed.add(pkg);
        return builder;
    }

    /**
     * Always hands back a descriptor; Android's establish returns null when the app is not
     * prepared as the VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = this;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }

    @Resetter
    public static void reset() {
        established = null;
    }
}
