/*
 * Contract for asynchronous readback probes: request starts one read, poll collects it into a
 * bounded buffer, and the defaults make timeout a cancel and the other hooks no-ops.
 */
package com.caltania.wowmobile.touch;

import java.nio.ByteBuffer;

/** Owns one bounded frame of overlay-decoder readback operations. */
public interface WrathRTReadback {
    boolean request(int x, int y, int width);
    int poll(ByteBuffer bounded);
    default void timeout() { cancel(); }
    boolean pending();
    void cancel();
    void contextCreated();
    default void decoded(int reason, boolean worldCarrier) {}
    default void diagnostics(WrathRTBridgeDiagnostics diagnostics) {}
    default void close() {}
}
