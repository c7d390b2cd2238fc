/*
 * Copies the DNS servers of Android's active network into the guest tree's etc/resolv.conf, so
 * programs in the guest query the same servers. update gathers and filters the addresses, builds
 * the file text, and passes it to writeAtomically, which replaces the file with a single rename.
 * Every failure is logged and returned as false, and any earlier resolver file stays as it was.
 */
package com.caltania.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

public final class RuntimeDns {
    private static final String TAG = "WrathRTRuntime";

    public static boolean update(Context context, File guestRoot) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            LinkProperties link = network == null ? null : connectivity.getLinkProperties(network);
            // Reached when there is no connectivity service, no active network, or no link
            // properties for it.
            if (link == null) {
                Log.w(TAG, "Guest DNS was not refreshed: no active Android network.");
                return false;
            }

            // Drops duplicate addresses but keeps the network's order, which a resolver treats as
            // lookup priority.
            LinkedHashSet<String> servers = new LinkedHashSet<>();
            for (InetAddress server : link.getDnsServers()) {
                // Wildcard and multicast addresses cannot act as nameservers, so they are skipped.
                if (!server.isAnyLocalAddress() && !server.isMulticastAddress()) {
                    String address = server.getHostAddress();
                    if (address != null && !address.isEmpty()) servers.add(address);
                }
            }
            if (servers.isEmpty()) {
                Log.w(TAG, "Guest DNS was not refreshed: active network has no DNS servers.");
                return false;
            }

            StringBuilder resolverConfig = new StringBuilder("# Android active-network DNS\n");
            for (String server : servers) resolverConfig.append("nameserver ").append(server).append('\n');
            writeAtomically(new File(guestRoot, "etc/resolv.conf"), resolverConfig.toString());
            // The file lists plain servers only and carries none of the Private DNS setting, hence
            // the warning.
            if (link.isPrivateDnsActive()) {
                Log.w(TAG, "Android Private DNS is active; guest DNS uses the network servers directly.");
            }
            return true;
        } catch (IOException | ErrnoException | SecurityException error) {
            Log.w(TAG, "Unable to refresh guest DNS; keeping the previous resolver file.", error);
            return false;
        }
    }

    private static void writeAtomically(File destination, String content) throws IOException, ErrnoException {
        File directory = destination.getParentFile();
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("Guest resolver directory is missing");
        }
        // The temporary file sits in the target directory so the rename stays on one filesystem
        // and replaces the destination in one step.
        File temporary = File.createTempFile(".wrathrt-resolv-", ".tmp", directory);
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(content.getBytes(StandardCharsets.US_ASCII));
                // Forces the bytes to storage before the rename makes them visible, so readers
                // never see a half-written file.
                stream.getFD().sync();
            }
            // Sets a fixed world-readable mode, whatever mode the temporary file was created with.
            Os.chmod(temporary.getAbsolutePath(), 0644);
            Os.rename(temporary.getAbsolutePath(), destination.getAbsolutePath());
        } finally {
            // After a successful rename the temporary name is gone, so this only removes a
            // leftover when writing or renaming failed.
            temporary.delete();
        }
    }
}
