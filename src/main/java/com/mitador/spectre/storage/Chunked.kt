/*
 * Groups upstream values into lists, emitting a list once it holds size items or when a periodic
 * tick arrives while items are waiting. A producer coroutine relays upstream values into a
 * channel, and a select loop races that channel against the ticker until upstream completes.
 */
package com.mitador.spectre.storage

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<T>.chunked(size: Int, timeout: Long): Flow<List<T>> {
    require(size > 0) { "size should be greater than 0" }
    require(timeout > 0) { "timeout should be greater than 0" }
    return flow {
        coroutineScope {
            val buffer = ArrayList<T>(size)
            // Ticks every timeout milliseconds no matter when the current buffer began filling, so
            // a partial list may flush sooner than timeout after its first item.
            val ticker = ticker(timeout)
            val channel = produce {
                collect {
                    send(it)
                }
            }

            try {
                while (isActive) {
                    var timedOut = false
                    select<Unit> {
                        channel.onReceive {
                            buffer += it
                        }

                        ticker.onReceive {
                            timedOut = true
                        }
                    }

                    // With size 3, the third received item triggers an emit; a tick on an empty
                    // buffer emits nothing.
                    if (buffer.size == size || (timedOut && buffer.isNotEmpty())) {
                        // Emits a copy because buffer is cleared and reused.
                        emit(buffer.toList())
                        buffer.clear()
                    }
                }
            } catch (e: ClosedReceiveChannelException) {
                // Upstream completed: flush whatever is left in the buffer
                if (buffer.isNotEmpty()) {
                    emit(buffer.toList())
                }
            } finally {
                // Stops the ticker whether the loop ends by completion or by an error.
                ticker.cancel()
            }
        }
    }
}
