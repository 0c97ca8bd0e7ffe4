/*
 * Wraps the ordered page list handed to PdfPrintAdapter; each page's position in the list becomes
 * its index and PDF page number.
 */
package app.print;

import java.util.ArrayList;

//
// Holds a list of pages for printing
//
public final class PrintPageList {
    private final ArrayList<PrintPage> pages;

    public PrintPageList(ArrayList<PrintPage> lb_page_print_data_array_list) {
        this.pages = lb_page_print_data_array_list;
    }

    public final ArrayList<PrintPage> getPages() {
        return this.pages;
    }
}
