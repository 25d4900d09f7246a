/*
 * Callback carrying a selection event type, row position and current selections.
 */
package com.cf.pos;

import java.util.Map;

public interface OnListItemClickMessageListener {
    void onItemClicked(String type, int position, Map<String, String> alSelected);
}
