/*
 * Contract for a queue that runs named Runnable work items and reports which item is running.
 */
package leica.disto.api.AsyncSubsystem;

public interface IWorkItemQueue
{
	boolean getIsWorkItemRunning();
	String getRunningItemName();
	void QueueWorkItem(String WorkItemName, Runnable WorkItemInvoker);

	void Flush();
	void Shutdown();
}
