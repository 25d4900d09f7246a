/*
 * Fetches the next page once the scroll footer is removed and appends it to the activity's
 * contacts. onPreExecute advances currentPage on the UI thread before the background call, and
 * onPostExecute drops the result if a search changed filterData meanwhile.
 */
package com.cf.pos;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LoadMoreTask extends AsyncTask<Integer, Void, List<Contact>> {

    final RemoveFooterRunnable runnable;
    int page;
    String searchFilter;

    LoadMoreTask(RemoveFooterRunnable removeFooterRunnable) {
        super();
        runnable = removeFooterRunnable;
    }

    @Override
    protected void onPreExecute() {
        // page keeps the number this task requested (1 becomes 2), so onPostExecute can tell
        // whether currentPage has moved since.
        page = runnable.listener.task.runnable.employee.currentPage = runnable.listener.task.runnable.employee.currentPage + 1;
        runnable.listener.task.runnable.employee.filterDataStore();
        searchFilter = runnable.listener.task.runnable.employee.filterData;
    }

    @Override
    protected List<Contact> doInBackground(Integer... arg0) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", page);
        params.put("rowsPerPage", runnable.listener.task.runnable.employee.maxRow);
        params.put("filterData", searchFilter);
        Log.d("currentPage", String.valueOf(page));
        return runnable.listener.task.runnable.employee.LoadMore("cf_employee_page", params);
    }

    @Override
    protected void onPostExecute(List<Contact> result) {
        if (!searchFilter.equals(runnable.listener.task.runnable.employee.filterData)) return;
        if (result == null) {
            // On failure the page number is rolled back only if nothing advanced it since, so the
            // next scroll asks for the same page again.
            if (runnable.listener.task.runnable.employee.currentPage == page) runnable.listener.task.runnable.employee.currentPage--;
            result = new ArrayList<Contact>();
        }

        runnable.listener.task.runnable.employee.contacts.addAll(result);

        runnable.listener.task.runnable.employee.contactAdapter.notifyDataSetChanged();
        runnable.listener.task.runnable.employee.contactAdapter.setLoaded();
    }
}
