/*
 * Lists damage and loss records in a RecyclerView, drawing a null entry as a spinner row and every
 * other entry as a record row. A scroll listener asks the caller for more rows near the end of the
 * list. The isLoading flag gates those requests and is shared with allowLoadMore, setLoaded and
 * filter(); the caller must call setLoaded after appending rows, or no further request fires.
 * filter() swaps the live list for matches from a saved full copy. Long-press selection is kept in
 * two maps keyed by damage code, and each change is reported to the click listener.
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

public class DamageLostAdapter extends RecyclerView.Adapter {
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;
	private OnLoadMoreListener onLoadMoreListener;
	/**
	 * True blocks the scroll listener from asking for more; setLoaded or allowLoadMore(false)
	 * clears it.
	 */
	private boolean isLoading;
	/**
	 * A request fires when the total is at most the last visible position plus this. Example: 20
	 * rows with position 15 last visible gives 20 <= 20, so a load is asked for.
	 */
	private int lastVisibleItem, totalItemCount, visibleThreshold = 5;
	private List<DamageLost> damagelost;
	private List<DamageLost> filterDamageLost;
	private boolean filtered;
	private Activity activity;
	/**
	 * Maps damage code to the row position, as text, at the moment it was selected;
	 * onBindViewHolder only checks whether a key is present.
	 */
	Map<String, String> mapSelected = new HashMap<>();
	/**
	 * Maps damage code to the whole record serialised with Gson, kept in step with mapSelected.
	 */
	Map<String, String> mapSelectedGson = new HashMap<>();
	OnListItemClickMessageListener mOnItemClickListener;
	ArrayList alHideItems = new ArrayList();
	/**
	 * singleSelectionMode turns on after the first long-press selection, and later taps then
	 * select too; fromSingleClick marks a long click that a tap started.
	 */
	boolean singleSelectionMode = false, fromSingleClick = false;

	public DamageLostAdapter(RecyclerView recyclerView, List<DamageLost> item_data, Activity ac) {
		damagelost = item_data;
		filterDamageLost = new ArrayList<>();
		// With no list, the sibling empty view is shown and setup stops; the count stays 0, so no
		// holders are created.
		if (damagelost == null) {
			View ll = ((View) recyclerView.getParent()).findViewById(R.id.empty_view);
			ll.setVisibility(View.VISIBLE);
			return;
		}

		// This snapshot is what filter() searches and restores from. It is taken afresh when a
		// search starts, so items added to the live list before that are in it.
		filterDamageLost.addAll(damagelost);
		activity = ac;
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
				.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = linearLayoutManager.getItemCount();
				lastVisibleItem = linearLayoutManager
						.findLastVisibleItemPosition();
				// isLoading is set even when no listener is registered, so it fires at most once
				// until reset.
				if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					if (onLoadMoreListener != null) {
						onLoadMoreListener.onLoadMore();
					}
					isLoading = true;
				}
			}
		});
	}

	// while the flag is true, scrolling does not request more items
	public void allowLoadMore(boolean status) {
		isLoading = status;
	}
	public void filter(String string) {
		string = string.toLowerCase(Locale.getDefault());
		// The copy is retaken only when no filter is active, so each keystroke of one search
		// matches against the full list, not the narrowed one; null spinner rows are left out.
		if (!filtered) {
			filterDamageLost.clear();
			for (DamageLost x : damagelost) if (x != null) filterDamageLost.add(x);
		}
		// An empty query ends filtering, and the next non-empty query retakes the copy.
		filtered = string.length() != 0;
		damagelost.clear();
		notifyDataSetChanged();
		// Clearing restores the full copy and reopens loading; while filtered, loading stays
		// blocked so scrolling cannot append pages to the matches.
		if (string.length() == 0) {
			allowLoadMore(false);
			damagelost.addAll(filterDamageLost);
		} else {
			allowLoadMore(true);
			for (DamageLost wp : filterDamageLost) {
				// A record matches if any of these texts contains the query. The date is compared
				// as stored, so digits of an epoch value can match; "dam" matches a record whose
				// type is "Damage".
				if(wp.toString().toLowerCase(Locale.getDefault()).contains(string)
						||wp.getDamageCode().toLowerCase(Locale.getDefault()).contains(string)
						|| wp.getDamageDate().toLowerCase(Locale.getDefault()).contains(string)
						|| wp.getDamageOrLost().toLowerCase(Locale.getDefault()).contains(string)
						|| wp.getReason().toLowerCase(Locale.getDefault()).contains(string)){
					damagelost.add(wp);
				}
			}
		}
	}
	@Override
	public int getItemCount() {
		return damagelost == null ? 0 : damagelost.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever filter() reorders the list.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return damagelost.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}

	public List<DamageLost> getItems(){
		return damagelost;
	}

	/**
	 * Returns isLoading: true while a load is pending or loading is blocked.
	 */
	public boolean getLoadedSatatus(){
		return isLoading;
	}

	public void hideItems(ArrayList al){
		alHideItems = al;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ViewHolder) {
			// Long.valueOf parses the text as epoch milliseconds; "86400000" shows as 02-01-1970
			// in a UTC time zone.
			DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			DamageLost m = damagelost.get(position);
			((ViewHolder) holder).dmcode.setText(m.getDamageCode());
			((ViewHolder) holder).type.setText(m.getDamageOrLost());
			((ViewHolder) holder).reason.setText(m.getReason());
			((ViewHolder) holder).desc.setText(m.getDescription());
			((ViewHolder) holder).totalqty.setText(Helper.formatAmount(m.getItemQuantity()));
			// The date is stored as epoch milliseconds in text unless Helper.useLocalDb says it is
			// already text. An empty date skips the parse.
			if(m.getDamageDate().length()>0) {
				if(!Helper.useLocalDb) {
					((ViewHolder) holder).dmdate.setText(formatter.format(new Date(Long.valueOf(m.getDamageDate()))));
				}
				else {
					((ViewHolder) holder).dmdate.setText(Helper.formatDate(m.getDamageDate()));
				}
			}
		}
		else if (holder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
			loadingViewHolder.progressBar.setIndeterminate(true);
		}
		if (holder instanceof ViewHolder) {
			((ViewHolder) holder).itemView.setSelected(false);
			String strIsSelected = mapSelected.get(damagelost.get(position).getDamageCode());
			if (strIsSelected != null) {
				((ViewHolder) holder).itemView.setSelected(true);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		if (i == VIEW_TYPE_ITEM) {
			View cv = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_damagelost, viewGroup, false);
			return new ViewHolder(cv);
		}
		else if (i == VIEW_TYPE_LOADING) {
			View cv = LayoutInflater.from(activity).inflate(R.layout.item_loading, viewGroup, false);
			return new LoadingViewHolder(cv);
		}
		// getItemViewType only yields 0 or 1, so this line is reached only for another type value.
		return null;
	}
	public void setAdapterMessageListener(OnListItemClickMessageListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;

	}
	public void setLoaded() {
		isLoading = false;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener){
		onLoadMoreListener = mOnLoadMoreListener;
	}
	private class ViewHolder extends RecyclerView.ViewHolder {

		public TextView dmid,itemcode, itemname, store, itemqty,dmcode,type,dmdate,desc,reason,totalqty;

		public ViewHolder(View v) {
			super(v);

			dmid = (TextView) v.findViewById(R.id.dmid);
			dmcode = (TextView) v.findViewById(R.id.dmcode);
			type = (TextView) v.findViewById(R.id.type);
			dmdate = (TextView) v.findViewById(R.id.dmdate);
			desc = (TextView) v.findViewById(R.id.desc);
			reason = (TextView) v.findViewById(R.id.reason);
			totalqty = (TextView) v.findViewById(R.id.totalqty);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DamageLostAdapter adapter = getAdapter();
					int intStartPosition = getAdapterPosition();
					// In selection mode a tap is turned into a long click with fromSingleClick
					// set, so it adds a selection instead of leaving the mode.
					if(adapter.singleSelectionMode){
						adapter.fromSingleClick = true;
						v.performLongClick();
						return;
					}
					// -1 means the holder has no adapter position, for example while its row is
					// being removed.
					if (intStartPosition == -1) {
						return;
					}
					boolean strIsSelected = view.isSelected();
					// Deselects only when the view shows as selected and its code is stored;
					// anything else is reported as a plain "click".
					if (strIsSelected && mapSelected.size() > 0 && mapSelected.containsKey(damagelost.get(intStartPosition).getDamageCode())) {
						view.setSelected(false);
						mapSelected.remove(damagelost.get(intStartPosition).getDamageCode());
						mapSelectedGson.remove(damagelost.get(intStartPosition).getDamageCode());
						if (mOnItemClickListener != null)
							mOnItemClickListener.onItemClicked("deselected", intStartPosition, mapSelected);
					} else {
						DamageLostAdapter adapter1 = DamageLostAdapter.this;
						if (mOnItemClickListener != null)
							mOnItemClickListener.onItemClicked("click", intStartPosition, adapter1.mapSelected);
					}

				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					DamageLostAdapter adapter = getAdapter();
					// A real long-press while in selection mode only turns the mode off and
					// returns false, so the event is not consumed.
					if(!adapter.fromSingleClick) {
						if (adapter.singleSelectionMode) {
							adapter.singleSelectionMode = false;
							return false;
						}
					}
					int intStartPosition = getAdapterPosition();
					if (intStartPosition == -1){
						return true;
					}
					view.setSelected(true);
					// Records sharing a damage code share one entry, so a later selection
					// overwrites an earlier one.
					mapSelected.put(damagelost.get(intStartPosition).getDamageCode(), intStartPosition + "");
					mapSelectedGson.put(damagelost.get(intStartPosition).getDamageCode(), new Gson().toJson(damagelost.get(intStartPosition)));
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClicked("selected", intStartPosition, adapter.mapSelected);
						// Selection mode is entered only when a listener is set to hear about it.
						adapter.singleSelectionMode = true;
					}
					fromSingleClick = false;
					return true;

				}

			});
		}
		final DamageLostAdapter getAdapter() {
			return DamageLostAdapter.this;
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
