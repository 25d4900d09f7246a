/*
 * Shows a list of Store rows in a RecyclerView, drawing null entries as a loading spinner, with
 * paging, text search and multi-selection. Each constructor adds a scroll listener. It calls the
 * load-more listener when the last visible row comes within visibleThreshold rows of the end, then
 * sets isLoading so no further request fires until setLoaded or allowLoadMore(false) clears it.
 * filter changes the contents of the caller's stores list in place and keeps the full list in
 * filterStores. Clicks and long clicks update mapSelected and report "selected", "deselected" or
 * "click" to the message listener, with singleSelectionMode and fromSingleClick linking the two
 * handlers.
 */
package com.cf.pos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreAdapter extends RecyclerView.Adapter {

    private  boolean smallLayout;
    /**
     * Becomes true after a long click selects a row while a message listener is set. From then on,
     * plain taps are forwarded as long clicks so each tap selects another row.
     */
    boolean singleSelectionMode;
    /**
     * Set by the click handler just before it calls performLongClick, so the long-click handler
     * can tell a forwarded tap from a real long press. That handler clears it again.
     */
    boolean fromSingleClick;
    OnListItemClickMessageListener mOnItemClickListener;
    private Activity activity;
    private List<Store> stores;
    /**
     * Copy of the stores taken when a search starts. filter rebuilds the shown list only from
     * this copy.
     */
    private List<Store> filterStores;
    /**
     * True while the last search text was non-empty. While true, filter does not copy stores into
     * filterStores again, so the saved full list survives a narrowing search.
     */
    private boolean filtered;


    ArrayList alHideItems;
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    /**
     * Example: with 20 items, a last visible position of 15 triggers loading because 20 <= 15 + 5,
     * while position 14 does not because 20 > 19.
     */
    private int visibleThreshold = 5;
    /**
     * Maps a store ID to its adapter position as text. A row counts as selected when its ID has a
     * non-null entry here.
     */
    Map<String, String> mapSelected;
    /**
     * getItemViewType returns the loading type for null entries and the item type for all others.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Keeps a reference to the caller's list, which filter later clears and refills. For a null
     * list it shows the parent's empty_view and returns before activity and the scroll listener
     * are set; getItemCount then reports 0. The layout manager must be a LinearLayoutManager or
     * the cast fails.
     */
    public StoreAdapter(RecyclerView recyclerView, List<Store> stores, Activity activity) {
        mapSelected = new HashMap<>();
        alHideItems = new ArrayList<String>();
        singleSelectionMode = false;
        fromSingleClick = false;
        this.stores = stores;
        filterStores = new ArrayList<>();
        if (stores == null) {
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        filterStores.addAll(this.stores);

        this.activity = activity;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so paging stays blocked until
                    // setLoaded or allowLoadMore(false) resets it.
                    isLoading = true;
                }
            }
        });

    }

    /**
     * Same as the other constructor, except that it also records smallLayout.
     */
    public StoreAdapter(RecyclerView recyclerView, List<Store> stores, Activity activity, boolean smallLayout) {
        mapSelected = new HashMap<>();
        alHideItems = new ArrayList<String>();
        singleSelectionMode = false;
        fromSingleClick = false;
        this.stores = stores;
        this.smallLayout = smallLayout;
        filterStores = new ArrayList<>();
        if (stores == null) {
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        filterStores.addAll(this.stores);

        this.activity = activity;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });

    }

    /**
     * Writes isLoading directly: true blocks the scroll trigger and false re-enables it.
     */
    public void allowLoadMore(boolean loadMore){
        isLoading = loadMore;
    }

    /**
     * Matches the search text case-insensitively, using the default locale, against the store's
     * toString, name, code and street. A null charText throws.
     */
    public void filter(String charText) {
        String  charTextLowerCase = charText.toLowerCase(Locale.getDefault());

        // Only the first call after an empty search copies the current rows, minus the null
        // loading placeholders, into filterStores. Example: searching "a" then "ab" filters both
        // times from that saved copy, not from the already narrowed list.
        if (!filtered) {
            filterStores.clear();
            for (Store s : this.stores)
                if (s != null) filterStores.add(s);
        }
        filtered = charTextLowerCase.length() != 0;

        this.stores.clear();
        notifyDataSetChanged();

        // Empty text restores the whole saved list and re-enables paging. A non-empty search sets
        // isLoading so that scrolling through results does not request more pages.
        if (charTextLowerCase.length() == 0) {
            allowLoadMore(false); // turn on or off onLoadmore
            this.stores.addAll(filterStores);
        } else {
            allowLoadMore(true);
            for (Store s : filterStores) {
                if ((s.toString().toLowerCase(Locale.getDefault()).contains(charTextLowerCase)) ||
                        (s.getStoreName().toLowerCase(Locale.getDefault()).contains(charTextLowerCase)) ||
                        (s.getStoreCode().toLowerCase(Locale.getDefault()).contains(charTextLowerCase)) ||
                        (s.getStoreStreet().toLowerCase(Locale.getDefault()).contains(charTextLowerCase))
                      )
                    this.stores.add(s);
            }
        }
    }

    @Override
    public int getItemCount() {
        return stores == null ? 0 : stores.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return stores.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are what the adapter shows.
     */
    public List<Store> getItems() {
        return this.stores;
    }

    /**
     * True means a page request is pending or paging is switched off by a search.
     */
    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void hideItems(ArrayList alHideItems){
        this.alHideItems = alHideItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof ViewHolder) {
            // The inactive flag shows "Yes" for "true" in any case or for "1", and "No" for
            // everything else.
            Store store = stores.get(position);
            ((ViewHolder) holder).storeid.setText(store.getStoreID());
            ((ViewHolder) holder).storename.setText(store.toString());
            ((ViewHolder) holder).code.setText(store.getStoreCode());
            ((ViewHolder) holder).desc.setText(store.getStoreStreet());
            ((ViewHolder) holder).tax.setText(Helper.formatAmount(store.getStoreTax()));
            ((ViewHolder) holder).inactive.setText(((store.getInactive().toLowerCase().equals("true") || store.getInactive().equals("1")) ? "Yes" : "No"));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        if (holder instanceof ViewHolder) {
            // restore the selection state of the row
            ViewHolder rowHolder = (ViewHolder) holder;
            // Holders are recycled, so the highlight is cleared first; otherwise a reused view
            // would keep the previous row's selection.
            rowHolder.itemView.setSelected(false);
            if (mapSelected.get(stores.get(position).getStoreID()) != null)
                rowHolder.itemView.setSelected(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Stays null for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            // Inflates with the activity as context and sizes against parent, without attaching to
            // it; RecyclerView adds the view itself.
            View v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_store, parent, false);
            vh = new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Call after a new page has been added, so the scroll listener can request the next page.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public  TextView storeid, storename, code, desc, tax, inactive;

        public ViewHolder(View view) {
            super(view);
            storeid = view.findViewById(R.id.storeid);
            storename = view.findViewById(R.id.storename);
            code = view.findViewById(R.id.code);
            desc = view.findViewById(R.id.desc);
            tax = view.findViewById(R.id.tax);
            inactive = view.findViewById(R.id.inactive);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final  StoreAdapter item = getStoreAdapter();
                    // In single-selection mode a tap is turned into a long click, which selects
                    // the row.
                    if (item.singleSelectionMode) {
                        item.fromSingleClick = true;
                        view.performLongClick();
                    }else{
                        int position = getAdapterPosition();
                        // Deselects only a row that is highlighted and whose store ID is in
                        // mapSelected. A position of -1 means the holder is no longer bound to a
                        // row.
                        if (position != -1 && view.isSelected() && mapSelected.size() > 0 && mapSelected.containsKey(stores.get(position).getStoreID())) {
                            view.setSelected(false);
                            mapSelected.remove(stores.get(position).getStoreID());
                            if (mOnItemClickListener != null)
                                mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                        }else{
                            // regular click
                            if (mOnItemClickListener != null)
                                mOnItemClickListener.onItemClicked("click", position, mapSelected);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final  StoreAdapter item = getStoreAdapter();
                    // A real long press while in single-selection mode leaves that mode and
                    // returns false, so the event is not consumed and nothing is selected.
                    if (!item.fromSingleClick && item.singleSelectionMode) {
                        item.singleSelectionMode = false;
                        return false;
                    }else{
                        // Rows whose store code equals Helper.mainStoreCode cannot be selected.
                        // The event is consumed and the forwarding flag is reset.
                        int position = getAdapterPosition();

                        // stores with this code cannot be selected
                        if (position == -1 || Helper.mainStoreCode.equals(stores.get(position).getStoreCode())) {
                            item.fromSingleClick = false;
                            return true;
                        }

                        v.setSelected(true);
                        // The position is stored as text; for example, position 3 is stored as
                        // "3".
                        mapSelected.put(stores.get(position).getStoreID(), position + "");
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("selected",
                                    position, mapSelected);

                            // The mode is entered only when a listener is set, so without one
                            // every tap remains a plain click.
                            item.singleSelectionMode = true;

                        }
                        // Reset so that the next real long press is not treated as a forwarded
                        // tap.
                        item.fromSingleClick = false;
                        return true;
                    }
                }
            });
        }

        /**
         * Returns the enclosing adapter so the listeners can change its mode flags.
         */
        final StoreAdapter getStoreAdapter()
        {
            return StoreAdapter.this;
        }
    }

    /**
     * Holder for null entries; onBindViewHolder makes its spinner indeterminate.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }
}
