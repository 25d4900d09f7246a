/*
 * Shows a list of purchase orders in a RecyclerView, drawing each order as a row of text fields
 * and each null entry as a progress row. A scroll listener on the given RecyclerView calls an
 * OnLoadMoreListener when the end of the list is near. The isLoading flag then stops further calls
 * until setLoaded or allowLoadMore(false) clears it. filter works in place on the list passed to
 * the constructor: it narrows that list from a snapshot of non-null orders and restores it when
 * the query is empty. Taps and long presses keep a map of selected order IDs and report "click",
 * "selected" or "deselected" to the message listener.
 */
package com.cf.pos;

import android.annotation.SuppressLint;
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

public class PurchaseOrderAdapter  extends RecyclerView.Adapter{
    /**
     * Receives "click", "selected" and "deselected" events together with the row position and the
     * current selection map.
     */
    OnListItemClickMessageListener mOnItemClickListener;
    /**
     * Selected rows keyed by purchase order ID, with the row position stored as a string;
     * onBindViewHolder reads it to restore the highlight after a view is recycled.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * The caller's own list, kept by reference, so changes made by filter and by load-more show up
     * through getItems and in the caller's list.
     */
    private List<PurchaseOrder> purchaseorder;
    /**
     * Holds the full set of non-null orders while a search is active.
     */
    private List<PurchaseOrder> filterPurchaseOrder;
    /**
     * True while the last filter query was non-empty; it decides whether the next filter call
     * takes a new snapshot.
     */
    private boolean filtered;
    ArrayList alHideItems = new ArrayList();
    private Activity activity;
    /**
     * Set once a long press selects a row while a listener is attached; while it is true, a tap is
     * turned into a long press so that it adds to the selection.
     */
    boolean singleSelectionMode = false;
    /**
     * Marks a long click that came from a tap, so onLongClick does not treat it as a request to
     * leave selection mode.
     */
    boolean fromSingleClick = false;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;

