/*
 * setAppContext is optional: without it, sync skips the network check. sync parses the host,
 * checks the network and starts a daemon thread that runs requestTime. requestTime sends one
 * 48-byte client packet, reads the server's receive and transmit stamps, and stores the offset.
 * clockOffset and synced are the only shared state; they are written on that thread and read by
 * currentTimeMillis and isSynced from any thread.
 */
package com.sytevel.core.ntp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sytevel.trace.lib.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP (RFC 4330) client that keeps the offset between the device clock and a time server, so
 * GPS files and the GoPro camera can be stamped with server time. sync asks the server on a
 * background thread; until an answer arrives the device clock is used as it is.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;

    /**
     * Byte positions in the 48-byte packet of the server's receive stamp and of the transmit
     * stamp, each 8 bytes long.
     */
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01: 70 years with 17 leap days. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private static final int TIMEOUT_MS = 5000;

    private static Context appContext;
    /**
     * clockOffset is written before synced, so with both volatile, a thread that sees synced true
     * also sees the new offset.
     */
    private static volatile boolean synced = false;
    /** Milliseconds to add to the device clock to get server time. */
    private static volatile long clockOffset = 0L;

    /**
     * The context lets sync skip the request while the device has no network.
     */
    public static void setAppContext(Context context) {
        // Held until replaced; only used to ask for the connectivity service.
        appContext = context;
    }

    /**
     * Takes "host" or "host:port"; the port defaults to 123. Returns at once; a bad port throws
     * here, while a failed request is only logged and leaves the previous offset in place.
     */
    public static void sync(String host) {
        String name = host.trim();
        int port = NTP_PORT;

        // "name:1234" gives name "name" and port 1234. A leading colon, as in ":1234", is not
        // split because indexOf must be above 0, so the whole text is used as the host.
        if (name.indexOf(':') > 0) {
            port = Integer.parseInt(name.substring(name.indexOf(':') + 1));
            name = name.substring(0, name.indexOf(':'));
        }

        if (!isNetworkAvailable()) {
            Log.info("SntpClient: no network, sync with " + host + " skipped");
            return;
        }

        final String serverName = name;
        final int serverPort = port;
        // Each call starts its own thread, so overlapping syncs each write the offset, and the
        // last answer to arrive wins.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestTime(serverName, serverPort);
                } catch (Exception e) {
                    Log.warn("SntpClient: sync with " + serverName + ":" + serverPort + " failed: " + e);
                }
            }
        }, "SntpClient");
        // As a daemon, the thread does not keep the process alive while it waits for a reply.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Server time when a sync has succeeded, the device clock otherwise.
     */
    public static long currentTimeMillis() {
        // Before any successful sync the offset is 0, so this equals System.currentTimeMillis().
        return System.currentTimeMillis() + clockOffset;
    }

    public static boolean isSynced() {
        return synced;
    }

    private static boolean isNetworkAvailable() {
        if (appContext == null) {
            // With no context set there is nothing to check, so the request goes ahead.
            return true;
        }
        try {
            ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return (info != null) && info.isConnected();
        } catch (Exception e) {
            // Without a readable network state the request is simply tried.
            return true;
        }
    }

    private static void requestTime(String host, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // receive waits at most 5 s, then throws SocketTimeoutException; sync's thread logs it
            // and the old offset stays.
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(host);

            byte[] request = new byte[NTP_PACKET_SIZE];
            // LI = 0, version 3, mode 3 (client)
            request[0] = (byte) (NTP_MODE_CLIENT | (NTP_VERSION << 3));
            // The local send time also goes into the request's transmit field, but the offset is
            // computed from this local copy.
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(request, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, request.length, address, port));

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // offset = ((T2 - T1) + (T3 - T4)) / 2, which cancels a symmetric network delay.
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            // With requestTime 1000, server receive 1600, server transmit 1610 and responseTime
            // 1020, the offset is (600 + 590) / 2 = 595 ms, which currentTimeMillis then adds.
            clockOffset = offset;
            synced = true;
            Log.info("SntpClient: synced with " + host + ":" + port + ", offset " + offset + " ms");
        } finally {
            // The socket is closed on success, on timeout and on any other failure.
            socket.close();
        }
    }

    /**
     * The masks and the long shift keep the 32 bits unsigned, so seconds past 2^31 do not turn
     * negative.
     */
    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24)
                | ((long) (buffer[offset + 1] & 0xff) << 16)
                | ((long) (buffer[offset + 2] & 0xff) << 8)
                | ((long) (buffer[offset + 3] & 0xff));
    }

    /**
     * Reads an NTP time stamp (seconds since 1900 and a 32-bit binary fraction) as epoch ms.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // OFFSET_1900_TO_1970 is 2,208,988,800 s. Seconds of 2,208,988,801 with a fraction of
        // 0x80000000 give 1000 + (2^31 * 1000 >>> 32) = 1000 + 500 = 1500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        // For time 1250, seconds is 1 and milliseconds is 250, so the fraction is (250 << 32) /
        // 1000 = 0x40000000.
        long fraction = (milliseconds << 32) / 1000L;

        // Big-endian, and only the low 32 bits of each value are written.
        buffer[offset] = (byte) (seconds >> 24);
        buffer[offset + 1] = (byte) (seconds >> 16);
        buffer[offset + 2] = (byte) (seconds >> 8);
        buffer[offset + 3] = (byte) (seconds);
        buffer[offset + 4] = (byte) (fraction >> 24);
        buffer[offset + 5] = (byte) (fraction >> 16);
        buffer[offset + 6] = (byte) (fraction >> 8);
        buffer[offset + 7] = (byte) (fraction);
    }
}
