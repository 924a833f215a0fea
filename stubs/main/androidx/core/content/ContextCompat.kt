// Replacement for androidx.core's ContextCompat (not served by a reachable registry): asks the
// platform whether this process holds the permission.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
