/*
 * Feeds a RecyclerView with menu rows and loading rows, asks for more data as the user nears the
 * end, searches rows in place and tracks which rows the user has selected. The constructors add a
 * scroll listener that calls the load-more listener and then sets isLoading, which blocks further
 * calls until setLoaded or allowLoadMore(false) clears it. filter rewrites the same list the
 * caller passed in, so getItems and the caller both see the filtered rows. Clicks and long clicks
 * on item rows update mapSelected and mapSelectedGson and report "selected", "deselected" or
 * "click" to the message listener.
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
 * Adapter over the caller's list of MainMenu rows. A null entry in that list renders as a loading
 * row. filterMenus keeps the snapshot, taken when a search starts, that filter() searches.
 */
public class MainMenuAdapter extends RecyclerView.Adapter {

    /**
     * Selected rows keyed by MainMenuID, each mapped to its adapter position as a string at the
     * time it was selected; passed to the listener with each report and read while binding to
     * restore the highlight.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * Same keys as mapSelected, each mapped to the Gson JSON of the selected MainMenu; entries are
     * added and removed together with mapSelected.
     */
    Map<String, String> mapSelectedGson = new HashMap<>();
    ArrayList alHideItems= new ArrayList<>();

    OnListItemClickMessageListener mOnItemClickListener;

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder to choose the row
     * layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private List<MainMenu> mainmenus;
    /**
     * Copy of the non-null rows that filter searches; filtered says whether a search is active, so
     * the copy is kept across keystrokes and taken again only after the query has been cleared.
     */
    private List<MainMenu> filterMenus;
    private boolean filtered;
    private Activity activity;

    private OnLoadMoreListener onLoadMoreListener;
    private boolean _smalllayout;
    /**
     * True after a load request or while a search is active; the scroll listener requests rows
     * only while it is false.
     */
    private boolean isLoading;

    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * singleSelectionMode is set once a long click selects a row with a listener present; while it
     * is set, a plain click also selects. fromSingleClick marks a long click that was started by
     * such a click.
     */
    boolean singleSelectionMode = false;
    boolean fromSingleClick = false;

