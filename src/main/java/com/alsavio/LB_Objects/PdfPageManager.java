/*
 * Loads a viewer document and serves its PDF pages and layout sizes. openPdf picks the file (newly
 * decrypted, cached or offline, or fetched online) and checks it with PDFBox, so
 * password-protected files are told apart from broken ones. It then opens an Android PdfRenderer
 * over a read-only descriptor held in a field. computePageSizes reads each page's size through
 * openPage, computePageRatios divides the scaled sizes by the original ones, and getTotalHeight
 * sums the scaled heights, so these run in that order after openPdf. loadDocumentData searches the
 * same file's text through a PdfTextSearcher built on first use.
 */
package com.alsavio.LB_Objects;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.alsavio.R;

import app.database.LBSQLiteManager;
import app.session.LocalDocumentManager;
import app.session.LocalStorageManager;
import app.session.ViewerFileManager;
import app.util.EncryptedFileStore;
import app.util.ViewUtils;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PdfPageManager centralizes PDF lifecycle operations for the viewer.
 */
public final class PdfPageManager {

    public enum PdfStatus {
        Ok,
        PasswordProtected,
        Error
    }

    private final Activity activity;
    private final LBSQLiteManager sqliteManager;
    private final boolean isLocal;
    /**
     * Fixed prefix written at the start of every log message from openPage.
     */
    private final String dataFolderName;

    /**
     * Set by openPdf from resolvePdfFile; also the file the text searcher is built from.
     */
    private File pdfFile;
    private PdfRenderer renderer;
    private ParcelFileDescriptor fileDescriptor;
    private int viewWidth;
    private int zoomLevel;
    /**
     * Written only through setCachedTotalHeight; zero means no cached value, so getTotalHeight
     * recomputes.
     */
    private int cachedTotalHeight;
    private PdfTextSearcher documentStore;
    private PdfStatus status;
    /**
     * Page index to "width" and "height" in the page's own units, with the page spacing added to
     * height; filled once and kept even on forced recomputes.
     */
    private LinkedHashMap<Integer, HashMap<String, Integer>> originalPageSizes;
    private LinkedHashMap<Integer, HashMap<String, Float>> pageRatios;
    private HashMap<Integer, HashMap<String, Integer>> scaledPageSizes;
    private HashMap<Integer, HashMap<String, Integer>> fittedPageSizes;
    /**
     * Page index to "width" and "height" scaled to the view width and zoom; ratios and total
     * height are read from this map.
     */
    private HashMap<Integer, HashMap<String, Integer>> pageSizes;
    /**
     * Set once the renderer has been closed; from then on openPage refuses every index, because
     * the renderer field itself is not cleared.
     */
    private boolean rendererClosed;

    public PdfPageManager(Activity activity, LBSQLiteManager lb_sqLite_manager, boolean isLocal) {
        this.activity = activity;
        this.sqliteManager = lb_sqLite_manager;
        this.isLocal = isLocal;
        this.dataFolderName = "PDF_Viewer_Data";
        this.zoomLevel = 1;
        // Stays Error until openPdf sets a result.
        this.status = PdfStatus.Error;

    }

