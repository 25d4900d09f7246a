/*
 * Deferred starter posted by SearchEmployee.LoadContact. When its Handler runs it, it launches a
 * ContactLoadTask on AsyncTask's thread pool, carrying the activity, the SOAP method name and the
 * request parameters that the task reads.
 */
package com.cf.pos;

import android.os.AsyncTask;

import java.util.HashMap;

class ContactLoadRunnable implements Runnable {
    final SearchEmployee employee;
    final String methodName;
    final HashMap params;

    ContactLoadRunnable(SearchEmployee outer, String methodName, HashMap params) {
        super();
        employee = outer;
        this.methodName = methodName;
        this.params = params;
    }

    @Override
    public void run() {
        ContactLoadTask task = new ContactLoadTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
