// Stand-in for pdfium-android's PdfDocument (com.github.mhiew:pdfium-android, whose native code does
// not run under Robolectric; see PdfiumCore): an open document, here held by Apache PDFBox.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {

    final PDDocument document;
    final PDFRenderer renderer;
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    /** The document's information; PDFView hands it on, the app reads none of it. */
    public static class Meta {
    }

    /** An entry of the table of contents; PDFView hands them on, the app reads none. */
    public static class Bookmark {
    }

    /** A link on a page: its area in page coordinates, and its target page or URI. */
    public static class Link {

        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
