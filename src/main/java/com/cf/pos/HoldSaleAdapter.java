/*
 * Shows held sales in a RecyclerView, and paging, search and multi-selection all share one list.
 * Scrolling near the end calls the load-more listener and sets isLoading, which the caller clears
 * with setLoaded once new rows are in. filter refills the shown list from a snapshot, and a
 * non-empty search also sets isLoading so that paging stops while results are filtered. Clicks and
 * long clicks record selected rows in mapSelected, keyed by uid, and report each change to the
 * message listener as "selected", "deselected" or "click".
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

/**
 * Paged list of held sales. holdsale is the list shown, and a null entry in it renders as a
 * loading row. filterHoldSale is a copy of the entries present when a search starts and is the
 * only source the filter rebuilds from.
 */
public class HoldSaleAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns only these two values, and onCreateViewHolder returns null for any
     * other.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private OnLoadMoreListener onLoadMoreListener;

    private Activity activity;

    private List<HoldSale> holdsale;
    private List<HoldSale> filterHoldSale;
    private boolean filtered;

    private boolean isLoading;
    /**
     * Paging starts once the last visible row is within this many rows of the end of the list.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    /**
     * Key is the sale uid and value is the adapter position at selection time as text, e.g. "3".
     * The stored position is not updated when the list changes later, but keying by uid lets
     * onBindViewHolder restore the highlight after recycling or filtering.
     */
    Map<String, String> mapSelected = new HashMap<>();
    ArrayList alHideItems = new ArrayList<>();
    OnListItemClickMessageListener mOnItemClickListener;

    /**
     * While true, a tap is turned into a long click, so each tap adds a row to the selection.
     * fromSingleClick tells the long-click handler that the call came from such a tap.
     */
    boolean singleSelectionMode = false;
    boolean fromSingleClick = false;

    public HoldSaleAdapter(RecyclerView recyclerView, List<HoldSale> hs, Activity _activity) {

        // The caller's list is kept by reference, not copied. Rows the caller adds or removes
        // change what is shown here, and filter clears and refills this same list.
        holdsale = hs;
        filterHoldSale = new ArrayList<>();

        // With a null list, the empty_view in the RecyclerView's parent is shown and setup stops
        // there. activity stays null and no scroll listener is added, but no rows are ever created
        // because getItemCount returns 0 and filter returns at once.
        if(holdsale==null) { //no result found
            View vg = (View) recyclerView.getParent();
            View tv = vg.findViewById(R.id.empty_view);
            tv.setVisibility(View.VISIBLE);
            return;
        }

        // This first snapshot may hold null loading rows, so filter rebuilds it without nulls
        // before the first search.
        filterHoldSale.addAll(holdsale);

        activity = _activity;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // Example: with 20 rows and last visible position 15, 20 <= 15 + 5 holds,
                        // so the listener fires. isLoading is set even when no listener exists,
                        // and paging stays blocked until setLoaded or allowLoadMore(false) is
                        // called.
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
     * Sets isLoading directly, so passing true blocks paging and passing false reopens it. filter
     * uses it in exactly that way.
     */
    public void allowLoadMore(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * The snapshot is taken only when no search is active. Typing "a", then "ab", then "abc"
     * therefore filters each time from the same full set rather than from the previous results. A
     * null charText throws.
     */
    public void filter(String charText) {
        if (holdsale == null) return;
        // Both the query and each field are lowercased with the default locale, so matching
        // ignores case.
        charText = charText.toLowerCase(Locale.getDefault());
        if (!filtered) {
            filterHoldSale.clear();
            for (HoldSale x : holdsale) if (x != null) filterHoldSale.add(x);
        }
        filtered = charText.length() != 0;
        holdsale.clear();
        notifyDataSetChanged();
        // An empty search puts back the snapshot, without loading rows, and reopens paging. A
        // non-empty search blocks paging so that scrolling through results does not append pages
        // to a filtered list.
        if (charText.length() == 0) {
            allowLoadMore(false);
            holdsale.addAll(filterHoldSale);
        }
        else
        {
            allowLoadMore(true);
            for (HoldSale s : filterHoldSale)
            {
                // A row matches when any of these eight fields contains the query. User name,
                // total, contact code, disc and tax are not searched.
                if (s.getUID().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getDate().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getTime().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getQty().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getCounterName().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getContactCompany().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getContactName1().toLowerCase(Locale.getDefault()).contains(charText)
                        || s.getContactName2().toLowerCase(Locale.getDefault()).contains(charText)
                ) {
                    holdsale.add(s);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return holdsale == null ? 0 : holdsale.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows move or the list is filtered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row shown while a page is fetched.
        return holdsale.get(position) == null ? VIEW_TYPE_LOADING
                : VIEW_TYPE_ITEM;
    }

    public List<HoldSale> getItems(){
        return holdsale;
    }

    /**
     * True while a page load is pending or a search is active.
     */
    public boolean getLoadedSatatus(){
        return isLoading;
    }

    public void hideItems(ArrayList _hideItems) {

        alHideItems = _hideItems;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {

        if (holder instanceof ViewHolder) {
            HoldSale _holdsale = holdsale.get(position);
            ViewHolder userViewHolder = (ViewHolder) holder;

            userViewHolder.uid.setText(_holdsale.getUID());
            userViewHolder.date.setText(_holdsale.getDate());
            userViewHolder.time.setText(_holdsale.getTime());
            // Example: code "C01" with company "Shop A" shows "C01, Shop A", and an empty company
            // shows just "C01". A null company throws here.
            userViewHolder.customer.setText(_holdsale.getContactCode() + (!_holdsale.getContactCompany().equals("") ? ", " + _holdsale.getContactCompany() : ""));
            userViewHolder.counter.setText(_holdsale.getCounterName());
            userViewHolder.user.setText(_holdsale.getUserName());
            userViewHolder.qty.setText(_holdsale.getQty());
            userViewHolder.total.setText(_holdsale.getTotal());

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }

        // Selection is cleared before it is set, because the view may have been recycled from a
        // row that was selected.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).itemView.setSelected(false);
            if (mapSelected.get(holdsale.get(position).getUID()) != null) {
                ((ViewHolder) holder).itemView.setSelected(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.recycler_view_row_holdsale, parent, false);
            vh = new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        onLoadMoreListener = mOnLoadMoreListener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public TextView uid;
        public TextView date;
        public TextView time;
        public TextView customer;
        public TextView counter;
        public TextView user;
        public TextView qty;
        public TextView total;

        public ViewHolder(View view) {
            super(view);

            uid = (TextView) view.findViewById(R.id.uid);
            date = (TextView) view.findViewById(R.id.date);
            time = (TextView) view.findViewById(R.id.time);
            customer = (TextView) view.findViewById(R.id.customer);
            counter = (TextView) view.findViewById(R.id.counter);
            user = (TextView) view.findViewById(R.id.user);
            qty = (TextView) view.findViewById(R.id.qty);
            total = (TextView) view.findViewById(R.id.total);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    HoldSaleAdapter context = getAdapter();

                    if (context.singleSelectionMode) {
                        context.fromSingleClick = true;
                        // Hands the tap to the long-click handler, which adds this row to the
                        // selection.
                        view.performLongClick();
                        return;
                    }

                    int pos = getAdapterPosition();
                    // NO_POSITION occurs while the row is being removed or before layout catches
                    // up with a data change, and in that case the click is ignored.
                    if (pos == RecyclerView.NO_POSITION) return;

                    // Tapping a row that is highlighted and present in mapSelected removes it and
                    // reports "deselected". Any other tap only reports "click" and leaves the
                    // selection unchanged.
                    if (v.isSelected() && mapSelected.size() > 0 && mapSelected.containsKey(holdsale.get(pos).getUID())) {
                        v.setSelected(false);
                        mapSelected.remove(holdsale.get(pos).getUID());
                        if (mOnItemClickListener != null) {
                            String text = "deselected";
                            mOnItemClickListener.onItemClicked(text, pos, mapSelected);
                        }
                        return;
                    }

                    if (mOnItemClickListener != null) {
                        String text = "click";
                        mOnItemClickListener.onItemClicked(text, pos, mapSelected);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    HoldSaleAdapter context = getAdapter();
                    // A real long press during selection mode ends the mode and returns false,
                    // leaving the event unconsumed, and nothing is selected.
                    if (fromSingleClick == false) {
                        if (context.singleSelectionMode) {
                            context.singleSelectionMode = false;
                            return false;
                        }
                    }
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        fromSingleClick = false;
                        return true;
                    }

                    v.setSelected(true);
                    // Putting the same uid again only overwrites its stored position, so each row
                    // appears in the map at most once.
                    mapSelected.put(holdsale.get(pos).getUID(), pos + "");

                    if (mOnItemClickListener != null) {
                        String text = "selected";
                        mOnItemClickListener.onItemClicked(text, pos, mapSelected);
                        // Selection mode turns on only when a listener is set.
                        context.singleSelectionMode = true;
                    }
                    // The flag is reset on each consumed path so that the next real long press is
                    // not taken for a tap.
                    fromSingleClick = false;
                    return true;
                }
            });

        }

        /**
         * Gives the click handlers access to the enclosing adapter's selection flags.
         */
        final HoldSaleAdapter getAdapter() {
            return HoldSaleAdapter.this;
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
