package app.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer;
import com.alsavio.LB_Objects.CountryContacts;
import com.alsavio.R;

import app.session.LocalStorageManager;
import app.util.ViewUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

//
// Prints page bitmaps as a PDF document, with a copyright line on each page
//
public final class PdfPrintAdapter extends PrintDocumentAdapter {
    private final LB_Activity_PDF_Viewer activity;
    private final ArrayList<PrintPage> pages;
    private PdfDocument document;
    private final String copyrightSentence;
    private int pageWidth;
    private final Paint paint;
    private int pageHeight;


    /**
     * Only keeps references: the page list is the PrintPageList's own list, read later by onLayout
     * and onWrite.
     */
    public PdfPrintAdapter(LB_Activity_PDF_Viewer context, PrintPageList lb_print_data, String copyright_sentence) {
        super();
        activity = context;
        copyrightSentence = copyright_sentence;
        pages = lb_print_data.getPages();
        paint = new Paint(2);
    }

    /**
     * The text size comes from an integer resource; the text is centred horizontally with its
     * baseline twice the text size above the bottom. For a size of 10 on a 792-point canvas, the
     * text is drawn at y 772.
     */
    private final void drawCopyright(Canvas pageCanvas, String text) {
        int dx = this.activity.getResources().getInteger(R.integer.print_copyright_text_size);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dx);
        paint.setColor(ViewUtils.INSTANCE.getColorSafe(this.activity, R.color.kRedishColor));
        paint.setAntiAlias(true);
        pageCanvas.drawText(text, pageCanvas.getWidth() / 2, pageCanvas.getHeight() - (dx * 2), paint);
    }


    private final void drawPage(PdfDocument.Page page, PrintPage lb_print_page) {
        LocalStorageManager.Companion companion = LocalStorageManager.Companion;
        Bitmap bitmap = companion.getStorageManager(this.activity).loadBitmap("/temp_print_files", lb_print_page.getPageName(), CountryContacts.StorageLocation.AppDirectory);
        if (bitmap == null) {
            return;
        }
        Canvas canvas = page.getCanvas();
        // Draws from a mutable copy and recycles only that copy once the page is drawn.
        Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);
        Paint paint = new Paint(2);
        int width = bitmap2.getWidth();
        int height = bitmap2.getHeight();
        // Both rectangles span the full edges, so the whole bitmap is stretched to
        // fill the page canvas.
        Rect rect = new Rect(0, 0, width, height);
        int width2 = canvas.getWidth();
        int height2 = canvas.getHeight();
        Rect rect2 = new Rect(0, 0, width2, height2);
        canvas.drawBitmap(bitmap2, rect, rect2, paint);
        drawCopyright(canvas, this.copyrightSentence);
        bitmap2.recycle();
    }


    /**
     * Bounds are inclusive on both ends, so a range of 0 to 2 covers indexes 0, 1 and 2; an empty
     * range array matches nothing.
     */
    private final boolean isPageInRanges(PageRange[] ranges, int page_index) {
        for (PageRange range : ranges) {
            if (page_index >= range.getStart() && page_index <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once printing ends. It deletes temp files through clearTempPrintFiles, clears the
     * viewer's flag that keeps it open and logged in while its window has lost focus, and closes a
     * document still open after a cancelled or failed job.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        LocalStorageManager.Companion.clearTempPrintFiles(activity);
        activity.setVideoParticipantActive(false);
        if (document != null) {
            PdfDocument pdfDocument = document;
            pdfDocument.close();
            document = null;
        }
    }

    @Override // android.print.PrintDocumentAdapter
    public void onLayout(PrintAttributes old_attributes, PrintAttributes new_attributes, CancellationSignal cancellation_signal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
        // A fresh document is made on every layout pass, before the cancel check, so a cancelled
        // layout still leaves one open for onFinish to close.
        document = new PrintedPdfDocument(this.activity, new_attributes);
        int total_pages = this.pages.size();
        PrintAttributes.MediaSize mediaSize = new_attributes.getMediaSize();
        int heightMils = mediaSize.getHeightMils();
        // Converts mils to points (1/72 inch), multiplying first so only the final fraction is
        // dropped: 11000 mils gives 792, and 8268 mils gives 595.
        pageHeight = heightMils * 72 / 1000;
        PrintAttributes.MediaSize mediaSize2 = new_attributes.getMediaSize();
        int widthMils = mediaSize2.getWidthMils();
        pageWidth = widthMils * 72 / 1000;
        if (cancellation_signal.isCanceled()) {
            callback.onLayoutCancelled();
        } else if (total_pages > 0) {
            // The page count is the full list size, since every page is laid out; the true flag
            // tells the framework the layout changed.
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("lb_document.pdf").setContentType(0).setPageCount(total_pages);
            PrintDocumentInfo info = builder.build();
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override // android.print.PrintDocumentAdapter
    public void onWrite(PageRange[] pages_range, ParcelFileDescriptor destination, CancellationSignal cancellation_signal, PrintDocumentAdapter.WriteResultCallback callback) {
        this.paint.setFilterBitmap(true);
        // Walks every index from 0 to the last and skips those outside the requested ranges; an
        // empty page list skips the loop and goes straight to writing.
        int last_index = this.pages.size() - 1;
        if (last_index >= 0) {
            int index = 0;
            while (true) {
                int i2 = index + 1;
                if (isPageInRanges(pages_range, index)) {
                    Object obj = this.pages.get(index);
                    PrintPage lb_print_page = (PrintPage) obj;
                    // The page number given to the PDF page is the index in the full list, not its
                    // position among the pages being printed.
                    PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, index);
                    PdfDocument.PageInfo info = builder.create();
                    // Cancellation is checked once per requested page, before that page starts,
                    // and closes the document so onFinish finds nothing left to close.
                    if (cancellation_signal.isCanceled()) {
                        callback.onWriteCancelled();
                        PdfDocument pdfDocument = document;
                        pdfDocument.close();
                        document = null;
                        return;
                    }
                    PdfDocument pdfDocument2 = document;
                    PdfDocument.Page page = pdfDocument2.startPage(info);
                    drawPage(page, lb_print_page);
                    PdfDocument pdfDocument3 = document;
                    pdfDocument3.finishPage(page);
                }
                if (i2 > last_index) {
                    break;
                }
                index = i2;
            }
        }
        // The finally block closes the document even when writing fails and the method returns
        // early, so a further onWrite needs a new onLayout first.
        try {
            FileDescriptor fileDescriptor = destination.getFileDescriptor();
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
            PdfDocument pdfDocument4 = document;
            pdfDocument4.writeTo(fileOutputStream);
        } catch (IOException e2) {
            callback.onWriteFailed(e2.toString());
            return;
        } finally {
            PdfDocument pdfDocument6 = document;
            pdfDocument6.close();
            document = null;
        }
        // Reports the requested ranges back unchanged as the pages written.
        callback.onWriteFinished(pages_range);
    }
}
