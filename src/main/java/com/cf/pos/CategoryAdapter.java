/*
 * Binds a list of Category objects to a RecyclerView. A null entry is drawn as a loading spinner,
 * and any other entry as a detail row in either the compact or the full layout. A scroll listener
 * calls the load-more callback once the last visible row is near the end. isLoading then blocks
 * further calls until setLoaded or allowLoadMore(false) clears it. filter() narrows the
 * constructor's list in place from a snapshot of it, and restores that snapshot when the query is
 * empty. Long presses and clicks select or deselect rows, keep the selected category IDs in
 * mapSelected and report each change to the registered listener.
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

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns VIEW_TYPE_LOADING for a null entry in categories and VIEW_TYPE_ITEM
     * otherwise, and onCreateViewHolder inflates the layout that matches.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    OnListItemClickMessageListener mOnItemClickListener;
    ArrayList alHideItems = new ArrayList();
    private boolean _smalllayout;
    private Activity activity;
    private List<Category> categories;
    private List<Category> filterCategories;
    private boolean filtered;
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * This is how many rows may remain below the last visible one before load-more fires. With 20
     * items and last visible position 15, 20 <= 15 + 5, so onLoadMore runs; at position 14 it does
     * not.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Selected rows are keyed by category ID, and each value is the row position, as a string, at
     * the time of selection. onBindViewHolder reads only the keys, so a highlight follows the
     * category even after filter() moves it.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * While this is true, a plain click is sent through performLongClick and selects the row, and
     * a real long press leaves the mode. fromSingleClick tells onLongClick which of the two it is
     * handling.
     */
    boolean singleSelectionMode = false;
    boolean fromSingleClick = false;

    /**
     * If the list is null, the empty_view next to the RecyclerView is shown and no snapshot,
     * activity or scroll listener is set up. Otherwise the layout manager must be a
     * LinearLayoutManager, because it is cast in order to read positions.
     */
    public CategoryAdapter(RecyclerView recyclerView, List<Category> categories, Activity activity) {
        this.categories = categories;
        filterCategories = new ArrayList<>();
        if (categories == null) {
            View parent = (View) recyclerView.getParent();
            (parent.findViewById(R.id.empty_view)).setVisibility(View.VISIBLE);
        } else {
            // Snapshot of the full list; filter() takes a fresh one when a search starts and
            // restores from it. The passed-in list itself is cleared and refilled by filter().
            this.filterCategories.addAll(this.categories);
            this.activity = activity;

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // isLoading is set even when no listener is registered, so load-more stays
                    // blocked until it is cleared.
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

    /**
     * This works like the three-argument constructor, except that smalllayout makes
     * onCreateViewHolder use the compact row layout.
     */
    public CategoryAdapter(RecyclerView recyclerView, List<Category> categories, Activity activity, boolean smalllayout) {
        this.categories = categories;
        this._smalllayout = smalllayout;
        filterCategories = new ArrayList<>();
        if (categories == null) {
            View parent = (View) recyclerView.getParent();
            (parent.findViewById(R.id.empty_view)).setVisibility(View.VISIBLE);
        } else {
            this.filterCategories.addAll(this.categories);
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

    /**
     * The flag goes straight into isLoading. Passing true suppresses scroll-triggered load-more,
     * as filter() does while a query is active, and passing false enables it again.
     */
    public void allowLoadMore(boolean allow) {
        isLoading = allow;
    }

    /**
     * The lower-cased query is matched as a substring of the display text, name, code, type code,
     * type name, description, mrg or mup, each lower-cased with the default locale. The list
     * passed to the constructor is edited in place, so any caller holding it sees the filtered
     * contents.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // The snapshot is taken only on the step from unfiltered to filtered, and null
        // placeholders are left out. So typing "a" and then "ab" searches the full snapshot both
        // times, not the list already narrowed by "a".
        if (!filtered) {
            filterCategories.clear();
            for (Category x : categories) if (x != null) filterCategories.add(x);
        }
        filtered = charText.length() != 0;
        categories.clear();
        notifyDataSetChanged();
        // An empty query restores the snapshot and lets load-more fire again. A non-empty query
        // blocks load-more, so scrolling through the results does not append pages.
        if (charText.length() == 0) {
            allowLoadMore(false);
            categories.addAll(filterCategories);
        } else {
            allowLoadMore(true);
            for (Category c : filterCategories) {
                if (c.toString().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getCategoryName().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getCategoryCode().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getCategoryTypeCode().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getCategoryTypeName().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getDescription().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getMrg().toLowerCase(Locale.getDefault()).contains(charText) ||
                        c.getMup().toLowerCase(Locale.getDefault()).contains(charText)
                   ) {
                    categories.add(c);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    /**
     * Ids are plain positions, so an id does not stay with a category when filter() reorders the
     * list.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        return categories.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<Category> getItems() {
        return categories;
    }

    /**
     * This returns isLoading, which is true while a load-more is pending or a query is active.
     */
    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void hideItems(ArrayList alHide) {
        this.alHideItems = alHide;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Item rows show the category fields, with mrg and mup passed through Helper.formatAmount.
        // Loading rows only switch their progress bar to indeterminate.
        ViewHolder view;
        if (holder instanceof ViewHolder) {
            view = (ViewHolder) holder;
        } else {
            view = null;
        }
        if (holder instanceof ViewHolder) {
            Category c = categories.get(position);
            view.categoryid.setText(c.getCategoryID());
            view.categoryname.setText(c.toString());
            view.code.setText(c.getCategoryCode());
            view.desc.setText(c.getDescription());
            view.mrg.setText(Helper.formatAmount(c.getMrg()));
            view.mup.setText(Helper.formatAmount(c.getMup()));
            view.categorytypename.setText(c.getCategoryTypeName());
            view.categorytypecode.setText(c.getCategoryTypeCode());
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder l = (LoadingViewHolder) holder;
            l.progressBar.setIndeterminate(true);
        }
        if (holder instanceof ViewHolder) {
            ViewHolder vw = (ViewHolder) holder;
            // The highlight is cleared first because holders are recycled. Without this, a holder
            // last bound to a selected category would stay highlighted for a different one.
            vw.itemView.setSelected(false);
            String sel = mapSelected.get(categories.get(position).getCategoryID());
            if (sel != null) {
                vw.itemView.setSelected(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View v;
            // Both row layouts must contain the view IDs that ViewHolder looks up.
            if (_smalllayout) {
                v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_category_small, parent, false);
            } else {
                v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_category, parent, false);
            }
            return new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
        return null;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
    }

    /**
     * Call this after a load-more completes, or the scroll listener will not fire again.
     */
    public void setLoaded() {
        this.isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The holder looks up its TextViews once. Its click handlers use getAdapterPosition when they
     * run, not the position the row was bound with.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryid, categoryname, code, desc, mrg, mup, categorytypeid, categorytypecode, categorytypename;

        public ViewHolder(View view) {
            super(view);
            this.categoryid = (TextView) view.findViewById(R.id.categoryid);
            this.categoryname = (TextView) view.findViewById(R.id.categoryname);
            this.code = (TextView) view.findViewById(R.id.code);
            this.desc = (TextView) view.findViewById(R.id.desc);
            this.mrg = (TextView) view.findViewById(R.id.mrg);
            this.mup = (TextView) view.findViewById(R.id.mup);
            this.categorytypecode = (TextView) view.findViewById(R.id.typecode);
            this.categorytypename = (TextView) view.findViewById(R.id.typename);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In single-selection mode, a click is forwarded as a long press with
                    // fromSingleClick set. onLongClick then selects the row instead of leaving the
                    // mode.
                    if (singleSelectionMode) {
                        fromSingleClick = true;
                        view.performLongClick();
                    } else {
                        int pos = getAdapterPosition();
                        // NO_POSITION means the row is no longer in the adapter's data, so the
                        // click is ignored.
                        if (pos == RecyclerView.NO_POSITION) return;
                        // Clicking a selected row whose ID is in mapSelected removes it and
                        // reports "deselected". Any other click reports "click" and leaves the
                        // selection unchanged.
                        if (v.isSelected()) {
                            if (mapSelected.size() > 0) {
                                String key = categories.get(pos).getCategoryID();
                                if (mapSelected.containsKey(key)) {
                                    v.setSelected(false);
                                    mapSelected.remove(key);
                                    if (mOnItemClickListener != null) {
                                        mOnItemClickListener.onItemClicked("deselected", pos, mapSelected);
                                        return;
                                    }
                                    return;
                                } else if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClicked("click", pos, mapSelected);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("click", pos, mapSelected);
                            }
                        } else if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("click", pos, mapSelected);
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The row is selected when the call comes from a forwarded click or when the
                    // mode is off. Example: with the mode off, a long press on row 3 stores its ID
                    // with the value "3", reports "selected" and turns the mode on. A later real
                    // long press falls through, turns the mode off and returns false.
                    if (fromSingleClick || !singleSelectionMode) {
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            fromSingleClick = false;
                            return true;
                        }
                        v.setSelected(true);
                        mapSelected.put(categories.get(pos).getCategoryID(), pos + "");
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("selected", pos, mapSelected);
                            // The mode is entered only when a listener is registered.
                            singleSelectionMode = true;
                        }
                        // The flag is reset so that the next real long press is not mistaken for a
                        // forwarded click.
                        fromSingleClick = false;
                        return true;
                    }
                    singleSelectionMode = false;
                    return false;
                }
            });
        }
    }
}
