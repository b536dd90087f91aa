/*
 * Empty marker interface, implemented by AsyncTaskActivity.BusyState.
 */
package app.ui2;

public interface Worker {
}
