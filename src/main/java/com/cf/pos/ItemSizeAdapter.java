/*
 * Backs a RecyclerView list of ItemSize rows with endless scrolling, text filtering and row
 * selection. A scroll listener set up in the constructor calls onLoadMore when the last visible
 * position is within visibleThreshold of the item count and isLoading is false, then sets
 * isLoading; the caller clears it with setLoaded. filter rebuilds itemsizes from the snapshot and
 * uses allowLoadMore to block loading while a query is active. ViewHolder click handlers add and
 * remove entries in mapSelected, keyed by ItemSizeID, and report "click", "selected" or
 * "deselected" to the message listener. onBindViewHolder restores each row's selected state from
 * that map.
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
 * itemsizes is the caller's list itself, not a copy, and getItems returns it. It is what the view
 * shows. filterItemsize is a snapshot taken when a search starts that filtering searches. A null
 * entry in itemsizes is drawn as the loading row.
 */
public class ItemSizeAdapter extends RecyclerView.Adapter{
    private List<ItemSize> itemsizes, filterItemsize;
    private boolean filtered;
    /**
     * These are the values getItemViewType returns; onCreateViewHolder picks the row layout by
     * them.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;
    /**
     * Example: with 30 items and last visible position 25, 30 <= 25 + 5, so a load fires. At
     * position 24 it does not.
     */
    private  int visibleThreshold=5;
    private int lastVisibleItem, totalItemCount;
    private Activity activity;
    /**
     * Maps ItemSizeID to the row position, as text, at the moment of the long click. The stored
     * positions are not updated when filter changes the list.
     */
    Map<String, String> mapSelected = new HashMap<String, String>();
    OnListItemClickMessageListener mOnItemClickListener;
    ArrayList alHideItems = new ArrayList();
    /**
     * singleSelectionMode makes a plain click act as a long click. fromSingleClick tells
     * onLongClick that the long click came from such a click.
     */
    boolean singleSelectionMode=false,fromSingleClick=false;


    public ItemSizeAdapter(RecyclerView recyclerView, List<ItemSize> items, Activity activity) {
        itemsizes = items;
        filterItemsize = new ArrayList<>();
        // With a null list the parent's empty_view is shown and the constructor returns early. No
        // scroll listener is added and activity stays unset, but getItemCount returns 0, so no
        // rows are ever created.
        if (items == null) {
           View _empty_view = ((View)recyclerView.getParent()).findViewById(R.id.empty_view);
            _empty_view.setVisibility(View.VISIBLE);
            return;
        }
        filterItemsize.addAll(itemsizes);
        this.activity = activity;

        final LinearLayoutManager linearLayoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount=linearLayoutManager.getItemCount();
                lastVisibleItem=linearLayoutManager.findLastVisibleItemPosition();
                // isLoading becomes true even with no listener set, so loading stays blocked until
                // setLoaded or allowLoadMore(false).
                if(!isLoading && totalItemCount<=(lastVisibleItem+visibleThreshold))
                {
                    if(onLoadMoreListener!=null)
                    {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading=true;
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_itemsize, parent, false);

            vh = new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);

            vh = new LoadingViewHolder(v);
        }
        // getItemViewType returns only these two types, so one of the branches always runs.
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ItemSize itemsize = itemsizes.get(position);

            ViewHolder userViewHolder = (ViewHolder) holder;
            userViewHolder.itemsizeid.setText(itemsize.getItemSizeID());
            userViewHolder.itemsizeqty.setText(Helper.formatAmount(itemsize.getItemUnitQty()));
            userViewHolder.code.setText(itemsize.getItemSizeCode());

