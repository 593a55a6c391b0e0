package com.garralin.image.synthesis;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's ImageSynthesis, a native GDAL library behind JNI in the original; here
 * the same splicing is done in Java with ImageIO.
 */
public class ImageSynthesis {

    /**
     * The native library registers its GDAL drivers here; ImageIO needs no such step.
     */
    public static void InitGdal() {
    }

    /**
     * Each entry "col_row_length" of infos names the next length bytes of data as the encoded tile
     * at that column and row. The tiles are laid at col * tileWidth, row * tileHeight, the window
     * from (left, top) to (right, bottom) is cut out and encoded in format; missing tiles stay
     * transparent.
     */
    public byte[] Splicing(byte[] data, VectorString infos, int left, int top, int right, int bottom, String format) {
        try {
            BufferedImage result = new BufferedImage(right - left, bottom - top, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D graphics = result.createGraphics();
            int pos = 0;
            for (String info : infos.items) {
                String[] parts = info.split("_");
                int length = Integer.parseInt(parts[2]);
                BufferedImage tile = ImageIO.read(new ByteArrayInputStream(data, pos, length));
                pos += length;
                if (tile != null) {
                    graphics.drawImage(tile, Integer.parseInt(parts[0]) * tile.getWidth() - left,
                            Integer.parseInt(parts[1]) * tile.getHeight() - top, null);
                }
            }
            graphics.dispose();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(result, format, os);
            return os.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public void delete() {
    }
}
