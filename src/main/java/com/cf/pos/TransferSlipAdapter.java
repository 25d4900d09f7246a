/*
 * Shows transfer slips as RecyclerView rows and treats each null entry in the list as a loading
 * row with a spinner. The adapter shows the caller's own list, and filter() clears and refills
 * that list in place from a snapshot. A scroll listener calls onLoadMore once the end is near and
 * then blocks further calls until setLoaded() or allowLoadMore(false) clears isLoading. Long
 * clicks select rows by slip code into two maps and switch on a mode in which plain taps also
 * select. Each click is reported to the listener as "selected", "deselected" or "click".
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

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransferSlipAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list, used as is and mutated by filter(); null entries are the loading
     * placeholders.
     */
    private List<TransferSlip> transferslip;
    /**
     * Snapshot of the unfiltered list, refreshed when a search starts, that filter() rebuilds the
     * shown list from. The shown list is the caller's own list and is cleared and refilled in place.
     */
    private List<TransferSlip> filterTransferSlip;
    /**
     * True while a non-empty query is applied, so that later queries search the snapshot rather
     * than the already narrowed list.
     */
    private boolean filtered;

    OnListItemClickMessageListener mOnItemClickListener;
    private Activity activity;
    /**
     * Selected slips keyed by slip code, with the adapter position at the time of selection stored
     * as text; slips sharing a code share one entry.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * Same keys as mapSelected, each mapped to the slip serialized by Gson at selection time.
     */
    Map<String, String> mapSelectedGson = new HashMap<>();
    ArrayList alHideItems = new ArrayList();
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set after a long click that a listener received; while set, a tap is turned into a long
     * click so that taps keep adding to the selection.
     */
    boolean singleSelectionMode = false;
    boolean fromSingleClick = false;

    private boolean isLoading;
    /**
     * Load-more fires when the last visible position is within this many items of the end: with 20
     * items and last visible position 15, 20 <= 15 + 5 holds.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    /**
     * A null list shows the parent's empty_view and returns early, before the activity and the
     * scroll listener are set up.
     */
    public TransferSlipAdapter(RecyclerView recyclerView, List<TransferSlip> transferSlips, Activity activity) {
        transferslip = transferSlips;
        filterTransferSlip = new ArrayList<>();
        if (transferslip == null) {
            View emp = (View) recyclerView.getParent();
            emp.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        filterTransferSlip.addAll(transferslip);

        this.activity = activity;
        // The RecyclerView must already have a LinearLayoutManager, or this cast throws.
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
                        // isLoading is latched even when no listener is set, so the trigger fires
                        // once per pass until the caller clears it.
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            isLoading = true;
                        }
                    }
                });
    }

    /**
     * Writes isLoading directly: true blocks the scroll trigger and false lets it fire again.
     */
    public void allowLoadMore(boolean b) {
        isLoading = b;
    }


    /**
     * The query is lowercased with the default locale and must not be null. An empty query
     * restores the snapshot and re-arms load-more. Any other query blocks load-more and keeps the
     * slips whose text, code, date, from store or to store contains it. For example, "ST01"
     * becomes "st01" and matches a from store of "ST01-Main". The code, date and store getters
     * must not return null.
     */
    public void filter(String query) {
        query = query.toLowerCase(Locale.getDefault());
        if (!filtered) {
            filterTransferSlip.clear();
            // Null loading rows are left out of the snapshot, so they vanish after filtering and
            // the getter calls below never see a null slip.
            for (TransferSlip t : transferslip) if (t != null) filterTransferSlip.add(t);
        }
        // An empty query resets the flag, so the next search takes a fresh snapshot.
        filtered = query.length() > 0;
        transferslip.clear();
        notifyDataSetChanged();
        if (query.length() == 0) {
            allowLoadMore(false);
            transferslip.addAll(filterTransferSlip);
        } else {
            allowLoadMore(true);
            for (TransferSlip sw : filterTransferSlip) {
                if (sw.toString().toLowerCase(Locale.getDefault()).contains(query)
                        || sw.getTransferSlipCode().toLowerCase(Locale.getDefault()).contains(query)
                        || sw.getTransferSlipDate().toLowerCase(Locale.getDefault()).contains(query)
                        || sw.getFromStore().toLowerCase(Locale.getDefault()).contains(query)
                        || sw.getToStore().toLowerCase(Locale.getDefault()).contains(query)) {
                    transferslip.add(sw);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return (transferslip == null) ? 0 : transferslip.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they shift whenever filter() changes the list.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return transferslip.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Returns the live list, which filter() may change later.
     */
    public List<TransferSlip> getItems() {
        return transferslip;
    }

    /**
     * True while a load-more request is pending or has been blocked by allowLoadMore(true).
     */
    public boolean getLoadedSatatus() {
        return isLoading;
    }


    public void hideItems(ArrayList alhide) {
        alHideItems = alhide;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        if (vh instanceof ViewHolder) {
            // Dates stored as text are epoch milliseconds, so Long.valueOf throws on anything
            // non-numeric unless Helper.useLocalDb is set.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            TransferSlip item = transferslip.get(i);
            ViewHolder vw = (ViewHolder) vh;
            vw.trid.setText(item.getTransferSlipID());
            vw.trcode.setText(item.getTransferSlipCode());
            // The quantity is shown through Helper.formatAmount.
            vw.totalqty.setText(Helper.formatAmount(item.getItemQty()));
            if (item.getTransferSlipDate().length() > 0) {
                // The date is either epoch milliseconds or text that the helper formats
                if (!Helper.useLocalDb)
                    vw.trdate.setText(df.format(new Date(Long.valueOf(item.getTransferSlipDate()))));
                else {
                    String trDate = Helper.formatDate(item.getTransferSlipDate());
                    vw.trdate.setText(trDate);
                }
            } else {
                vw.trdate.setText("");
            }
            vw.fromstore.setText(item.getFromStore());
            vw.tostore.setText(item.getToStore());
            // With the from/to block hidden, the date gets a prefix that shows the direction from
            // Helper.storeCode's point of view. A slip whose from and to stores both match gets
            // both prefixes: "Received on Sent on <date>".
            if (!Helper.showFromTo) {
                vw.fromto.setVisibility(View.GONE);
                if (Helper.storeCode.equals(item.getFromStore()))
                    vw.trdate.setText("Sent on " + vw.trdate.getText().toString());
                if (Helper.storeCode.equals(item.getToStore()))
                    vw.trdate.setText("Received on " + vw.trdate.getText().toString());
            }
        } else if (vh instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) vh;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        // Recycled holders keep the selected state of their earlier row, so each bind resets it
        // and then looks it up by slip code. Because the lookup is by code, a selection still
        // shows after filtering.
        if (vh instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) vh;
            holder.itemView.setSelected(false);
            if (mapSelected.get(transferslip.get(i).getTransferSlipCode()) != null) {
                holder.itemView.setSelected(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type comes from getItemViewType; any other value yields null.
        if (i == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_transferslip, viewGroup, false);
            return new ViewHolder(v);
        } else if (i == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, viewGroup, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener mClickListener) {
        this.mOnItemClickListener = mClickListener;
    }

    /**
     * The caller calls this after appending a page so that scrolling can request the next one.
     */
    public void setLoaded() {
        this.isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemcode;
        public TextView itemname;
        public TextView itemqty;
        public TextView totalqty;
        public TextView trid;
        public TextView trcode;
        public TextView trdate;
        public TextView remarks;
        public TextView fromstore;
        public TextView tostore;
        public LinearLayout fromto;


        public ViewHolder(View view) {
            super(view);
            trid = (TextView) view.findViewById(R.id.trid);
            trcode = (TextView) view.findViewById(R.id.trcode);
            trdate = (TextView) view.findViewById(R.id.trdate);
            remarks = (TextView) view.findViewById(R.id.remarks);
            fromstore = (TextView) view.findViewById(R.id.fromstore);
            tostore = (TextView) view.findViewById(R.id.tostore);
            totalqty = (TextView) view.findViewById(R.id.totalqty);
            fromto = (LinearLayout) view.findViewById(R.id.fromto);
            // In single-selection mode a tap goes through the long-click handler with
            // fromSingleClick set, so it selects instead of ending the mode. Otherwise a tap on a
            // selected row deselects it and removes it from both maps, and any other tap reports
            // "click".
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (singleSelectionMode) {
                        fromSingleClick = true;
                        view.performLongClick();
                    } else {
                        // NO_POSITION means the holder's item was removed or a layout pass is
                        // pending, so there is no slip to act on.
                        final int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (view.isSelected() && mapSelected.size() > 0) {
                            if (mapSelected.containsKey(transferslip.get(position).getTransferSlipCode())) {
                                view.setSelected(false);
                                mapSelected.remove(transferslip.get(position).getTransferSlipCode());
                                mapSelectedGson.remove(transferslip.get(position).getTransferSlipCode());
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                                }
                                return;
                            }
                        }
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("click", position, mapSelected);
                        }
                    }
                }
            });
            // A real long press in single-selection mode only ends the mode and returns false,
            // leaving the event unconsumed. In every other case the row is selected, its code and
            // JSON are recorded, and "selected" is reported. The mode switches on only when a
            // listener exists.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!fromSingleClick) {
                        if (singleSelectionMode) {
                            singleSelectionMode = false;
                            return false;
                        }
                    }
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    view.setSelected(true);
                    // The position is stored as text, because the map holds only strings.
                    mapSelected.put(transferslip.get(position).getTransferSlipCode(), position + "");
                    mapSelectedGson.put(transferslip.get(position).getTransferSlipCode(), new Gson().toJson(transferslip.get(position)));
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

    /**
     * Holds the progress bar of a loading row; onBindViewHolder sets it to indeterminate.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
