package com.cf.pos;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class LoadMoreTask extends AsyncTask<Integer, Void, Void> {

    final RemoveFooterRunnable runnable;

    LoadMoreTask(RemoveFooterRunnable removeFooterRunnable) {
        super();
        runnable = removeFooterRunnable;
    }

    @Override
    protected void onPreExecute() {
        runnable.listener.task.runnable.employee.currentPage = runnable.listener.task.runnable.employee.currentPage + 1;
    }

    @Override
    protected Void doInBackground(Integer... arg0) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", runnable.listener.task.runnable.employee.currentPage);
        params.put("rowsPerPage", runnable.listener.task.runnable.employee.maxRow);
        runnable.listener.task.runnable.employee.filterDataStore();
        params.put("filterData", runnable.listener.task.runnable.employee.filterData);
        Log.d("currentPage", String.valueOf(runnable.listener.task.runnable.employee.currentPage));
        runnable.listener.task.runnable.employee.contactsMore = runnable.listener.task.runnable.employee.LoadMore("cf_employee_page", params);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (runnable.listener.task.runnable.employee.contactsMore == null)
            runnable.listener.task.runnable.employee.contactsMore = new ArrayList<Contact>();

        runnable.listener.task.runnable.employee.contacts.addAll(runnable.listener.task.runnable.employee.contactsMore);

        runnable.listener.task.runnable.employee.contactAdapter.notifyDataSetChanged();
        runnable.listener.task.runnable.employee.contactAdapter.setLoaded();
    }
}
