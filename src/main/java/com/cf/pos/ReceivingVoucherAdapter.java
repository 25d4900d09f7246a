/*
 * Feeds a RecyclerView of receiving vouchers with two kinds of row: full voucher rows, and a
 * progress row for null entries. On top of that it adds paging, search and multi-row selection. A
 * scroll listener set up in the constructor fires the load-more callback near the end of the list,
 * then blocks itself through isLoading until setLoaded is called; filter uses the same flag to
 * keep paging off while results are narrowed. The row holder's click and long-click handlers move
 * rows in and out of mapSelected and report each change to the message listener, and binding
 * restores the selected state from that map.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows come from receivingvoucher; a null entry marks a loading row. filterReceivingVoucher is a
 * copy taken when a search starts and is the source every filter call rebuilds from.
 */
public class ReceivingVoucherAdapter extends RecyclerView.Adapter {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder;
     * onCreateViewHolder returns null for any other value, but getItemViewType yields only these
     * two.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private Activity activity;
    private OnLoadMoreListener onLoadMoreListener;
    private int lastVisibleItem, totalItemCount;
    /**
     * True while a page request is pending, and also while a search filter is active; while it is
     * true the scroll listener never calls onLoadMore.
     */
    private boolean isLoading;
    /**
     * How many rows before the end still trigger loading: with 20 rows, last visible position 15
     * fires (20 <= 15 + 5) but position 14 does not (20 > 19).
     */
    private int visibleThreshold = 5;
    OnListItemClickMessageListener mOnItemClickListener;
    /**
     * Maps each selected voucher's ReceivingVoucherID to the adapter position it had when
     * selected, stored as a string. Keying by ID lets binding find selections again after filter
     * changes the rows, but the stored position is not updated.
     */
    Map<String, String> mapSelected = new HashMap<String, String>();
    ArrayList alHideItems = new ArrayList();
    /**
     * Selection mode: once a long click selects a row while a listener is attached, plain taps are
     * turned into long clicks so they add rows too.
     */
    boolean singleSelectionMode=false;
    /**
     * Set by the click handler just before performLongClick so the long-click handler can tell a
     * redirected tap from a real long press; the long-click handler clears it again.
     */
    boolean fromSingleClick=false;
    private List<ReceivingVoucher> receivingvoucher;
    private List<ReceivingVoucher> filterReceivingVoucher;
    private boolean filtered;
    public ReceivingVoucherAdapter(RecyclerView recyclerView, List<ReceivingVoucher> receivingvoucher, Activity activity) {
        this.receivingvoucher = receivingvoucher;
        this.filterReceivingVoucher = new ArrayList<ReceivingVoucher>();
        // With no source list the constructor stops here: the empty view is shown, activity stays
        // unset, no scroll listener is added, and getItemCount reports zero.
        if(receivingvoucher==null){
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        this.filterReceivingVoucher.addAll(this.receivingvoucher);
        this.activity=activity;
        // Assumes the RecyclerView already has a LinearLayoutManager, since the cast fails
        // otherwise; the listener reads the item count and last visible position from it.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // The flag is set even when no listener is registered, so paging stays blocked
                    // until setLoaded or allowLoadMore(false) clears it.
                    isLoading = true;
                }
            }
        });


    }

    /**
     * Writes the flag directly: true blocks the scroll trigger and false allows it again, which is
     * how filter switches paging off and on.
     */
    public void  allowLoadMore(boolean enable){
        isLoading = enable;
    }
    @Override
    public int getItemViewType(int position) {
        return receivingvoucher.get(position) == null ? VIEW_TYPE_LOADING  : VIEW_TYPE_ITEM;
    }

    /**
     * Rebuilds the shown list in place from the copy taken when the search started. An empty key
     * restores every row and re-enables load-more; any other key keeps load-more blocked while
     * filtered.
     */
    public void filter(String filterKey) {
        filterKey = filterKey.toLowerCase(Locale.getDefault());
        // While a search is active, each new key is matched against the same snapshot. Shortening
        // the key from "abc" back to "ab" therefore brings back rows that "abc" had removed; the
        // snapshot leaves out null loading rows.
        if (!filtered) {
            filterReceivingVoucher.clear();
            for (ReceivingVoucher x : receivingvoucher) if (x != null) filterReceivingVoucher.add(x);
        }
        // An empty key clears the flag, so the next search takes a fresh snapshot that includes
        // any pages loaded since.
        filtered = filterKey.length() != 0;
        receivingvoucher.clear();
        notifyDataSetChanged();
        if (filterKey.length() == 0) {
            this.allowLoadMore(false);
            receivingvoucher.addAll(filterReceivingVoucher);
        } else {
            this.allowLoadMore(true);
            for (ReceivingVoucher rvl : filterReceivingVoucher) {
                // A row matches if the lower-cased key is a substring of any of six texts, so key
                // "ABC" finds a vendor named "Abc Traders". The date is compared in its stored
                // form, which in remote mode is the millisecond number that binding parses, not
                // the dd-MM-yyyy text shown. Each getter here must return non-null because
                // toLowerCase is called on it.
                if (rvl.toString().toLowerCase(Locale.getDefault()).contains(filterKey)
                        ||rvl.getReceivingVoucherCode().toLowerCase(Locale.getDefault()).contains(filterKey)
                        ||rvl.getReceivingVoucherDate().toLowerCase(Locale.getDefault()).contains(filterKey)
                        ||rvl.getVendorCode().toLowerCase(Locale.getDefault()).contains(filterKey)
                        ||rvl.getCompanyName().toLowerCase(Locale.getDefault()).contains(filterKey)
                        ||rvl.getVendorName().toLowerCase(Locale.getDefault()).contains(filterKey)){
                    receivingvoucher.add(rvl);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(activity)
                    .inflate(R.layout.recycler_view_row_receivingvoucher, parent, false);
            return new ReceivingVoucherAdapter.ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_loading, parent, false);
            return new ReceivingVoucherAdapter.LoadingViewHolder(view);
        }
        return null;

    }
    /**
     * Holds the thirteen text views of a voucher row and wires its click handlers. Both handlers
     * read the row's current position through getAdapterPosition and look the voucher up in the
     * live list.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView rvid,rvcode,rvdate,pocode,podate,vcode,vname,vcompany,stotal,disc,freight,miscexp,total;
        public ViewHolder(View view) {
            super(view);
            rvid = (TextView) view.findViewById(R.id.rvid);
            rvcode = (TextView) view.findViewById(R.id.rvcode);
            rvdate = (TextView) view.findViewById(R.id.rvdate);
            pocode = (TextView) view.findViewById(R.id.pocode);
            podate = (TextView) view.findViewById(R.id.podate);
            vcode = (TextView) view.findViewById(R.id.vcode);
            vname = (TextView) view.findViewById(R.id.vname);
            vcompany = (TextView) view.findViewById(R.id.vcompany);
            stotal = (TextView) view.findViewById(R.id.stotal);
            disc = (TextView) view.findViewById(R.id.disc);
            freight = (TextView) view.findViewById(R.id.freight);
            miscexp = (TextView) view.findViewById(R.id.miscexp);
            total = (TextView) view.findViewById(R.id.total);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap is redirected to the long-click handler, flagged as
                    // coming from a tap, so it selects the row (again, if already selected)
                    // instead of reporting a click.
                    if (singleSelectionMode){
                        fromSingleClick=true;
                        view.performLongClick();
                        return;
                    }
                    // Outside selection mode, tapping a row that is selected and present in
                    // mapSelected deselects it and reports "deselected". Any other tap is reported
                    // as "click" with its position, including a position of -1 when the row has no
                    // adapter position.
                    int pos = getAdapterPosition();
                    if (pos != -1 && view.isSelected() && mapSelected.size() > 0){
                        if (mapSelected.containsKey(receivingvoucher.get(pos).getReceivingVoucherID())) {
                            view.setSelected(false);
                            mapSelected.remove(receivingvoucher.get(pos).getReceivingVoucherID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected", pos,mapSelected);
                            }
                            return;
                        }
                    }
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("click", pos,mapSelected);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A real long press in selection mode leaves selection mode and returns false,
                    // so the press is not consumed and nothing is selected.
                    if (!fromSingleClick && singleSelectionMode ==true){
                        singleSelectionMode=false;
                        return false;
                    }
                    int pos = getAdapterPosition();
                    // A row with no adapter position is ignored, but the event is still consumed.
                    if (pos==-1)
                        return true;
                    v.setSelected(true);
                    mapSelected.put(receivingvoucher.get(pos).getReceivingVoucherID(), pos + "");
                    // Selection mode starts only when a listener is attached; without one, long
                    // presses still select rows, but taps keep behaving as plain clicks.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected",pos,mapSelected);
                        singleSelectionMode=true;
                    }
                    fromSingleClick=false;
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
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // A new formatter using the default locale is built on each bind; it renders millisecond
        // values as day-month-year.
        DateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
        if (holder instanceof ReceivingVoucherAdapter.ViewHolder) {
            ReceivingVoucher catl = receivingvoucher.get(position);
            ReceivingVoucherAdapter.ViewHolder userViewHolder = (ReceivingVoucherAdapter.ViewHolder) holder;
            userViewHolder.rvid.setText(catl.getReceivingVoucherID());
            userViewHolder.rvcode.setText(catl.getReceivingVoucherCode());
            // Empty dates are left unset. In remote mode the string is read as epoch milliseconds
            // and throws NumberFormatException if it is not numeric; with the local database it
            // goes through Helper.formatDate instead.
            if (catl.getReceivingVoucherDate().length()>0){
                if (!Helper.useLocalDb) {
                    userViewHolder.rvdate.setText(dateFormat2.format(new Date(Long.valueOf(catl.getReceivingVoucherDate()))));
                } else {
                    userViewHolder.rvdate.setText(Helper.formatDate(catl.getReceivingVoucherDate()));
                }
            }
            userViewHolder.pocode.setText(catl.getPurchaseOrderCode());
            if (catl.getPurchaseOrderDate().length()>0){
                if (!Helper.useLocalDb) {
                    userViewHolder.podate.setText(dateFormat2.format(new Date(Long.valueOf(catl.getPurchaseOrderDate()))));
                } else {
                    userViewHolder.podate.setText(Helper.formatDate(catl.getPurchaseOrderDate()));
                }
            }
            userViewHolder.vcode.setText(catl.getVendorCode());
            userViewHolder.vname.setText(catl.getVendorName());
            userViewHolder.vcompany.setText(catl.getCompanyName());
            userViewHolder.stotal.setText(Helper.formatAmount(catl.getSubTotal()));
            userViewHolder.disc.setText(Helper.formatAmount(catl.getDiscountPercentage()));
            userViewHolder.freight.setText(Helper.formatAmount(catl.getFreight()));
            userViewHolder.miscexp.setText(Helper.formatAmount(catl.getMiscExpenses()));
            userViewHolder.total.setText(Helper.formatAmount(catl.getTotalTk()));

        } else if (holder instanceof ReceivingVoucherAdapter.LoadingViewHolder) {
            ReceivingVoucherAdapter.LoadingViewHolder loadingViewHolder = (ReceivingVoucherAdapter.LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        if (holder instanceof ViewHolder){
            ViewHolder itemHolder = (ViewHolder) holder;
            // Recycled views keep their old selected state, so it is cleared first and set again
            // only when the row's voucher ID is in mapSelected.
            itemHolder.itemView.setSelected(false);
            String ss = (String) mapSelected.get(receivingvoucher.get(position).getReceivingVoucherID());
            if (ss!=null) {
                itemHolder.itemView.setSelected(true);
            }

        }
    }



    @Override
    public long getItemId(int position) {
        // Positions serve as item IDs, so an ID names a slot in the current list rather than a
        // voucher.
        return position;
    }

    @Override
    public int getItemCount() {
        // Zero when the constructor was given a null list.
        return receivingvoucher == null ? 0 : receivingvoucher.size();
    }

    /**
     * Clears the pending flag so the next scroll near the end can fire onLoadMore again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setAdapterMessageListener(final OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }

    public void hideItems(ArrayList ids){
        alHideItems=ids;
    }

    /**
     * Returns the list field itself rather than a copy; changes made through it appear only after
     * the caller notifies the adapter, and a filter call replaces its contents.
     */
    public List<ReceivingVoucher> getItems()
    {
        return receivingvoucher;
    }

    /**
     * Reports isLoading, which is also true while a search is active.
     */
    public boolean getLoadedSatatus(){
        return isLoading;
    }
}
