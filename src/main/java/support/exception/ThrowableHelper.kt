/*
 * Gives overridable hooks for attaching a suppressed exception to a Throwable by reflection and
 * for creating a Reporter, which is a DefaultReporter unless a subclass overrides it.
 */
package support.exception

import report.DefaultReporter
import report.Reporter

open class ThrowableHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the ?. call does nothing.
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createReporter(): Reporter {
        return DefaultReporter()
    }

    // Reflective lookups, resolved once on first use
    private object MethodCache {
        /**
         * single() throws if a method with this name has other than one parameter.
         */
        val addSuppressedMethod = Throwable::class.java.methods
                .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }

        val getSuppressedMethod = Throwable::class.java.methods
                .firstOrNull { it.name == "getSuppressed" }
    }
}
