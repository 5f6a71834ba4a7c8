package com.prirera.dcbase.util.thumbnail;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.PdfThumbnailUtil: only the members this service calls.
 */
public class PdfThumbnailUtil {
}
