/*
 * Binds a list of menu categories to a RecyclerView. A null entry renders as a loading row with a
 * progress bar, and a real entry renders as a row showing the category, the main menu id and,
 * optionally, the main menu name. The constructor adds a scroll listener that calls the load-more
 * listener once the last visible row is within five of the end, then blocks further calls until
 * setLoaded clears isLoading. Selection is kept in mapSelected, keyed by category name, and the
 * row click and long-click handlers change it and report each change through the message listener.
 * filter rebuilds the displayed list in place from a snapshot list.
 */
package com.cf.pos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MenuCategoryAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType; a null list entry maps to the loading type.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    private List<MenuCategory> menucategories;
    private List<MenuCategory> filterMenuCategories;
    private Activity activity;
    /**
     * True while a load-more request is outstanding or while filtering has blocked it; the scroll
     * listener fires only when it is false.
     */
    private boolean isLoading;
    /**
     * Number of rows from the end at which loading more starts; with 50 items and last visible
     * position 45, 50 <= 45 + 5, so the request fires.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    OnListItemClickMessageListener mOnItemClickListener;
    private boolean _smalllayout;
    /**
     * Selected categories keyed by category name, with the adapter position as a decimal string;
     * items that share a name also share one selected state.
     */
    Map<String, String> mapSelected = new HashMap<String, String>();
    ArrayList alHideItems = new ArrayList();
    /**
     * Set after a long-click selection when a listener is registered; while it is true, a plain
     * tap is routed through performLongClick so that it selects instead of reporting a click.
     */
    boolean singleSelectionMode = false;
    /**
     * Marks that the current long-click was raised by onClick, so onLongClick does not treat it as
     * a user long-press that leaves single selection mode.
     */
    boolean fromSingleClick = false;

    public void setAdapterMessageListener(OnListItemClickMessageListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public MenuCategoryAdapter(RecyclerView recyclerView, List<MenuCategory> menucategories, Activity activity) {
        this.menucategories = menucategories;
        this.filterMenuCategories = new ArrayList<>();
        // With no list, the adapter only reveals the sibling empty_view and returns, leaving
        // activity and the scroll listener unset; getItemCount then reports 0, so no views are
        // created.
        if (this.menucategories == null) {
            View empty = (View) recyclerView.getParent();
            View tv = empty.findViewById(R.id.empty_view);
            tv.setVisibility(View.VISIBLE);
            return;
        }
        // Snapshot of the initial items that filter rebuilds from. Items added to menucategories
        // later are merged into it when filter is called.
        this.filterMenuCategories.addAll(this.menucategories);
        this.activity = activity;
        // Requires the RecyclerView to use a LinearLayoutManager; with any other manager this cast
        // throws.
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
                    // Set even when no listener is registered, so later scrolls stay quiet until
                    // setLoaded or allowLoadMore(false) clears it.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Same as the first constructor, but it records whether rows use the small layout and
     * tolerates a missing parent or empty_view instead of throwing.
     */
    public MenuCategoryAdapter(RecyclerView recyclerView, List<MenuCategory> menucategories, Activity activity, boolean smalllayout) {
        this.menucategories = menucategories;
        _smalllayout = smalllayout;
        this.filterMenuCategories = new ArrayList<>();
        if (this.menucategories == null) {
            View empty = null;
            if (recyclerView.getParent() != null) {
                empty = (View) recyclerView.getParent();
                if (empty.findViewById(R.id.empty_view) != null) {
                    View tv = empty.findViewById(R.id.empty_view);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        this.filterMenuCategories.addAll(this.menucategories);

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


    public List<MenuCategory> getItems() {
        return menucategories;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row appended during load-more.
        return menucategories.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes whenever filter reorders the list.
        return position;
    }

    public void hideItems(ArrayList hideItems) {
        this.alHideItems = hideItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View view = null;
            if (_smalllayout) {
                view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_menucategory_small, parent, false);
                // Small rows are given the fixed width Helper.itemWidth.
                view.getRootView().getLayoutParams().width = Helper.itemWidth;
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_menucategory, parent, false);
            }
            vh = new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MenuCategoryAdapter.ViewHolder) {
            MenuCategory menucategory = menucategories.get(position);
            ((MenuCategoryAdapter.ViewHolder) holder).menucategory.setText(menucategory.getMenuCategory());
            ((MenuCategoryAdapter.ViewHolder) holder).mainmenuid.setText(menucategory.getMainMenuID());
            ((MenuCategoryAdapter.ViewHolder) holder).mainmenuname.setText(menucategory.getMainMenuName());
        } else if (holder instanceof MenuCategoryAdapter.LoadingViewHolder) {
            MenuCategoryAdapter.LoadingViewHolder loadingViewHolder = (MenuCategoryAdapter.LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        // Selection state is reapplied on every bind because holders are recycled; without the
        // reset, a reused view would keep the previous row's highlight.
        if (holder instanceof MenuCategoryAdapter.ViewHolder) {
            MenuCategoryAdapter.ViewHolder vh = (MenuCategoryAdapter.ViewHolder) holder;
            vh.itemView.setSelected(false);
            String keyid = mapSelected.get(menucategories.get(position).getMenuCategory());
            if (keyid != null) {
                vh.itemView.setSelected(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return menucategories == null ? 0 : menucategories.size();
    }


    /**
     * Called by the owner after appending loaded items, so that the scroll listener may request
     * again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Passing true blocks the scroll listener from requesting more; passing false re-enables it.
     */
    public void allowLoadMore(boolean allow) {
        this.isLoading = allow;
    }

    /**
     * Rebuilds menucategories in place, so the list returned by getItems stays the displayed one.
     * A null argument throws.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // Merges items added since construction into the snapshot, skipping null loading entries
        // and any item already present by equals.
        for (MenuCategory mc : menucategories) {
            if (mc != null && !filterMenuCategories.contains(mc)) {
                filterMenuCategories.add(mc);
            }
        }
        menucategories.clear();
        notifyDataSetChanged();
        // An empty query restores the full snapshot and re-enables load-more; any other text keeps
        // load-more blocked while the list is filtered.
        if (charText.length() == 0) {
            allowLoadMore(false);
            menucategories.addAll(filterMenuCategories);
        } else {
            allowLoadMore(true);
            for (MenuCategory wp : filterMenuCategories) {
                // Matches case-insensitively against toString, the category name or the main menu
                // name; for example, "bev" keeps a category named "Beverages".
                if (wp.toString().toLowerCase(Locale.getDefault()).contains(charText) || wp.getMenuCategory().toLowerCase(Locale.getDefault())
                        .contains(charText) || wp.getMainMenuName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {

                    menucategories.add(wp);
                }
            }
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView menucategory;
        public TextView mainmenuid;
        public TextView mainmenuname;

        public ViewHolder(View view) {
            super(view);
            menucategory = (TextView) view.findViewById(R.id.menucategory);
            mainmenuid = (TextView) view.findViewById(R.id.mainmenuid);
            mainmenuname = (TextView) view.findViewById(R.id.mainmenuname);

            // With the main menu name hidden, the category text gets a fixed height of 70 pixels;
            // this cast requires its parent to be a LinearLayout.
            if (!Helper.showMainMenuName) {
                ViewGroup.LayoutParams params = menucategory.getLayoutParams();
                ((LinearLayout.LayoutParams) params).height = 70;
                menucategory.setLayoutParams(params);
                mainmenuname.setVisibility(TextView.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MenuCategoryAdapter adapter = getOuterAdapter();
                    // In single selection mode, a tap becomes a long-click so that it selects the
                    // row through the same path as a long-press.
                    if (adapter.singleSelectionMode) {
                        adapter.fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }

                    final int position = getAdapterPosition();
                    // Ignores taps on rows that are being removed or are not yet laid out.
                    if (position == RecyclerView.NO_POSITION) return;
                    // A tap on a row that is not both highlighted and in mapSelected is reported
                    // as a plain click; a tap on a selected row deselects it and reports that
                    // instead.
                    if (!v.isSelected() || mapSelected.size() == 0 || !mapSelected.containsKey(menucategories.get(position).getMenuCategory())) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("click", position, mapSelected);
                        }
                    } else {
                        v.setSelected(false);
                        mapSelected.remove(menucategories.get(position).getMenuCategory());
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MenuCategoryAdapter adapter = getOuterAdapter();
                    // A real long-press while in single selection mode leaves that mode and
                    // returns false, so the press is not consumed and nothing is selected.
                    if (adapter.fromSingleClick == false && adapter.singleSelectionMode) {
                        adapter.singleSelectionMode = false;
                        return false;
                    }

                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        adapter.fromSingleClick = false;
                        return true;
                    }
                    v.setSelected(true);
                    // The listener receives the adapter's own map rather than a copy, so it sees
                    // later selection changes too.
                    mapSelected.put(menucategories.get(position).getMenuCategory(), "" + position);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                        // Single selection mode is entered only when a listener is registered.
                        adapter.singleSelectionMode = true;
                    }

                    // Cleared before returning, so the next long-press is again treated as a user
                    // gesture.
                    adapter.fromSingleClick = false;

                    return true;
                }
            });
        }

        final MenuCategoryAdapter getOuterAdapter() {
            return MenuCategoryAdapter.this;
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
