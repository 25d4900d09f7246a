package com.cf.pos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows come from the counters list. A null entry is drawn as a loading row instead of a counter.
 * Selected counters are tracked in mapSelected, keyed by counter ID.
 */
public class CounterAdapter extends RecyclerView.Adapter {

    boolean singleSelectionMode;
    boolean fromSingleClick;
    OnListItemClickMessageListener mOnItemClickListener;
    private Activity activity;
    private List<Counter> counters;

    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    private int visibleThreshold = 5;
    /**
     * Maps counter ID to the position (as a string) at which the counter was selected.
     */
    Map<String, String> mapSelected;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;

    public CounterAdapter(RecyclerView recyclerView, List<Counter> counters, Activity activity) {
        mapSelected = new HashMap<>();
        singleSelectionMode = false;
        fromSingleClick = false;
        this.counters = counters;
        // With no list, the empty view is shown and construction stops.
        if (counters == null) {
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        this.activity = activity;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                // Fires when the last visible row is within visibleThreshold of the end; isLoading
                // stays true until setLoaded or allowLoadMore(false).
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
     * Sets the flag directly: true suppresses the scroll trigger and false re-arms it.
     */
    public void allowLoadMore(boolean loadMore){
        isLoading = loadMore;
    }

    @Override
    public int getItemCount() {
        return counters == null ? 0 : counters.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return counters.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public boolean getLoadedSatatus() {
        return isLoading;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof ViewHolder) {
            Counter counter = counters.get(position);
            ((ViewHolder) holder).counterid.setText(counter.getCounterID());
            ((ViewHolder) holder).countername.setText(counter.toString());
            ((ViewHolder) holder).code.setText(counter.getCounterCode());
            ((ViewHolder) holder).storename.setText(counter.getStoreName());
            ((ViewHolder) holder).openingbalance.setText(Helper.formatAmount(counter.getOpeningBalance()));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        if (holder instanceof ViewHolder) {
            // Views are recycled, so the selected state is reset first and then restored from
            // mapSelected.
            ViewHolder rowHolder = (ViewHolder) holder;
            rowHolder.itemView.setSelected(false);
            if (mapSelected.get(counters.get(position).getCounterID()) != null)
                rowHolder.itemView.setSelected(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_counter, parent, false);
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

    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public  TextView counterid, countername, code, storename, openingbalance;

        public ViewHolder(View view) {
            super(view);
            counterid = view.findViewById(R.id.counterid);
            countername = view.findViewById(R.id.countername);
            code = view.findViewById(R.id.code);
            storename = view.findViewById(R.id.storename);
            openingbalance = view.findViewById(R.id.openingbalance);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CounterAdapter item = getCounterAdapter();
                    // In single-selection mode a tap is turned into a long click that selects the
                    // row.
                    if (item.singleSelectionMode) {
                        item.fromSingleClick = true;
                        view.performLongClick();
                    }else{
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        // Deselects a row that is highlighted and recorded in mapSelected. Every
                        // other tap is reported as a plain click.
                        if (view.isSelected() && mapSelected.size() > 0 && mapSelected.containsKey(counters.get(position).getCounterID())) {
                            view.setSelected(false);
                            mapSelected.remove(counters.get(position).getCounterID());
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
                    final CounterAdapter item = getCounterAdapter();
                    // A real long press while in single-selection mode leaves that mode.
                    if (!item.fromSingleClick && item.singleSelectionMode) {
                        item.singleSelectionMode = false;
                        return false;
                    }else{
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            item.fromSingleClick = false;
                            return true;
                        }

                        v.setSelected(true);
                        mapSelected.put(counters.get(position).getCounterID(), position + "");
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("selected",
                                    position, mapSelected);

                            item.singleSelectionMode = true;

                        }
                        item.fromSingleClick = false;
                        return true;
                    }
                }
            });
        }

        final CounterAdapter getCounterAdapter()
        {
            return CounterAdapter.this;
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }
}
