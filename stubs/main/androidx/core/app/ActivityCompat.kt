// Replacement for androidx.core's ActivityCompat (not served by a reachable registry): asks the
// platform for the permissions; the answer comes to the activity's onRequestPermissionsResult.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
