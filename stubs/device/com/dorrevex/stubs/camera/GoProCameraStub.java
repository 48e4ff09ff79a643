// Stand-in for the GoPro camera, a device: answers the camera's HTTP paths on 127.0.0.1 and keeps the clock it was set to.
package com.dorrevex.stubs.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Hero4 on 127.0.0.1: the model probe answers 200, date_time?p=%YY%MM%DD%hh%mm%ss (hex, UTC)
 * sets its clock to the second, and status reports that clock in its Date header and in status
 * field "40". A Hero3 refuses the probe's password with 403, and /camera/TM?t=goprohero&p=... sets
 * its clock. A plain socket server, because the JDK's HttpServer writes its own Date header.
 */
public class GoProCameraStub {
    private final ServerSocket socket;
    private final Thread thread;
    private final boolean hero3;
    /** The camera clock minus this machine's clock; 0 until the time is set. */
    private volatile long clockOffset;

    public GoProCameraStub(int port, boolean hero3) throws IOException {
        this.hero3 = hero3;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "GoProCameraStub");
        thread.setDaemon(true);
        thread.start();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void close() throws IOException {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                try {
                    answer(connection);
                } finally {
                    connection.close();
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void answer(Socket connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = in.readLine();
        String header = requestLine;
        while (header != null && !header.isEmpty()) {
            header = in.readLine();
        }
        if (requestLine == null || requestLine.split(" ").length < 2) {
            return;
        }
        String target = requestLine.split(" ")[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";

        int status = 200;
        String body = "{}";
        if (path.equals("/camera/TM") && hero3) {
            if (query.startsWith("t=goprohero&p=%")) {
                clockOffset = heroTime(query.substring(14)) - System.currentTimeMillis();
            } else {
                status = 403;
            }
        } else if (path.equals("/camera/TM")) {
            // The model probe: a Hero4 has no such password check.
        } else if (path.equals("/gp/gpControl/command/setup/date_time") && query.startsWith("p=%")) {
            clockOffset = heroTime(query.substring(2)) - System.currentTimeMillis();
        } else if (path.equals("/gp/gpControl/status")) {
            body = "{\"status\":{\"40\":\"" + heroTime(currentTimeMillis()) + "\"},\"settings\":{}}";
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }

        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 403 ? " Forbidden" : " Not Found") + "\r\n"
                + "Date: " + httpDate.format(new Date(currentTimeMillis())) + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = connection.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** "%YY%MM%DD%hh%mm%ss", each field two hex digits, as epoch milliseconds (UTC). */
    private static long heroTime(String text) {
        String[] parts = text.split("%");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(2000 + Integer.parseInt(parts[1], 16), Integer.parseInt(parts[2], 16) - 1, Integer.parseInt(parts[3], 16),
                Integer.parseInt(parts[4], 16), Integer.parseInt(parts[5], 16), Integer.parseInt(parts[6], 16));
        return cal.getTimeInMillis();
    }

    private static String heroTime(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%%%02X%%%02X%%%02X%%%02X%%%02X%%%02X", cal.get(Calendar.YEAR) % 100,
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
}
