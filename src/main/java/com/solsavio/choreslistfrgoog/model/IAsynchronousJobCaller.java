/*
 * Callback that AsynchronousJob's handler invokes on the main thread after a successful job.
 */
package com.solsavio.choreslistfrgoog.model;

public interface IAsynchronousJobCaller {
	public void refreshCursor();

}
