/*
 * Tells the adapter that the last row, the null footer just added by LoadMoreListener, was
 * inserted.
 */
package com.cf.pos;

class NotifyInsertedRunnable implements Runnable {
    final LoadMoreListener listener;

    NotifyInsertedRunnable(LoadMoreListener outer) {
        super();
        listener = outer;
    }

    @Override
    public void run() {
        listener.task.runnable.employee.contactAdapter.notifyItemInserted(listener.task.runnable.employee.contacts.size() - 1);
    }
}
