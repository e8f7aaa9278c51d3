/*
 * Holds three executors for disk, network and main-thread work, created once in the constructor
 * and handed out by accessors. Disk tasks share one thread, so they run one at a time in the order
 * they are submitted. Network tasks share a pool of three threads and may overlap. Main-thread
 * tasks are posted to the main looper.
 */
package com.lorvalia.business;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

	private final Executor diskIOExecutor;
	private final Executor networkIOExecutor;
	private final Executor mainThreadExecutor;

	public AppExecutors() {
		// Builds the default executors; the private constructor only stores the three given.
		this(Executors.newSingleThreadExecutor(),
				Executors.newFixedThreadPool(3),
				new MainLooperExecutor());
	}

	private AppExecutors(Executor diskIOExecutor, Executor networkIOExecutor,
					  Executor mainThreadExecutor) {
		this.diskIOExecutor = diskIOExecutor;
		this.networkIOExecutor = networkIOExecutor;
		this.mainThreadExecutor = mainThreadExecutor;
	}

	public Executor diskIO() {
		return diskIOExecutor;
	}

	public Executor mainThread() {
		return mainThreadExecutor;
	}

	public Executor networkIO() {
		return networkIOExecutor;
	}

	// Runs tasks on the main thread via a Handler bound to the main looper.
	private static class MainLooperExecutor implements Executor {
		private Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(@NonNull Runnable runnable) {
			// Queues the task on the main looper instead of running it inline, so it runs later
			// even when the caller is already on the main thread.
			handler.post(runnable);
		}
	}
}
