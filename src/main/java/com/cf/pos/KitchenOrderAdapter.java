/*
 * Shows a list of KitchenOrder objects in a RecyclerView with paged loading, text search and row
 * selection. The caller's list is used directly as the shown list: filter clears and refills it in
 * place, and null entries in it are drawn as progress rows. A scroll listener asks
 * OnLoadMoreListener for more rows near the end of the list, then blocks further requests until
 * setLoaded or allowLoadMore(false) clears isLoading. The click and long-click handlers on each
 * row keep two maps keyed by order ID. They report "selected", "deselected" or "click" to
 * OnListItemClickMessageListener.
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

public class KitchenOrderAdapter extends RecyclerView.Adapter
{
    /**
     * This is the same list object the caller passed in and getItems returns, so the clear and add
     * calls in filter change the caller's list too.
     */
    private List<KitchenOrder> kitchenorder;
    /**
     * This is a copy of the list taken when a search starts. filter() rebuilds the shown list only
     * from this copy.
     */
    private List<KitchenOrder> filterKitchenOrder;
    /**
     * True while a non-empty search is applied. It stops filter from copying the already filtered
     * list over the backup on the next keystroke.
     */
    private boolean filtered;
    private Activity activity;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Guards the load-more callback. Once it is true it stays true until setLoaded or
     * allowLoadMore(false) runs, so scrolling fires onLoadMore at most once per load.
     */
    private boolean isLoading;
    private int lastVisibleItem, totalItemCount;
    /**
     * The number of rows from the end at which more data is requested.
     */
    private int visibleThreshold = 5;

    /**
     * Maps each selected order's KitchenOrderID to its adapter position as text, for example
     * position 3 is stored as "3". onBindViewHolder reads it to restore the selected look on
     * recycled views.
     */
    Map<String,String> mapSelected=new HashMap<>();
    /**
     * Uses the same keys as mapSelected, but each value is the whole KitchenOrder serialized by
     * Gson at selection time. Both maps are updated together.
     */
    Map<String,String> mapSelectedGson=new HashMap<>();
    ArrayList alHideItems=new ArrayList<>();
    /**
     * Set after a long-press selection that had a listener attached. While it is true, ordinary
     * taps are turned into long clicks, so each tap adds a row to the selection.
     */
    boolean singleSelectionMode=false;
    /**
     * Marks a long click raised by the click handler rather than by the user, so onLongClick
     * selects the row instead of leaving single selection mode.
     */
    boolean fromSingleClick=false;
    OnListItemClickMessageListener mOnItemClickListener;

    public KitchenOrderAdapter(RecyclerView recyclerView, List<KitchenOrder> kitchenorder, Activity activity)
    {
        this.kitchenorder = kitchenorder;

        this.filterKitchenOrder = new ArrayList<>();

        // With no list, the empty_view inside the RecyclerView's parent is shown and setup stops
        // early. In that case activity stays unset, no scroll listener is added and getItemCount
        // reports 0.
        if(kitchenorder==null)
        {
            View view_empty = (View) recyclerView.getParent();
            view_empty.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        else
        {
            this.filterKitchenOrder.addAll(this.kitchenorder);
            this.activity = activity;

            // The RecyclerView must already have a LinearLayoutManager. The cast is done once here
            // and reused by every scroll event.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5
                    // holds, so onLoadMore runs once and isLoading becomes true. isLoading is set
                    // even when no listener is registered, which blocks later triggers until it is
                    // reset.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        if (onLoadMoreListener != null)
                        {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }
    }


    /**
     * Sets the isLoading guard directly: true stops load-more requests and false allows them
     * again.
     */
    public void allowLoadMore(boolean val)
    {
        isLoading=val;
    }



    // Filters the shown orders by the given text
    public void filter(String charText)
    {
        // The search ignores case using the default locale; charText must not be null.
        charText = charText.toLowerCase(Locale.getDefault());
        // On the first non-empty search after an unfiltered state, the current list is backed up
        // without its null entries, so loading rows are neither searched nor restored. Example:
        // [A, B, null] is backed up as [A, B].
        if (!filtered) {
            filterKitchenOrder.clear();
            for (KitchenOrder x : kitchenorder) if (x != null) filterKitchenOrder.add(x);
        }
        // Clearing the search text sets this back to false, so the next search takes a fresh
        // backup.
        filtered = charText.length() != 0;
        kitchenorder.clear();

        notifyDataSetChanged();
        // An empty search restores the backup and allows load-more again. A non-empty search sets
        // isLoading, so scrolling through the results does not request more pages.
        if (charText.length() == 0)
        {
            allowLoadMore(false);
            kitchenorder.addAll(filterKitchenOrder);
        }
        else
        {
            allowLoadMore(true);
            for (KitchenOrder temp : filterKitchenOrder)
            {
                // A row matches when any of these fields contains the text, and every field tested
                // here must be non-null. Example: "t4" matches an order whose TableName is
                // "T4,T5".
                if (temp.toString().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getKitchenOrderCode().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getTableName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getOrderDate().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getContactCode().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getFirstName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getLastName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getCustomerDetail().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getCustomerCode().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getCustomerFirstName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getCustomerLastName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getCounterName().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getStoreCode().toLowerCase(Locale.getDefault()).contains(charText)||
                    temp.getStoreName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    kitchenorder.add(temp);
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list, left by the empty-list constructor path, counts as zero rows.
        return kitchenorder == null ? 0 : kitchenorder.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // A null entry is the placeholder that makes a progress row appear in place of an order.
        return kitchenorder.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<KitchenOrder> getItems()
    {
        return kitchenorder;
    }

    /**
     * Returns the isLoading guard, which is true while a load-more request is pending or blocked.
     */
    public boolean getLoadedSatatus()
    {
        return isLoading;
    }

    public void hideItems(ArrayList hid)
    {
        alHideItems=hid;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // This pattern is used only when OrderDate holds epoch milliseconds.
        DateFormat sdf= new SimpleDateFormat("dd-MM-yyyy");

        if (holder instanceof ViewHolder)
        {
            KitchenOrder ic = (KitchenOrder) kitchenorder.get(position);
            ViewHolder vi = (ViewHolder) holder;

            vi.oid.setText(ic.getKitchenOrderID());

            // Removes the literal text "null" wherever it appears, so a token stored as "null"
            // shows nothing. A real token is formatted by Helper.formatToken and appended after
            // the order code.
            String token = ic.getToken().toString().replace("null","");

            if(!token.equals(""))
            {
                token = Helper.formatToken(token);
                vi.ocode.setText(ic.getKitchenOrderCode()+" : "+token);
            }
            else
            {
                vi.ocode.setText(ic.getKitchenOrderCode());
            }

            // An empty date leaves the field unchanged. When Helper.useLocalDb is false, OrderDate
            // is parsed as epoch milliseconds and formatted with sdf; otherwise the stored text
            // goes through Helper.formatDate. A non-numeric value in the first case throws
            // NumberFormatException.
            if(ic.getOrderDate().length() > 0)
            {
                if(!Helper.useLocalDb)
                {
                    vi.odate.setText(sdf.format(new Date(Long.valueOf(ic.getOrderDate()))));    
                }
                else
                {   String dt =  ic.getOrderDate();
                    vi.odate.setText(Helper.formatDate(dt));
                }
            }

            vi.ostatus.setText(ic.getStatus());

            String tablenames = ic.getTableName().toString().trim().replace("null","");

            // Drops one trailing comma from the joined table names, so "T1,T2," becomes "T1,T2".
            if(tablenames.endsWith(","))
            {
                tablenames = tablenames.substring(0,tablenames.length()-1);
            }

            vi.tablename.setText(tablenames);

            vi.salesinvno.setText(ic.getSalesInvoiceNo().replace("null",""));

            vi.cusdetail.setText(ic.getCustomerDetail().replace("null",""));

            vi.oby.setText(ic.getUserName().replace("null",""));

            // The employee line is built only when a contact code exists, in the form code, title,
            // first name, last name, such as "E01, Mr A B". Otherwise the field is cleared so a
            // recycled view shows no old text.
            if(!ic.getContactCode().equals("null") && !ic.getContactCode().equals(""))
            {
                vi.empcode.setText(ic.getContactCode().toString().replace("null","")+", "+
                        ic.getTitel().toString().replace("null","")+" "+
                        ic.getFirstName().toString().replace("null", "") + " " +
                        ic.getLastName().toString().replace("null", ""));
            }
            else
            {
                vi.empcode.setText("");
            }

            if(!ic.getCustomerCode().equals("null") && !ic.getCustomerCode().equals(""))
            {
                vi.cuscode.setText(ic.getCustomerCode().toString().replace("null", "") + ", " +
                        ic.getCustomerTitel().toString().replace("null", "") + " " +
                        ic.getCustomerFirstName().toString().replace("null", "") + " " +
                        ic.getCustomerLastName().toString().replace("null", ""));
            }
            else
            {
                vi.cuscode.setText("");
            }

            vi.counter.setText(ic.getCounterCode().toString().replace("null", ""));
            // A store code of "null" is shown as "Server".
            vi.storecode.setText(ic.getStoreCode().toString().replace("null","Server") + ", " +
                                 ic.getStoreName().toString().replace("null", ""));
        }
        else if (holder instanceof LoadingViewHolder)
        {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }

        // The selected look is reset before mapSelected is checked, because row views are reused
        // for other positions.
        if (holder instanceof ViewHolder)
        {
            ViewHolder vh = (ViewHolder) holder;
            vh.itemView.setSelected(false);

            if(mapSelected.get(kitchenorder.get(position).getKitchenOrderID())!=null)
            {
                vh.itemView.setSelected(true);
            }
        }

    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only the two view types that getItemViewType returns are inflated; any other type yields
        // null.
        if (viewType == VIEW_TYPE_ITEM)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_kitchenorder, parent, false);
            return new ViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_LOADING)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        return null;
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView oid,ocode,odate,ostatus,tablename,salesinvno,cusdetail,oby,empcode,
                cuscode,counter,storecode,synced,storename,cusfname,cuslname,empfname,emplname;


        public ViewHolder(View view)
        {
            super(view);

            oid = (TextView) view.findViewById(R.id.oid);
            ocode = (TextView) view.findViewById(R.id.ocode);
            odate = (TextView) view.findViewById(R.id.odate);
            ostatus = (TextView) view.findViewById(R.id.ostatus);
            tablename = (TextView) view.findViewById(R.id.tablename);
            salesinvno = (TextView) view.findViewById(R.id.salesinvno);
            cusdetail = (TextView) view.findViewById(R.id.cusdetail);
            oby = (TextView) view.findViewById(R.id.oby);
            empcode = (TextView) view.findViewById(R.id.empcode);
            cuscode = (TextView) view.findViewById(R.id.cuscode);
            counter = (TextView) view.findViewById(R.id.counter);
            storecode = (TextView) view.findViewById(R.id.storecode);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ViewHolder vh;
                    vh=ViewHolder.this;
                    // In single selection mode a tap is replayed as a long click with
                    // fromSingleClick set, so onLongClick adds the row to the selection.
                    if(vh.getAdapter().singleSelectionMode == true)
                    {
                        fromSingleClick=true;
                        view.performLongClick();
                        return;
                    }

                    int pos=vh.getAdapterPosition();
                    // -1 means the row currently has no adapter position, so the tap is ignored.
                    if(pos==-1)
                    {
                        return;
                    }

                    // A tap on a selected row that is in mapSelected deselects it: the ID is
                    // removed from both maps and the listener gets "deselected". Any other tap
                    // reports "click" with the current selection.
                    if(v.isSelected() && mapSelected.size()>0)
                    {
                        if(mapSelected.containsKey(kitchenorder.get(pos).getKitchenOrderID()))
                        {
                            v.setSelected(false);
                            mapSelected.remove(kitchenorder.get(pos).getKitchenOrderID());
                            mapSelectedGson.remove(kitchenorder.get(pos).getKitchenOrderID());
                            if (mOnItemClickListener != null)
                            {
                                mOnItemClickListener.onItemClicked("deselected", pos, mapSelected);
                            }
                            return;
                        }
                    }

                    if(mOnItemClickListener!=null)
                    {
                        mOnItemClickListener.onItemClicked("click",pos,mapSelected);
                    }


                }
            });


            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ViewHolder vh;
                    vh = ViewHolder.this;

                    // A user long-press while in single selection mode leaves that mode and
                    // returns false, so the event is not consumed and nothing is selected.
                    if(vh.getAdapter().fromSingleClick==false && singleSelectionMode==true)
                    {
                        singleSelectionMode=false;
                        return false;
                    }

                    int pos = vh.getAdapterPosition();
                    if(pos==-1)
                    {
                        return true;
                    }

                    // Selecting records the position and a Gson snapshot of the order under its
                    // ID. Long-pressing the same order again only overwrites both entries.
                    v.setSelected(true);
                    mapSelected.put(kitchenorder.get(pos).getKitchenOrderID(),pos+"");

                    Gson gson=new Gson();
                    String payMethodGson=gson.toJson(kitchenorder.get(pos));
                    mapSelectedGson.put(kitchenorder.get(pos).getKitchenOrderID(),payMethodGson);

                    if(mOnItemClickListener!=null)
                    {
                        mOnItemClickListener.onItemClicked("selected",pos,mapSelected);
                        // Single selection mode starts only when a listener is attached.
                        singleSelectionMode=true;
                    }

                    // Reset here so that the next real long-press is treated as coming from the
                    // user.
                    fromSingleClick=false;
                    return true;
                }
            });

        }

        /**
         * Gives the row listeners access to adapter state through the holder.
         */
        final KitchenOrderAdapter getAdapter()
        {
            return KitchenOrderAdapter.this;
        }



    }

    public void setAdapterMessageListener(OnListItemClickMessageListener mOnItemClickListener)
    {
        this.mOnItemClickListener = mOnItemClickListener;
    }


    private class LoadingViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Call this after a page has been added, so the next scroll near the end can request another
     * page.
     */
    public void setLoaded()
    {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
    {
        this.onLoadMoreListener = onLoadMoreListener;
    }

}
