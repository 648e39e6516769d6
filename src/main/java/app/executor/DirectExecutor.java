package app.executor;

import java.util.concurrent.Executor;

// Runs each task immediately on the calling thread.
final class DirectExecutor implements Executor {
	public static final DirectExecutor instance;

	private DirectExecutor() {
	}

	/**
	 * No queueing: anything the task throws reaches the caller of execute directly.
	 */
	public void execute(Runnable runnable) {
		runnable.run();
	}

	static {
		instance = new DirectExecutor();
	}
}
