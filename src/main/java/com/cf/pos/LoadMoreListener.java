/*
 * Called by the adapter when the list nears its end. If another page exists, it appends a null
 * footer row, notifies the adapter and, 300 ms later, hands over to RemoveFooterRunnable, which
 * removes the footer and starts LoadMoreTask.
 */
package com.cf.pos;

import android.os.Handler;
import android.util.Log;

class LoadMoreListener implements OnLoadMoreListener {
    final ContactLoadTask task;

    LoadMoreListener(ContactLoadTask outer) {
        super();
        task = outer;
    }

    @Override
    public void onLoadMore() {
        if (task.runnable.employee.contactAdapter.getLoadedSatatus()) {
            return;
        }
        Log.d("Load more", "" + task.runnable.employee.currentPage);
        if (task.runnable.employee.contacts.size() < 1) {
            Log.d("No more page", task.runnable.employee.currentPage + " of " + task.runnable.employee.totalPage);
            return;
        }
        // With currentPage 4 and totalPage 4, paging stops here.
        if (task.runnable.employee.currentPage >= task.runnable.employee.totalPage) {
            Log.d("No more page", task.runnable.employee.currentPage + " of " + task.runnable.employee.totalPage);
            return;
        }

        task.runnable.employee.contacts.add(null);
        task.runnable.employee.recyclerView.post(new NotifyInsertedRunnable(this));
        Handler handler = new Handler();
        handler.postDelayed(new RemoveFooterRunnable(this), 300);
    }
}
