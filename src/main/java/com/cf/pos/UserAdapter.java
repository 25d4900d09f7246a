/*
 * Shows a list of users in a RecyclerView, with a search filter, paged loading and row selection.
 * The constructor attaches a scroll listener that calls OnLoadMoreListener once the last visible
 * row is within visibleThreshold of the end. It then blocks further calls through isLoading until
 * setLoaded or allowLoadMore(false) clears it. filter rebuilds the caller's users list in place
 * from the filterUsers snapshot. Clicks and long clicks add or remove UserIDs in mapSelected and
 * report each change to OnListItemClickMessageListener. onBindViewHolder reads mapSelected so that
 * recycled rows show the right selected state.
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

public class UserAdapter extends RecyclerView.Adapter {

    /**
     * A null entry in users is drawn as a loading row and any other entry as a user row;
     * getItemViewType returns only these two values.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Receives "selected", "deselected" and "click" events with the adapter position and the live
     * mapSelected map.
     */
    OnListItemClickMessageListener mOnItemClickListener;
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;
    /**
     * Rows left before the end that trigger the next load: with 40 items and row 35 as the last
     * one visible, 40 <= 35 + 5, so a load starts.
     */
    private int visibleThreshold = 5;
    private List<User> users;
    private List<User> filterUsers;
    /**
     * True while a non-empty search is applied, so the next filter call reuses the current
     * snapshot instead of copying the filtered list over it.
     */
    private boolean filtered;
    private Activity activity;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean _smalllayout;
    /**
     * Maps each selected UserID to its adapter position as a string, which lets selection survive
     * row recycling.
     */
    Map<String, String> mapSelected = new HashMap<>();
    /**
     * Holds whatever list hideItems last passed in, by reference.
     */
    ArrayList alHideItems = new ArrayList();
    /**
     * singleSelectionMode turns a plain click into a long click, and fromSingleClick marks that
     * long click so the selection branch still runs.
     */
    boolean singleSelectionMode = false, fromSingleClick=false;

    /**
     * users is the caller's list and is changed in place by filter(); filterUsers is a copy of its
     * contents when a search starts and is the source every filter starts from.
     */
    public UserAdapter(RecyclerView recyclerView, List<User> users, Activity activity) {
        this.users = users;
        filterUsers = new ArrayList<>();
        // With no list, the sibling empty_view is shown and the activity and scroll listener are
        // never set, so getItemCount reports 0.
        if (users == null) {
            ((View) recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        filterUsers.addAll(this.users);
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        if (!isLoading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered, so nothing fires again
                            // until setLoaded or allowLoadMore(false) resets it.
                            isLoading = true;
                        }
                    }
                });
    }

    /**
     * Builds the adapter the same way as the other constructor and also stores the _smalllayout
     * flag.
     */
    public UserAdapter(RecyclerView recyclerView, List<User> users, Activity activity, boolean _smalllayout) {
        this.users = users;
        this._smalllayout = _smalllayout;
        filterUsers = new ArrayList<>();
        if (users == null) {
            ((View) recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        filterUsers.addAll(this.users);
        this.activity = activity;
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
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
     * Copies the argument straight into isLoading, so true holds the scroll listener back and
     * false lets it fire.
     */
    public void allowLoadMore(boolean allowLoadingMore) {
        isLoading = allowLoadingMore;
    }

    /**
     * Rebuilds users in place from the snapshot: an empty filter restores every snapshot user, and
     * any other filter keeps users whose name, address, phone or FAX text contains it, ignoring
     * case.
     */
    public void filter(String filter) {
        filter = filter.toLowerCase(Locale.getDefault());
        if (this.users == null)
            return;
        // The snapshot is taken only when no search is active, and null loading rows are left out
        // so they never reach the match loop.
        if (!filtered) {
            filterUsers.clear();
            for (User x : users) if (x != null) filterUsers.add(x);
        }
        filtered = filter.length() != 0;
        // The list is emptied and the view told before it is refilled; no second notify follows
        // the refill.
        this.users.clear();
        notifyDataSetChanged();
        if (filter.length() == 0) {
            // Clearing the search lets paging resume, while an active search sets isLoading so
            // that scrolling the filtered results loads nothing more.
            allowLoadMore(false);
            users.addAll(filterUsers);
        } else {
            allowLoadMore(true);
            for (User item : filterUsers) {
                // Matching is a substring test: the filter "ann" lowercased matches a first name
                // "Joanne".
                if (item.toString().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getUserName().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getFirstName().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getLastName().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getAddress().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getPhone().toLowerCase(Locale.getDefault()).contains(filter) ||
                        item.getFAX().toLowerCase(Locale.getDefault()).contains(filter))
                    users.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes whenever filter reorders or shrinks the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return users.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<User> getItems() {
        return this.users;
    }

    /**
     * Returns isLoading: true while a load is pending or a search holds paging back.
     */
    public boolean getLoadedSatatus() {
        return isLoading;
    }

    public void hideItems(ArrayList alItems) {
        this.alHideItems = alItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        User item = null;
        // Loading rows get only an indeterminate progress bar, and item stays null so the
        // selection step below skips them.
        if (holder instanceof ViewHolder) {
            item = users.get(position);
            ViewHolder userViewHolder = (ViewHolder) holder;
            userViewHolder.userid.setText(item.getUserID());
            userViewHolder.username.setText(item.toString());
            userViewHolder.name.setText(item.getFirstName() + " " +
                    item.getLastName());
            userViewHolder.address.setText(item.getAddress());
            userViewHolder.phone.setText(item.getPhone());
            userViewHolder.fax.setText(item.getFAX());
            // The Inactive column reads No when Helper.toFlag of the active value equals "1" and Yes
            // otherwise.
            userViewHolder.inactive.setText(Helper.toFlag(item.getActive()).equals("1") ? "No" : "Yes");
            // Comma-separated lists get a space after each comma, so "A,B" is shown as "A, B".
            userViewHolder.member.setText(item.getMember().replace(",", ", "));
            userViewHolder.counter.setText(item.getCounter().replace(",", ", "));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
        if (item != null) {
            ViewHolder holder1 = (ViewHolder) holder;
            // A recycled view may keep the selected state of the row it last showed, so the state
            // is reset and then restored from mapSelected.
            holder1.itemView.setSelected(false);
            String id = mapSelected.get(users.get(position).getUserID());
            if (id != null)
                holder1.itemView.setSelected(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            viewHolder = new ViewHolder(
                    LayoutInflater.from(activity).inflate(
                            R.layout.recycler_view_row_user, parent, false));
        } else if (viewType == VIEW_TYPE_LOADING) {
            viewHolder = new LoadingViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_loading, parent,
                            false));
        }
        // Stays null for any view type other than the two constants.
        return viewHolder;
    }

    public void setAdapterMessageListener(OnListItemClickMessageListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Called once a load finishes, so the next scroll near the end can request another page.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        onLoadMoreListener = mOnLoadMoreListener;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userid;
        public TextView username;
        public TextView name;
        public TextView address;
        public TextView phone;
        public TextView fax;
        public TextView inactive;
        public TextView member;
        public TextView counter;

        public ViewHolder(final View view) {
            super(view);
            userid = (TextView) view.findViewById(R.id.userid);
            username = (TextView) view.findViewById(R.id.username);
            name = (TextView) view.findViewById(R.id.name);
            address = (TextView) view.findViewById(R.id.address);
            phone = (TextView) view.findViewById(R.id.phone);
            fax = (TextView) view.findViewById(R.id.fax);
            inactive = (TextView) view.findViewById(R.id.inactive);
            member = (TextView) view.findViewById(R.id.member);
            counter = (TextView) view.findViewById(R.id.counter);
            // Click handling: in selection mode the click becomes a long click; otherwise a click
            // on a selected row deselects it and anything else is reported as "click".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    if (singleSelectionMode) {
                        fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }
                    // getAdapterPosition gives -1 while the row is being laid out, and the
                    // deselect branch checks for that before indexing users.
                    int position = getAdapterPosition();
                    if (view1.isSelected()) {
                        if (position != -1 && mapSelected.size() > 0 && mapSelected.containsKey(users.get(position).getUserID())) {
                            view1.setSelected(false);
                            mapSelected.remove(users.get(position).getUserID());
                            if (mOnItemClickListener != null)
                                mOnItemClickListener.onItemClicked("deselected", position, mapSelected);
                            return;
                        }
                    }
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClicked("click", position, mapSelected);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view1) {
                    // The select branch runs for a real long click outside selection mode or for a
                    // click forwarded from selection mode; a real long click during selection mode
                    // ends the mode and returns false.
                    if (fromSingleClick || !singleSelectionMode) {
                        int position = getAdapterPosition();
                        // The user whose ID equals Helper.deviceUserId cannot be selected; the long click is
                        // consumed and nothing changes.
                        if (position == -1 || Helper.deviceUserId.equals(users.get(position).getUserID())) {
                            fromSingleClick = false;
                            return true;
                        }
                        view1.setSelected(true);
                        // Putting the same UserID again only overwrites its stored position, so
                        // reselecting a row adds no duplicate.
                        mapSelected.put(users.get(position).getUserID(), "" + position);
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked("selected", position, mapSelected);
                            // Selection mode turns on only when a listener is registered, so with
                            // no listener each click stays a plain click.
                            singleSelectionMode = true;
                        }
                    } else {
                        singleSelectionMode = false;
                        return false;
                    }
                    // The flag is cleared on every path that consumes the event, so the next real
                    // long click is not mistaken for a forwarded click.
                    fromSingleClick = false;
                    return true;
                }
            });
        }
    }
}
