/*
 * Wraps another RecyclerView adapter and inserts titled header rows at given item indices. Every
 * adapter position is translated between the combined list and the wrapped one. Sections are
 * stored in a SparseArray keyed by their combined position, so checking for a header is a single
 * lookup, and mapping an item subtracts one for each header at or before it. Header rows use view
 * type 0 and the wrapped adapter's types are shifted up by one. The grid span lookup gives headers
 * a different span from items, so the RecyclerView passed in must already use a GridLayoutManager.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter wrappedAdapter;
    private SparseArray<Section> sections = new SparseArray<Section>();
    private RecyclerView recyclerView;
    private int headerLayoutId;
    private int headerTextId;
    private final Context context;
    /**
     * While false, the whole list, headers included, reports zero items.
     */
    private boolean hasItems = true;

    public SectionedAdapter(Context context, int headerLayoutId, int headerTextId, RecyclerView recyclerView,
                            RecyclerView.Adapter baseAdapter) {
        LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;
        this.wrappedAdapter = baseAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Recomputed on wrapped data changes before re-notifying, so headers disappear
                // together with the last wrapped item.
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the span returned by getSpanCount() on the layout manager; ordinary items
                // take one span.
                return (isHeaderPosition(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        // Example: a wrapped type 0 becomes 1 here, and onCreateViewHolder subtracts 1 again
        // before delegating.
        return (isHeaderPosition(position)) ? 0 : wrappedAdapter.getItemViewType(wrappedPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
            return new HeaderViewHolder(view, headerTextId);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            ((HeaderViewHolder) holder).textView.setText(sections.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, wrappedPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        return hasItems ? wrappedAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE in section order; non-header positions use
        // the wrapped adapter's own ids.
        return isHeaderPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) :
                wrappedAdapter.getItemId(wrappedPosition(position));
    }

    public boolean isHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    public int wrappedPosition(int position) {
        if (isHeaderPosition(position)) {
            return -1;
        }

        int offset = 0;
        // Example: with headers at positions 0 and 4, position 5 passes both and maps to 5 - 2 =
        // 3, while position 2 passes only the first and maps to 1. The early break relies on
        // SparseArray keeping its keys in ascending order.
        for (int i = 0; i < sections.size(); ++i) {
            if (sections.valueAt(i).position > position) {
                break;
            }

            --offset;
        }
        return position + offset;
    }

    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorts the caller's array in place by ascending index.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section other) {
                return (section.index == other.index) ? 0 : ((section.index < other.index) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            // Each earlier header pushes later ones down by one. Example: indices 0 and 3 become
            // positions 0 and 4. Two sections with the same index end up as adjacent headers.
            section.position = section.index + offset;
            this.sections.append(section.position, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public static class Section {

        int index;
        int position;
        CharSequence title;

        public Section(int index, CharSequence title) {
            this.index = index;
            this.title = title;
        }

    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);

            textView = (TextView) itemView.findViewById(headerTextId);
        }

    }

}
