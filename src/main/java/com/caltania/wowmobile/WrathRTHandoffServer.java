/*
 * Hands a login and password to one local game process over a loopback socket. The constructor
 * checks and packs the credentials and opens a port, arguments() gives the port and a hex nonce to
 * pass to the game, and start() runs serve() on a daemon thread. close() may end it from any
 * thread. serve() drops peers that fail to send the 32-byte nonce; on a match it stops listening,
 * writes the packet once and waits for one status byte. The callback gets that byte, 250 if the
 * deadline passes first, or 251 on an I/O failure or early end of stream.
 */
package com.caltania.wowmobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Delivers launch-scoped account material only to the game launched in this
 * process. A per-launch port and nonce keep another local process from racing
 * for the credentials.
 */
public final class WrathRTHandoffServer implements AutoCloseable {
    public interface Result { void complete(int exitCode); }

    private final ServerSocket server;
    private final byte[] nonce = new byte[32];
    /**
     * Holds the plaintext credentials until they are sent or close() runs; both paths overwrite it
     * with zeros.
     */
    private final byte[] packet;
    private final Result result;
    private final long timeoutMillis;
    private volatile boolean closed;
    /**
     * Published so close() can shut the current peer and unblock a read on the serve thread.
     */
    private volatile Socket connection;
    private Thread thread;

    public WrathRTHandoffServer(String login, char[] password, Result result) throws IOException {
        this(login, password, result, 4 * 60_000L);
    }

    WrathRTHandoffServer(String login, char[] password, Result result, long timeoutMillis) throws IOException {
        this.packet = encode(login, password);
        this.result = result;
        this.timeoutMillis = timeoutMillis;
        new SecureRandom().nextBytes(nonce);
        try {
            server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
            server.setSoTimeout(1000);
        } catch (IOException error) {
            // No instance will exist to call close(), so the secrets are wiped here before the
            // exception leaves.
            Arrays.fill(packet, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            throw new IOException("Unable to prepare automatic sign-in.");
        }
    }

    // Passwords must be 8..16 printable ASCII bytes. Refuse other values
    // instead of silently truncating a credential.
    static byte[] encode(String login, char[] password) throws IOException {
        if (login == null || login.length() < 3 || login.length() > 254 || password == null
                || password.length < 8 || password.length > 16) {
            throw new IOException("Automatic sign-in requires a compatible launcher password format.");
        }
        for (int i = 0; i < login.length(); i++) if (login.charAt(i) < '!' || login.charAt(i) > '~') {
            throw new IOException("Invalid saved login format.");
        }
        for (char value : password) if (value < '!' || value > '~') {
            throw new IOException("Automatic sign-in requires a compatible launcher password format.");
        }
        // Layout: eight magic bytes, the login length as two bytes with the low byte first, the
        // password length, one zero byte, then the login and password bytes. Example: a
        // 3-character login with an 8-character password gives 23 bytes, with byte 8 = 3, byte 9 =
        // 0 and byte 10 = 8.
        byte[] output = new byte[12 + login.length() + password.length];
        System.arraycopy(new byte[] {'E', 'N', 'R', 'P', 'A', 'S', 'S', '1'}, 0, output, 0, 8);
        output[8] = (byte) login.length();
        output[9] = (byte) (login.length() >>> 8);
        output[10] = (byte) password.length;
        for (int i = 0; i < login.length(); i++) output[12 + i] = (byte) login.charAt(i);
        for (int i = 0; i < password.length; i++) output[12 + login.length() + i] = (byte) password[i];
        return output;
    }

    /**
     * Each nonce byte becomes two lowercase hex digits, so 0xA7 gives "a7" and the result is the
     * port, a space and 64 characters.
     */
    public synchronized String arguments() {
        if (closed) throw new IllegalStateException("Automatic sign-in has ended.");
        char[] hex = new char[64];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < nonce.length; i++) {
            int value = nonce[i] & 255;
            hex[i * 2] = digits[value >>> 4];
            hex[i * 2 + 1] = digits[value & 15];
        }
        return server.getLocalPort() + " " + new String(hex);
    }

    public synchronized void start() {
        if (thread != null || closed) throw new IllegalStateException("Automatic sign-in already started.");
        thread = new Thread(this::serve, "WrathRTSignIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        int status = 250;
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        try {
            while (!closed && System.nanoTime() < deadline) {
                Socket accepted;
                try {
                    accepted = server.accept();
                } catch (SocketTimeoutException ignored) {
                    // Loop re-checks cancellation and the overall deadline.
                    continue;
                }
                connection = accepted;
                byte[] received = new byte[nonce.length];
                try {
                    try (Socket peer = accepted) {
                        peer.setSoTimeout(2000);
                        DataInputStream input = new DataInputStream(peer.getInputStream());
                        try {
                            input.readFully(received);
                        } catch (IOException ignored) {
                            // Ignore failed or stray peers instead of closing
                            // the single-use server.
                            continue;
                        }
                        if (!MessageDigest.isEqual(nonce, received)) continue;
                        // Once a valid nonce arrives, it is the only game process
                        // allowed to receive the credential packet.
                        server.close();
                        // The game has 45 seconds to reply. A timeout there surfaces as an
                        // IOException and becomes status 251.
                        peer.setSoTimeout(45_000);
                        peer.getOutputStream().write(packet);
                        peer.getOutputStream().flush();
                        Arrays.fill(packet, (byte) 0);
                        status = input.read();
                        if (status < 0) status = 251;
                        break;
                    }
                } finally {
                    Arrays.fill(received, (byte) 0);
                    connection = null;
                }
            }
        } catch (IOException ignored) {
            status = 251;
        } finally {
            // Read before close() sets the flag, so only an outside close() suppresses the
            // callback.
            boolean wasClosed = closed;
            close();
            if (!wasClosed && result != null) result.complete(status);
        }
    }

    /**
     * Can run more than once. Closing the current connection is what unblocks serve() during a
     * read, and serve() then skips the callback.
     */
    @Override public synchronized void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        Socket current = connection;
        if (current != null) try { current.close(); } catch (IOException ignored) {}
        Arrays.fill(packet, (byte) 0);
        Arrays.fill(nonce, (byte) 0);
    }
}
