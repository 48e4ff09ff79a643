// Part of the stand-in for the app's web service: draws a session's track as the PNG shown for visits without a photo.
package com.dorrevex.stubs.webservice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class TrackImage {

    static final int WIDTH = 480;
    static final int HEIGHT = 320;

    public static byte[] render(SessionFileAnalyser.Analysis a) {
        List<SessionFileAnalyser.Point> pts = a.points;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (SessionFileAnalyser.Point p : pts) {
            minLat = Math.min(minLat, p.lat);
            maxLat = Math.max(maxLat, p.lat);
            minLon = Math.min(minLon, p.lon);
            maxLon = Math.max(maxLon, p.lon);
        }
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max(1e-6, (maxLon - minLon) * cos);
        double spanY = Math.max(1e-6, maxLat - minLat);
        double scale = Math.min((WIDTH - 40) / spanX, (HEIGHT - 40) / spanY);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(a.waterMode ? new Color(0xD6EAF8) : new Color(0xF4F6F7));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setStroke(new BasicStroke(2f));
        g.setColor(new Color(0x95A5A6));
        drawPath(g, pts, 0, pts.size() - 1, minLat, minLon, cos, scale, spanX, spanY);
        g.setStroke(new BasicStroke(3f));
        g.setColor(new Color(0x1F618D));
        for (SessionFileAnalyser.Run run : a.runs) {
            drawPath(g, pts, run.from, run.to, minLat, minLon, cos, scale, spanX, spanY);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    private static void drawPath(Graphics2D g, List<SessionFileAnalyser.Point> pts, int from, int to, double minLat,
            double minLon, double cos, double scale, double spanX, double spanY) {
        double offX = (WIDTH - spanX * scale) / 2;
        double offY = (HEIGHT - spanY * scale) / 2;
        for (int i = from + 1; i <= to; i++) {
            SessionFileAnalyser.Point p = pts.get(i - 1);
            SessionFileAnalyser.Point q = pts.get(i);
            int x1 = (int) (offX + (p.lon - minLon) * cos * scale);
            int y1 = (int) (HEIGHT - offY - (p.lat - minLat) * scale);
            int x2 = (int) (offX + (q.lon - minLon) * cos * scale);
            int y2 = (int) (HEIGHT - offY - (q.lat - minLat) * scale);
            g.drawLine(x1, y1, x2, y2);
        }
    }
}
