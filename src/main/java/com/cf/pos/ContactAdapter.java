/*
 * Feeds a RecyclerView with contact rows from a list it shares with its caller, and shows a null
 * entry as a loading row with a spinner. A scroll listener calls the load-more callback when the
 * last visible row comes within five of the end. The isLoading flag then blocks further calls
 * until setLoaded or allowLoadMore(false) clears it. filter narrows that same list in place
 * against a saved copy, and blocks load-more while a search word is present. Clicks and long
 * clicks keep a map of selected contact IDs, report each change to a listener, and
 * onBindViewHolder reads the map to restore the highlight on recycled rows.
 */
package com.cf.pos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactAdapter extends RecyclerView.Adapter{
    /**
     * getItemViewType returns VIEW_TYPE_LOADING for null list entries and VIEW_TYPE_ITEM for all
     * others.
     */
    private final int VIEW_TYPE_ITEM = 0; // List Items
    private final int VIEW_TYPE_LOADING = 1; // Loading row
    OnListItemClickMessageListener mOnItemClickListener;
    private Activity activity;
    /**
     * contacts is the caller's own list object, which filter empties and refills in place and
     * getItems returns; filterContacts keeps the full list while a search is active.
     */
    private List<Contact> contacts, filterContacts;
    /**
     * True while the last search word was non-empty; it tells filter whether to take a fresh copy.
     */
    private boolean filtered;
    /**
     * While true, scrolling does not call the load-more listener.
     */
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Example: with 40 items and row 35 as the last visible, 40 <= 35 + 5, so load-more fires.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Both maps are keyed by contact ID. mapSelected holds the adapter position as text when the
     * row was selected, and mapSelectedGson holds the contact as Gson JSON. Clicks add and remove
     * in both together.
     */
    Map<String, String> mapSelected = new HashMap<>();
    Map<String, String> mapSelectedGson = new HashMap<>();
    /**
     * Keys of row parts to hide; onCreateViewHolder acts only on "storecontainer".
     */
    ArrayList alHideItems = new ArrayList();
    /**
     * singleSelectionMode turns on after a reported long-click selection, and in it a plain click
     * is replayed as a long click. fromSingleClick marks that replayed long click.
     */
    boolean singleSelectionMode = false, fromSingleClick = false;

    public ContactAdapter(RecyclerView recyclerView, final List<Contact> contacts, Activity activity){
        this.contacts = contacts;
        filterContacts = new ArrayList<>();

        // With a null list the empty view in the RecyclerView's parent is shown and the
        // constructor returns early. activity stays null, no scroll listener is attached, and
        // getItemCount reports zero.
        if(contacts == null) {
            ((View) recyclerView.getParent()).findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }

        // filter() rebuilds contacts from this copy, which it takes afresh when a search starts.
        filterContacts.addAll(this.contacts);
        this.activity = activity;
        // Requires the RecyclerView to already have a LinearLayoutManager, or the cast fails.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // isLoading is set even when no listener is registered, so nothing fires again
                // until setLoaded or allowLoadMore(false) resets it.
                if (!isLoading && totalItemCount <= (lastVisibleItem+ visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Sets isLoading directly: passing true blocks load-more and false allows it again.
     */
    public void allowLoadMore(boolean isLoading){
        this.isLoading = isLoading;
    }

    /**
     * Matching ignores case under the default locale and checks the display name, city, contact
     * code, store code and store name. Example: "par" keeps a contact whose city is "Paris". An
     * empty word restores the full copy and re-enables load-more.
     */
    public void filter(String searchWord) {
        searchWord = searchWord.toLowerCase(Locale.getDefault());
        // The copy is taken only when no search is active. Typing more letters therefore searches
        // the full list, not the narrowed one, and loading-row nulls are left out of it.
        if (!filtered) {
            filterContacts.clear();
            for (Contact x : contacts) if (x != null) filterContacts.add(x);
        }
        filtered = searchWord.length() != 0;

        // Clears the caller's own list, the one getItems returns.
        contacts.clear();
        notifyDataSetChanged();
        if (searchWord.length() == 0) {
            allowLoadMore(false);
            contacts.addAll(filterContacts);
        } else {
            allowLoadMore(true);

            for (Contact wp : filterContacts) {
                if (wp.toString().toLowerCase(Locale.getDefault()).contains(searchWord)
                        || wp.getCity().toLowerCase(Locale.getDefault()).contains(searchWord)
                        || wp.getContactCode().toLowerCase(Locale.getDefault()).contains(searchWord)
                        || wp.getStoreCode().toLowerCase(Locale.getDefault()).contains(searchWord)
                        || wp.getStoreName().toLowerCase(Locale.getDefault()).contains(searchWord)) {
                    contacts.add(wp);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return (contacts == null)? 0 : contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it changes whenever filtering reorders rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return contacts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public List<Contact> getItems() {
        return contacts;
    }
    /**
     * Returns isLoading, which is true while load-more is blocked.
     */
    public boolean getLoadedSatatus(){
        return isLoading;
    }
    /**
     * Replaces the list; it only affects rows inflated afterwards, since hiding happens in
     * onCreateViewHolder.
     */
    public void hideItems(ArrayList alHideItem){
        this.alHideItems = alHideItem;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            Contact contact = contacts.get(position);

            ViewHolder contactViewHolder = (ViewHolder) holder;
            contactViewHolder.customerid.setText(contact.getContactID());
            contactViewHolder.customername.setText(contact.toString());
            contactViewHolder.code.setText(contact.getContactCode());
            contactViewHolder.company.setText(contact.getCompany());
            contactViewHolder.street.setText(contact.getStreet1());
            contactViewHolder.city.setText(contact.getCity());
            contactViewHolder.zip.setText(contact.getZip());
            contactViewHolder.url.setText(contact.getWeb());
            contactViewHolder.phone.setText(contact.getPhone());
            contactViewHolder.mobile.setText(contact.getMobile());
            contactViewHolder.email.setText(contact.getEmail());

            // The company field is hidden when the host activity's string form contains
            // "customer", ignoring case.
            if (activity != null && activity.toString().toLowerCase().contains("customer")){
                contactViewHolder.company.setVisibility(View.GONE);
            }

            // A store name containing "null" anywhere is shown blank.
            if(contact.getStoreName().contains("null")){
                contactViewHolder.storename.setText("");
            } else {
                contactViewHolder.storename.setText(contact.getStoreName());
            }

            // Reward points are hidden when the text contains "null", equals "0" or is empty. The
            // else branch sets VISIBLE explicitly because a recycled row may still be GONE.
            if (contact.getRewardPoint().contains("null") | contact.getRewardPoint().equals("0") | contact.getRewardPoint().equals("") ){
                contactViewHolder.reward.setVisibility(View.GONE);
            } else {
                contactViewHolder.reward.setVisibility(View.VISIBLE);
                contactViewHolder.rewardpoint.setText(contact.getRewardPoint());
            }

        } else if (holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

        if (holder instanceof ViewHolder){
            RecyclerView.ViewHolder vholder = holder;
            // Holders are reused, so the selection is cleared first and then set again only if
            // this contact's ID is in mapSelected.
            vholder.itemView.setSelected(false);
            if (mapSelected.get(contacts.get(position).getContactID()) != null){
                vholder.itemView.setSelected(true);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM){
            // Inflated with attachToRoot false; RecyclerView attaches the row itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_row_contact, parent, false);

            // Hiding items
            if (alHideItems.size()>0){
                for (Object objKey : alHideItems) {
                    if (objKey.toString().equals("storecontainer")) {
                        view.findViewById(R.id.storecontainer).setVisibility(View.GONE);
                    }
                }
            }

            return new ContactAdapter.ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING){
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        // getItemViewType yields only the two types above, so this is not reached.
        return null;
    }

    public void setAdapterMessageListener(final OnListItemClickMessageListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Clears isLoading so the next scroll near the end can fire load-more again.
     */
    public void setLoaded(){
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener){
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView customerid, customername, code, company, street, city, zip, url, phone, mobile, fax, email, name2, storename, rewardpoint;
        public LinearLayout reward;

        public ViewHolder(View view) {
            super(view);

            customerid = (TextView) view.findViewById(R.id.customerid);
            customername = (TextView) view.findViewById(R.id.customername);
            code = (TextView) view.findViewById(R.id.code);
            company = (TextView) view.findViewById(R.id.company);
            street = (TextView) view.findViewById(R.id.street);
            city = (TextView) view.findViewById(R.id.city);
            zip = (TextView) view.findViewById(R.id.zip);
            url = (TextView) view.findViewById(R.id.url);
            phone = (TextView) view.findViewById(R.id.phone);
            mobile = (TextView) view.findViewById(R.id.mobile);
            fax = (TextView) view.findViewById(R.id.fax);
            email = (TextView) view.findViewById(R.id.email);
            name2 = (TextView) view.findViewById(R.id.name2);
            storename = (TextView) view.findViewById(R.id.storename);
            reward = (LinearLayout) view.findViewById(R.id.reward);
            rewardpoint = (TextView) view.findViewById(R.id.rewardpoint);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In single-selection mode a tap is replayed as a long click. The flag tells
                    // the long-click handler to select this row rather than leave the mode.
                    if (singleSelectionMode){
                        fromSingleClick = true;
                        view.performLongClick();
                        return;
                    }

                    int clickedPosition = getAdapterPosition();
                    // The row may be mid-removal or mid-layout with no valid position.
                    if (clickedPosition == RecyclerView.NO_POSITION) return;
                    // Deselects only a highlighted row whose contact ID is in the map; any other
                    // tap is reported as "click" with nothing changed.
                    if (v.isSelected() & mapSelected.size() > 0 && mapSelected.containsKey(contacts.get(clickedPosition).getContactID())){
                        v.setSelected(false);
                        mapSelected.remove(contacts.get(clickedPosition).getContactID());
                        mapSelectedGson.remove(contacts.get(clickedPosition).getContactID());

                        if(mOnItemClickListener != null){
                            mOnItemClickListener.onItemClicked("deselected", clickedPosition, mapSelected);
                        }
                    } else {
                        // Proceed further
                        if(mOnItemClickListener != null){
                            mOnItemClickListener.onItemClicked("click", clickedPosition, mapSelected);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A real long press during single-selection mode leaves the mode and returns
                    // false, so the event is not consumed.
                    if (!fromSingleClick & singleSelectionMode) {
                        singleSelectionMode = false;
                        return false;
                    }

                    int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        // Resets the flag so a later real long press is not taken as a replayed
                        // tap.
                        fromSingleClick = false;
                        return true;
                    }
                    v.setSelected(true);
                    // The stored position can go stale after filtering; the contact ID is the key
                    // that is checked.
                    mapSelected.put(contacts.get(clickedPosition).getContactID(), "" +clickedPosition);
                    mapSelectedGson.put(contacts.get(clickedPosition).getContactID(), new Gson().toJson(contacts.get(clickedPosition)));

                    if(mOnItemClickListener != null){
                        mOnItemClickListener.onItemClicked("selected", clickedPosition, mapSelected);
                        // The mode starts only when a listener is set.
                        singleSelectionMode = true;
                    }

                    fromSingleClick = false;

                    return true;
                }
            });
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public LoadingViewHolder(View view){
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
