/*
 * Shows a list of sales in a RecyclerView with infinite scrolling, text search and multi-row
 * selection. The list passed to the constructor is kept by reference and rewritten in place by
 * filter(), and any null entry in it is drawn as a loading spinner row. A scroll listener calls
 * the load-more callback once the end is near, then blocks further calls until setLoaded() clears
 * isLoading. Taps and long presses on rows update two maps keyed by sale ID and report "selected",
 * "deselected" or "click" to the registered message listener.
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

public  class SaleAdapter extends RecyclerView.Adapter {

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * A load is requested when no more than this many rows lie past the last visible one.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * While true, the scroll listener never calls onLoadMore. The scroll listener and
     * allowLoadMore(true) set it, and setLoaded() or allowLoadMore(false) clear it.
     */
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    private List<Sale> sales;
    private Activity activity;
    private List<Sale> filterSales;
    private boolean isFiltered;
    /**
     * Maps a sale ID to its adapter position at the time of selection, stored as text. Binding
     * checks only whether the ID is present, so the stored position can go stale without affecting
     * the highlight.
     */
    Map<String,String> mapSelected = new HashMap<>();
    /**
     * Maps a sale ID to the Gson JSON of that sale. Entries are added and removed together with
     * mapSelected.
     */
    Map<String,String> mapSelectedGson = new HashMap<>();

    ArrayList alHideItems = new ArrayList();
    OnListItemClickMessageListener mOnItemClickListener;
    /**
     * Set after the first long-press selection. While it is set, a plain tap selects rows instead
     * of opening them.
     */
    boolean singleSelectionMode = false;
    /**
     * Tells the long-click handler that performLongClick came from a tap in selection mode, not
     * from a real long press.
     */
    boolean fromSingleClick = false;
    public SaleAdapter(RecyclerView recyclerView,
                               List<Sale> sales, Activity a) {
        this.sales = sales;
        // Snapshot of the rows that filter() rebuilds from. filter() refreshes it from getItems()
        // before a search starts, so rows added later are included.
        filterSales = new ArrayList<>();
        // With a null list, the empty view in the RecyclerView's parent is shown. No scroll
        // listener is added and activity stays unset, but getItemCount returns 0, so no rows are
        // ever inflated.
        if(this.sales==null){
            //set empty view
            View v = (View)recyclerView.getParent();
            View emptyView = (View)v.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
        }else{

            filterSales.addAll(this.sales);
            this.activity = a;
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();

                    // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5
                    // holds, so a load is requested.
                    if (!isLoading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // This is set even when no listener is registered, so later triggers stay
                        // blocked until setLoaded() runs.
                        isLoading = true;
                    }

                }
            });
        }

    }
    /**
     * Passing true blocks the scroll-triggered load-more, and false re-enables it.
     */
    public void allowLoadMore(boolean isAllowed){
        isLoading = isAllowed;
    }
    public void hideItems(ArrayList a){

        alHideItems = a;
    }
    public void filter(String text) {
        if (sales == null) return;
        text = text.toLowerCase(Locale.getDefault());
        // The snapshot is taken only when a search begins. Null spinner rows are dropped so they
        // never reach matching. Later keystrokes search this full snapshot, not the already
        // narrowed list.
        if (!isFiltered) {
            filterSales.clear();
            for (Sale s : sales) if (s != null) filterSales.add(s);
        }
        isFiltered = text.length() != 0;
        // This clears the caller's own list, because sales is the same object returned by
        // getItems().
        sales.clear();
        notifyDataSetChanged();
        if (text.length() == 0) {
            // Clearing the search restores every snapshot row and lets scrolling load more again.
            // Appending pages to a filtered list is blocked while text is non-empty.
            allowLoadMore(false);
            sales.addAll(filterSales);
        }
        else
        {
            allowLoadMore(true);
            for (Sale wp : filterSales)
            {

                    // The match is a case-insensitive substring test on any of eight fields, each
                    // of which must be non-null. Example: "inv" matches a row whose invoice number
                    // is "INV-12".
                    if (wp.getInvoiceNo().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getInvoiceDate().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getCompanyName().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getContactCode().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getFirstName().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getLastName().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getUserName().toLowerCase(Locale.getDefault()).contains(text)
                        || wp.getTotalTk().toLowerCase(Locale.getDefault()).contains(text)) {
                    sales.add(wp);
                }
            }
        }
    }
    @Override
    public int getItemViewType(int position) {
        // A null entry marks the place of a pending page and selects the spinner layout.
        return sales.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<Sale> getItems() {
        return sales;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }
    public void setAdapterMessageListener(OnListItemClickMessageListener clickMessageListener) {
        mOnItemClickListener = clickMessageListener;
    }
    public boolean getLoadedSatatus(){
        return isLoading;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.recycler_view_row_sale, parent, false);

            vh = new ViewHolder(v);
        } else if(viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.item_loading, parent, false);

            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int position = pos;
        if (holder instanceof ViewHolder) {
            // Bind your data here
            final Sale sale = (Sale) sales.get(position);
            ((ViewHolder) holder).saleid.setText(sale.getSaleID());
            ((ViewHolder) holder).invoiceno.setText(sale.getInvoiceNo());
            ((ViewHolder) holder).invoicedate.setText(sale.getInvoiceDate());
            ((ViewHolder) holder).disc.setText(sale.getDiscountPercentage());
            ((ViewHolder) holder).tax.setText(sale.getTaxPercentage());
            ((ViewHolder) holder).subtotal.setText(sale.getSubTotal());
            ((ViewHolder) holder).total.setText(sale.getTotalTk());
            ((ViewHolder) holder).username.setText(sale.getUserName());
            ((ViewHolder) holder).paymenttype.setText(sale.getCardType());
            ((ViewHolder) holder).cashamount.setText(sale.getCashAmount());
            ((ViewHolder) holder).cardamount.setText(sale.getCardAmount());
            ((ViewHolder) holder).amountgiven.setText(sale.getAmountGiven());
            ((ViewHolder) holder).customercode.setText(sale.getContactCode());
            ((ViewHolder) holder).customername.setText(sale.getFirstName() + " " + sale.getLastName());

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        if(holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Holders are recycled, so the selected state is cleared first and then set again only
            // if this row's sale ID is in mapSelected.
            viewHolder.itemView.setSelected(false);
            String selectedPos = this.mapSelected.get(sales.get(position).getSaleID());
            if (selectedPos != null) {
                viewHolder.itemView.setSelected(true);
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // Row IDs are positions, so they change whenever filter() rebuilds the list.
        return position;
    }

    @Override
    public int getItemCount() {
        return sales == null ? 0 : sales.size();
    }
    public void setLoaded() {
        isLoading = false;
    }

    private  class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView saleid, invoiceno, invoicedate, disc, tax, subtotal,total, username, paymenttype, cashamount, cardamount,amountgiven,customercode, customername;

        public ViewHolder(final View view) {
            super(view);
            saleid  = (TextView) view.findViewById(R.id.saleid);
            invoiceno = (TextView) view.findViewById(R.id.InvoiceNo);
            invoicedate  = (TextView) view.findViewById(R.id.InvoiceDate);
            disc  = (TextView) view.findViewById(R.id.DiscountPercentage);
            tax  = (TextView) view.findViewById(R.id.TaxPercentage);
            subtotal  = (TextView) view.findViewById(R.id.SubTotal);
            total  = (TextView) view.findViewById(R.id.TotalTk);
            username  = (TextView) view.findViewById(R.id.UserName);
            paymenttype  = (TextView) view.findViewById(R.id.PaymentType);
            cashamount = (TextView) view.findViewById(R.id.CashAmount);
            cardamount  = (TextView) view.findViewById(R.id.CardAmount);
            amountgiven = (TextView) view.findViewById(R.id.AmountGiven);
            customercode = (TextView) view.findViewById(R.id.ContactCode);
            customername  = (TextView) view.findViewById(R.id.FirstLastName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode, a tap is turned into a long click so that the long-click
                    // handler adds this row to the selection.
                    if(singleSelectionMode){
                        fromSingleClick = true;
                        itemView.performLongClick();
                        return;
                    }
                    int pos = getAdapterPosition();
                    // Outside selection mode, tapping a row that is already selected deselects it
                    // and removes its ID from both maps.
                    if(pos != -1 && view.isSelected() && mapSelected.size()>0) {
                        if (mapSelected.containsKey(sales.get(pos).getSaleID())) {
                            view.setSelected(false);
                            mapSelected.remove(sales.get(pos).getSaleID());
                            mapSelectedGson.remove(sales.get(pos).getSaleID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected", pos, mapSelected);
                            }
                            return;
                        }
                    }
                    // pos is the position of the item in the list
                    if (mOnItemClickListener != null) {
                        // Any other tap is reported as "click", along with the current selection
                        // map.
                        mOnItemClickListener.onItemClicked("click", pos, mapSelected);

                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // A real long press while in selection mode only leaves that mode. It returns
                    // false without selecting anything and leaves the event unconsumed.
                    if(!fromSingleClick && singleSelectionMode){
                        singleSelectionMode = false;
                        return false;
                    }
                    int pos = getAdapterPosition();
                    // If the holder is no longer bound to a position, the flag is reset and the
                    // event is consumed without selecting.
                    if (pos == -1) {
                        fromSingleClick = false;
                        return true;
                    }
                    view.setSelected(true);
                    // Selecting an ID that is already present overwrites its entries, so each sale
                    // appears at most once in each map.
                    mapSelected.put(sales.get(pos).getSaleID(), ""+pos);
                    mapSelectedGson.put(sales.get(pos).getSaleID(), new Gson().toJson(sales.get((pos))));
                    // Selection mode is entered only when a listener is registered to receive
                    // "selected".
                    if (null != mOnItemClickListener) {
                        mOnItemClickListener.onItemClicked("selected", pos, mapSelected);
                        singleSelectionMode = true;
                    }
                    fromSingleClick = false;
                    return true;
                }
            });

        }

    }
}
