/*
 * Converts note positions between absolute pixel offsets in a stack of PDF pages and per-page
 * fractions, and prepares printable page bitmaps with the notes drawn on them. Every page-size map
 * is keyed by zero-based page index, and each entry holds "width" and "height" in pixels. For
 * printing, convertPostItsToBitmaps saves note views to temporary image files and rewrites each
 * captured note's body, category and status. splitNotesAcrossPages then cuts notes that cross a
 * page bottom and groups them by page number, and renderPageWithNotes draws each page and passes
 * it to overlayNotesOnBitmap. Callers use the single INSTANCE, which keeps no state between calls.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;

import app.meeting.MeetingNote;
import app.session.LocalStorageManager;
import com.alsavio.LB_Custom_Views.PostItView;
import com.alsavio.LB_Objects.PdfPageManager;
import com.alsavio.LB_Objects.CountryContacts.StorageLocation;
import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.LogEvent;
import com.alsavio.R;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.text.StringsKt;

public final class NotePageLayout {
    /**
     * The class has no fields, so this shared instance carries nothing from one call to the next.
     */
    public static final NotePageLayout INSTANCE = new NotePageLayout();

    private NotePageLayout() {
    }

    /**
     * Turns a page-width fraction into a horizontal pixel position on the given one-based page,
     * and returns 0 when the page is not in the map. In left-to-right layouts, or with a ratio of
     * 0, it is ratio times width, so 0.25 on an 800-wide page gives 200. In right-to-left layouts
     * the ratio's absolute value is used, the note width is subtracted and the post-it dimension
     * resource is added: 0.25, 800 and a note width of 150 give 50 plus that dimension.
     */
    private double computeNoteXOffset(Context context, HashMap<Integer, HashMap<String, Integer>> pageSizes, double xRatio, int page, int noteWidth) {
        int pageIndex = page - 1;
        if (pageIndex < 0 || !hasPage(pageSizes, pageIndex)) {
            return 0.0d;
        }
        HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(pageIndex));
        Integer width = pageSize == null ? null : pageSize.get("width");
        if (!ViewUtils.INSTANCE.isRtl(context) || Math.abs(xRatio) <= 0.0d) {
            return xRatio * (width == null ? 0 : width.intValue());
        }
        if (xRatio < 0.0d) {
            xRatio = -xRatio;
        }
        return ((xRatio * (width == null ? 0 : width.intValue())) - noteWidth) + context.getResources().getDimension(R.dimen.post_it_width_dim);
    }

    /**
     * The division is done in double precision and the result is rounded to four decimals, so 650
     * / 1000 gives 0.65.
     */
    private double pageRatio(int numerator, int denominator) {
        return ViewUtils.INSTANCE.roundTo4Decimals((double) numerator / denominator);
    }

    /**
     * Applies one of two linear formulas chosen by screen width, then truncates the result to an
     * int. For a value of 100, a screen width of 2560 gives 329.416… and so 329, and any other
     * width gives 226.601… and so 226.
     */
    private int scaleToScreen(Context context, float value) {
        return (int) (ViewHelper.INSTANCE.getScreenWidth(context) == 2560 ? (value * 3.2282011d) + 6.59609252d : (value * 2.5532802d) - 28.726776d);
    }

    /**
     * Treats the map size as the page count, so this holds only while the keys run without gaps
     * from 0. A null map counts as having no pages.
     */
    private boolean hasPage(HashMap<Integer, HashMap<String, Integer>> pageSizes, int pageIndex) {
        return pageSizes != null && pageSizes.size() > pageIndex;
    }

    /**
     * In right-to-left layouts, when pageWidth and translationX are both integer strings,
     * recomputes the ratio from the note's right edge. Its absolute value is always returned.
     */
    public final double normalizeRatio(Context context, String translationXString, int noteWidth, double ratio, String pageWidth) {
        ViewUtils appUtils = ViewUtils.INSTANCE;
        if (appUtils.isRtl(context) && !appUtils.isNullOrEmpty(pageWidth) && appUtils.isInteger(pageWidth) && appUtils.isInteger(translationXString)) {
            Integer translationX = Integer.valueOf(translationXString);
            Integer absTranslationX = Integer.valueOf(translationX.intValue() < 0 ? -translationX.intValue() : translationX.intValue());
            // Worked example: a page width of 1000, translationX of -200 and noteWidth of 150 give
            // 1000 - (200 + 150) = 650, which becomes a ratio of 0.65.
            Integer remainingWidth = Integer.valueOf((Integer.valueOf(pageWidth == null ? "" : pageWidth).intValue() - (absTranslationX.intValue() + noteWidth)));
            Integer pageWidthValue = Integer.valueOf(pageWidth == null ? "" : pageWidth);
            double pageRatio = pageRatio(remainingWidth.intValue(), pageWidthValue.intValue());
            // A computed ratio above 1 is discarded and the caller's ratio is kept. A negative
            // ratio is kept here and made positive on return.
            if (pageRatio <= 1.0d) {
                ratio = pageRatio;
            }
        }
        return ratio < 0.0d ? -ratio : ratio;
    }

    /**
     * Captures the view of each note in the list and saves it as an image, so that later print
     * steps can load the image by file name. This only happens when the note has an entry in
     * lbPostItHashMap, its view's y position lies within minY..maxY, and its body is exactly
     * empty. Notes that fail any of these checks are left unchanged.
     */
    public final void convertPostItsToBitmaps(Context context, ArrayList<MeetingNote> lbNotesArrayList, HashMap<String, PostItView> lbPostItHashMap, int minY, int maxY) {
        if (context == null) {
            return;
        }
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            application.addLog(new LogEvent(context.getClass().getName() + " convertPostItIntoBitmap"));
        }
        int lastIndex = lbNotesArrayList.size() - 1;
        if (lastIndex >= 0) {
            int i = 0;
            do {
                int next = i + 1;
                MeetingNote note = lbNotesArrayList.get(i);
                // Notes with no view registered under their nid are skipped before any other
                // check.
                if (lbPostItHashMap.containsKey(note.getNid())) {
                    String body = note.getBody();
                    String nid = note.getNid();
                    String fileNid = note.getFileNid();
                    PostItView postItView = lbPostItHashMap.get(nid);
                    PostItView postItToCapture = null;
                    Integer yPosition = postItView == null ? null : postItView.getPostItYPosition();
                    if (yPosition != null) {
                        int y = yPosition.intValue();
                        // Only empty-bodied post-its lying within the requested vertical range are captured
                        if (minY <= y && y <= maxY && body != null && body.equals("")) {
                            // The view stored under nid is preferred. The fileNid entry is used
                            // only when the nid key maps to null.
                            if (lbPostItHashMap.containsKey(nid) || lbPostItHashMap.containsKey(fileNid)) {
                                postItToCapture = lbPostItHashMap.get(nid);
                                if (postItToCapture == null) {
                                    postItToCapture = lbPostItHashMap.get(fileNid);
                                }
                            }
                            if (postItToCapture != null) {
                                Bitmap capturedBitmap = ViewUtils.INSTANCE.captureViewBitmap(postItToCapture);
                                if (capturedBitmap != null) {
                                    // The loop index comes before the nid, so two notes with the
                                    // same nid still get separate file names within one call.
                                    String fileName = "temp" + i + note.getNid();
                                    // Category now holds the image height and status its width,
                                    // and body holds the file name. splitNotesAcrossPages reads
                                    // the height back from category, and overlayNotesOnBitmap
                                    // loads the image by body.
                                    note.setCategory(String.valueOf(capturedBitmap.getHeight()));
                                    note.setStatus(String.valueOf(capturedBitmap.getWidth()));
                                    note.setBody(fileName);
                                    LocalStorageManager.Companion.getStorageManager(context).saveBitmapToFiles("/temp_print_files", fileName, capturedBitmap);
                                }
                            }
                        }
                    }
                }
                i = next;
            } while (i <= lastIndex);
        }
    }

    /**
     * Gives x as a fraction of the one-based page's width, rounded to four decimals: x 200 on an
     * 800-wide page gives 0.25. It returns 0 when the page is out of range.
     */
    public final double computeWidthRatio(HashMap<Integer, HashMap<String, Integer>> pageSizes, int x, int page) {
        int pageIndex = page - 1;
        if (pageIndex < 0 || !hasPage(pageSizes, pageIndex)) {
            return 0.0d;
        }
        Integer width = null;
        if (pageSizes != null) {
            HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(pageIndex));
            if (pageSize != null) {
                width = pageSize.get("width");
            }
        }
        // A page with no width entry divides by 1, so the raw x comes back unchanged.
        return ViewUtils.INSTANCE.roundTo4Decimals(x / (width == null ? 1.0d : width.intValue()));
    }

    /**
     * Turns an absolute y offset into a fraction of the one-based page's height, so it is the
     * inverse of computeAbsoluteY. It returns 0 when the page is out of range.
     */
    public final double computeRelativeY(HashMap<Integer, HashMap<String, Integer>> pageSizes, double y, int page) {
        int pageIndex = page - 1;
        if (pageIndex < 0 || !hasPage(pageSizes, pageIndex)) {
            return 0.0d;
        }
        Integer pageHeight = null;
        if (pageSizes != null) {
            HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(pageIndex));
            if (pageSize != null) {
                pageHeight = pageSize.get("height");
            }
        }
        // Sum of the heights of the pages above this one
        int heightsAbove = 0;
        if (page > 1) {
            if (page > 0) {
                int i = 0;
                // The loop reads keys from -1 up to page - 2 and adds each height it finds. With
                // heights {0:1000, 1:1200} and page 2, it reads key -1 (absent) and then key 0,
                // for a total of 1000.
                do {
                    int next = i + 1;
                    int previousIndex = i - 1;
                    HashMap<String, Integer> previousPage = pageSizes != null ? pageSizes.get(Integer.valueOf(previousIndex)) : null;
                    if (previousPage != null) {
                        HashMap<String, Integer> previousPageSize = pageSizes.get(Integer.valueOf(previousIndex));
                        Integer height = previousPageSize == null ? null : previousPageSize.get("height");
                        heightsAbove += height == null ? 0 : height.intValue();
                    }
                    i = next;
                } while (i < page);
            }
        }
        // Continuing that example, y 1600 gives (1600 - 1000) / 1200 = 0.5. A missing page height
        // divides by 1.
        return ViewUtils.INSTANCE.roundTo4Decimals((y - heightsAbove) / (pageHeight == null ? 1 : pageHeight.intValue()));
    }

    /**
     * Turns a fraction of a one-based page's height back into an absolute y offset. It returns 0
     * for a null map, a null page, page 0 or lower, or a page past the map size.
     */
    public final double computeAbsoluteY(HashMap<Integer, HashMap<String, Integer>> pageSizes, double yRatio, Integer page) {
        if (pageSizes == null || page == null || page.intValue() - 1 < 0 || !hasPage(pageSizes, page.intValue() - 1)) {
            return 0.0d;
        }
        HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(page.intValue() - 1));
        Integer pageHeight = pageSize == null ? null : pageSize.get("height");
        // Sum of the heights of the pages above this one
        int heightsAbove = 0;
        if (page.intValue() > 1) {
            int pageCount = page.intValue();
            if (pageCount > 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    int previousIndex = i - 1;
                    if (pageSizes.get(Integer.valueOf(previousIndex)) != null) {
                        HashMap<String, Integer> previousPageSize = pageSizes.get(Integer.valueOf(previousIndex));
                        Integer height = previousPageSize == null ? null : previousPageSize.get("height");
                        heightsAbove += height == null ? 0 : height.intValue();
                    }
                    i = next;
                } while (i < pageCount);
            }
        }
        // With heights {0:1000, 1:1200}, a ratio of 0.5 on page 2 gives 0.5 * 1200 + 1000 = 1600.
        // If the page has no height, only the sum of the pages above is returned.
        return (yRatio * (pageHeight == null ? 0 : pageHeight.intValue())) + heightsAbove;
    }

    /**
     * Draws each note image onto bitmapPage in place and returns that same bitmap. Each note is
     * positioned by its pageX/pageY fractions of the given width and height.
     */
    public final Bitmap overlayNotesOnBitmap(Context context, ArrayList<MeetingNote> allNotesOfPage, Bitmap bitmapPage, int width, int height) {
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            application.addLog(new LogEvent(context.getClass().getName() + " cutAndOverlayNotesForPrint"));
        }
        if (allNotesOfPage.size() > 0) {
            int lastIndex = allNotesOfPage.size() - 1;
            if (lastIndex >= 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    MeetingNote note = allNotesOfPage.get(i);
                    String body = note.getBody();
                    // Notes whose body is empty, or is the literal text "null", have no image to
                    // draw and are skipped.
                    if (!"".equals(body)) {
                        if (!"null".equals(body)) {
                            Canvas canvas = new Canvas(bitmapPage);
                            LocalStorageManager storageManager = LocalStorageManager.Companion.getStorageManager(context);
                            // The image is searched for first at the app-directory root and then
                            // in the temporary print folder. Only if both fail is the author field
                            // decoded as base64.
                            Bitmap noteBitmap = storageManager.loadBitmap("", body, StorageLocation.AppDirectory);
                            if (noteBitmap == null) {
                                noteBitmap = LocalStorageManager.Companion.getStorageManager(context).loadBitmap("/temp_print_files", body, StorageLocation.AppDirectory);
                            }
                            if (noteBitmap == null) {
                                ViewUtils appUtils = ViewUtils.INSTANCE;
                                if (!appUtils.isNullOrEmpty(note.getAuthor())) {
                                    String author = note.getAuthor();
                                    if (author == null) {
                                        author = "";
                                    }
                                    // A note whose author is empty and whose body names no stored
                                    // file draws nothing.
                                    noteBitmap = appUtils.decodeBase64Bitmap(author);
                                }
                            }
                            if (noteBitmap != null) {
                                int targetWidth;
                                // A non-sticky note is scaled to its relative width times the page
                                // width, or to the full page width if it has none. A sticky note
                                // keeps the image's own width, so 0.3 on a 1000-wide page gives
                                // 300 only for non-sticky notes.
                                if (!note.isSticky()) {
                                    Float relativeWidth = note.getRelativeWidth();
                                    targetWidth = relativeWidth == null ? width : (int) (relativeWidth.floatValue() * width);
                                } else {
                                    targetWidth = noteBitmap.getWidth();
                                }
                                Bitmap scaledBitmap = ViewHelper.INSTANCE.scaleBitmapToWidth(noteBitmap, targetWidth);
                                String pageY = note.getPageY();
                                if (pageY == null || pageY.isEmpty()) {
                                    pageY = "0";
                                }
                                // pageY and pageX are fractions of the page: 0.5 * 1600 gives a
                                // top of 800. A missing value becomes "0", the top or left edge
                                // of the page.
                                float top = Float.valueOf(pageY).floatValue() * height;
                                String pageX = note.getPageX();
                                if (pageX == null || pageX.isEmpty()) {
                                    pageX = "0";
                                }
                                float left = Float.valueOf(pageX).floatValue() * width;
                                if (scaledBitmap != null) {
                                    // A new Canvas wraps the same page bitmap for each note, so
                                    // later notes are drawn on top of earlier ones.
                                    canvas.drawBitmap(scaledBitmap, left, top, new Paint(2));
                                }
                                if (scaledBitmap != null) {
                                    // Only the scaled copy is recycled after drawing. The loaded
                                    // noteBitmap is not recycled here.
                                    scaledBitmap.recycle();
                                }
                            }
                        }
                    }
                    if (next > lastIndex) {
                        break;
                    }
                    i = next;
                } while (lastIndex >= 0);
            }
        }
        return bitmapPage;
    }

    /**
     * Groups notes by their page number. A note whose height runs past the bottom of its page is
     * split into two saved images, so each part can be drawn on its own page. Notes whose category
     * is not an integer height are left out of the result. Split notes that have no stored image
     * are also left out.
     */
    public final HashMap<Integer, ArrayList<MeetingNote>> splitNotesAcrossPages(Context context, ArrayList<MeetingNote> lbNotesArrayList, HashMap<Integer, HashMap<String, Integer>> pdfStructureHashMap) {
        if (context == null) {
            return new HashMap<>();
        }
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            application.addLog(new LogEvent(context.getClass().getName() + " cutNotesThatOverlayTwoPagesOfTheDocument"));
        }
        HashMap<Integer, ArrayList<MeetingNote>> notesByPage = new HashMap<>();
        int lastIndex = lbNotesArrayList.size() - 1;
        if (lastIndex >= 0) {
            int i = 0;
            do {
                int next = i + 1;
                MeetingNote note = lbNotesArrayList.get(i);
                ViewUtils appUtils = ViewUtils.INSTANCE;
                String pageNumber = note.getPageNumber();
                if (pageNumber == null) {
                    pageNumber = "";
                }
                // The grouping key is this parsed value. In the size-map lookups, page - 1 is this
                // page's key and page is the key of the page below it.
                int page = appUtils.parseIntOrDefault(pageNumber);
                ViewerUtils viewerUtils = ViewerUtils.INSTANCE;
                // ViewerUtils supplies the absolute top offsets. The height lookups read
                // pdfStructureHashMap directly.
                int pageTop = viewerUtils.getTotalHeight(page - 1, pdfStructureHashMap);
                HashMap<String, Integer> pageSize = pdfStructureHashMap.get(Integer.valueOf(page - 1));
                Integer pageHeight = pageSize == null ? null : pageSize.get("height");
                // On the last page there is no page below, so its top and height stay 0.
                int nextPageTop = pdfStructureHashMap.size() > page ? viewerUtils.getTotalHeight(page, pdfStructureHashMap) : 0;
                Integer nextPageHeight = 0;
                if (pdfStructureHashMap.size() > page) {
                    HashMap<String, Integer> nextPageSize = pdfStructureHashMap.get(Integer.valueOf(page));
                    Integer height = nextPageSize != null ? nextPageSize.get("height") : null;
                    if (height != null) {
                        nextPageHeight = height;
                    }
                }
                // noteY is the note's absolute top offset, found through the same rules as
                // computeNoteY.
                int noteY = computeNoteY(context, pdfStructureHashMap, note);
                addNote:
                {
                    if (!appUtils.isInteger(note.getCategory())) {
                        break addNote;
                    }
                    Integer noteHeight = Integer.valueOf(note.getCategory());
                    // Worked example: a page top of 1000, page height of 1000, noteY of 1900 and
                    // note height of 300 give overflow = 2200 - 2000 = 200. That leaves
                    // heightOnPage 100 and yOnPage 900.
                    int overflow = (noteHeight.intValue() + noteY) - (pageTop + (pageHeight == null ? 0 : pageHeight.intValue()));
                    int heightOnPage = noteHeight.intValue() - overflow;
                    int yOnPage = pageHeight == null ? 0 : pageHeight.intValue() - heightOnPage;
                    boolean startsOnPage = pageTop <= noteY && noteY <= pageTop + (pageHeight == null ? 0 : pageHeight.intValue());
                    // With a next-page top of 2000 and a next-page height of 1000, the note bottom
                    // of 2200 is at least 2000 and noteY 1900 is at most 3000, so the note reaches
                    // the next page.
                    boolean reachesNextPage = nextPageTop <= noteHeight.intValue() + noteY && noteY <= nextPageTop + nextPageHeight.intValue();
                    MeetingNote secondPart = null;
                    // A note running over the bottom of its page is cut in two; the lower part goes on the next page
                    if (pdfStructureHashMap.size() > page && reachesNextPage && startsOnPage && heightOnPage > 0) {
                        LocalStorageManager.Companion storageUtil = LocalStorageManager.Companion;
                        LocalStorageManager storageManager = storageUtil.getStorageManager(context);
                        String body = note.getBody();
                        Bitmap noteBitmap = storageManager.loadBitmap("", body, StorageLocation.AppDirectory);
                        if (noteBitmap == null) {
                            noteBitmap = storageUtil.getStorageManager(context).loadBitmap("/temp_print_files", note.getBody(), StorageLocation.AppDirectory);
                        }
                        // If no stored image is found for a note that needs cutting, the whole
                        // note is dropped from the result.
                        if (noteBitmap == null) {
                            break addNote;
                        }
                        // The top heightOnPage rows go to the first part and the remaining rows to
                        // the second. For a 300-high image with heightOnPage 100, the parts are
                        // 100 and 200 rows high.
                        Bitmap firstPartBitmap = Bitmap.createBitmap(noteBitmap, 0, 0, noteBitmap.getWidth(), heightOnPage);
                        Bitmap secondPartBitmap = Bitmap.createBitmap(noteBitmap, 0, heightOnPage, noteBitmap.getWidth(), noteBitmap.getHeight() - heightOnPage);
                        // Both part files are saved in the temporary print folder. The second name
                        // is built from the body after it has been changed, so it reads "bis_temp"
                        // followed by the original body.
                        String firstFileName = "temp" + note.getBody();
                        storageUtil.getStorageManager(context).saveBitmapToFiles("/temp_print_files", firstFileName, firstPartBitmap);
                        note.setCategory(String.valueOf(firstPartBitmap == null ? null : Integer.valueOf(firstPartBitmap.getHeight())));
                        note.setBody(firstFileName);
                        // Order gets the first part's y position on its page, and the first part's
                        // page number is also set to page + 1. It is still filed under the
                        // original page key below.
                        note.setOrder(yOnPage);
                        int nextPage = page + 1;
                        note.setPageNumber(String.valueOf(nextPage));
                        String secondFileName = "bis_" + note.getBody();
                        storageUtil.getStorageManager(context).saveBitmapToFiles("/temp_print_files", secondFileName, secondPartBitmap);
                        // The second part is copied from the already updated note and then placed
                        // at the top of the next page (y and pageY "0"). It keeps the note's x
                        // position and its stored width.
                        secondPart = new MeetingNote(note);
                        secondPart.setYPosition("0");
                        secondPart.setPageY("0");
                        secondPart.setXPosition(note.getXPosition());
                        secondPart.setPageX(note.getPageX());
                        secondPart.setStatus(note.getStatus());
                        secondPart.setCategory(String.valueOf(secondPartBitmap == null ? null : Integer.valueOf(secondPartBitmap.getHeight())));
                        secondPart.setBody(secondFileName);
                        secondPart.setPageNumber(String.valueOf(nextPage));
                    }
                    // Every note that gets past the checks is added under its own page key,
                    // whether or not it was split.
                    ArrayList<MeetingNote> pageNotes = notesByPage.containsKey(Integer.valueOf(page)) ? notesByPage.get(Integer.valueOf(page)) : new ArrayList<>();
                    if (pageNotes != null) {
                        pageNotes.add(note);
                    }
                    notesByPage.put(Integer.valueOf(page), pageNotes != null ? pageNotes : new ArrayList<>());
                    Integer nextPageKey = Integer.valueOf(page + 1);
                    // The second part is appended to the next page's list if that list exists, and
                    // otherwise starts a new list. Later notes for that page are then added to the
                    // same list.
                    if (!notesByPage.containsKey(nextPageKey) || secondPart == null) {
                        if (secondPart != null) {
                            ArrayList<MeetingNote> newPageNotes = new ArrayList<>();
                            newPageNotes.add(secondPart);
                            notesByPage.put(nextPageKey, newPageNotes);
                        }
                    } else {
                        ArrayList<MeetingNote> nextPageNotes = notesByPage.get(nextPageKey);
                        if (nextPageNotes != null) {
                            nextPageNotes.add(secondPart);
                        }
                        notesByPage.put(nextPageKey, nextPageNotes != null ? nextPageNotes : new ArrayList<>());
                    }
                }
                if (next > lastIndex) {
                    break;
                }
                i = next;
            } while (lastIndex >= 0);
        }
        return notesByPage;
    }

    /**
     * Returns the zero-based index of the first page whose cumulative bottom reaches offset. With
     * heights 1000 and 1200, an offset of 1600 gives 1.
     */
    public final int findPageForOffset(HashMap<Integer, HashMap<String, Integer>> pageSizes, float offset) {
        Integer defaultHeight = 0;
        if (pageSizes == null) {
            return 0;
        }
        int size = pageSizes.size();
        if (size > 0) {
            int i = 0;
            int totalHeight = 0;
            do {
                int next = i + 1;
                if (pageSizes.containsKey(Integer.valueOf(i))) {
                    HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(i));
                    Integer height = pageSize == null ? null : pageSize.get("height");
                    totalHeight += height == null ? defaultHeight.intValue() : height.intValue();
                    // Page keys that are absent add nothing and cannot be returned. A page that
                    // has no height adds 0.
                    if (totalHeight >= offset) {
                        return i;
                    }
                }
                // An offset below every page bottom falls back to page 0, so an offset of 2500 in
                // the example above also returns 0.
                if (next >= size) {
                    return 0;
                }
                i = next;
            } while (size > 0);
        }
        return 0;
    }

    /**
     * Returns the page height divided by scale, because width / (scale * width) reduces to 1 /
     * scale. A height of 1200 and a scale of 2 give 600.
     */
    public final double computeHeightScale(HashMap<Integer, HashMap<String, Integer>> pageSizes, Float scale, String pageNumber) {
        Integer page = pageNumber == null ? null : StringsKt.toIntOrNull(pageNumber);
        // A null or non-numeric page number gives 1.0. An out-of-range page or a null scale gives
        // 0.0. A missing width or height gives 1.0.
        if (page == null) {
            return 1.0d;
        }
        int pageIndex = page.intValue() - 1;
        if (pageIndex < 0 || !hasPage(pageSizes, pageIndex)) {
            return 0.0d;
        }
        if (scale == null) {
            return 0.0d;
        }
        HashMap<String, Integer> pageSize = pageSizes != null ? pageSizes.get(Integer.valueOf(pageIndex)) : null;
        Integer width = pageSize == null ? null : pageSize.get("width");
        if (width == null) {
            return 1.0d;
        }
        double pageWidth = width.intValue();
        double ratio = pageWidth / (scale.floatValue() * pageWidth);
        HashMap<String, Integer> heightPageSize = pageSizes.get(Integer.valueOf(pageIndex));
        Integer height = heightPageSize == null ? null : heightPageSize.get("height");
        return height == null ? 1.0d : height.intValue() * ratio;
    }

    /**
     * Returns the page width times scale, so an 800-wide page at scale 1.5 gives 1200. The
     * fallbacks are the same as in computeHeightScale: 1.0 for an unparsable page number, 0.0 for
     * an out-of-range page or a null scale, and 1.0 for a missing width.
     */
    public final double computeWidthScale(HashMap<Integer, HashMap<String, Integer>> pageSizes, Float scale, String pageNumber) {
        Integer page = pageNumber == null ? null : StringsKt.toIntOrNull(pageNumber);
        if (page == null) {
            return 1.0d;
        }
        int pageIndex = page.intValue() - 1;
        if (pageIndex < 0 || !hasPage(pageSizes, pageIndex)) {
            return 0.0d;
        }
        if (scale == null) {
            return 0.0d;
        }
        Integer width = null;
        if (pageSizes != null) {
            HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(pageIndex));
            if (pageSize != null) {
                width = pageSize.get("width");
            }
        }
        return width == null ? 1.0d : (double) width.intValue() * scale.floatValue();
    }

    /**
     * Adds the heights of keys 0 to pageCount - 1 that are present. With heights 1000 and 1200 and
     * a pageCount of 2 it gives 2200. A null argument, or a count of 0 or less, gives 0.
     */
    public final float sumHeightsBefore(HashMap<Integer, HashMap<String, Integer>> pageSizes, Integer pageCount) {
        float totalHeight = 0.0f;
        if (pageCount == null) {
            return 0.0f;
        }
        if (pageSizes == null) {
            return 0.0f;
        }
        int count = pageCount.intValue();
        if (count > 0) {
            int i = 0;
            do {
                int next = i + 1;
                if (pageSizes.containsKey(Integer.valueOf(i))) {
                    HashMap<String, Integer> pageSize = pageSizes.get(Integer.valueOf(i));
                    Integer height = pageSize == null ? null : pageSize.get("height");
                    totalHeight += height == null ? 0.0f : height.floatValue();
                }
                if (next >= count) {
                    return totalHeight;
                }
                i = next;
            } while (count > 0);
        }
        return totalHeight;
    }

    /**
     * defaultWidth is returned only when there is no state, no size map, or no entry for
     * pageIndex.
     */
    public final int getPageWidth(int defaultWidth, PdfPageManager documentState, int pageIndex) {
        if (documentState != null && documentState.getPageSizes() != null) {
            HashMap<Integer, HashMap<String, Integer>> pageSizes = documentState.getPageSizes();
            if ((pageSizes == null || !pageSizes.containsKey(Integer.valueOf(pageIndex))) ? false : true) {
                HashMap<Integer, HashMap<String, Integer>> currentPageSizes = documentState.getPageSizes();
                HashMap<String, Integer> pageSize = currentPageSizes == null ? null : currentPageSizes.get(Integer.valueOf(pageIndex));
                Integer width = pageSize == null ? null : pageSize.get("width");
                // If an entry exists but has no "width", the result is 0, not defaultWidth.
                return width == null ? 0 : width.intValue();
            }
        }
        return defaultWidth;
    }

    /**
     * Returns first plus second minus third, so (10, 5, 3) gives 12.
     */
    public final float computeOffset(int first, int second, int third) {
        return (first + second) - third;
    }

    /**
     * Despite the name, this returns the note's horizontal pixel position, not a page number. A
     * null pageNumber, pageX or pageY counts as "0". An empty or non-numeric value makes the
     * valueOf calls throw NumberFormatException.
     */
    public final int computeNotePage(Context context, HashMap<Integer, HashMap<String, Integer>> pdfStructureHashMap, MeetingNote lbNotes, int noteWidth) {
        String pageNumber = lbNotes.getPageNumber();
        Integer page = Integer.valueOf(pageNumber == null ? "0" : pageNumber);
        boolean atOrigin = false;
        ViewUtils appUtils = ViewUtils.INSTANCE;
        String xPosition = lbNotes.getXPosition();
        int x = appUtils.parseIntOrDefault(xPosition == null ? "" : xPosition);
        String pageX = lbNotes.getPageX();
        Double xRatio = Double.valueOf(pageX == null ? "0" : pageX);
        String pageY = lbNotes.getPageY();
        Double yRatio = Double.valueOf(pageY == null ? "0" : pageY);
        // A note counts as unplaced when pageX and pageY are both 0 and its page is 0.
        if (xRatio.doubleValue() == 0.0d) {
            if (yRatio.doubleValue() == 0.0d && page != null && page.intValue() == 0) {
                atOrigin = true;
            }
        }
        // For an unplaced note, or a pageX above 1 (which is not a page fraction), the stored
        // xPosition is used as it is. Otherwise the fraction is turned into pixels on the note's
        // page.
        return (atOrigin || xRatio.doubleValue() > 1.0d) ? x : (int) computeNoteXOffset(context, pdfStructureHashMap, xRatio.doubleValue(), page.intValue(), noteWidth);
    }

    /**
     * Vertical counterpart of computeNotePage. It has the same null defaults, the same exceptions
     * and the same check for an unplaced note.
     */
    public final int computeNoteY(Context context, HashMap<Integer, HashMap<String, Integer>> pdfStructureHashMap, MeetingNote lbNotes) {
        String pageNumber = lbNotes.getPageNumber();
        Integer page = Integer.valueOf(pageNumber == null ? "0" : pageNumber);
        boolean atOrigin = false;
        ViewUtils appUtils = ViewUtils.INSTANCE;
        String yPosition = lbNotes.getYPosition();
        int y = appUtils.parseIntOrDefault(yPosition == null ? "" : yPosition);
        String pageX = lbNotes.getPageX();
        Double xRatio = Double.valueOf(pageX == null ? "0" : pageX);
        String pageY = lbNotes.getPageY();
        Double yRatio = Double.valueOf(pageY == null ? "0" : pageY);
        if (xRatio.doubleValue() == 0.0d) {
            if (yRatio.doubleValue() == 0.0d && page != null && page.intValue() == 0) {
                atOrigin = true;
            }
        }
        // Unplaced notes, and those with a pageY above 1, use the stored yPosition passed through
        // scaleToScreen. The others get an absolute offset from their page fraction.
        return (atOrigin || yRatio.doubleValue() > 1.0d) ? scaleToScreen(context, y) : (int) computeAbsoluteY(pdfStructureHashMap, yRatio.doubleValue(), page);
    }

    /**
     * Renders one PDF page into a new width × height ARGB bitmap and draws the page's notes on it.
     * It returns null when the index check fails. A null context returns null before the try
     * block, so the caller must close the page in that case.
     */
    public final Bitmap renderPageWithNotes(Context context, PdfRenderer.Page pdfCurrentPage, HashMap<Integer, HashMap<String, Integer>> pdfStructureHashMap, int pageIndex, ArrayList<MeetingNote> allNotesOfPage, int width, int height) {
        Bitmap bitmap = null;
        if (context == null) {
            return null;
        }
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            application.addLog(new LogEvent(context.getClass().getName() + " renderPdfPageToPrint"));
        }
        try {
            // The check allows pageIndex from 0 up to and including the map size.
            if (pdfStructureHashMap.size() >= pageIndex && pageIndex >= 0) {
                Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (pageBitmap != null) {
                    pdfCurrentPage.render(pageBitmap, null, null, 1);
                }
                if (pageBitmap != null) {
                    bitmap = INSTANCE.overlayNotesOnBitmap(context, allNotesOfPage, pageBitmap, width, height);
                }
            }
        } finally {
            // In every other case the page is closed here, even if rendering or overlaying throws,
            // so callers must not use it afterwards.
            pdfCurrentPage.close();
        }
        return bitmap;
    }

    /**
     * Fills in page-relative coordinates for a note that has none yet. It returns false, changing
     * nothing, unless pageX, pageY and pageNumber are all exactly "0".
     */
    public final boolean prepareNoteForLocalSave(Context context, HashMap<Integer, HashMap<String, Integer>> pageSizes, MeetingNote lbNoteToSaveLocally) {
        if (!"0".equals(lbNoteToSaveLocally.getPageX()) || !"0".equals(lbNoteToSaveLocally.getPageY()) || !"0".equals(lbNoteToSaveLocally.getPageNumber())) {
            return false;
        }
        ViewUtils appUtils = ViewUtils.INSTANCE;
        String xPosition = lbNoteToSaveLocally.getXPosition();
        int x = appUtils.parseIntOrDefault(xPosition == null ? "" : xPosition);
        String yPosition = lbNoteToSaveLocally.getYPosition();
        int y = appUtils.parseIntOrDefault(yPosition == null ? "" : yPosition);
        // Only y is passed through scaleToScreen. x is used unscaled for the width ratio.
        int scaledY = scaleToScreen(context, y);
        // The zero-based index from findPageForOffset becomes a one-based page. Example: a raw y
        // of 100 on a screen width other than 2560 scales to 226, which falls on page 1 when the
        // first page is 1000 high. With x 200 on an 800-wide page, pageX becomes "0.25" and pageY
        // "0.226".
        int page = findPageForOffset(pageSizes, scaledY) + 1;
        double widthRatio = computeWidthRatio(pageSizes, x, page);
        double relativeY = computeRelativeY(pageSizes, scaledY, page);
        String pageX = String.valueOf(widthRatio);
        String pageY = String.valueOf(relativeY);
        lbNoteToSaveLocally.setPageX(pageX);
        lbNoteToSaveLocally.setPageY(pageY);
        lbNoteToSaveLocally.setPageNumber(String.valueOf(page));
        return true;
    }
}
