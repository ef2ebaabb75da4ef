// Stand-in for androidx.viewbinding (not served here): the interface the powerspinner AAR's
// binding classes implement; Java sees root as getRoot().
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