            userViewHolder.desc.setText(itemsize.getDescription());
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        // The selected flag is cleared first because a recycled holder keeps the state of the row
        // it showed before.
        if (holder instanceof ViewHolder) {
            final ViewHolder userViewHolder = (ViewHolder) holder;
            userViewHolder.itemView.setSelected(false);
            String isAvail = mapSelected.get(itemsizes.get(position).getItemSizeID());
            if (isAvail != null) {
                userViewHolder.itemView.setSelected(true);
            }
        }
    }

    public void filter(String charText) {
        if (itemsizes == null) return;
        charText = charText.toLowerCase(Locale.getDefault());
        // The snapshot is taken only when no query is active. Each new character therefore filters
        // the full list, not the previous result. Null loading rows are left out of the snapshot.
        if (!filtered) {
            filterItemsize.clear();
            for (ItemSize x : itemsizes) if (x != null) filterItemsize.add(x);
        }
        filtered = charText.length() != 0;

        // itemsizes is the caller's list, so clearing it here also empties the list the caller
        // holds.
        itemsizes.clear();
        notifyDataSetChanged();

        // An empty query restores the snapshot, and allowLoadMore(false) lets scrolling load
        // again. A non-empty query sets isLoading, so no load fires during filtering.
        if (charText.length() == 0) {
            allowLoadMore(false);
            itemsizes.addAll(filterItemsize);
        } else {
            allowLoadMore(true);

            for (ItemSize pc : filterItemsize) {
                // Matching is case-insensitive on toString, the code or the description. For
                // example, "sm" matches code "SM" or description "Small".
                if (pc.toString().toLowerCase(Locale.getDefault()).contains(charText) ||
                        pc.getItemSizeCode().toLowerCase(Locale.getDefault()).contains(charText) ||
                        pc.getDescription().toLowerCase(Locale.getDefault()).contains(charText)) {
                    itemsizes.add(pc);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemsizes == null ? 0 : itemsizes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemsizes.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setLoaded()
    {
        isLoading=false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
    {
        this.onLoadMoreListener=onLoadMoreListener;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener listner) {
        this.mOnItemClickListener = listner;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    public List<ItemSize> getItems() {
        return itemsizes;

    }

    /**
     * Returns true while a load is pending or a filter blocks loading.
     */
    public boolean getLoadedSatatus(){
        return isLoading;
    }

    public void allowLoadMore(boolean b) {
        isLoading = b;
    }

    public void hideItems(ArrayList alItems) {
        alHideItems = alItems;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemsizeid,itemsizeqty, code,desc;


        public ViewHolder(final View itemView) {
            super(itemView);

            itemsizeid = (TextView) itemView.findViewById(R.id.itemsizeid);
            itemsizeqty = (TextView) itemView.findViewById(R.id.unitqty);
            code = (TextView) itemView.findViewById(R.id.code);
            desc = (TextView) itemView.findViewById(R.id.desc);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In single selection mode the click is passed on as a long click, so it
                    // selects the row.
                    if (singleSelectionMode){
                        fromSingleClick = true;
                        itemView.performLongClick();
                        return;
                    }
                    int position = ViewHolder.this.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // A click on a selected row deselects it. Any other click is reported as
                    // "click" and leaves the selection unchanged.
                    if ((v.isSelected()) && (mapSelected.size() > 0) && (mapSelected.containsKey(itemsizes.get(position).getItemSizeID()))) {
                        v.setSelected(false);
                        mapSelected.remove(itemsizes.get(position).getItemSizeID());

                        if (mOnItemClickListener != null)
                            mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                    } else {
                        if (mOnItemClickListener != null)
                            mOnItemClickListener.onItemClicked("click", position, mapSelected);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A real long press in single selection mode leaves that mode and returns
                    // false, selecting nothing.
                    if (!fromSingleClick && singleSelectionMode){
                        singleSelectionMode = false;
                        return false;
                    }
                    int position = ViewHolder.this.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        fromSingleClick = false;
                        return false;
                    }
                    // Mark as selected
                    v.setSelected(true);
                    mapSelected.put(itemsizes.get(position).getItemSizeID(), "" + position);

                    // singleSelectionMode turns on only when a listener is set.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                        singleSelectionMode = true;
                    }
                    fromSingleClick = false;
                    return true;
                }
            });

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
