/*
 * Binds a list of products to a RecyclerView, where a null entry renders as a loading spinner row
 * and every other entry as a product row in a full or small tile layout. A scroll listener asks
 * the OnLoadMoreListener for more once the last visible row nears the end, and isLoading blocks
 * repeat requests until setLoaded clears it. filter rebuilds the caller's list from a snapshot
 * taken at construction. Clicks and long clicks keep mapSelected and mapSelectedGson, keyed by
 * item ID, and report each change to the OnListItemClickMessageListener. Cost, margin, markup and
 * vendor show only when Helper.userRoles contains "administrator".
 */
package com.cf.pos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public  class ProductItemAdapter extends RecyclerView.Adapter {

    /**
     * Used only to inflate rows in onCreateViewHolder; it stays null when the constructor receives
     * a null list.
     */
    private Activity activity;
     private   final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * While true the scroll listener makes no load-more call. The listener sets it after firing,
     * and filter sets it for non-empty text; setLoaded or allowLoadMore(false) clears it.
     */
    private boolean isLoading;
    /**
     * Rows of slack before the end that start a load: with 40 items, reaching last visible
     * position 35 fires, since 40 <= 35 + 5.
     */
    private int  visibleThreshold = 5;
    /**
     * Written only by the scroll listener on each scroll event.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * The caller's own list, not a copy, so filter's clear and refill change the list the caller
     * holds.
     */
    private List<ProductItem> productItems;
    private boolean smallLayout;
    /**
     * Copy of the list made at construction; items added to productItems later are not in it, so
     * clearing a filter brings back only the constructed items.
     */
    private List<ProductItem> filterProductItems;

    /**
     * A null list shows the parent's empty_view and returns before activity and the scroll
     * listener are set, so the adapter reports zero items. The layout manager must be a
     * LinearLayoutManager, or the cast throws.
     */
    public ProductItemAdapter(RecyclerView recyclerView, List<ProductItem> items, Activity activity)
    {
        this.productItems = items;
        this.filterProductItems = new ArrayList<>();
        if(productItems==null){
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        filterProductItems.addAll(productItems);
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                // isLoading is set even when no listener is registered, so the call fires once per
                // approach to the end until the flag is cleared.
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
     * Same flow as the three-argument constructor, plus the smallLayout choice for item rows; here
     * empty_view is shown only when the parent and that view both exist.
     */
    public ProductItemAdapter(RecyclerView recyclerView, List<ProductItem> items, Activity activity,boolean smallLayout)
    {
        this.smallLayout = smallLayout;
        this.productItems = items;
        this.filterProductItems = new ArrayList<>();
        if(productItems==null){
            if(recyclerView.getParent()!=null && ((View)recyclerView.getParent()).findViewById(R.id.empty_view)!=null)
            ((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        filterProductItems.addAll(productItems);
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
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
     * Returns the trimmed text, or "" for null, for blank text and for the word "null" in any
     * letter case, so absent values print as nothing.
     */
    private String checkNull(String str){
        if(str!=null && !str.toLowerCase().equals("null") && str.trim().length()>0)
        {
            return str.trim();
        }
        else
        {
            return "";
        }
    }

    /**
     * true suppresses scroll-triggered loading and false re-enables it; filter uses this so a
     * filtered list does not page in more items.
     */
    public void allowLoadMore(boolean status){
        isLoading = status;
    }

    /**
     * The search text is matched case-insensitively as a substring of item name, item code or
     * universal product code; an empty string restores the whole snapshot.
     */
    public void filter(String charText) {
        if (productItems == null) {
            return;
        }
        // The same default-locale lowercasing is applied to each field below, so both sides
        // compare in one case.
        charText = charText.toLowerCase(Locale.getDefault());
        productItems.clear();
        notifyDataSetChanged();

        if (charText.length() == 0) {
            allowLoadMore(false);
            productItems.addAll(filterProductItems);
        } else {
            allowLoadMore(true);
            for (ProductItem wp : filterProductItems) {
                // Example: text "ab" keeps an item with code "XAB1", since "xab1" contains "ab".
                if (wp.getItemName().toLowerCase(Locale.getDefault()).contains(charText)|| wp.getItemCode().toLowerCase(Locale.getDefault()).contains(charText)|| wp.getUniversalProductCode().toLowerCase(Locale.getDefault()).contains(charText)) {
                    productItems.add(wp);
                }
            }
        }
    }

    public void filterCat(String charText)
    {
    }

    public List<ProductItem> getItems() {
        return productItems;
    }
    @Override
    public int getItemViewType(int position) {
        // A null entry is the loading placeholder and gets the spinner row.
        return productItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
    /**
     * Must be called after a load-more request completes, or the scroll listener never fires
     * again.
     */
    public void setLoaded() {
        this.isLoading = false;
    }

    public boolean getLoadedSatatus() {
        return this.isLoading;
    }
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            if(smallLayout) {
                view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_productitem_small, parent, false);
                // Small tiles take a fixed height from Helper.itemHeight rather than the layout's
                // own.
                view.getRootView().getLayoutParams().height = Helper.itemHeight;
            }
            else {
                view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_productitem, parent, false);
            }
            vh = new ViewHolder(view);

        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {

        if (mHolder instanceof ViewHolder) {
            ProductItem productItem = productItems.get(position);
            ViewHolder holder = (ViewHolder) mHolder;
            
            holder.itemid.setText(productItem.getItemID());

            holder.item.setText(productItem.getItemName());
            holder.itemcode.setText(productItem.getItemCode());
            // Joins category, size and color with spaces; a blank size gives "C1  Red" with two
            // spaces, since checkNull returns "" rather than dropping the separator.
            holder.category.setText(  productItem.getCategoryCode()+" "+checkNull(productItem.getMultipleSizeName())+" "+checkNull(productItem.getMultipleColorName())  );
            // Vendor, cost, margin and markup are blanked or zeroed unless Helper.userRoles, lowercased,
            // contains "administrator". Every branch sets text because recycled holders keep old
            // values.
            if(!Helper.userRoles.toLowerCase().contains("administrator")){
                holder.vendor.setText("");
            }else {
                holder.vendor.setText(checkNull(productItem.getVendorCompany()));
            }
            holder.universalproductcode.setText(productItem.getUniversalProductCode());
            holder.regpriceL.setText(Helper.formatAmount(productItem.getRegPrice()));
             holder.qty.setText(Helper.formatAmount(productItem.getQuentityOnHand()));
            if(!Helper.userRoles.toLowerCase().contains("administrator")){
                holder.ordercost.setText("0.00");
             }else {
                holder.ordercost.setText(Helper.formatAmount(productItem.getLastCost()));
            }
            if(!Helper.userRoles.toLowerCase().contains("administrator")){
                holder.margin.setText("0.00");
            }else {
                holder.margin.setText(Helper.formatAmount(productItem.getMargin()));
            }
            if(!Helper.userRoles.toLowerCase().contains("administrator")){
                holder.markup.setText("0.00");
            }else {
                holder.markup.setText(Helper.formatAmount(productItem.getMarkup()));
            }
            holder.attribute.setText(checkNull(productItem.getAttribute()));

            // The placeholder is set first so a recycled row never keeps the previous product's
            // picture when this one has none.
            holder.imgItem.setImageResource(R.drawable.ic_outline_image_24);

            if(Helper.showImage) {
                if (!productItem.getProductImage().equals("")) {
                    if (holder.imgItem != null) {
                        // The image arrives as Base64 text; bytes that BitmapFactory cannot decode
                        // yield null, which leaves the view without a picture instead of the
                        // placeholder.
                        byte[] imageBytes = Base64.decode(productItem.getProductImage(), Base64.DEFAULT);
                        if (imageBytes.length > 0) {
                            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            holder.imgItem.setImageBitmap(decodedImage);
                        }
                    }
                }
            }else {
                if(holder.imgItem!=null)
                    holder.imgItem.setVisibility(View.GONE);
            }
            if(smallLayout)
            {
                // In the small layout the image becomes the row background, with the price strip
                // shown. The text band gets a dark fill at alpha 150 of 255, about 59% opaque. Any
                // exception leaves the row as bound above. A reused row first goes back to the plain
                // tile, so a product without a picture shows none of the last one's.
                holder.rvRow.setBackground(null);
                holder.rvRow.setGravity(Gravity.NO_GRAVITY);
                holder.regpriceL.setTextSize(12);
                ((LinearLayout) holder.itemtextbg.getParent()).setGravity(Gravity.NO_GRAVITY);
                holder.itemtextbg.setBackground(null);
                try {
                    // result unused; a missing color throws and skips the background below
                    productItem.getColor().equals("orange");
                    if(Helper.showImage) {
                        if (!productItem.getProductImage().equals("")) {
                            byte[] imageBytes = Base64.decode(productItem.getProductImage(), Base64.DEFAULT);
                            if (imageBytes.length > 0) {
                                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                BitmapDrawable ob = new BitmapDrawable(decodedImage);
                                holder.rvRow.setBackground(ob);
                                holder.rvRow.setGravity(Gravity.BOTTOM);
                                holder.regpricebg.setVisibility(View.VISIBLE);
                                holder.regpriceL.setTextSize(14);
                                ((LinearLayout) holder.itemtextbg.getParent()).setGravity(Gravity.BOTTOM);
                                holder.itemtextbg.setBackgroundColor(Color.argb(150, 7, 7, 7));
                            }
                        }
                    }else {
                        if(holder.imgItem!=null)
                            holder.imgItem.setVisibility(View.GONE);
                    }
                }catch (Exception ex1){}
            }
        } else if (mHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) mHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        // Selection is reapplied on every bind because holders are recycled and would otherwise
        // keep another row's highlight.
        if (mHolder instanceof ViewHolder) {
            RecyclerView.ViewHolder holder = (ViewHolder) mHolder;
            holder.itemView.setSelected(false);
            // The lookup is by item ID, so the highlight follows the product rather than the row
            // position after filtering.
            if (mapSelected.get(productItems.get(position).getItemID())  != null) {
                holder.itemView.setSelected(true);
            }
        }
    }


     /**
      * Looks up each row view once. Role-based hiding is fixed when the holder is created, so a
      * change to Helper.userRoles affects only new holders.
      */
     private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView item;
         public TextView itemid;
         public TextView itemcode;
        public TextView category;
        public TextView vendor;
        public TextView universalproductcode;
        public TextView regprice;
        public TextView qty;
        public TextView ordercost;
        public TextView margin;
        public TextView markup;
        public TextView attribute;
        public ImageView imgItem;
        public RelativeLayout rvRow;
        public  LinearLayout itemtextbg, regpricebg;
        public TextView regpriceL;
         public ViewHolder(View view) {
            super(view);
             itemid = (TextView) view.findViewById(R.id.itemid);
            item = (TextView) view.findViewById(R.id.item);
            itemcode = view.findViewById(R.id.itemcode);
            category = view.findViewById(R.id.category);
            vendor = view.findViewById(R.id.vendor);
            universalproductcode = view.findViewById(R.id.universalproductcode);
            regprice = view.findViewById(R.id.regprice);
            regpriceL = view.findViewById(R.id.regpriceL);
            qty = view.findViewById(R.id.qty);
            ordercost = view.findViewById(R.id.ordercost);
            margin = view.findViewById(R.id.margin);
            markup = view.findViewById(R.id.markup);
            attribute = view.findViewById(R.id.attribute);
            rvRow = view.findViewById(R.id.rv_row);
            itemtextbg = view.findViewById(R.id.itemtextbg);
            regpricebg = view.findViewById(R.id.regpricebg);
            imgItem = view.findViewById(R.id.imgItem);

             // The cost, margin and markup containers are hidden only when present in the inflated
             // layout; vendor is looked up without that check.
             if(!Helper.userRoles.toLowerCase().contains("administrator")) {

                 if(view.findViewById(R.id.layCost)!=null)
                 view.findViewById(R.id.layCost).setVisibility(View.GONE);
                 if(view.findViewById(R.id.layMrg)!=null)
                 view.findViewById(R.id.layMrg).setVisibility(View.GONE);
                 if(view.findViewById(R.id.layMrk)!=null)
                 view.findViewById(R.id.layMrk).setVisibility(View.GONE);
                 view.findViewById(R.id.vendor).setVisibility(View.GONE);
             }

            // Click handling depends on singleSelectionMode, set by a long press that selected a
            // row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In this mode a tap is turned into a long click, with fromSingleClick telling
                    // the long-click handler to select rather than leave the mode.
                    if(ProductItemAdapter.this.singleSelectionMode){
                        fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }

                    int  pos= getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A tap on a highlighted row whose ID is in mapSelected deselects it, removes
                    // it from both maps and reports "deselected".
                    if (view.isSelected() && mapSelected.size() > 0)
                    {
                        if (mapSelected.containsKey(productItems.get(pos).getItemID())) {
                            view.setSelected(false);
                            mapSelected.remove(productItems.get(pos).getItemID());
                            mapSelectedGson.remove(productItems.get(pos).getItemID());
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked("deselected",pos,mapSelected);
                            }
                            return;
                        }

                    }

                    // Any other tap is reported as a plain "click" and leaves the selection
                    // unchanged.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("click",pos,mapSelected);
                    }

                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // A real long press while in single-selection mode leaves the mode and returns
                    // false, so the event is not consumed.
                    if(!fromSingleClick && ProductItemAdapter.this.singleSelectionMode){
                        ProductItemAdapter.this.singleSelectionMode = false;
                        return false;
                    }
                    int pos= getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        ProductItemAdapter.this.fromSingleClick = false;
                        return true;
                    }
                    view.setSelected(true);
                    // Stores the position as text and a Gson JSON copy of the item, both under its
                    // item ID; a second selection of the same item overwrites both.
                    mapSelected.put(productItems.get(pos).getItemID(), pos+"");
                    mapSelectedGson.put(productItems.get(pos).getItemID(),new Gson().toJson(productItems.get(pos)));
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClicked("selected",pos,mapSelected);
                        // Single-selection mode starts only when a listener is registered.
                        ProductItemAdapter.this.singleSelectionMode = true;
                    }
                    // Cleared on each path that reaches selection, so the next long press is
                    // treated as a real one.
                    ProductItemAdapter.this.fromSingleClick = false;

                    return true;
                }
            });
        }

    }

    /**
     * Holds the spinner for a loading row; binding only sets it indeterminate.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
    /**
     * Item ID to the position string recorded when the item was selected.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * Item ID to the selected item serialized as JSON; kept in step with mapSelected by both click
     * handlers.
     */
    Map<String, String> mapSelectedGson = new HashMap<>();
    /**
     * True after a long press selected a row with a listener registered; taps then add selections.
     */
    boolean singleSelectionMode = false;
    /**
     * Marks a long click as synthesized from a tap in single-selection mode.
     */
    boolean fromSingleClick = false;
    OnListItemClickMessageListener mOnItemClickListener;

    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the ID, so an ID does not stay with a product when filtering moves
        // it.
        return position;
    }

    @Override
    public int getItemCount() {
        // Zero for a null list, matching the early return in the constructors.
        return productItems == null ? 0 : productItems.size();
    }
}
