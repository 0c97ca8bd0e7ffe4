/*
 * Renders a meeting as one HTML page with its styles and icons embedded. buildHtml fills the
 * header markers of htmlTemplate from the Meeting2 held since construction. It adds a footer line
 * from getWatermark and inlines two drawable icons as base64 PNG data URIs through encodeImage. It
 * then walks the meeting's agenda tree, turning each item into a file row (buildFileRow) or a
 * point row (buildPointRow), and joins the rows into the #AGENDA# slot. Text taken from the
 * meeting passes through htmlText so it is escaped before insertion.
 */
package app.meeting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.UserSession;
import com.alsavio.R;

import app.node.SurveyNode;
import app.session.ViewerFileManager;
import app.util.DateUtils;
import app.util.ViewUtils;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MeetingHtmlBuilder {
    /**
     * Used for string, resource and package lookups; buildHtml passes this stored context to
     * getWatermark, encodeImage and buildFileRow, although each of them also accepts a context as
     * a parameter.
     */
    @NotNull
    private Context context;
    /**
     * Source of every header value and of the agenda tree; the reference is kept, so changes made
     * to the meeting between calls show up in the next buildHtml result.
     */
    @NotNull
    private Meeting2 meeting;
    /**
     * Page skeleton with #NAME# markers that buildHtml swaps using String.replace, which replaces
     * every occurrence; agenda rows are inserted as a block at #AGENDA#, and the point, file and
     * no-border CSS classes style the rows built from the row templates.
     */
    @NotNull
    private final String htmlTemplate = "<!doctype html>\n" +
            "<html>\n" +
            "<head>\n" +
            "  <meta charset=\"utf-8\">\n" +
            "  <style>\n" +
            "    body {\n" +
            "      font-family: sans-serif;\n" +
            "      margin: 0;\n" +
            "      padding: 1.25rem;\n" +
            "      font-size: 15px;\n" +
            "    }\n" +
            "    .hidden {\n" +
            "      display: none;\n" +
            "    }\n" +
            "    table {\n" +
            "      width: 100%;\n" +
            "      border-collapse: collapse;\n" +
            "    }\n" +
            "    thead {\n" +
            "      background: #F8F8F8;\n" +
            "      color: #00324E;\n" +
            "    }\n" +
            "    thead h1 {\n" +
            "      font-size: 20px;\n" +
            "      font-weight: 300;\n" +
            "      text-transform: uppercase;\n" +
            "      margin-bottom: 0.375rem;\n" +
            "    }\n" +
            "    thead h3 {\n" +
            "      font-size: 15px;\n" +
            "      font-weight: 100;\n" +
            "      margin-top: 0;\n" +
            "    }\n" +
            "    table tbody tr td {\n" +
            "      padding-top: 0.75rem;\n" +
            "      padding-bottom: 0.75rem;\n" +
            "      font-weight: normal;\n" +
            "    }\n" +
            "    table.body tbody tr td {\n" +
            "      color: #828282;\n" +
            "      font-weight: lighter;\n" +
            "    }\n" +
            "    td {\n" +
            "      padding-left: 1.25rem;\n" +
            "      border-bottom: 1px solid #CDCDCD;\n" +
            "    }\n" +
            "    td.point {\n" +
            "      color: black!important;\n" +
            "      font-weight: normal!important;\n" +
            "    }\n" +
            "  \n" +
            "    td img {\n" +
            "      width: 1.5rem;\n" +
            "      height: 1.5rem;\n" +
            "      margin-right: 0.5rem;\n" +
            "      display: inline-block;\n" +
            "      vertical-align: middle;\n" +
            "    }\n" +
            "    td.file {\n" +
            "      font-weight: 100;\n" +
            "      line-height: 2.5rem;\n" +
            "    }\n" +
            "    td.file img {\n" +
            "      height: 2rem!important;\n" +
            "    }\n" +
            "    tr.no-border td, td.no-border {\n" +
            "      border-bottom: 0!important;\n" +
            "    }\n" +
            "\n" +
            "    footer {\n" +
            "        width:100%;\n" +
            "        line-height:2.5rem;\n" +
            "    }\n" +
            "\n" +
            "      footer p {\n" +
            "          color: red;\n" +
            "          font-size: 10px;\n" +
            "          text-align: right;\n" +
            "          padding: 0 2.5rem;\n" +
            "      }\n" +
            "\n" +
            "  </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "  <table class=\"header\">\n" +
            "    <thead>\n" +
            "      <tr><td>\n" +
            "        <h1>#TITLE#</h1>\n" +
            "        <h3>#DESC#</h3>\n" +
            "      </td></tr>\n" +
            "    </thead>\n" +
            "    <tbody>\n" +
            "      <tr><td><img src=\"#DATEIMG#\" alt=\"date\"> #DATE#</td></tr>\n" +
            "      <tr><td><img src=\"#PLACEIMG#\" alt=\"place\"> #PLACE#</td></tr>\n" +
            "    </tbody>\n" +
            "  </table>\n" +
            "\n" +
            "  <table class=\"body\">\n" +
            "    <thead>\n" +
            "      <tr><td colspan=\"3\"><h3></h3></td></tr>\n" +
            "    </thead>\n" +
            "    <tbody>\n" +
            "      #AGENDA#\n" +
            "    </tbody>\n" +
            "  </table>\n" +
            "  <table class=\"foot\">\n" +
            "    <thead>\n" +
            "      <tr class=\"no-border\"><td colspan=\"3\"><h1></h1></td></tr>\n" +
            "    </thead>\n" +
            "  </table>\n" +
            "\n" +
            "    <footer>\n" +
            "        <p>#COPYRIGHT#</p>\n" +
            "    </footer>\n" +
            "</body>\n" +
            "</html>";
    /**
     * One full-width row (colspan 3) for an attached file or survey. Left padding grows 1.875rem
     * per indent step on top of the base 1.25rem, so an indent value of 2 gives 1.875 × 2 + 1.25 =
     * 5rem.
     */
    @NotNull
    private final String fileRowTemplate = "<tr class=\"#NOBORDER#\"><td class=\"file\" colspan=\"3\" style=\"padding-left: calc(1.875rem * #INDENT# + 1.25rem)\"><img src=\"#IMG#\" alt=\"file\"> #TITLE#</td></tr>";
    /**
     * Three-cell agenda point row holding the numbered title, the description and the time label;
     * indentation uses the same calc formula as file rows.
     */
    @NotNull
    private final String pointRowTemplate = "<tr class=\"#NOBORDER#\"><td class=\"point\" style=\"padding-left: calc(1.875rem * #INDENT# + 1.25rem)\">#TITLE#</td><td>#DESC#</td><td>#TIME#</td></tr>";

    /**
     * Only stores both references; no HTML is built until buildHtml runs.
     */
    public MeetingHtmlBuilder(@NotNull Context android_context, @NotNull Meeting2 lb_meeting) {
        super();
        context = android_context;
        meeting = lb_meeting;
    }

    /**
     * Builds the footer text by formatting the PRINT_WATERMARK string resource with five arguments
     * in this order: user display name, today's date in medium format, app version name, current
     * year, group title.
     */
    @NotNull
    public final String getWatermark(@NotNull Context context) {
        try {
            Object[] watermarkArgs = new Object[5];
            LBApplication application = LBApplication.Companion.getApplication(context);
            // Each missing link in the chain application → session → logged user leaves the
            // argument null instead of failing.
            String argument;
            if (application != null) {
                UserSession userSession = application.getUserSession();
                if (userSession != null) {
                    UserProfile loggedUser = userSession.getLoggedUser();
                    if (loggedUser != null) {
                        argument = loggedUser.getDisplayName();
                    } else {
                        argument = null;
                    }
                } else {
                    argument = null;
                }
            } else {
                argument = null;
            }

            DateUtils dateUtils = DateUtils.INSTANCE;
            watermarkArgs[0] = argument;
            watermarkArgs[1] = dateUtils.formatDateMedium(context, new Date());
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo declares the checked NameNotFoundException, which is why the whole
            // body sits in a try block that rethrows through sneakyThrow.
            watermarkArgs[2] = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            // Calendar field 1 is Calendar.YEAR, so this slot holds the current year as text.
            watermarkArgs[3] = String.valueOf(Calendar.getInstance().get(1));
            // The group title is fetched through a second application lookup and uses the same
            // null fallbacks as the user name.
            LBApplication groupApplication = LBApplication.Companion.getApplication(context);
            if (groupApplication != null) {
                GroupInfo group = groupApplication.getGroupModel();
                if (group != null) {
                    argument = group.getTitle();
                } else {
                    argument = null;
                }
            } else {
                argument = null;
            }

            watermarkArgs[4] = argument;
            String watermark = context.getString(R.string.PRINT_WATERMARK, watermarkArgs);
            return watermark;
        } catch (Throwable throwable) {
            // Any failure, checked or not, reaches the caller without being wrapped; the throw
            // keyword only satisfies the compiler, because sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    @NotNull
    public final String encodeImage(@NotNull Context context, int imageResourceId) {
        // decodeResource returns null when the resource can't be decoded as a bitmap, and compress
        // then throws a NullPointerException; buildFileRow catches that case, but buildHtml does
        // not.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), imageResourceId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos); // bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        // Base64.DEFAULT wraps the output with line breaks; callers prefix it with
        // data:image/png;base64, to form an img src.
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * The all flag only affects items whose hasNoDetails() is true: when set, it sends them to
     * buildFileRow instead of buildPointRow.
     */
    @NotNull
    public final String buildHtml(boolean all) {
        String agendaHTML = "";
        String html = this.htmlTemplate;
        String title = this.meeting.getTitle();
        // Header markers are replaced before #AGENDA#, so agenda text that happens to look like a
        // marker is not touched by these calls.
        html = html.replace("#TITLE#", title == null ? "" : htmlText(title));
        html = html.replace("#DESC#", this.meeting.getDescription() != null ? htmlText(meeting.getDescription()) : "");
        // The date line uses getTimeText, but only when a change date is set; otherwise the row
        // shows just its icon.
        html = html.replace("#DATE#", this.meeting.getChangeDate() == null ? "" : htmlText(this.meeting.getTimeText(this.context)));
        html = html.replace("#PLACE#", !ViewUtils.INSTANCE.isNullOrEmpty(this.meeting.getAddress()) ? htmlText(this.meeting.getAddress()) : "");
        html = html.replace("#COPYRIGHT#", htmlText(this.getWatermark(this.context)));
        // Both icons are embedded as data URIs, so the page loads no external image files.
        html = html.replace("#DATEIMG#", "data:image/png;base64," + this.encodeImage(this.context, R.drawable.meetings_horloge));
        html = html.replace("#PLACEIMG#", "data:image/png;base64," + this.encodeImage(this.context, R.drawable.meetings_infos));
        // With no agenda tree, the page is returned at this point and the #AGENDA# marker stays in
        // the output.
        if (this.meeting.getAgendaTree() == null) {
            return html;
        } else {
            Map agendaMap = this.meeting.getAgendaTree();

            Map tmp_agenda;
            tmp_agenda = agendaMap == null ? new HashMap() : agendaMap;

            // Keys are top-level agenda items and values are their child item lists; rows come out
            // in the map's own iteration order.
            Iterator entryIterator = tmp_agenda.entrySet().iterator();

            while (true) {
                if (!entryIterator.hasNext()) {
                    html = html.replace("#AGENDA#", agendaHTML);
                    return html;
                }

                Map.Entry entry = (Map.Entry) entryIterator.next();
                DocumentItem row = (DocumentItem) entry.getKey();
                ArrayList agenda_arraylist = (ArrayList) entry.getValue();
                // The parent row is emitted before its children, so each child list follows its
                // parent. Operator precedence groups the test as (hasNoDetails() && all) ||
                // hasDetailsNode().
                agendaHTML = agendaHTML + (row.hasNoDetails() && all || row.hasDetailsNode() ? this.buildFileRow(this.context, row) : this.buildPointRow(row));
                Iterator itemIterator = agenda_arraylist.iterator();

                // Children go through the same file-or-point test as their parent.
                while (itemIterator.hasNext()) {
                    DocumentItem agenda = (DocumentItem) itemIterator.next();
                    String previousHTML = agendaHTML;
                    String res_agenda;
                    if (agenda.hasNoDetails() && all || agenda.hasDetailsNode()) {
                        Context agenda_context = this.context;
                        res_agenda = this.buildFileRow(agenda_context, agenda);
                    } else {
                        res_agenda = this.buildPointRow(agenda);
                    }

                    agendaHTML = previousHTML + res_agenda;
                }
            }
        }
    }

    /**
     * Fills the file-row template for one agenda item in three steps: indent, then icon, then
     * title.
     */
    @NotNull
    public final String buildFileRow(@NotNull Context context, @NotNull DocumentItem row) {
        String rowHTML = fileRowTemplate;
        DocumentItem.FileMetadata metadata = row.getMetadata();
        // The indent is a tab followed by the metadata's version value, escaped; CSS calc treats
        // the tab as whitespace.
        rowHTML = rowHTML.replace("#INDENT#", htmlText("\t" + (metadata == null ? null : metadata.getVersion())));

        try {
            String img;
            // Items without details get a file-type icon from ViewerFileManager chosen by the file
            // name, items with a details node get the survey drawable, and any other item gets an
            // empty base64 payload.
            if (row.hasNoDetails()) {
                ViewerFileManager.Companion companion = ViewerFileManager.Companion;
                DocumentItem.FileMetadata iconMetadata = row.getMetadata();
                img = this.encodeImage(context, companion.getIconResource(iconMetadata == null ? null : iconMetadata.getName(), false));
            } else if (row.hasDetailsNode()) {
                img = this.encodeImage(context, R.drawable.survey);
            } else {
                img = "";
            }

            rowHTML = rowHTML.replace("#IMG#", "data:image/png;base64," + img);
        } catch (Exception ignored) {
            rowHTML = rowHTML.replace("#IMG#", "");
        }

        String name_file = null;
        // The document title from metadata comes first, then the survey node's title, else an
        // empty string; a null at any step leaves name_file null, which the replace below also
        // turns into an empty title.
        if (row.hasMetadata()) {
            DocumentItem.FileMetadata fileMetadata = row.getMetadata();
            if (fileMetadata != null) {
                MeetingFile document = fileMetadata.getDocument();
                if (document != null) {
                    name_file = document.getTitle();
                }
            }
        } else if (row.hasDetailsNode()) {
            DocumentItem.Details details = row.getDetails();
            if (details != null) {
                SurveyNode node = details.getNode();
                if (node != null) {
                    name_file = node.getTitle();
                }
            }
        } else {
            name_file = "";
        }

        rowHTML = rowHTML.replace("#TITLE#", !ViewUtils.INSTANCE.isNullOrEmpty(name_file) && name_file != null ? htmlText(name_file) : "");
        return rowHTML;
    }

    /**
     * Returns an empty string when the item has no details, so such items add nothing to the
     * agenda; otherwise it fills all four markers from the details.
     */
    @NotNull
    public final String buildPointRow(@NotNull DocumentItem row) {
        String rowHTML = "";
        if (row.getDetails() == null) {
            return rowHTML;
        } else {
            rowHTML = this.pointRowTemplate;
            DocumentItem.Details details = row.getDetails();
            // Indent comes from the details sequence number: a sequence of 2 yields "\t2", which
            // the template turns into 1.875 × 2 + 1.25 = 5rem of padding.
            rowHTML = rowHTML.replace("#INDENT#", "\t" + (details == null ? null : Integer.valueOf(details.getSequence())));
            String numberHierarchy = row.getNumberHierarchy();
            details = row.getDetails();
            // Number hierarchy and name are joined with no separator, so any spacing has to be
            // part of the hierarchy string already.
            rowHTML = rowHTML.replace("#TITLE#", htmlText(numberHierarchy + (details != null ? details.getName() : null)));
            details = row.getDetails();
            String description;
            // Missing details or a missing description gives an empty cell; the time cell below is
            // filled from the label in the same way.
            if (details == null || (description = details.getDescription()) == null) {
                description = "";
            }
            rowHTML = rowHTML.replace("#DESC#", htmlText(description));
            details = row.getDetails();
            String time;
            if (details == null || (time = details.getLabel()) == null) {
                time = "";
            }
            rowHTML = rowHTML.replace("#TIME#", htmlText(time));
            return rowHTML;
        }
    }

    /**
     * TextUtils.htmlEncode escapes <, >, &, ' and ", so meeting text is shown literally instead of
     * being parsed as markup; null becomes an empty string.
     */
    private static String htmlText(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    // Rethrows a checked exception (e.g. a missing package) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and no
        // ClassCastException occurs.
        throw (T) thrown;
    }
}
