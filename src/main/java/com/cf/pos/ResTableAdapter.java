/*
 * Lists tables as RecyclerView rows, showing id, name, chair count, counter and store, with null
 * list entries drawn as progress rows. A scroll listener asks for more data near the end of the
 * list, and isLoading blocks repeat requests until the caller clears it. Long clicks select rows
 * into mapSelected and mapSelectedGson and report to the message listener, after which
 * single-selection mode makes taps act as long clicks. filter() rewrites the same list in place
 * from a snapshot of the items, so the caller's list changes too.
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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * restables holds the caller's own list reference, so filter() and any load-more appends act on
 * that list directly.
 */
public class ResTableAdapter extends RecyclerView.Adapter {

    private List<ResTable> restables;
    private List<ResTable> filterRestables;
    /**
     * True while a non-empty query is applied, so that later filter() calls keep the snapshot
     * taken when the search started.
     */
    private boolean filtered;
    private Activity activity;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a load-more request fires and read by the scroll listener, so that only one request
     * is made until setLoaded() or allowLoadMore(false) clears it.
     */
    private boolean isLoading;
    /**
     * With 20 items and the last visible position at 15, 20 <= 15 + 5 holds, so load-more fires.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private boolean _smalllayout;
    /**
     * Maps each selected table id to its adapter position as a decimal string; onBindViewHolder
     * treats any present key as a selected row.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * Same keys as mapSelected, but each value is the selected table serialised to JSON with Gson.
     */
    Map<String, String> mapSelectedGson = new HashMap<>();
    ArrayList alHideItems= new ArrayList();
    OnListItemClickMessageListener mOnItemClickListener;

    /**
     * Turned on after a selection is reported to a listener; while on, a tap is routed through
     * performLongClick.
     */
    boolean singleSelectionMode = false;
    /**
     * Marks that the current long click came from a tap, so the long-click handler does not leave
     * single-selection mode.
     */
    boolean fromSingleClick = false;


