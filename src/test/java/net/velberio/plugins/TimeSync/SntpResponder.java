package net.velberio.plugins.TimeSync;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests' SNTP server on 127.0.0.1:123: answers each request with the machine's time plus offset ms. */
public final class SntpResponder implements Closeable {
    /**
     * Seconds from the NTP epoch in 1900 to the Unix epoch in 1970.
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Incremented once the reply is built, just before it is sent.
     */
    public final AtomicInteger requests = new AtomicInteger();
    private final DatagramSocket socket;
    private final long offset;

    public SntpResponder(long offset) throws IOException {
        this.offset = offset;
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        // One buffer is reused, and each packet overwrites it.
        byte[] request = new byte[48];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // version 3, server mode
                reply[1] = 1; // stratum
                System.arraycopy(request, 40, reply, 24, 8); // originate = the client's transmit time
                long now = System.currentTimeMillis() + offset;
                // Receive timestamp at byte 32 and transmit timestamp at byte 40, both set to the
                // same instant.
                writeTimeStamp(reply, 32, now);
                writeTimeStamp(reply, 40, now);
                requests.incrementAndGet();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // the responder was closed
        }
    }

    /**
     * Writes big-endian 32-bit seconds since 1900, then a 32-bit fraction of a second. For
     * example, millis 1500 gives seconds 1 + 2208988800 and fraction 500 * 2^32 / 1000 =
     * 0x80000000, written as bytes 80 00 00 00.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    /** Waits up to 5 s until the responder has answered count requests */
    public boolean awaitRequests(int count) throws InterruptedException {
        // Up to 100 checks, 50 ms apart.
        for (int i = 0; i < 100 && requests.get() < count; i++) {
            Thread.sleep(50);
        }
        return requests.get() >= count;
    }

    @Override
    public void close() {
        // A receive blocked on the socket then throws, and serve returns.
        socket.close();
    }
}
