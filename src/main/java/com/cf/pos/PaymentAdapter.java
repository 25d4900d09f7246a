/*
 * Shows a list of payments in a RecyclerView, where a null entry in the list is drawn as a
 * loading-spinner row. Scrolling near the end fires OnLoadMoreListener and then waits until
 * setLoaded clears isLoading, while filter rewrites the same list in place from a snapshot and
 * switches load-more off during a search. Rows are selected by long press, which records the
 * payment in two maps keyed by receive ID and enters a single-selection mode in which taps also
 * select. Clicks, selections and deselections are reported through OnListItemClickMessageListener
 * together with the current selection map.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType picks between these: a null list entry gets the loading layout, anything
     * else gets a payment row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * The caller's list, kept by reference: filter clears and refills it, and getItems returns it.
     */
    private List<Payment> payment;
    /**
     * A snapshot of the full list. filter() refreshes it from payment while no query is active
     * and rebuilds the shown list from it.
     */
    private List<Payment> filterPayment;
    /**
     * True while a non-empty query is active; filter retakes the snapshot only while this is
     * false.
     */
    private boolean filtered;

    private Activity activity;
    boolean singleSelectionMode,fromSingleClick;
    /**
     * Maps receive ID to adapter position (as text) for each selected row, and is the map passed
     * to the listener. mapSelectedGson holds the same keys mapped to the payment as Gson JSON, and
     * the click handlers add to and remove from both together.
     */
    Map<String, String> mapSelected = new HashMap<>();
    Map<String, String> mapSelectedGson = new HashMap<>();
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;
    /**
     * Load-more fires once the last visible position comes within this many rows of the end.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    OnListItemClickMessageListener mOnItemClickListener;
    ArrayList alHideItems = new ArrayList();


    public PaymentAdapter(RecyclerView recyclerView, List<Payment> payment, Activity activity) {
        singleSelectionMode = false;
        fromSingleClick = false;
        this.payment = payment;
        this.filterPayment = new ArrayList<>();
        // A null list shows the parent's empty_view and returns early, leaving activity null and
        // no scroll listener attached; getItemCount then reports 0 and filter does nothing.
        if (this.payment == null) {
            View parent = (View) recyclerView.getParent();
            View emptyView = parent.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        filterPayment.addAll(this.payment);
        this.activity = activity;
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
                        // For example, with 20 items and the last visible row at position 15, 20
                        // <= 15 + 5, so more are requested. isLoading is set even with no
                        // listener, so nothing fires again until setLoaded or
                        // allowLoadMore(false).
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
     * Writes straight into isLoading, so true suspends the scroll trigger and false re-enables it.
     */
    public  void allowLoadMore(boolean allow) {
        isLoading = allow;
    }

    public void filter(String charText) {
        if (payment == null) {
            return;
        }
        // The query and each field below are lower-cased with the default locale, making the match
        // a case-insensitive substring test.
        charText = charText.toLowerCase(Locale.getDefault());
        // Because the snapshot is retaken only while unfiltered, it stays the full list across
        // successive keystrokes; null loading entries are left out of it.
        if (!filtered) {
            filterPayment.clear();
            for (Payment item : payment) {
                if (item != null) {
                    filterPayment.add(item);
                }
            }
        }
        filtered = charText.length() != 0;
        // Cleared in place, so the caller's list object changes too.
        payment.clear();
        notifyDataSetChanged();
        // An empty query restores the whole snapshot and lets scrolling load more again; a
        // non-empty one blocks load-more while its results are shown.
        if (charText.length() == 0) {
            allowLoadMore(false);
            payment.addAll(filterPayment);
        } else {
            allowLoadMore(true);
            for (Payment file : filterPayment) {
                // For example, the query "INV" becomes "inv" and keeps a payment whose code is
                // "INV-0012" or whose company name contains "Invest".
                if (file.toString().toLowerCase(Locale.getDefault()).contains(charText) || file.getPaymentReceiveCode().toLowerCase(Locale.getDefault()).contains(charText) || file.getPaymentDate().toLowerCase(Locale.getDefault()).contains(charText) || file.getCustomerCode().toLowerCase(Locale.getDefault()).contains(charText) || file.getCompanyName().toLowerCase(Locale.getDefault()).contains(charText) || file.getCustomerName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    payment.add(file);
                }
            }
        }

    }
    @Override
    public int getItemCount() {
        return payment == null ? 0 : payment.size();
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are positions, so they shift whenever filter changes the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return payment.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<Payment> getItems() {
        return payment;
    }
    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void hideItems(ArrayList alHideItems) {
        this.alHideItems = alHideItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        boolean itemholder = holder instanceof ViewHolder;


        if (itemholder) {
            DateFormat formatter;
            // A new formatter on each bind; the dd-MM-yyyy pattern uses the device's default
            // locale and time zone.
            formatter = new SimpleDateFormat("dd-MM-yyyy");
            Payment pay = payment.get(position);
            ViewHolder staffHolder = (ViewHolder) holder;

            staffHolder.payid.setText(pay.getPaymentReceiveID());
            staffHolder.paycode.setText(pay.getPaymentReceiveCode());
            staffHolder.method.setText(pay.getMethod());
            staffHolder.ref.setText(pay.getReference());
            staffHolder.notes.setText(pay.getNotes());
            staffHolder.counter.setText(pay.getCounter());
            staffHolder.store.setText(pay.getStore());
            staffHolder.customer.setText(pay.getCustomerCode() + ", " + pay.getCustomerName());
            if(pay.getPaymentDate().length()>0)
            {
                // When useLocalDb is false the date string is parsed as epoch milliseconds, so
                // "86400000" shows as 02-01-1970 in UTC; otherwise Helper.formatDate formats it.
                // An empty date skips both paths.
                if(Helper.useLocalDb==false) {
                    staffHolder.paydate.setText(formatter.format(new Date(Long.valueOf(pay.getPaymentDate()))));
                }
                else {
                    staffHolder.paydate.setText(Helper.formatDate(pay.getPaymentDate()));
                }
            }
            staffHolder.recamt.setText(Helper.formatAmount(pay.getReceiveAmount()));

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        if (itemholder) {
            ViewHolder staffHolder = (ViewHolder) holder;
            // Selection is reset first because views are recycled between rows; it is set again
            // only if this row's receive ID is in mapSelected.
            staffHolder.itemView.setSelected(false);

            if (mapSelected.get(payment.get(position).getPaymentReceiveID()) != null) {
                staffHolder.itemView.setSelected(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.recycler_view_row_payment, parent, false);

            return new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
        // getItemViewType produces only the two view types above, so this branch is not reached
        // through it.
        return null;
    }

    public void setAdapterMessageListener(
            OnListItemClickMessageListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view
                    .findViewById(R.id.progressBar1);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView payid,paycode,paydate,method,notes,counter,store,ref,recamt,customer;

        public ViewHolder(View view) {
            super(view);
            payid = view.findViewById(R.id.payid);
            paycode = view.findViewById(R.id.paycode);
            paydate = view.findViewById(R.id.paydate);
            method = view.findViewById(R.id.method);
            notes = view.findViewById(R.id.notes);
            counter = view.findViewById(R.id.counter);
            store = view.findViewById(R.id.store);
            ref = view.findViewById(R.id.ref);
            recamt = view.findViewById(R.id.recamt);
            customer = view.findViewById(R.id.customer);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In single-selection mode a tap is sent through the long-click handler with
                    // fromSingleClick set, so it selects this row instead of acting as a click.
                    if (singleSelectionMode == true) {
                        fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }
                    // getAdapterPosition is -1 when the holder is no longer bound, for instance
                    // during a layout change.
                    int position = getAdapterPosition();
                    if (v.isSelected()) {
                        if (position == -1) {
                            return;
                        }
                        // A selected view whose ID is not in mapSelected is reported as a plain
                        // click.
                        if (mapSelected.size() <= 0 || !mapSelected.containsKey(payment.get(position).getPaymentReceiveID())) {
                            if (mOnItemClickListener == null) return;
                            mOnItemClickListener.onItemClicked("click", position, mapSelected);
                            return;
                        }
                        // Deselecting clears the view and both maps, then reports "deselected"
                        // with the updated map.
                        v.setSelected(false);
                        mapSelected.remove(payment.get(position).getPaymentReceiveID());
                        mapSelectedGson.remove(payment.get(position).getPaymentReceiveID());
                        if (mOnItemClickListener == null) return;
                        mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                        return;
                    }
                    if (mOnItemClickListener == null) return;
                    mOnItemClickListener.onItemClicked("click", position, mapSelected);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A real long press while in single-selection mode leaves the mode and returns
                    // false, so the press is not consumed and nothing is selected.
                    if ( (fromSingleClick == false) && (singleSelectionMode == true) ) {
                        singleSelectionMode = false;
                        return false;
                    }
                    int position = getAdapterPosition();
                    if (position == -1) {
                        return true;
                    }
                    v.setSelected(true);
                    // Stores the position as text alongside the Gson copy; selecting the same ID
                    // again overwrites both entries.
                    mapSelected.put(payment.get(position).getPaymentReceiveID(), position+"");
                    mapSelectedGson.put(payment.get(position).getPaymentReceiveID(),new Gson().toJson(payment.get(position)));
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                        // The mode is entered only when a listener is set.
                        singleSelectionMode = true;
                    }
                    // Cleared so the next real long press can be told apart from one forwarded by
                    // onClick.
                    fromSingleClick = false;
                    return true;
                }
            });
        }
    }

}