    public MainMenuAdapter(RecyclerView mRecyclerView, List<MainMenu> mainmenus, Activity activity) {
        this.mainmenus = mainmenus;
        filterMenus = new ArrayList<>();
        // With no list, this shows the parent's empty_view and returns before activity and the
        // scroll listener are set, so getItemCount reports zero rows.
        if (this.mainmenus == null) {
            View rView = (View) mRecyclerView.getParent();
            View emptyView = rView.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        filterMenus.addAll(this.mainmenus);
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView
                .getLayoutManager();

        mRecyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx,
                                           int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // Example: with 20 rows and row 15 the last visible one, 20 <= 15 + 5, so
                        // a load is requested. Setting isLoading right after keeps later scroll
                        // events from requesting it again, even when no listener is set.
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
     * Works like the three-argument constructor, except that smalllayout picks the compact row
     * layout in onCreateViewHolder.
     */
    public MainMenuAdapter(RecyclerView mRecyclerView, List<MainMenu> mainmenus, Activity activity, boolean smalllayout) {
        this.mainmenus = mainmenus;
        this._smalllayout = smalllayout;
        filterMenus = new ArrayList<>();
        if (this.mainmenus == null) {
            View rView = (View) mRecyclerView.getParent();
            View emptyView = rView.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }else{
            filterMenus.addAll(this.mainmenus);
        }
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView
                .getLayoutManager();

        mRecyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx,
                                           int dy) {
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

    @Override
    public int getItemViewType(int position) {
        return mainmenus.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
    /**
     * Sets isLoading directly: true stops the scroll listener from requesting rows, false lets it
     * request again.
     */
    public void allowLoadMore(boolean b) {
        isLoading=b;
    }

    /**
     * Empties and refills the caller's list in place. Results come only from the snapshot taken
     * when a search starts, so rows appended to the list before it are searched too.
     */
    public void filter(String string) {
        string = string.toLowerCase(Locale.getDefault());
        // Example: typing "a" then "ab" takes the copy on "a" and searches that same copy for
        // "ab". Clearing the query restores it, and the next search takes a new copy that drops
        // any null loading rows.
        if (!filtered) {
            filterMenus.clear();
            for (MainMenu x : mainmenus) if (x != null) filterMenus.add(x);
        }
        filtered = string.length() != 0;
        mainmenus.clear();
        notifyDataSetChanged();
        // An empty query puts back every copied row and lets paging resume. A non-empty one blocks
        // paging so that scrolling through results does not load more rows.
        if (string.length() == 0) {
            allowLoadMore(false);
            mainmenus.addAll(filterMenus);
        } else {
            allowLoadMore(true);
            // The else-if chain adds a row once, as soon as any one of its fields contains the
            // query, and keeps the copy's order.
            for (MainMenu wp : filterMenus) {
                if (wp.toString().toLowerCase(Locale.getDefault()).contains(string)) {
                    mainmenus.add(wp);
                }else if (wp.getMainMenuName().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }else  if (wp.getMenuCategories().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }else  if (wp.getCounterCode().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }else  if (wp.getCounterName().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }else  if (wp.getStoreCode().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }else  if (wp.getStoreName().toLowerCase(Locale.getDefault()).contains(string)){
                    mainmenus.add(wp);
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so it reflects any filter applied in place.
     */
    public List<MainMenu> getItems() {
        return mainmenus;
    }

    /**
     * Returns isLoading: true after a load request or during a search, false after setLoaded or a
     * cleared search.
     */
    public boolean getLoadedSatatus(){
        return isLoading;
    }

    /**
     * Keeps a reference to the given list, not a copy of it.
     */
    public void hideItems(ArrayList al){
        this.alHideItems=al;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        if (viewType == VIEW_TYPE_ITEM) {
            // The compact row takes its width from Helper.rowWidth instead of from the layout
            // file.
            if (_smalllayout) {
                v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_mainmenu_small, parent, false);
                v.getRootView().getLayoutParams().width= Helper.rowWidth;
            } else {
                v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_mainmenu, parent, false);
            }
            vh = new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        // getItemViewType yields only these two types, so vh is set for each of them.
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            MainMenu p = mainmenus.get(position);
            ViewHolder vh = (ViewHolder) holder;
            vh.MainMenuid.setText(p.getMainMenuID());
            vh.MainMenuname.setText(p.toString());
            vh.MenuCategpries.setText(p.getMenuCategories());
            vh.Counter.setText(p.getCounterName());
            vh.Store.setText(p.getStoreName());
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        // Holders are reused, so the highlight is cleared first and then set again only if this
        // row's MainMenuID is in mapSelected.
        if (holder instanceof ViewHolder) {
            ViewHolder selectedHolder = (ViewHolder) holder;
            selectedHolder.itemView.setSelected(false);
            String strQty = mapSelected.get(mainmenus.get(position).getMainMenuID());
            if (strQty != null) {
                selectedHolder.itemView.setSelected(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mainmenus == null) ? 0 : mainmenus.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so a row's id changes when rows before it are removed or
        // filtered out.
        return position;
    }

    /**
     * Called by the owner after a page arrives, so that the scroll listener can request the next
     * one.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * View holder with text views
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public TextView MainMenuid;
        public TextView MainMenuname;
        public TextView MenuCategpries;
        public TextView Counter;
        public TextView Store;

        public ViewHolder(View view) {
            super(view);

            MainMenuid = (TextView) view.findViewById(R.id.mainmenuid);
            MainMenuname = (TextView) view.findViewById(R.id.mainmenuname);
            MenuCategpries = (TextView) view.findViewById(R.id.mcat);
            Counter = (TextView) view.findViewById(R.id.counter);
            Store = (TextView) view.findViewById(R.id.store);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view_main) {
                    // In single-selection mode, a click is turned into a long click, and the
                    // long-click listener treats it as a selection.
                    if (singleSelectionMode) {
                        fromSingleClick = true;
                        view.performLongClick();
                    } else {
                        int position = getAdapterPosition();
                        // A holder with no current adapter position has no row to act on, so the
                        // click is ignored.
                        if (position == RecyclerView.NO_POSITION) return;
                        // A highlighted row whose id is stored is deselected in both maps and
                        // reported as "deselected". Any other click leaves the selection unchanged
                        // and is reported as "click".
                        if (view_main.isSelected() && mapSelected.size() > 0 && mapSelected.containsKey(mainmenus.get(position).getMainMenuID())) {
                            view_main.setSelected(false);
                            mapSelected.remove(mainmenus.get(position).getMainMenuID());
                            mapSelectedGson.remove(mainmenus.get(position).getMainMenuID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                            }
                        } else {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("click", position, mapSelected);
                            }
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view_main) {
                // A real long click made while in single-selection mode leaves that mode and is
                // not consumed. Only a long click that came from a plain click goes on to select.
                if (!fromSingleClick && singleSelectionMode) {
                    singleSelectionMode = false;
                    return false;
                }
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    fromSingleClick = false;
                    return true;
                }
                // Selects the row in both maps. An id that is already present is overwritten, not
                // added twice.
                view_main.setSelected(true);
                mapSelected.put(mainmenus.get(position).getMainMenuID(), position + "");
                mapSelectedGson.put(mainmenus.get(position).getMainMenuID(), new Gson().toJson(mainmenus.get(position)));
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                    // The mode is turned on only when a listener is set, so without one every
                    // later click stays a plain "click".
                    singleSelectionMode = true;
                }
                fromSingleClick = false;
                return true;
                }
            });
        }
    }

    /**
     * Removes the row from the live list and tells the RecyclerView that the single row at that
     * position is gone.
     */
    void removeAt(int position) {
        mainmenus.remove(position);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position, 1);
    }

    /**
     * Holder for the indeterminate progress row that is shown for null list entries.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
