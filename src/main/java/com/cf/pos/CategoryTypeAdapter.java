/*
 * Displays a list of CategoryType rows in a RecyclerView, where a null entry in the list is drawn
 * as a loading spinner row instead of a category. A scroll listener calls OnLoadMoreListener when
 * the user nears the end, and isLoading gates it until setLoaded or allowLoadMore(false) clears
 * it. filter narrows the same list in place from a snapshot of the unfiltered rows. Long clicks
 * select rows into mapSelected by category type ID, short clicks deselect or report a plain click,
 * and each outcome reaches OnListItemClickMessageListener as "selected", "deselected" or "click"
 * together with the whole selection map.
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

public class CategoryTypeAdapter extends RecyclerView.Adapter {

    /**
     * Values returned by getItemViewType: a null list entry becomes a loading row and any other
     * entry becomes a category row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * This is the caller's own list object, so filter and any outside change act on the same list.
     */
    private List<CategoryType> categorietypes;

    /**
     * Load-more fires once the last visible position comes within this many rows of the end of the
     * list.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * While true, the scroll listener requests nothing more; it is set when a request fires and
     * cleared by setLoaded or allowLoadMore(false).
     */
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    private Activity activity;
    private boolean _smalllayout;
    /**
     * Snapshot of the unfiltered non-null rows; filter rebuilds categorietypes from it.
     */
    private List<CategoryType> filterCategories;
    /**
     * Stays true while the filter text is non-empty, so later filter calls search the first
     * snapshot rather than the already narrowed list.
     */
    private boolean filterActive;
    OnListItemClickMessageListener mOnItemClickListener;
    /**
     * Selected rows keyed by category type ID, with the row position at selection time as a
     * decimal string; onBindViewHolder reads it back when views are recycled.
     */
    Map<String,String> mapSelected=new HashMap<String,String>();
    ArrayList alHideItems = new ArrayList();

    /**
     * Rebuilds the visible list from filterCategories, the copy taken when filtering starts. The list
     * given to the constructor is the same object as categorietypes, so the caller's list is
     * emptied and refilled here. text must not be null.
     */
    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        // Only the first call of a filtering session takes the snapshot, and null loading
        // placeholders are left out of it.
        if (!filterActive) {
            filterCategories.clear();
            for (CategoryType c : categorietypes)
                if (c != null) filterCategories.add(c);
        }
        filterActive = text.length() != 0;
        categorietypes.clear();
        notifyDataSetChanged();
        // Empty text restores the full snapshot and sets isLoading to false, so scrolling can load
        // again; non-empty text sets isLoading to true so scrolling through results requests
        // nothing.
        if (text.length() == 0) {
            allowLoadMore(false);
            categorietypes.addAll(filterCategories);
        } else {
            allowLoadMore(true);
            // The match is a case-insensitive substring search over display text, name, code and
            // description; for example, "ABC" becomes "abc" and keeps a row whose code is "XABC1".
            for (CategoryType wp : filterCategories) {
                if (wp.toString().toLowerCase(Locale.getDefault()).contains(text) ||
                        wp.getCategoryTypeName().toLowerCase(Locale.getDefault()).contains(text) ||
                        wp.getCategoryTypeCode().toLowerCase(Locale.getDefault()).contains(text) ||
                        wp.getDescription().toLowerCase(Locale.getDefault()).contains(text))
                    categorietypes.add(wp);
            }
        }

    }

    /**
     * Uses the default row layout. A null list shows the parent's empty_view and returns before
     * activity and the scroll listener are set, leaving an adapter that reports zero items.
     */
    public CategoryTypeAdapter(RecyclerView recyclerView, List<CategoryType> categories, Activity _activity) {

        categorietypes = categories;
        filterCategories = new ArrayList<CategoryType>();
        if (null == categories) {
            View v = (View) recyclerView.getParent();
            View emptyView = v.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        filterCategories.addAll(categorietypes);

        activity = _activity;
        // The RecyclerView must already have a LinearLayoutManager; any other manager type makes
        // this cast fail.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5, so the
                // listener is called; isLoading then stays true, even with no listener set, until
                // setLoaded is called.
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Works like the other constructor, but smalllayout makes onCreateViewHolder inflate the
     * compact row layout.
     */
    public CategoryTypeAdapter(RecyclerView recyclerView, List<CategoryType> list,
            Activity _activity, boolean smalllayout) {
        categorietypes = list;
        _smalllayout = smalllayout;
        filterCategories = new ArrayList<CategoryType>();

        if (null == list) {
            View v = (View) recyclerView.getParent();
            View emptyView = v
                    .findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        filterCategories.addAll(categorietypes);

        activity = _activity;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Writes isLoading directly: true suppresses scroll-triggered loading and false allows it
     * again.
     */
    public void allowLoadMore(boolean enableLoad) {
        isLoading = enableLoad;
    }

    @Override
    public int getItemCount() {
        return categorietypes == null ? 0 : categorietypes.size();
    }

    @Override
    public long getItemId(int position) {
        // The item ID is the position, so IDs follow places in the list rather than the rows
        // themselves.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return categorietypes.get(position) == null ? VIEW_TYPE_LOADING
                : VIEW_TYPE_ITEM;
    }

    public List<CategoryType> getItems() {
        return this.categorietypes;
    }

    /**
     * Returns isLoading, which is true while load-more is blocked or a request is still
     * outstanding.
     */
    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void hideItems(ArrayList alHide) {
        alHideItems = alHide;
    }

    /**
     * singleSelectionMode turns on after a long click selects a row while a listener is set; in
     * that mode short clicks go to performLongClick, and fromSingleClick marks that route.
     */
    boolean singleSelectionMode=false;
    boolean fromSingleClick=false;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            CategoryType categoryType = (CategoryType) categorietypes
                    .get(position);

            ViewHolder categoryTypeViewHolder = (ViewHolder) holder;
            categoryTypeViewHolder.categorytypeid.setText(categoryType
                    .getCategoryTypeID());
            // The name view shows toString() rather than getCategoryTypeName().
            categoryTypeViewHolder.categorytypename.setText(categoryType
                    .toString());
            categoryTypeViewHolder.code.setText(categoryType
                    .getCategoryTypeCode());
            categoryTypeViewHolder.desc.setText(categoryType
                    .getDescription());
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // Recycled views keep the selected state of the row they last showed, so it is cleared
            // first and then restored from mapSelected by ID.
            viewHolder.itemView.setSelected(false);
            if(mapSelected.get(categorietypes.get(position).getCategoryTypeID())!=null){
                viewHolder.itemView.setSelected(true);
            }
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View v;
        if (viewType == VIEW_TYPE_ITEM) {
            if (_smalllayout)
                v = LayoutInflater
                        .from(activity)
                        .inflate(
                                R.layout.recycler_view_row_categorytype_small,
                                parent, false);
            else
                v = LayoutInflater.from(activity).inflate(
                        R.layout.recycler_view_row_categorytype, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        } else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(activity).inflate(R.layout.item_loading,
                    parent, false);
            LoadingViewHolder vh = new LoadingViewHolder(v);
            return vh;
        }
        // Only reached for a view type other than the two that getItemViewType returns.
        return null;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }
    /**
     * Must be called once load-more data has arrived, so the scroll trigger can fire again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public TextView categorytypeid, categorytypename, code, desc;

        public ViewHolder(View v) {
            super(v);
            categorytypeid = (TextView) v.findViewById(R.id.categorytypeid);
            categorytypename = (TextView) v
                    .findViewById(R.id.categorytypename);
            code = (TextView) v.findViewById(R.id.code);
            desc = (TextView) v.findViewById(R.id.desc);
            // In single-selection mode a short click acts as a long click. Otherwise a selected
            // row whose ID is in mapSelected is deselected and reported as "deselected", and any
            // other row is reported as "click" without changing the selection.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder holder = ViewHolder.this;

                    CategoryTypeAdapter outer = getOuterAdapter();
                    if(outer.singleSelectionMode){
                        outer.fromSingleClick=true;
                        // v is this same item view; fromSingleClick tells the long-click handler
                        // that this is not a real long press.
                        v.performLongClick();
                        return;
                    }
                    int position =holder.getAdapterPosition();
                    // NO_POSITION means the holder is not bound to an adapter row, for example
                    // while it is being removed, so there is no item to act on.
                    if (position == RecyclerView.NO_POSITION) return;
                    //Short Click
                    if(view.isSelected()){
                        if(mapSelected.size()>0) {
                            if(mapSelected.containsKey(categorietypes.get(position).getCategoryTypeID())) {
                                view.setSelected(false);
                                mapSelected.remove(categorietypes.get(position).getCategoryTypeID());
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClicked("deselected", position,
                                            mapSelected);
                                }
                                return;
                            }
                        }
                    }
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("click", position,
                                mapSelected);
                    }
                }
            });

            // A real long press in single-selection mode leaves the mode and returns false, which
            // leaves the event unconsumed and selects nothing. Otherwise the row is marked
            // selected, added to mapSelected and reported as "selected".
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ViewHolder holder = ViewHolder.this;
                    CategoryTypeAdapter outer = getOuterAdapter();
                    if(!outer.fromSingleClick && outer.singleSelectionMode){
                        outer.singleSelectionMode=false;
                        return false;
                    }
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        outer.fromSingleClick = false;
                        return true;
                    }
                    view.setSelected(true);
                    // Selecting a row that is already selected overwrites its entry with the
                    // current position.
                    mapSelected.put(categorietypes.get(position).getCategoryTypeID(),position+"");
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected", position,
                                mapSelected);
                        // The mode is entered only when a listener is set.
                        singleSelectionMode=true;
                    }
                    // Reset so that the next long press counts as a real one.
                    outer.fromSingleClick=false;
                    return true;
                }
            });
        }
        final CategoryTypeAdapter getOuterAdapter() {return CategoryTypeAdapter.this;}
    }
}
