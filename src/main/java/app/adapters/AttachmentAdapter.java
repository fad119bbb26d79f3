/*
 * Shows attachment rows from a cursor as cards in a RecyclerView grid, each with title, subtitle,
 * a draft or checked-in icon and a thumbnail read from a file path. bindView reads fixed cursor
 * columns and wires each card's click to the registered AttachmentClickListener. Thumbnails whose
 * file exists record their path in the image view's tag. The scroll listener from
 * createScrollListener uses that tag to re-decode the visible thumbnails with the shared
 * sampleSize once scrolling stops.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.ToolRequestParamDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.InputStream;

public class AttachmentAdapter extends CursorRecyclerAdapter<AttachmentAdapter.AttachmentViewHolder> {
    private AttachmentClickListener listener;
    private Context context;
    /**
     * Read once in the constructor and shared by bindView and the scroll listener, so changing the
     * setting only affects adapters created afterwards.
     */
    private int sampleSize;

    public interface AttachmentClickListener {
        /**
         * checkedIn receives the row's edit flag from column 11, not the draft state, which
         * arrives separately as isDraft.
         */
        void onAttachmentClick(View view, int position, boolean checkedIn, Long documentId, boolean isDraft, Long workStatusId);
    }


    public AttachmentAdapter(Context context, Cursor cursor, Long workStatusId) {
        super(context, cursor);
        this.context = context;
        // These getInstance and init calls are made only for their side effect; the returned
        // objects are not kept, and each gets the application context rather than the passed one.
        MobileAppToolDao.getInstance(context.getApplicationContext());
        ToolRequestParamDao.getInstance(context.getApplicationContext());
        WorkStatusHistoryDao.getInstance(context.getApplicationContext());
        FormRepository.init(context.getApplicationContext());
        // Defaults to 8; with inSampleSize 8 a 4000x3000 photo decodes to 500x375, one
        // sixty-fourth of the pixels.
        sampleSize = SettingsStore.getInstance(context.getApplicationContext()).getInt("key_doc_capture_image_bitmap_sampling_size", 8);
    }

    /**
     * Opens the path through AppUtils.openInputStream rather than as a plain file, which is how
     * ".secure" thumbnails are read; the stream is closed in finally even when decoding throws,
     * and BitmapFactory returns null for data it cannot decode.
     */
    private Bitmap decodeSampledBitmap(String path, int sampleSize) {
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openInputStream(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
    }

    public RecyclerView.OnScrollListener createScrollListener(final GridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Decoding runs only when scrolling settles, so no bitmaps are decoded during
                // flings or drags.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                int firstItem = layoutManager.findFirstVisibleItemPosition();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                // lastItem + 1 makes the range inclusive: visible positions 3 to 7 give five
                // passes, and the null check skips positions with no attached view.
                for (int i = firstItem; i < lastItem + 1; ++i) {
                    View view = layoutManager.findViewByPosition(i);
                    if (view != null) {
                        ImageView imageView = view.findViewById(R.id.proof_image_view);
                        // A null tag marks a row with no existing thumbnail file, so placeholder
                        // images are left alone.
                        if (imageView != null && imageView.getTag() != null) {
                            Bitmap bitmap = decodeSampledBitmap(imageView.getTag().toString(), sampleSize);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }
        };
    }

    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private View cardView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView thumbnailView;
        private ImageView statusView;

        public AttachmentViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subTitle);
            thumbnailView = view.findViewById(R.id.proof_image_view);
            statusView = view.findViewById(R.id.status_image_view);
        }
    }

    @Override
    public void bindView(AttachmentViewHolder holder, Cursor cursor) {
        // Column indices are fixed (0 id, 5 title, 6 subtitle, 7 thumbnail path, 8 draft, 11 edit
        // flag, 12 work status id), so the cursor's projection must keep this order.
        Long id = cursor.getLong(0);

        String title = cursor.getString(5);
        String subtitle = cursor.getString(6);
        // An empty or null column counts as draft; otherwise only the text "true" in any case
        // gives true, so "false" or "yes" both give false.
        boolean draft = !TextUtils.isEmpty(cursor.getString(8)) ?
                Boolean.parseBoolean(cursor.getString(8)) : true;
        // Unlike the draft flag, an empty edit column defaults to false.
        boolean canEdit = !TextUtils.isEmpty(cursor.getString(11)) ?
                Boolean.parseBoolean(cursor.getString(11)) : false;
        Long wsId = cursor.getLong(12);

        holder.titleView.setText(title);
        holder.subtitleView.setText(subtitle);
        // Drafts get the draft icon and every other row the check-in icon.
        holder.statusView.setImageDrawable(context.getResources().getDrawable(draft ? R.drawable.draft : R.drawable.icon_work_checkin));
        // position is taken at bind time and handed to the listener on click
        int position = holder.getAdapterPosition();
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setListener must have been called before any card is clicked, because listener
                // is used here without a null check.
                listener.onAttachmentClick(view, position, canEdit, id, draft, wsId);
            }
        });

        String thumbnailPath = cursor.getString(7);
        // Holders are recycled, so the tag from the previous row is cleared before deciding
        // whether this row has a thumbnail.
        holder.thumbnailView.setTag(null);

        if (!TextUtils.isEmpty(thumbnailPath)) {
            File file = new File(thumbnailPath);
            if (file.exists()) {
                // secure thumbnails in the first rows are read through AppUtils and down-sampled
                Bitmap bm = thumbnailPath.contains(".secure") && holder.getAdapterPosition() < 14 ?
                        decodeSampledBitmap(file.getAbsolutePath(), sampleSize) :
                        BitmapFactory.decodeFile(file.getAbsolutePath());
                // When decoding fails bm is null and the view shows no image, but the tag is still
                // set below.
                holder.thumbnailView.setImageBitmap(bm);
                // Rows decoded at full size here are later replaced by a sampled bitmap from the
                // scroll listener once they are visible at rest.
                holder.thumbnailView.setTag(thumbnailPath);
            } else {
                // A non-empty path whose file is gone gets the same placeholder as an empty path.
                holder.thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_thumbnail_found));
            }
        } else {
            holder.thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_thumbnail_found));
        }
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from((parent.getContext())).inflate(R.layout.tool_attachment_card, parent, false);
        return new AttachmentViewHolder(itemView);
    }

    /**
     * Replaces any earlier listener; cards bound before the call use the new one too, since
     * onClick reads the field when clicked.
     */
    public void setListener(AttachmentClickListener listener) {
        this.listener = listener;
    }

}
