/*
 * Backs a RecyclerView list of product colors that can be searched, selected and extended page by
 * page. Null entries in the list stand for loading rows, which show a spinner instead of a color
 * row. A scroll listener set up in the constructor asks the OnLoadMoreListener for more data near
 * the end of the list. The isLoading flag stops it from asking again until the caller clears it
 * through setLoaded or allowLoadMore(false). filter swaps the shown list against a saved copy, and
 * the click handlers keep mapSelected in step with each row's selected state and report every
 * change to the message listener.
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

public class ProductColorAdapter extends RecyclerView.Adapter {

	private Activity activity;
	private List<ProductColor> productcolors;
	/**
	 * Saved copy of the unfiltered colors; filter refills it, keeping only non-null entries, when
	 * a search starts from an empty query.
	 */
	private List<ProductColor> filterProductColor;
	private boolean filtered;
	OnListItemClickMessageListener mOnItemClickListener;
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;
	private OnLoadMoreListener onLoadMoreListener;
	/**
	 * While true, the scroll listener requests no more data; filter sets it for a non-empty query,
	 * so paging stays off while searching.
	 */
	private boolean isLoading;
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;
	/**
	 * Selected color IDs mapped to their adapter position as text; the same map is handed to the
	 * message listener on every callback.
	 */
	Map<String, String> mapSelected = new HashMap<>();
	ArrayList alHideItems = new ArrayList();
	/**
	 * singleSelectionMode turns plain clicks into long clicks; fromSingleClick marks a long click
	 * forwarded that way, so it is not taken as a request to leave the mode.
	 */
	boolean singleSelectionMode = false;
	boolean fromSingleClick = false;

	public ProductColorAdapter(RecyclerView recyclerView,
			List<ProductColor> productcolors, Activity activity) {
		this.productcolors = productcolors;
		this.filterProductColor = new ArrayList<>();
		// With no list, only the empty view beside the RecyclerView is shown; no snapshot is
		// taken, activity stays unset and no scroll listener is attached.
		if(this.productcolors==null){
			((View)recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			return;
		}
		this.filterProductColor.addAll(this.productcolors);
		this.activity = activity;
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
				.getLayoutManager();

		recyclerView
				.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);

						totalItemCount = linearLayoutManager.getItemCount();
						lastVisibleItem = linearLayoutManager
								.findLastVisibleItemPosition();
						// Example: 20 items with item 15 the last one visible gives 20 <= 15 + 5,
						// so more data is requested. isLoading is set even without a listener, so
						// this fires once until the caller clears it.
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

	public void allowLoadMore(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		// The snapshot is taken only when the previous query was empty, so typing more characters
		// still searches the full set rather than the last result.
		if (!filtered) {
			filterProductColor.clear();
			for (ProductColor x : productcolors) if (x != null) filterProductColor.add(x);
		}
		filtered = charText.length() != 0;
		// The shown list is emptied and the view notified before the list is refilled below.
		productcolors.clear();
		notifyDataSetChanged();
		// An empty query restores every saved color and turns paging back on.
		if (charText.length() == 0) {
			allowLoadMore(false);
			productcolors.addAll(filterProductColor );
		} else {
			allowLoadMore(true);
			for (ProductColor e : filterProductColor ) {
				// A color matches when its toString, name or code contains the lowercased query;
				// for example, the query "Re" becomes "re" and matches a color named "Red".
				if (e.toString().toLowerCase(Locale.getDefault())
						.contains(charText)
						|| e.getProductColorName().toLowerCase(Locale.getDefault())
                        .contains(charText)
                        || e.getProductColorCode().toLowerCase(Locale.getDefault())
								.contains(charText)) {
					productcolors.add(e);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return ((productcolors == null) ? 0 : productcolors.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry is a placeholder that gets the loading row layout.
		return productcolors.get(position) == null ? VIEW_TYPE_LOADING
				: VIEW_TYPE_ITEM;
	}

	public List<ProductColor> getItems() {
		return productcolors;
	}

	public boolean getLoadedSatatus() {
		return isLoading;
	}

	public void hideItems(ArrayList toHide) {
		// Keeps the caller's list object itself, not a copy.
		alHideItems = toHide;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			final int position) {
		if (viewHolder instanceof ViewHolder) {
			ProductColor productcolor = productcolors.get(position);

			ViewHolder holder = (ViewHolder) viewHolder;
			holder.productcolorid.setText(productcolor.getProductColorID());
			holder.productcolorname.setText(productcolor.toString());
            holder.productcolorcode.setText(productcolor.getProductColorCode());

		} else if (viewHolder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
			loadingViewHolder.progressBar.setIndeterminate(true);
		}

		if (viewHolder instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) viewHolder;
			// Rows are recycled, so selection is cleared first and then restored from mapSelected
			// by color ID.
			holder.itemView.setSelected(false);
			if (mapSelected.get((productcolors.get(position)).getProductColorID()) != null)
				holder.itemView.setSelected(true);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		if (viewType == VIEW_TYPE_ITEM) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.recycler_view_row_productcolor, parent, false);
			return new ViewHolder(view);
		} else if (viewType == VIEW_TYPE_LOADING) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.item_loading, parent, false);

			return new LoadingViewHolder(view);
		}
		return null;
	}

	public void setAdapterMessageListener(OnListItemClickMessageListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setLoaded() {
		isLoading = false;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	private class ViewHolder extends RecyclerView.ViewHolder {
		public TextView productcolorid;
		public TextView productcolorname;
        public TextView productcolorcode;



		public ViewHolder(View itemView) {
			super(itemView);
			productcolorid = (TextView) itemView.findViewById(R.id.colorid);
			productcolorname = (TextView) itemView
					.findViewById(R.id.colorname);
            productcolorcode = (TextView) itemView
                    .findViewById(R.id.colorcode);


            itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//LongClick called if Single Selection Mode

					if(singleSelectionMode){
						// The flag tells the long-click handler that this press came from a plain
						// click.
						fromSingleClick = true;
						itemView.performLongClick();
						return;
					}
					int pos = ViewHolder.this.getAdapterPosition();
					// -1 is RecyclerView.NO_POSITION, which a row reports once it is no longer
					// bound to an item.
					if(pos==-1) return;

					// A selected row whose ID is in mapSelected is deselected and reported as
					// "deselected"; any other row is reported as "click" and its selection is left
					// unchanged.
					if(view.isSelected() && mapSelected.size() > 0 && mapSelected.containsKey((productcolors.get(pos)).getProductColorID()) ){
						view.setSelected(false);
						mapSelected.remove((productcolors.get(pos)).getProductColorID());
						if (mOnItemClickListener != null)
							mOnItemClickListener.onItemClicked("deselected", pos,mapSelected);
						return;
					}

					if(mOnItemClickListener!=null)
						mOnItemClickListener.onItemClicked("click", pos,mapSelected);
				}
			});
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// A real long press (not forwarded from onClick) while in single selection mode leaves that mode.
					if(!fromSingleClick && singleSelectionMode){
						singleSelectionMode = false;
						return false;
					}
					int pos = ViewHolder.this.getAdapterPosition();

					// The press is still consumed even though no row position is known.
					if(pos==-1)
						return true;
					view.setSelected(true);
					// The position is stored as a string; for example, position 3 is stored as
					// "3".
					mapSelected.put((productcolors.get(pos)).getProductColorID(),pos+"");
					// Single selection mode starts only when a listener is set, so without one,
					// later clicks stay plain clicks.
					if(mOnItemClickListener!=null) {
						mOnItemClickListener.onItemClicked("selected", pos, mapSelected);
						singleSelectionMode = true;
					}
					// Cleared so that the next real long press is not mistaken for a forwarded
					// click.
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
