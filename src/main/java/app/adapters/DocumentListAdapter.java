/*
 * Shows annotated documents as rows with a title, a formatted date and an icon chosen from the
 * mime type, and turns a row tap into a selection on the hosting fragment. Each row view is
 * created with a click listener that holds the fragment and that inflated row. Binding fills the
 * row and wires its click to that listener with the bound position. A tap clears the fragment's
 * busy state, confirm-delete panel, info and all-annotations modes, then records the tapped
 * document, its file id and its row as the selection.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsavio.R;

import app.pdf.viewer.MyAnnotationsFragment;
import app.meeting.AnnotatedDocument;
import app.util.ViewUtils;
import app.util.DateUtils;
import app.util.ViewHelper;

import java.util.ArrayList;

public final class DocumentListAdapter extends RecyclerView.Adapter<AnnotationViewHolder> {
    private final MyAnnotationsFragment host;
    private final ArrayList<AnnotatedDocument> documents;

    public DocumentListAdapter(MyAnnotationsFragment host, ArrayList<AnnotatedDocument> documents) {
        this.host = host;
        this.documents = documents;
    }

    /**
     * Forwards a row click to the holder's listener, passing the holder's own item view and the
     * position captured at bind time; nothing happens when the holder has no listener.
     */
    private static final void onItemClick(AnnotationViewHolder holder, int i,
                                          View view) {
        final AnnotationViewHolder.Companion.OnItemClickListener listener = holder.getListener();
        if (listener != null) {
            final View view2 = holder.itemView;
            listener.onItemClick(view2, i);
        }
    }

    @Override
    public void onBindViewHolder(AnnotationViewHolder holder, int i) {
        final AnnotatedDocument document = documents.get(i);
        ViewUtils appUtils = ViewUtils.INSTANCE;
        appUtils.setTextSafe(holder.getFileNameView(), document.getTitle());
        // A missing date shows as empty text. A present one is formatted with the host's activity,
        // and a null result from the formatter also falls back to empty text. requireActivity
        // throws when the fragment is not attached, so binding needs an attached host.
        String date = document.getDate();
        if (date == null) {
            date = "";
        } else {
            DateUtils dateUtils = DateUtils.INSTANCE;
            String formattedDate = dateUtils.formatUnixDate(host.requireActivity(), date);
            date = formattedDate != null ? formattedDate : "";
        }
        appUtils.setTextSafe(holder.getDateView(), date);
        ImageView imageView = holder.getImageView();
        if (imageView != null) {
            ViewHelper viewHelper = ViewHelper.INSTANCE;
            viewHelper.setDocumentIcon(imageView, document.getMimeType(), false);
        }

        // The click is rewired on every bind so that a recycled row reports the position it now
        // shows, not the one it was first bound to.
        holder.itemView.setOnClickListener(view -> onItemClick(holder, i, view));
    }

    @Override
    public AnnotationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_annotations_file_list_view_row_layout, viewGroup, false);
        final AnnotationViewHolder.Companion companion = AnnotationViewHolder.Companion;
        // Built once per row view and kept by its holder. It captures rowView, so the row marked
        // as selected is the view the tap came through, while the document is looked up by the
        // position the click supplies.
        final AnnotationViewHolder.Companion.OnItemClickListener lb_onItemClickListerner = new AnnotationViewHolder.Companion.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                host.setBusy(false);
                ViewUtils appUtils = ViewUtils.INSTANCE;
                appUtils.setVisibleOrGone(host.getConfirmDeleteLayout(), false);
                host.setListInfoVisible(false);
                host.setAllAnnotationsMode(false);
                AnnotatedDocument document = documents.get(position);
                host.setSelectedAnnotation(document);
                String title;

                title = document.getTitle();
                appUtils.setTextSafe(host.getDocumentNameView(), title);

                ArrayList<AnnotatedDocument> selection = new ArrayList<>();
                selection.add(document);
                // Hands the host a one-element list holding only the tapped document.
                host.updateAdapter(selection, false);
                host.setSelectedFileId(document.getFileId());
                // The previous row is unmarked before the new row is marked, so tapping the row
                // already chosen leaves it marked. It is stored as the selected view only after that.
                host.updateSelectedFileRow(host.getSelectedFileView(), false);
                host.updateSelectedFileRow(rowView, true);
                host.setSelectedFileView(rowView);
                host.updateAllAnnotationsHeader(false);
            }
        };
        return new AnnotationViewHolder(rowView, lb_onItemClickListerner);
    }

    @Override
    public int getItemCount() {
        return this.documents.size();
    }

}
