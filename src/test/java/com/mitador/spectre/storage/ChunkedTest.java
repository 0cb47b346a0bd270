/*
 * Tests ChunkedKt.chunked from Java by collecting its output in runBlocking, with a batch size of
 * 25 and a 300 ms tick. Sixty messages that arrive at once must come out as 25, 25 and 10.
 * Messages still waiting when the tick fires must be flushed before a later one arrives.
 */
package com.mitador.spectre.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;

/** The sync's batching: at most `size` messages a batch, and what waits is flushed on the tick. */
public class ChunkedTest {
    private static List<List<Integer>> batches(Flow<Integer> messages) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FlowKt.toList(ChunkedKt.chunked(messages, 25, 300L), new ArrayList<>(), (Continuation) cont));
    }

    @Test
    public void fullBatchesThenTheRest() throws Exception {
        List<Integer> sixty = IntStream.rangeClosed(1, 60).boxed().collect(Collectors.toList());
        assertEquals(List.of(25, 25, 10), batches(FlowKt.asFlow(sixty)).stream().map(List::size).collect(Collectors.toList()));
    }

    @Test
    public void waitingMessagesFlushOnTheTick() throws Exception {
        // 3 comes a second after 1 and 2.
        Flow<Integer> messages = FlowKt.onEach(FlowKt.asFlow(List.of(1, 2, 3)),
                (m, cont) -> m == 3 ? DelayKt.delay(1000, cont) : Unit.INSTANCE);
        assertEquals(List.of(List.of(1, 2), List.of(3)), batches(messages));
    }
}
