package report

/** What ThrowableHelper.createReporter hands out. */
interface Reporter
