/*
 * Stand-in for the device's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric does not have (its startPage fails with "document is closed!"). A Robolectric shadow:
 * each page's canvas records the rectangles and the text drawn on it, and writeTo writes those
 * pages as a PDF (Helvetica, WinAnsi text, page size from the PageInfo, y measured from the top as
 * on the canvas). Other drawing is not recorded. On the test class path it applies to every test
 * (PdfShadowProvider, found by Robolectric as a service).
 */
package com.caldalin.networks.stubs.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private final List<PageCanvas> finished = new ArrayList<>();
    private Page current;

    /** A page's canvas: its drawing becomes the page's content stream. */
    static final class PageCanvas extends Canvas {
        final int width;
        final int height;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        private void op(String text) {
            content.writeBytes(text.getBytes(WIN_ANSI));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            boolean stroke = paint.getStyle() == Paint.Style.STROKE;
            op(String.format(Locale.ROOT, "%.2f w %.2f %.2f %.2f %.2f re %s\n",
                paint.getStrokeWidth(), left, height - bottom, right - left, bottom - top, stroke ? "S" : "f"));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            op(String.format(Locale.ROOT, "BT /F1 %.2f Tf %.2f %.2f Td (%s) Tj ET\n", paint.getTextSize(), x, height - y, escaped));
        }
    }

    @Implementation
    protected Page startPage(PageInfo info) {
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        try {
            Constructor<Page> page = Page.class.getDeclaredConstructor(Canvas.class, PageInfo.class);
            page.setAccessible(true);
            current = page.newInstance(new PageCanvas(info.getPageWidth(), info.getPageHeight()), info);
            return current;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void finishPage(Page page) {
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        finished.add((PageCanvas) page.getCanvas());
        current = null;
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (current != null) throw new IllegalStateException("Current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < finished.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + finished.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < finished.size(); i++) {
            PageCanvas page = finished.get(i);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            offsets.add(pdf.size());
            write(pdf, (offsets.size()) + " 0 obj\n<< /Length " + page.content.size() + " >>\nstream\n");
            page.content.writeTo(pdf);
            write(pdf, "endstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** Any non-zero handle: the document counts as open until its own close(). */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        pdf.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
