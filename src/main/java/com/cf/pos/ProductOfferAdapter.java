/*
 * Shows a paged, filterable list of product offers in a RecyclerView, with tap and long-press
 * selection. The list passed in is used directly as the backing data, and null entries in it are
 * drawn as a loading spinner row. A scroll listener asks the OnLoadMoreListener for more rows when
 * the end is near, and the isLoading flag stops repeat requests until setLoaded clears it. filter
 * rebuilds the visible list from a growing master copy. Selected offers are tracked by offer ID in
 * two maps so the highlight survives view recycling, and each tap or long-press is reported to the
 * message listener.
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

public class ProductOfferAdapter extends RecyclerView.Adapter {

	/**
	 * View type codes returned by getItemViewType: 0 for an offer row, 1 for a null loading
	 * placeholder.
	 */
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;

	private Activity activity;
	private List<ProductOffer> productoffers;
	/**
	 * How many rows from the end the last visible row may be before more rows are requested.
	 */
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;	
	/**
	 * True while a load request is outstanding or a non-empty filter is applied; the scroll
	 * listener asks for more only when it is false.
	 */
	private boolean isLoading;
	private OnLoadMoreListener onLoadMoreListener;
	/**
	 * Maps an offer ID to the adapter position, as a string, at which that offer was selected; its
	 * keys decide which rows are drawn selected.
	 */
	Map<String, String> mapSelected = new HashMap<>();
	/**
	 * Maps an offer ID to the Gson JSON of the selected offer, kept in step with mapSelected.
	 */
	Map<String, String> mapSelectedGson = new HashMap<>();
	OnListItemClickMessageListener mOnItemClickListener;
	/**
	 * Master copy of every non-null offer seen so far; filter matches against it, because
	 * productoffers itself is cleared and refilled.
	 */
	private List <ProductOffer> filterProductOffer;
	ArrayList alHideItems = new ArrayList();

	/**
	 * Set after a long-press selects a row while a message listener is set; from then on taps are
	 * routed to the long-click path.
	 */
	boolean singleSelectionMode = false;
	/**
	 * Marks the current long click as coming from a tap, so onLongClick does not treat it as a
	 * real press that ends selection mode.
	 */
	boolean fromSingleClick = false;

	public ProductOfferAdapter(RecyclerView recyclerView, List<ProductOffer> items, Activity activity) 
	{
		productoffers = items;
		filterProductOffer = new ArrayList<ProductOffer>();

		// With no items the parent's empty view is shown and setup stops early, leaving activity
		// unset and no scroll listener attached; getItemCount then reports 0.
		if(items == null) {
			(((View)recyclerView.getParent()).findViewById(R.id.empty_view)).setVisibility(View.VISIBLE);
			return;
		}

		filterProductOffer.addAll(productoffers);

		this.activity = activity;
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

		// Request more items once the list is scrolled close to its end
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				totalItemCount = linearLayoutManager.getItemCount();
				lastVisibleItem = linearLayoutManager
				.findLastVisibleItemPosition();

				// Example: 20 rows, last visible at 15, threshold 5 gives 20 <= 20, so one request
				// is made; isLoading is set even without a listener and stays true until setLoaded
				// or allowLoadMore(false).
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

	@Override
	public int getItemViewType(int position) {
		return productoffers.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh = null;
		View v = null;

		if (viewType == VIEW_TYPE_ITEM) {
			v = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_productoffer, parent, false);
			vh = new ViewHolder(v);
		} else if (viewType == VIEW_TYPE_LOADING) {
			v = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
			vh = new LoadingViewHolder(v);
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof ViewHolder) {
			ProductOffer productoffer = productoffers.get(position);

			ViewHolder itemHolder = (ViewHolder) holder;

			itemHolder.offerid.setText(productoffer.getOfferID());
			itemHolder.offername.setText(productoffer.toString());
			itemHolder.offerdetail.setText(productoffer.getOfferDetail());

		} else if (holder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
			loadingViewHolder.progressBar.setIndeterminate(true);
		}

		if (holder instanceof ViewHolder) 
		{
			final ViewHolder itemHolder = (ViewHolder) holder;

			// Rows are recycled, so the selected state left from the previous item is cleared
			// first and set again only if this offer's ID is in mapSelected.
			itemHolder.itemView.setSelected(false);
			String strPos = mapSelected.get(productoffers.get(position).getOfferID());
			if(strPos != null) {
				itemHolder.itemView.setSelected(true);
			}

		}

	}

	@Override
	public long getItemId(int position) {
		// IDs are just positions, so they change whenever filter changes the list contents.
		return position;
	}

	@Override
	public int getItemCount() {
		return productoffers == null ? 0 : productoffers.size();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void setAdapterMessageListener(OnListItemClickMessageListener onadapternessagelistener) {
		this.mOnItemClickListener = onadapternessagelistener;
	}

	public void filter(String charText) 
	{
		charText = charText.toLowerCase(Locale.getDefault());
		// Adds any offer not yet in the master copy, checked with contains and so by equals,
		// before the visible list is cleared.
		for (ProductOffer productoffer : productoffers) {
			if (productoffer != null && !filterProductOffer.contains(productoffer)) {
				filterProductOffer.add(productoffer);
			}
		}
		productoffers.clear();
		notifyDataSetChanged();
		// Empty text restores the whole master copy and re-enables paging; any other text sets
		// isLoading so scrolling cannot request more while filtered.
		if (charText.length() == 0) {
			allowLoadMore(false);
			productoffers.addAll(filterProductOffer);
		} 
		else {
			allowLoadMore(true);
			
			for (ProductOffer productoffer : filterProductOffer) {
				// An offer matches when the lowercased text occurs in its toString, name or
				// detail; for example "dis" matches a detail containing "Discount".
				if (productoffer.toString().toLowerCase(Locale.getDefault()).contains(charText)
				|| productoffer.getOfferName().toLowerCase(Locale.getDefault()).contains(charText)
				|| productoffer.getOfferDetail().toLowerCase(Locale.getDefault()).contains(charText)										
				) 
				{
					productoffers.add(productoffer);
				}
			}
		}
	}

	public void allowLoadMore(boolean bstatus) {
		isLoading = bstatus;
	}

	public void setLoaded() {
		isLoading = false;
	}

	public boolean getLoadedSatatus() {
		return isLoading;
	}

	public List<ProductOffer> getItems() {
		return productoffers;
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		public TextView offername;
		public TextView offerid;
		public TextView offerdetail;



		public ViewHolder(View v) {
			super(v);

			offerid = (TextView)v.findViewById(R.id.offerid);
			offername = (TextView)v.findViewById(R.id.offername);
			offerdetail = (TextView)v.findViewById(R.id.offerdetail);


			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProductOfferAdapter adp = getOuterAdapter();
					// In selection mode a single click toggles selection like a long click
					if(adp.singleSelectionMode)
					{
						adp.fromSingleClick = true;
						v.performLongClick();
						return;
					}

					// Outside selection mode, a tap on a row marked selected whose ID is in
					// mapSelected removes it from both maps and reports "deselected"; any other
					// tap reports "click".
					int pos = getAdapterPosition();

					if(v.isSelected())
					{
						if(mapSelected.size() > 0 && mapSelected.containsKey(productoffers.get(pos).getOfferID()))
						{
							v.setSelected(false);
							mapSelected.remove(productoffers.get(pos).getOfferID());
							mapSelectedGson.remove(productoffers.get(pos).getOfferID());
							if(mOnItemClickListener != null){
								mOnItemClickListener.onItemClicked("deselected", pos, mapSelected);
							}
							return;
						}
					}

					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClicked("click", pos, mapSelected);
					}
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ProductOfferAdapter adp = getOuterAdapter();
					// A real long-press while selection mode is on switches the mode off and
					// returns false, so the press is not consumed and nothing is selected.
					if(adp.fromSingleClick == false && adp.singleSelectionMode)
					{
						adp.singleSelectionMode = false;
						return false;
					}

					int pos = getAdapterPosition();
					// -1 is RecyclerView.NO_POSITION, returned when the holder is no longer bound
					// to a position; the event is consumed and ignored.
					if(pos == -1)
					{
						return true;
					}
					// Selecting stores the ID in both maps and reports "selected"; selection mode
					// is switched on only when a message listener is set.
					v.setSelected(true);
					mapSelected.put(productoffers.get(pos).getOfferID(), ""+pos);
					mapSelectedGson.put(productoffers.get(pos).getOfferID(), new Gson().toJson(productoffers.get(pos)));
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClicked("selected", pos, mapSelected);
						adp.singleSelectionMode = true;
					}
					// Cleared so the next long click is treated as a real press again.
					adp.fromSingleClick = false;
					return true;
				}
			});
		}

		private ProductOfferAdapter getOuterAdapter()
		{
			return ProductOfferAdapter.this;
		}
	}

	public void hideItems(ArrayList alHideItems)
	{
		this.alHideItems = alHideItems;
	}

	private class LoadingViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

		public LoadingViewHolder(View view) {
			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		}
	}
}
