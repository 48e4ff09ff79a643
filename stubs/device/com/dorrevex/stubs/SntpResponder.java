// Stand-in for an NTP server: answers SNTP requests on a loopback UDP port with its own clock.
package com.dorrevex.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * A stratum-2 SNTP server on 127.0.0.1. Its clock runs skewMillis ahead of this machine's clock,
 * so a client that syncs against it learns that offset. Port 0 picks a free port (see getPort).
 */
public class SntpResponder {
    private static final int NTP_PACKET_SIZE = 48;
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private final long skewMillis;
    private final Thread thread;
    private volatile int requestCount;

    public SntpResponder(int port, long skewMillis) throws SocketException {
        this.skewMillis = skewMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "SntpResponder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void close() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
            } catch (IOException e) {
                return;
            }
            long received = System.currentTimeMillis() + skewMillis;
            // Only client requests (mode 3) of full length get an answer.
            if (request.getLength() < NTP_PACKET_SIZE || (buffer[0] & 0x7) != 3) {
                continue;
            }
            requestCount++;

            byte[] reply = new byte[NTP_PACKET_SIZE];
            int version = (buffer[0] >> 3) & 0x7;
            // LI = 0, the client's version, mode 4 (server)
            reply[0] = (byte) ((version << 3) | 4);
            reply[1] = 2;    // stratum
            reply[2] = 6;    // poll interval, 2^6 s
            reply[3] = (byte) -20;  // precision, about 1 microsecond
            // reference id: the loopback address
            reply[12] = 127;
            reply[15] = 1;
            writeTimeStamp(reply, 16, received);
            // originate = the client's transmit time stamp, copied bit for bit
            System.arraycopy(buffer, 40, reply, 24, 8);
            writeTimeStamp(reply, 32, received);
            writeTimeStamp(reply, 40, System.currentTimeMillis() + skewMillis);

            try {
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