    private boolean isLoading;
    /**
     * Number of rows from the end at which load-more fires.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public PurchaseOrderAdapter(RecyclerView recyclerView, List<PurchaseOrder> purchaseorder, Activity activity) {

        this.purchaseorder = purchaseorder;
        this.filterPurchaseOrder = new ArrayList<PurchaseOrder>();

        // With no list, the empty-state view in the RecyclerView's parent is shown and no scroll
        // listener is attached; getItemCount then reports zero.
        if (purchaseorder == null)
        {
            View emptyView = (View) (recyclerView.getParent());
            View emptyTextView = (View) emptyView.findViewById(R.id.empty_view);
            emptyTextView.setVisibility(View.VISIBLE);
            return;
        }
        // Snapshot of the list; filter() takes it afresh when a search starts and rebuilds
        // purchaseorder from it.
        this.filterPurchaseOrder.addAll(this.purchaseorder);
        this.activity = activity;

        // Assumes the RecyclerView uses a LinearLayoutManager; any other layout manager makes this
        // cast throw ClassCastException.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                // Fires when the last visible row is within visibleThreshold of the end: with 20
                // rows and row 15 visible, 20 <= 15 + 5 holds. Setting isLoading straight after
                // means it fires once until setLoaded or allowLoadMore(false) clears the flag.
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
     * Sets isLoading directly: true blocks the scroll trigger, and false lets it fire again.
     */
    public void allowLoadMore(boolean status)
    {
        this.isLoading = status;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for more data being loaded and gets the progress row layout.
        return purchaseorder.get(position) == null ? VIEW_TYPE_LOADING
                : VIEW_TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_purchaseorder, parent, false);
            return new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(
                    R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof ViewHolder) {

            // Used when dates arrive as epoch milliseconds; it prints them as day-month-year in
            // the default time zone.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

            PurchaseOrder u = purchaseorder.get(position);
            ViewHolder userViewHolder = (ViewHolder) viewHolder;
            userViewHolder.poid.setText(u.getPurchaseOrderID());
            userViewHolder.pocode.setText(u.getPurchaseOrderCode());
            // An empty date string skips setText for this field. When Helper.useLocalDb is false
            // the value must be epoch milliseconds as text, or Long.valueOf throws
            // NumberFormatException.
            if(u.getPurchaseOrderDate().length() > 0) {
                if(Helper.useLocalDb == false)
                    userViewHolder.podate.setText(dateFormat.format(new Date(Long.valueOf(u.getPurchaseOrderDate()))));
                else
                    userViewHolder.podate.setText(Helper.formatDate(u.getPurchaseOrderDate()));
            }
            // The status text comes from Helper.toBool on the stored value: "Active" when true,
            // otherwise "Inactive".
            userViewHolder.ostatus.setText(Helper.toBool(u.getOrderStatus()) ? "Active" : "Inactive");
            userViewHolder.vcode.setText(u.getVendorCode());
            userViewHolder.vname.setText(u.getVendorName());
            userViewHolder.vcompany.setText(u.getCompanyName());

            // The shipment, cancel and close dates use the same empty check and the same parsing,
            // chosen by Helper.useLocalDb, as the order date.
            if(u.getShipmentDate().length() > 0) {
                if(Helper.useLocalDb == false){
                    userViewHolder.sdate.setText(dateFormat.format(new Date(Long.valueOf(u.getShipmentDate()))));
                }
                else
                    userViewHolder.sdate.setText(Helper.formatDate(u.getShipmentDate()));
            }

            if(u.getCancelDate().length() > 0) {
                if(Helper.useLocalDb == false)
                    userViewHolder.cdate.setText(dateFormat.format(new Date(Long.valueOf(u.getCancelDate()))));
                else
                    userViewHolder.cdate.setText(Helper.formatDate(u.getCancelDate()));
            }

            if(u.getOrderCloseDate().length() > 0) {
                if(Helper.useLocalDb == false)
                    userViewHolder.ocdate.setText(dateFormat.format(new Date(Long.valueOf(u.getOrderCloseDate()))));
                else
                    userViewHolder.ocdate.setText(Helper.formatDate(u.getOrderCloseDate()));
            }

            userViewHolder.stotal.setText(Helper.formatAmount(u.getSubTotal()));
            userViewHolder.disc.setText(Helper.formatAmount(u.getDiscountPercentage()));
            userViewHolder.miscexp.setText(Helper.formatAmount(u.getMiscExpenses()));
            userViewHolder.total.setText(Helper.formatAmount(u.getTotalTk()));

        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        // Rows are recycled, so the selected state is cleared first and then set only if this
        // order's ID is in mapSelected.
        if (viewHolder instanceof ViewHolder) {
            ViewHolder rowHolder = (ViewHolder) viewHolder;
            rowHolder.itemView.setSelected(false);
            String idSelected = mapSelected.get(purchaseorder.get(position).getPurchaseOrderID());
            if (idSelected != null) {
                rowHolder.itemView.setSelected(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return purchaseorder == null ? 0 : purchaseorder.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so an order's ID changes when filter removes the rows before it.
        return position;
    }


    /**
     * Holds one row's text views. Its listeners are set once per holder and read
     * getAdapterPosition when the event happens, so they act on whichever order the row shows at
     * that moment.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView poid;
        public TextView pocode;
        public TextView podate;
        public TextView ostatus;
        public TextView vcode;
        public TextView vname;
        public TextView vcompany;
        public TextView sdate;
        public TextView cdate;
        public TextView ocdate;
        public TextView stotal;
        public TextView disc;
        public TextView miscexp;
        public TextView total;

        public ViewHolder(View view) {

            super(view);
            poid = (TextView) view.findViewById(R.id.poid);
            pocode = (TextView) view.findViewById(R.id.pocode);
            podate = (TextView) view.findViewById(R.id.podate);
            ostatus = (TextView) view.findViewById(R.id.ostatus);
            vcode = (TextView) view.findViewById(R.id.vcode);
            vname = (TextView) view.findViewById(R.id.vname);
            vcompany = (TextView) view.findViewById(R.id.vcompany);
            sdate = (TextView) view.findViewById(R.id.sdate);
            cdate = (TextView) view.findViewById(R.id.cdate);
            ocdate = (TextView) view.findViewById(R.id.ocdate);
            stotal = (TextView) view.findViewById(R.id.stotal);
            disc = (TextView) view.findViewById(R.id.disc);
            miscexp = (TextView) view.findViewById(R.id.miscexp);
            total = (TextView) view.findViewById(R.id.total);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // In selection mode a tap is passed on as a long press so that it selects the
                    // row; unselecting by tap happens only outside this mode.
                    if (singleSelectionMode) {
                        fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }
                    int modelPosition = getAdapterPosition();
                    // NO_POSITION means the row has no current adapter position, so the tap is
                    // ignored.
                    if (modelPosition == RecyclerView.NO_POSITION) return;

                    // Tapping a highlighted row whose ID is in the map unselects it and reports
                    // "deselected" instead of "click".
                    if (view.isSelected()) {
                        if (mapSelected.size() > 0 && mapSelected.containsKey(purchaseorder.get(modelPosition).getPurchaseOrderID())) {
                            view.setSelected(false);
                            mapSelected.remove(purchaseorder.get(modelPosition).getPurchaseOrderID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected", modelPosition, mapSelected);
                            }
                            return;
                        }
                    }
                    if (mOnItemClickListener != null ) {
                        mOnItemClickListener.onItemClicked("click", modelPosition, mapSelected);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A real long press while in selection mode leaves the mode and returns false,
                    // so the event is not consumed and nothing is selected.
                    if (!fromSingleClick && singleSelectionMode) {
                        singleSelectionMode = false;
                        return false;
                    }
                    int modelPosition = getAdapterPosition();
                    if (modelPosition == RecyclerView.NO_POSITION) {
                        return true; //consume it
                    }
                    view.setSelected(true);
                    // Putting the same ID again overwrites its stored position, so each order
                    // appears in the map at most once.
                    mapSelected.put(purchaseorder.get(modelPosition).getPurchaseOrderID(),"" + modelPosition);
                    if (mOnItemClickListener != null ) {
                        mOnItemClickListener.onItemClicked("selected", modelPosition, mapSelected);
                        // Selection mode is entered only when a listener is attached.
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

    /**
     * Clears isLoading so the next scroll near the end fires load-more again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public List<PurchaseOrder> getItems() {
        return purchaseorder;
    }

    public void setOnLoadMoreListener(
            OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean getLoadedSatatus() {
        return this.isLoading;
    }

    /**
     * text must be non-null; matching ignores case, using the default locale.
     */
    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        // The snapshot is taken only when a search starts. Narrowing "ab" to "abc" therefore
        // filters the full snapshot, not the previous result, and null progress entries are left
        // out.
        if (!filtered) {
            filterPurchaseOrder.clear();
            for (PurchaseOrder x : purchaseorder) if (x != null) filterPurchaseOrder.add(x);
        }
        filtered = text.length() != 0;
        // Clears the shared list first, then refills it from the snapshot.
        purchaseorder.clear();
        notifyDataSetChanged();
        // An empty query restores every snapshot order and allows load-more again. A non-empty
        // query sets isLoading, so scrolling through the results never asks for more.
        if (text.length() == 0) {
            allowLoadMore(false);
            purchaseorder.addAll(filterPurchaseOrder);
        } else {
            allowLoadMore(true);
            for (PurchaseOrder it : filterPurchaseOrder) {
                boolean addItem = false;
                // Fields are tried in order: toString, code, date, vendor code, company and vendor
                // name. A row is kept if any field contains the query; for example, "ac" keeps an
                // order whose vendor name is "Acme".
                String haystack = it.toString().toLowerCase(Locale.getDefault());
                if (haystack.contains(text))
                    addItem = true;
                else {
                    haystack = it.getPurchaseOrderCode().toLowerCase(Locale.getDefault());
                    if (haystack.contains(text))
                        addItem = true;
                    else {
                        haystack = it.getPurchaseOrderDate().toLowerCase(Locale.getDefault());
                        if (haystack.contains(text))
                            addItem = true;
                        else {
                            haystack = it.getVendorCode().toLowerCase(Locale.getDefault());
                            if (haystack.contains(text))
                                addItem = true;
                            else {
                                haystack = it.getCompanyName().toLowerCase(Locale.getDefault());
                                if (haystack.contains(text))
                                    addItem = true;
                                else {
                                    haystack = it.getVendorName().toLowerCase(Locale.getDefault());
                                    if (haystack.contains(text))
                                        addItem = true;
                                }
                            }
                        }
                    }
                }
                if (addItem) {
                    purchaseorder.add(it);
                }
            }
        }
    }

    /**
     * Replaces alHideItems with the given list, kept by reference.
     */
    public void hideItems(ArrayList al_) {
        alHideItems = al_;
    }

    /**
     * Replaces any earlier listener; passing null stops the events.
     */
    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }

}
