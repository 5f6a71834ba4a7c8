package com.prirera.dcbase.util.thumbnail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.PdfThumbnailUtil: only the members this
 * service calls. Writes a PNG thumbnail of the first page of a PDF, rendered with PDFBox.
 */
public class PdfThumbnailUtil {

    public static void generateThumbnail(String sourcePath, String thumbnailPath) {
        try (PDDocument document = PDDocument.load(new File(sourcePath))) {
            PicThumbnailUtil.writeThumbnail(new PDFRenderer(document).renderImageWithDPI(0, 72), thumbnailPath);
        } catch (IOException e) {
            throw new UncheckedIOException("生成PDF缩略图失败：" + sourcePath, e);
        }
    }
}
