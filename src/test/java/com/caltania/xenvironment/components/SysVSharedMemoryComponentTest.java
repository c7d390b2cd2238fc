/*
 * Starts a SysVSharedMemoryComponent on a socket inside a temporary folder, and sends shmget
 * requests over that socket. It checks that the segments appear in the XServer's
 * SHMSegmentManager. A second start must keep the same manager, stop must drop both the manager
 * and its segments, and a restart must serve new requests again.
 */
package com.caltania.xenvironment.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xserver.SHMSegmentManager;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.XServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

@RunWith(RobolectricTestRunner.class)
public class SysVSharedMemoryComponentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void guestSegmentsReachTheXServerUntilStoppedAndRestart() throws IOException {
        XServer server = new XServer(new ScreenInfo(1280, 720));
        SysVSharedMemoryComponent component = new SysVSharedMemoryComponent(server,
                new UnixSocketConfig(folder.getRoot(), "tmp/.sysvshm/SM0"));
        File socket = new File(folder.getRoot(), "tmp/.sysvshm/SM0");

        component.start();
        SHMSegmentManager manager = server.getSHMSegmentManager();
        // A second start while running keeps the manager that the first start installed.
        component.start();
        assertSame(manager, server.getSHMSegmentManager());
        int shmid = shmget(socket, 4096);
        // The segment's capacity equals the size that was asked for.
        assertEquals(4096, manager.getSegment(shmid).capacity());

        component.stop();
        assertNull(server.getSHMSegmentManager());
        // The old manager no longer knows the segment after stop.
        assertNull(manager.getSegment(shmid));

        component.start();
        // After the restart, a fresh request of 64 bytes reaches the new manager.
        assertNotNull(server.getSHMSegmentManager().getSegment(shmget(socket, 64)));
        component.stop();
    }

    private static int shmget(File socket, int size) throws IOException {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(socket.toPath()))) {
            // The nine-byte request is one opcode byte and two ints, in native order to match the
            // connector's byte order.
            ByteBuffer request = ByteBuffer.allocate(9).order(ByteOrder.nativeOrder());
            // Opcode 0 asks for shmget; key 0 always makes a new segment of the given size.
            request.put((byte) 0).putInt(0).putInt(size).flip();
            channel.write(request);
            ByteBuffer reply = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            while (reply.hasRemaining() && channel.read(reply) >= 0) {
                // Reads until the four-byte id has arrived.
            }
            // The reply is the segment id, or -1 when the size is refused.
            return reply.flip().getInt();
        }
    }
}
