package com.prirera.dcbase.util.thumbnail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.PptThumbnailUtil: only the members this
 * service calls. Writes a PNG thumbnail of the first slide, drawn with POI (the token of the office-preview service
 * is not needed). .pptx is read by poi-ooxml, .ppt by poi-scratchpad.
 */
public class PptThumbnailUtil {

    public static void generateThumbnail(String sourcePath, String thumbnailPath, String tokenId) {
        try (SlideShow<?, ?> slideShow = SlideShowFactory.create(new File(sourcePath), null, true)) {
            Dimension size = slideShow.getPageSize();
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, size.width, size.height);
                if (!slideShow.getSlides().isEmpty()) {
                    slideShow.getSlides().get(0).draw(graphics);
                }
            } finally {
                graphics.dispose();
            }
            PicThumbnailUtil.writeThumbnail(image, thumbnailPath);
        } catch (IOException e) {
            throw new UncheckedIOException("生成PPT缩略图失败：" + sourcePath, e);
        }
    }
}
