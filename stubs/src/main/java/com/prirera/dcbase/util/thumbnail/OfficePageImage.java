package com.prirera.dcbase.util.thumbnail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * Part of the replacement of the maker's thumbnail utilities (com.prirera.dcbase.util.thumbnail): the plain
 * first-page stand-in image that Word and Excel thumbnails get instead of a rendering by an office renderer: a white
 * A4-shaped page with the file name as title and the first lines of text of the document.
 */
class OfficePageImage {

    private static final int WIDTH = 595;

    private static final int HEIGHT = 842;

    private static final int MARGIN = 40;

    private static final int LINE_HEIGHT = 18;

    static void write(String title, List<String> lines, String thumbnailPath) throws IOException {
        BufferedImage page = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = page.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, WIDTH, HEIGHT);
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
            graphics.setColor(Color.BLACK);
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
            int y = MARGIN + LINE_HEIGHT;
            graphics.drawString(title, MARGIN, y);
            graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            y += LINE_HEIGHT;
            for (String line : lines) {
                y += LINE_HEIGHT;
                if (y > HEIGHT - MARGIN) {
                    break;
                }
                graphics.drawString(line, MARGIN, y);
            }
        } finally {
            graphics.dispose();
        }
        PicThumbnailUtil.writeThumbnail(page, thumbnailPath);
    }
}
