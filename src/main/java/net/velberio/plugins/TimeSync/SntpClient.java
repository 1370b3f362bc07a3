/*
 * Sends one 48-byte NTP client packet over UDP and reads the reply into the same buffer. It
 * combines the server's timestamps with local times to work out the server time. The result is
 * stored as a pair: the server time, and the elapsed-realtime tick at which it held, so a caller
 * can move it forward by later ticks. The getters only return what the last successful requestTime
 * stored.
 */
package net.velberio.plugins.TimeSync;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an SNTP server (RFC 4330) for the current time over UDP port 123.
 */
public class SntpClient {
    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Leap indicator 0, version 3 in bits 3 to 5, and mode 3 (client) in the low three bits: 3 <<
     * 3 | 3 = 27.
     */
    private static final int NTP_VERSION_3_CLIENT = (3 << 3) | 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1 January 1900, where NTP time starts, to 1 January 1970
    private static final long SECONDS_1900_TO_1970 = (70L * 365L + 17L) * 24L * 60L * 60L;

    private long ntpTime;
    private long ntpTimeReference;

    /**
     * @return true when the server answered within timeout ms; getNtpTime then holds its time
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = NTP_VERSION_3_CLIENT;
            long requestTime = System.currentTimeMillis();
            // The wall clock is read once. The round trip is then measured in elapsed ticks, which
            // a change of wall time does not disturb.
            long requestTicks = SystemClock.elapsedRealtime();
            // The transmit field carries requestTime. The server echoes it back in the reply's
            // originate field.
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The arrival time is derived from ticks. Example: requestTime 1000000 plus 40 elapsed
            // ticks gives 1000040.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // The clock offset halves out the time the request and the answer spent on the way
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            // Example: originate 1000, receive 1530, transmit 1531, response 1040 gives an offset
            // of (530 + 491) / 2 = 510, so ntpTime = 1550.
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "requestTime(" + host + ") failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The server's time, in ms since 1970, at getNtpTimeReference */
    public long getNtpTime() {
        return ntpTime;
    }

    /** The SystemClock.elapsedRealtime at which getNtpTime held */
    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction is a 32-bit binary fraction of a second. For example, 0x80000000 adds 500
        // ms, and the division truncates.
        return (seconds - SECONDS_1900_TO_1970) * 1000L + (fraction * 1000L) / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking with 0xFFL stops negative bytes from sign-extending, so byte -1 counts as 255.
        // The four bytes are read big-endian.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + SECONDS_1900_TO_1970;
        // Example: 1500 ms gives seconds 1 plus the 1900 offset, and a fraction of 500 * 2^32 /
        // 1000 = 2147483648.
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        writeUnsigned32(buffer, offset, seconds);
        writeUnsigned32(buffer, offset + 4, fraction);
    }

    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        // Big-endian; each cast keeps only the low 8 bits of the shifted value.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
