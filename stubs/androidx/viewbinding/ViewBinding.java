/*
 * Stand-in for AndroidX's view binding library (androidx.databinding:viewbinding, not served by Maven Central), written
 * for this app: the interface the colour picker library's generated binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