    /**
     * With a null list, only the parent's empty_view is shown: activity stays unset and no scroll
     * listener is added.
     */
    public ResTableAdapter(RecyclerView recyclerView, List<ResTable> _restables, Activity activity) {
        this.restables = _restables;
        filterRestables = new ArrayList<ResTable>();
        if (restables == null){
            ((View) recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            // filterRestables is a snapshot of the items, taken afresh when a search starts. An
            // empty query in filter() restores exactly this snapshot.
            filterRestables.addAll(this.restables);
            this.activity = activity;
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // The listener fires on every scroll, so the isLoading check stops a request
                    // being sent for each pixel moved near the end.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, which also suppresses later
                        // triggers until the flag is cleared.
                        isLoading = true;
                    }
                }
            });
        }
    }

    /**
     * Same setup as the three-argument constructor, but also records the small-layout flag.
     */
    public ResTableAdapter(RecyclerView recyclerView, List<ResTable> _restables, Activity activity, boolean _smalllayout) {
        this.restables = _restables;
        this._smalllayout = _smalllayout;
        filterRestables = new ArrayList<ResTable>();
        if (restables == null){
            ((View) recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            filterRestables.addAll(this.restables);
            this.activity = activity;
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }
    }


    public void setAdapterMessageListener(OnListItemClickMessageListener onListItemClickMessageListener) {
        mOnItemClickListener = onListItemClickMessageListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for a pending page and gets the progress-bar layout.
        return restables.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<ResTable> getItems() {
        return this.restables;
    }

    public boolean getLoadedSatatus(){
        return this.isLoading;
    }

    /**
     * Passing true marks the adapter as loading, which stops the scroll listener from requesting
     * more.
     */
    public void allowLoadMore(boolean status){
        this.isLoading = status;
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void hideItems(ArrayList results){
        alHideItems = results;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is filtered or reordered.
        return position;
    }



    @Override
    public int getItemCount() {
        return restables == null ? 0 : restables.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener _onLoadMoreListener) {
        this.onLoadMoreListener = _onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v = null;
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_restable, parent, false);
            vh = new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder){
            final ResTable item = restables.get(position);
            ((ViewHolder) holder).tableid.setText(item.getTableID());
            ((ViewHolder) holder).tablename.setText(item.toString());
            ((ViewHolder) holder).numberofchair.setText("No of Chair : " + item.getNumberOfChair());
            ((ViewHolder) holder).store.setText("Counter : " + item.getCounterName() + " Store : " + item.getStoreName());
        } else if (holder instanceof LoadingViewHolder){
            ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
        }

        // Views are recycled, so the selected state is reset first and then restored from
        // mapSelected by table id.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).itemView.setSelected(false);
            if (mapSelected.get(restables.get(position).getTableID()) != null) {
                ((ViewHolder) holder).itemView.setSelected(true);
            }
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder{
        public TextView tableid;
        public TextView tablename;
        public TextView numberofchair;
        public TextView store;

        public ViewHolder(final View itemView) {
            super(itemView);

            tableid = (TextView) itemView.findViewById(R.id.tableid);
            tablename = (TextView) itemView.findViewById(R.id.tablename);
            numberofchair = (TextView) itemView.findViewById(R.id.numberofchair);
            store = (TextView) itemView.findViewById(R.id.store);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResTableAdapter theAdapter =  outerAdapter();
                    // In single-selection mode the tap goes through the long-click handler, which
                    // selects the row, and the normal click report is skipped.
                    if(theAdapter.singleSelectionMode) {
                        // in single selection mode a click acts as a long click
                        theAdapter.fromSingleClick = true;
                        itemView.performLongClick();
                        return;
                    }

                    // -1 means the holder is no longer bound to a position, for example during a
                    // data change.
                    int position = getAdapterPosition();
                    if (view.isSelected()) {
                        // Tapping a selected row deselects it and reports "deselected" instead of
                        // "click".
                        if ( position != -1 && !mapSelected.isEmpty() &&  mapSelected.containsKey(restables.get(position).getTableID())) {
                            view.setSelected(false);
                            mapSelected.remove(restables.get(position).getTableID());
                            mapSelectedGson.remove(restables.get(position).getTableID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                            }
                            return;
                        }
                    }

                    // Reached for unselected rows, and for selected rows whose id is missing from
                    // mapSelected; position may be -1 here.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("click", position, mapSelected);
                    }

                }
            });


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ResTableAdapter theAdapter =  outerAdapter();
                    // A real long press while in single-selection mode leaves that mode and
                    // returns false, so the row is not selected and the event is not consumed.
                    if (theAdapter.fromSingleClick == false && theAdapter.singleSelectionMode) {
                            theAdapter.singleSelectionMode = false;
                            return false;
                    }

                    int position = getAdapterPosition();
                    if (position == -1) {
                        theAdapter.fromSingleClick = false;
                        return true;
                    }
                    // Selecting the same table twice only overwrites its map entries, so each id
                    // appears once.
                    view.setSelected(true);
                    mapSelected.put(restables.get(position).getTableID(), "" + position);
                    mapSelectedGson.put(restables.get(position).getTableID(), new Gson().toJson(restables.get(position)));
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                        // Single-selection mode is entered only when a listener exists to receive
                        // the selection.
                        theAdapter.singleSelectionMode = true;
                    }
                    // Cleared on every path that returns true, so the next long press is treated
                    // as a real one.
                    theAdapter.fromSingleClick = false;

                    return true;
                }
            });
        }



    }

    /**
     * Gives the inner holder's listeners a reference to the adapter whose mode flags they read and
     * change.
     */
    final ResTableAdapter outerAdapter() {
        return ResTableAdapter.this;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Matching is case-insensitive and uses the default locale for lowercasing, so a query of
     * "Bar" matches a store named "Main Bar".
     */
    public void filter(String text) {
        String charText = text.toLowerCase(Locale.getDefault());
        text = text.toLowerCase(Locale.getDefault());
        if (!filtered) {
            filterRestables.clear();
            // The snapshot is taken only when moving from an unfiltered to a filtered state, and
            // it drops null loading entries.
            for (ResTable x : restables) if (x != null) filterRestables.add(x);
        }
        filtered = text.length() != 0;
        // The caller's list is emptied and then refilled with either the snapshot or the matching
        // items.
        restables.clear();
        notifyDataSetChanged();
        if (text.length() == 0) {
            // An empty query restores every snapshot item and lets load-more run again; a
            // non-empty query blocks load-more while its results are shown.
            allowLoadMore(false);
            restables.addAll(filterRestables);
        } else {
            allowLoadMore(true);
            for (ResTable mMerchants : filterRestables) {
                // An item matches when its display string, table name or store name contains the
                // query.
                if (mMerchants.toString()
                        .toLowerCase(Locale.getDefault()).contains(charText)
                || mMerchants.getTableName()
                        .toLowerCase(Locale.getDefault()).contains(charText)
                || mMerchants.getStoreName()
                        .toLowerCase(Locale.getDefault()).contains(charText)) {
                    restables.add(mMerchants);
                }
            }
        }
    }
}
