/*
 * Stand-in for pdfium, the renderer behind android.graphics.pdf.PdfRenderer, which Robolectric (the app's host here)
 * lacks. This Robolectric shadow, registered for every run in robolectric.properties, reads the document's pages and
 * their sizes (in points, as PdfRenderer gives them) from the file with iText; rendering a page leaves the bitmap as
 * it is. PDFRender shows its pages through it.
 */
package com.minedor.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfRenderer.class)
public class PdfPagesRenderer {
    private ParcelFileDescriptor input;
    private final List<Rectangle> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        PdfReader reader = new PdfReader(new FileInputStream(input.getFileDescriptor()));
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            pageSizes.add(reader.getPageSizeWithRotation(page));
        reader.close();
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        Rectangle size = pageSizes.get(index);
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
        Page shadow = Shadow.extract(page);
        shadow.width = Math.round(size.getWidth());
        shadow.height = Math.round(size.getHeight());
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
