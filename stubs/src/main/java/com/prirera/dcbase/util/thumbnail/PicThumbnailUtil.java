package com.prirera.dcbase.util.thumbnail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.PicThumbnailUtil: only the members this
 * service calls, plus the scaling the other thumbnail utilities share.
 * Writes a PNG thumbnail of an image (any format ImageIO reads), at most 200 pixels wide or high, proportions kept.
 */
public class PicThumbnailUtil {

    static final int MAX_SIZE = 200;

    public static void generateThumbnail(String sourcePath, String thumbnailPath) {
        try {
            BufferedImage image = ImageIO.read(new File(sourcePath));
            if (image == null) {
                throw new IOException("不是可读取的图片：" + sourcePath);
            }
            writeThumbnail(image, thumbnailPath);
        } catch (IOException e) {
            throw new UncheckedIOException("生成图片缩略图失败：" + sourcePath, e);
        }
    }

    /**
     * Scales the image down to the thumbnail size on a white background and writes it as PNG.
     */
    static void writeThumbnail(BufferedImage image, String thumbnailPath) throws IOException {
        double scale = Math.min(1.0, Math.min((double) MAX_SIZE / image.getWidth(), (double) MAX_SIZE / image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        File target = new File(thumbnailPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        ImageIO.write(thumbnail, "png", target);
    }
}
