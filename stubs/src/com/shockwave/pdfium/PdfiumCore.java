// Stand-in for pdfium-android's PdfiumCore (com.github.mhiew:pdfium-android 1.9.2): its native
// library does not load under Robolectric. This one opens, measures and renders PDF files with
// Apache PDFBox (pure Java, rendering with java.awt), with the members that the served PDF viewer
// (com.github.mhiew:android-pdf-viewer) and the app call. Page sizes are in PDF points. A file
// that is not a PDF makes newDocument throw an IOException, which the viewer passes to onError.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    /** PDFBox documents are not safe for concurrent use; the viewer renders on its own thread. */
    private static final Object lock = new Object();

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] data = readAll(new FileInputStream(fd.getFileDescriptor()));
        synchronized (lock) {
            return new PdfDocument(load(data, password), fd);
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        synchronized (lock) {
            return new PdfDocument(load(data, password), null);
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (lock) {
            return doc.document.getNumberOfPages();
        }
    }

    /** Returns the page index: PDFBox needs no page to be opened before use. */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return Math.round(pageSize(doc, index)[0]);
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return Math.round(pageSize(doc, index)[1]);
    }

    public Size getPageSize(PdfDocument doc, int index) {
        float[] size = pageSize(doc, index);
        return new Size(Math.round(size[0]), Math.round(size[1]));
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /**
     * Draws the page, scaled to drawSizeX x drawSizeY and moved by startX/startY, onto a white
     * bitmap. PDFBox draws annotations' appearances always.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // PDFBox clears the page's area with the background colour before it draws
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.translate(startX, startY);
            float[] size = pageSize(doc, pageIndex);
            synchronized (lock) {
                doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / size[0], drawSizeY / size[1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Page " + pageIndex + " could not be rendered", e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            try {
                doc.document.close();
            } catch (IOException ignored) {
            }
        }
        if (doc.parcelFileDescriptor != null) {
            try {
                doc.parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    /** The stand-in reads no links, so taps on a page follow none. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /** Maps a rectangle in page coordinates (points, origin bottom left) to the drawn page's pixels. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                                 int sizeX, int sizeY, int rotate, RectF coords) {
        float[] size = pageSize(doc, pageIndex);
        float scaleX = sizeX / size[0];
        float scaleY = sizeY / size[1];
        RectF mapped = new RectF(
                startX + coords.left * scaleX,
                startY + (size[1] - coords.top) * scaleY,
                startX + coords.right * scaleX,
                startY + (size[1] - coords.bottom) * scaleY);
        mapped.sort();
        return mapped;
    }

    private static PDDocument load(byte[] data, String password) throws IOException {
        return PDDocument.load(data, password == null ? "" : password);
    }

    /** The page's visible size in points, as displayed (turned pages swap width and height). */
    private static float[] pageSize(PdfDocument doc, int index) {
        synchronized (lock) {
            PDPage page = doc.document.getPage(index);
            PDRectangle box = page.getCropBox();
            int rotation = ((page.getRotation() % 360) + 360) % 360;
            if (rotation == 90 || rotation == 270) {
                return new float[]{box.getHeight(), box.getWidth()};
            }
            return new float[]{box.getWidth(), box.getHeight()};
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
