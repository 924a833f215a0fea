package report

/** The Reporter that ThrowableHelper creates by default. */
open class DefaultReporter : Reporter
