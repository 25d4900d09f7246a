/*
 * Removes the trailing footer row and starts LoadMoreTask for the next page.
 */
package com.cf.pos;

import android.os.AsyncTask;

class RemoveFooterRunnable implements Runnable {

    final LoadMoreListener listener;

    RemoveFooterRunnable(LoadMoreListener outer) {
        super();
        listener = outer;
    }

    @Override
    public void run() {
        if ((listener.task.runnable.employee.contacts.size() > 0)) {
            // With 16 rows including the footer, index 15 is removed and the new size 15 is the
            // removed position.
            listener.task.runnable.employee.contacts.remove(listener.task.runnable.employee.contacts.size() - 1);
            listener.task.runnable.employee.contactAdapter.notifyItemRemoved(listener.task.runnable.employee.contacts.size());
        }

        LoadMoreTask mMoreTask = new LoadMoreTask(this);

        mMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