    /**
     * Safely closes the active renderer and file descriptor.
     */
    private void closeRenderer() {
        // Both closes share one try, so an exception from the descriptor skips the renderer close;
        // the exception is only logged.
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
            if (renderer != null) {
                renderer.close();
                rendererClosed = true;
            }
        } catch (Exception e) {
            ViewUtils.INSTANCE.logException(e);
        }
    }

    /**
     * Validates the PDF content and returns a status type.
     */
    private PdfStatus validatePdf(File file) {
        // A null or missing file is Error without calling PDFBox.
        if (file != null && file.exists()) {
            com.tom_roush.pdfbox.pdmodel.PDDocument pdfDocument;
            try {
                // An InvalidPasswordException while opening maps to PasswordProtected; any other IOException
                // maps to Error.
                pdfDocument = com.tom_roush.pdfbox.pdmodel.PDDocument.load(file);
            } catch (InvalidPasswordException e) {
                e.printStackTrace();
                return PdfStatus.PasswordProtected;
            } catch (IOException e) {
                e.printStackTrace();
                return PdfStatus.Error;
            }
            // The document is loaded only as a test, so it is closed straight away; a failure to
            // close does not change the Ok result.
            if (pdfDocument != null) {
                try {
                    pdfDocument.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return PdfStatus.Error;
        }
        return PdfStatus.Ok;
    }

    /**
     * Opens a PDF renderer for the provided file.
     */
    private PdfRenderer openRenderer(File file) {
        try {
            // Kept in a field because PdfRenderer reads from it while open and closeRenderer
            // closes it later.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        PdfRenderer pdfRenderer = null;
        try {
            if (fileDescriptor != null) {
                pdfRenderer = new PdfRenderer(fileDescriptor);
            }
        } catch (SecurityException | IOException e) {
            // A descriptor the renderer rejects is reported and closed, and null is returned,
            // which openPdf turns into Error.
            ViewUtils.INSTANCE.reportError(activity, e);
            closeRenderer();
        }

        return pdfRenderer;
    }

    /**
     * Resolves the file to use for the viewer, including fallback logic.
     */
    private File resolvePdfFile() {
        // Steps run in priority order: no document id gives null, and a newly decrypted file comes
        // first. Offline mode or a copy in the files directory loads with fallback and clears the
        // document's new flag. Otherwise an online app fetches the file, and anything else gives
        // null.
        ViewerFileManager.Companion fileManager = ViewerFileManager.Companion;
        String nid = fileManager.obtainInstance().getDocumentNid();
        if (nid == null) {
            return null;
        }

        boolean hasNewDecryptedFile = fileManager.obtainInstance().hasDecryptedFile(activity);
        String cachedName = fileManager.obtainInstance().getDecryptedFileName();
        boolean hasCachedFile = LocalStorageManager.Companion.fileExistsInFilesDir(activity, cachedName);

        if (hasNewDecryptedFile) {
            return EncryptedFileStore.resolveFile(activity, false, cachedName);
        }

        LBApplication app = LBApplication.Companion.getApplication(activity);
        // A missing application object does not count as offline, so without a cached copy the
        // fallback branch is skipped.
        boolean isOffline = (app != null && !app.isOnlineMode());
        if (isOffline || hasCachedFile) {
            File loaded = fileManager.obtainInstance().loadFileWithFallback(activity, cachedName, nid);
            LocalDocumentManager.Companion.obtain(activity).clearNewFlag(activity, nid);
            return loaded;
        }

        // The application is read again; with no cached copy and no new file, only an online app
        // gets a file.
        app = LBApplication.Companion.getApplication(activity);
        if (app != null && app.isOnlineMode()) {
            return fileManager.obtainInstance().getFileForDocument(activity, cachedName, nid);
        }

        return null;
    }

    /**
     * Calculates or returns the cached total height of all pages.
     */
    public int getTotalHeight(boolean refresh) {
        // The cached value is used only when refresh is false and it is nonzero; this method never
        // stores the sum, which is left to setCachedTotalHeight.
        if (refresh || cachedTotalHeight == 0) {
            int totalHeight = 0;
            int size = pageSizes == null ? 0 : pageSizes.size();
            if (pageSizes != null && size > 0) {
                // Keys 0 to size-1 are summed, and each height already holds the page spacing:
                // scaled pages of 2000 and 1800 with a spacing of 16 give 2016 + 1816 = 3832.
                for (int i = 0; i < size; i++) {
                    if (pageSizes != null &&
                            pageSizes.containsKey(i)) {
                        Integer height = (pageSizes == null || pageSizes.get(i) == null) ? null : pageSizes.get(i).get("height");
                        totalHeight += height == null ? 0 : height;
                    }
                }
            }

            return totalHeight;
        } else {
            return cachedTotalHeight;
        }
    }

    /**
     * Computes width and height ratios for each PDF page.
     */
    public void computePageRatios() {
        // A fresh map replaces any previous ratios, even when there are no pages.
        pageRatios = new LinkedHashMap<>();
        int size = pageSizes == null ? 0 : pageSizes.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Map<String, Float> ratioMap = new HashMap<>();

                Float w1 = (pageSizes == null || pageSizes.get(i) == null || pageSizes.get(i).get("width") == null)
                        ? null
                        : (float) pageSizes.get(i).get("width");
                Float h1 = (pageSizes == null || pageSizes.get(i) == null || pageSizes.get(i).get("height") == null)
                        ? null
                        : (float) pageSizes.get(i).get("height");

                Float w2 = (originalPageSizes == null || originalPageSizes.get(i) == null || originalPageSizes.get(i).get("width") == null)
                        ? null
                        : (float) originalPageSizes.get(i).get("width");
                Float h2 = (originalPageSizes == null || originalPageSizes.get(i) == null || originalPageSizes.get(i).get("height") == null)
                        ? null
                        : (float) originalPageSizes.get(i).get("height");

                // A missing scaled or original value gives 0; otherwise it is scaled over
                // original, so a page 1500 wide scaled from 600 gives 2.5.
                float widthRatio = (w2 != null)
                        ? ((w1 == null) ? null : (w1 / w2)) != null ? ((w1 / w2)) : 0f
                        : 0f;

                // Both heights include the spacing, so 2016 / 816 is about 2.47, not the 2.5 that
                // the width ratio gives.
                float heightRatio = (h2 != null)
                        ? ((h1 == null) ? null : (h1 / h2)) != null ? ((h1 / h2)) : 0f
                        : 0f;

                ratioMap.put("widthRatio", widthRatio);
                ratioMap.put("heightRatio", heightRatio);

                if (pageRatios != null) {
                    pageRatios.put(i, (HashMap<String, Float>) ratioMap);
                }
            }
        }
    }

    /**
     * Builds scaled and original page size maps from the renderer.
     */
    public void computePageSizes(int width, float zoom, boolean force) {

        // Scaled sizes are reused unless force is set or none exist; original sizes are reused
        // whenever they exist, so force never recomputes them.
        boolean scaledComputed = !force && pageSizes != null && (pageSizes == null ? 0 : pageSizes.size()) > 0;
        boolean originalComputed = (originalPageSizes != null && (originalPageSizes == null ? 0 : originalPageSizes.size()) > 0);

        if (scaledComputed && originalComputed) {
            return;
        }
        // getDimension returns pixels as a float; the value is cut to int and added to every
        // stored page height.
        int spaceBetweenPages = (int) activity.getResources().getDimension(R.dimen.space_between_pdf_pages);
        if (!scaledComputed) {
            pageSizes = new HashMap<>();
        }
        if (!originalComputed) {
            originalPageSizes = new LinkedHashMap<>();
        }
        // Without a renderer the page count is zero and the fresh maps stay empty.
        int pageCount = renderer == null ? 0 : renderer.getPageCount();

        if (pageCount > 0) {
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = openPage(i);
                if (page != null) {
                    int height = page.getHeight();
                    int w = page.getWidth();
                    if (!scaledComputed) {
                        Map<String, Integer> scaledSizes = new HashMap<>();
                        // Every page gets the same scaled width, and its height keeps the page's
                        // aspect ratio: width 1000, zoom 1.5 and a 600 x 800 page give 1500 wide
                        // and 2000 high before spacing.
                        int scaledWidth = (int) (width * zoom);
                        int scaledHeight = (int) (scaledWidth * (height / (double) w));
                        scaledSizes.put("width", scaledWidth);
                        scaledSizes.put("height", scaledHeight + spaceBetweenPages);
                        if (pageSizes != null) {
                            pageSizes.put(i, (HashMap<String, Integer>) scaledSizes);
                        }
                    }
                    if (!originalComputed) {
                        Map<String, Integer> originalSizes = new HashMap<>();
                        originalSizes.put("width", w);
                        originalSizes.put("height", height + spaceBetweenPages);
                        if (originalPageSizes != null) {
                            originalPageSizes.put(i, (HashMap<String, Integer>) originalSizes);
                        }
                    }
                    // Each page is closed before the next is opened, because PdfRenderer allows
                    // only one open page at a time.
                    page.close();
                }
            }
        }
    }

    /**
     * Searches the PDF for the key and returns the matches found, or an empty map.
     */
    public LinkedHashMap<String, ArrayList<Rect2>> loadDocumentData(String query) {
        // The searcher is built once, from the pdfFile set at the first call, and reused for later
        // queries.
        if (documentStore == null) {
            documentStore = pdfFile == null ? null : new PdfTextSearcher(pdfFile);
        }
        LinkedHashMap<String, ArrayList<Rect2>> matches = documentStore == null ? null : documentStore.findMatches(query);
        // No file or no result gives an empty map rather than null.
        if (matches == null) {
            return new LinkedHashMap<>();
        }
        return matches;
    }

    /**
     * Returns the current view width.
     */
    public int getViewWidth() {
        return viewWidth;
    }
    /**
     * Returns the PDF file descriptor.
     */
    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }
    /**
     * Returns the current PDF status.
     */
    public PdfStatus getStatus() {
        return status;
    }
    /**
     * Returns the current zoom level.
     */
    public int getZoomLevel() {
        return zoomLevel;
    }
    /**
     * Returns the fitted page sizes, if calculated.
     */
    public HashMap<Integer, HashMap<String, Integer>> getFittedPageSizes() {
        return fittedPageSizes;
    }
    /**
     * Returns the PDF renderer instance.
     */
    public PdfRenderer getRenderer() {
        return renderer;
    }
    /**
     * Returns the page size map for scaled rendering.
     */
    public HashMap<Integer, HashMap<String, Integer>> getPageSizes() {
        return pageSizes;
    }
    /**
     * Returns the page ratio map for layout.
     */
    public LinkedHashMap<Integer, HashMap<String, Float>> getPageRatios() {
        return pageRatios;
    }
    /**
     * Returns the scaled page size map.
     */
    public HashMap<Integer, HashMap<String, Integer>> getScaledPageSizes() {
        return scaledPageSizes;
    }
    /**
     * Returns the cached total height.
     */
    public int getCachedTotalHeight() {
        return cachedTotalHeight;
    }
    /**
     * Sets the current view width.
     */
    public void setViewWidth(int width) {
        this.viewWidth = width;
    }
    /**
     * Sets the current zoom level.
     */
    public void setZoomLevel(int zoom) {
        this.zoomLevel = zoom;
    }
    /**
     * Sets the fitted page sizes map.
     */
    public void setFittedPageSizes(HashMap<Integer, HashMap<String, Integer>> sizes) {
        this.fittedPageSizes = sizes;
    }
    /**
     * Sets the scaled page size map.
     */
    public void setPageSizes(HashMap<Integer, HashMap<String, Integer>> sizes) {
        this.pageSizes = sizes;
    }
    /**
     * Sets the scaled page size map.
     */
    public void setScaledPageSizes(HashMap<Integer, HashMap<String, Integer>> sizes) {
        this.scaledPageSizes = sizes;
    }
    /**
     * Sets the cached total height value.
     */
    public void setCachedTotalHeight(int height) {
        this.cachedTotalHeight = height;
    }

    /**
     * Opens the PDF renderer and validates the file.
     */
    public void openPdf() {
        // Any exception from resolving, checking or opening the file ends in Error.
        try {
            if (renderer != null) {
                status = PdfStatus.Error;
            }

            pdfFile = resolvePdfFile();
            PdfStatus pdfStatus = validatePdf(pdfFile);

            // Only the Ok branch opens a renderer; a password-protected or broken file gets none.
            switch (pdfStatus) {
                case PasswordProtected: {
                    status = PdfStatus.PasswordProtected;
                    break;
                }
                case Error: {
                    status = PdfStatus.Error;
                    break;
                }
                case Ok:
                default: {
                    status = PdfStatus.Ok;
                    // Ok is downgraded to Error when the renderer cannot be opened.
                    if (pdfFile != null) {
                        renderer = openRenderer(pdfFile);
                        if (renderer == null) {
                            status = PdfStatus.Error;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = PdfStatus.Error;
        }
    }
    /**
     * Opens a page from the PDF renderer with safety checks.
     */
    public PdfRenderer.Page openPage(int index) {
        // The renderer must exist and be open, and the index must be below the page count.
        boolean canOpen = !rendererClosed && renderer != null && (renderer == null ? 0 : renderer.getPageCount()) > index;

        if (canOpen) {
            try {
                // The caller owns the returned page and must close it before opening another.
                return renderer == null ? null : renderer.openPage(index);
            } catch (Exception e) {
                ViewUtils.INSTANCE.logException(e);
                String message = "";
                message += "Exception message : " + org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e);
                message += "\n";
                StackTraceElement[] stackTrace = e.getStackTrace();
                // The line number of the frame that threw goes into the log message, along with
                // the exception message and the full stack trace.
                int lineNumber = stackTrace[0].getLineNumber();
                message += "Line : " + lineNumber;
                message += "\n";
                message += "Stack Trace : " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);

                LBApplication application = LBApplication.Companion.getApplication(activity);

                // Without an application object nothing is logged; null is returned either way.
                if (application == null) {
                    return null;
                }

                application.addLog(
                        new LogEvent(
                                dataFolderName + " Failed to open pdf page with exception " + message
                        )
                );
            }
        } else {

            LBApplication application = LBApplication.Companion.getApplication(activity);

            if (application == null) {
                return null;
            }

            application.addLog(
                    new LogEvent(
                            dataFolderName + " Failed to open pdf page " + index + ", pdf_viewer_data or pdf_renderer is null"
                    )
            );
        }
        return null;
    }

}
