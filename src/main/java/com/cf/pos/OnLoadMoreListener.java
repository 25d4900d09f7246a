/*
 * Callback asked to fetch more items as a list nears its end.
 */
package com.cf.pos;

public interface OnLoadMoreListener {
    void onLoadMore();
}
