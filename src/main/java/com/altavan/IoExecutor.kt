/*
 * Hands every task to one shared daemon thread named RN-Native-IO, which runs them in submission
 * order.
 */
package com.altavan

import java.util.concurrent.Executors

// 单线程 IO 线程池（JS 侧可多次异步调用，但会串行执行）
object IoExecutor {
  private val ioExecutor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "RN-Native-IO").apply { isDaemon = true }
  }

  fun execute(task: () -> Unit) {
    ioExecutor.execute { task() }
  }
}
