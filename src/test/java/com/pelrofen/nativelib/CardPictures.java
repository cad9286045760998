package com.pelrofen.nativelib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Camera pictures of cards for the engine tests: light cards on a dark table, print as bars. */
public final class CardPictures {
    static final int W = 640, H = 480;

    /** One card at (x, y, w, h) with a bar of print per line, the lines as the picture's text. */
    public static byte[] card(int x, int y, int w, int h, String... lines) throws IOException {
        BufferedImage img = table();
        Graphics2D g = img.createGraphics();
        paintCard(g, x, y, w, h, lines.length);
        g.dispose();
        return jpeg(img, String.join("\n", lines));
    }

    public static BufferedImage table() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, W, H);
        g.dispose();
        return img;
    }

    public static void paintCard(Graphics2D g, int x, int y, int w, int h, int lines) {
        g.setColor(Color.WHITE);
        g.fillRect(x, y, w, h);
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines; i++) {
            g.fillRect(x + 20, y + 20 + i * 24, w / 2 + i * 10, 10);
        }
    }

    /** The JPEG of img with text in a comment segment right after the start marker. */
    public static byte[] jpeg(BufferedImage img, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        byte[] jpeg = out.toByteArray();
        if (text == null) {
            return jpeg;
        }
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream with = new ByteArrayOutputStream();
        with.write(jpeg, 0, 2);
        with.write(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((t.length + 2) >> 8), (byte) (t.length + 2)});
        with.write(t);
        with.write(jpeg, 2, jpeg.length - 2);
        return with.toByteArray();
    }
}
