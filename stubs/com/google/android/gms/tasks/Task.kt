// Stand-in for Google Play services' Task and Tasks: work whose result Tasks.await waits for.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture

class Task<T>(work: () -> T) {
  internal val future: CompletableFuture<T> = CompletableFuture.supplyAsync(work)
}

object Tasks {
  /** Blocks until the task completes; a failed task throws ExecutionException, as Play services does. */
  @JvmStatic
  fun <T> await(task: Task<T>): T = task.future.get()
}
