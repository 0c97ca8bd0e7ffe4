/*
 * Holds the stored bitmap name of one page, which PdfPrintAdapter loads from the temp print folder
 * when drawing.
 */
package app.print;

//
// Holds a page for printing
//
public final class PrintPage {
    private final String pageName;

    public PrintPage(String bitmap_page_name) {
        this.pageName = bitmap_page_name;
    }

    public final String getPageName() {
        return this.pageName;
    }
}
