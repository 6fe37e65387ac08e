/*
 * Hands a stored Http.Request to the shared ThreadExecutor, either directly, on its pool or in an
 * ExecutorService the caller supplies. Every send method does nothing until setRequest has
 * supplied a non-null request.
 */
package is.leap.android.core.networking.http;

import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.networking.PriorityRunnable;

import java.util.concurrent.ExecutorService;

public class HttpRequestExecutor {
	
	private final ThreadExecutor executor;
	private Http.Request request;

	public HttpRequestExecutor setRequest(Http.Request request) {
		this.request = request;
		return this;
	}

	public HttpRequestExecutor() {
		this.executor = ThreadExecutor.getInstance();
	}
	
	public void send() {
		if (request == null) return;
		executor.execute(new HttpRequestTask(request));
	}

	public void sendOnPool(PriorityRunnable runnable) {
		if(request == null) return;
		// The supplied runnable is run as it is; the stored request only gates the call.
		executor.executeOnPool(runnable);
	}

	public void sendInQueue(ExecutorService executorService) {
		if (request == null) return;
		executor.executeInQueue(executorService, new HttpRequestTask(request));
	}
}
