// Stand-in for f.Scheduler, a class of a library that is not served here; the app only declares a
// field of this type (TunnelWidgetProvider.scheduler) and never calls it.
package f

interface Scheduler
