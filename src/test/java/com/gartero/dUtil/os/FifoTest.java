/*
 * Checks Fifo's message thread. Posts made before Start are queued and then delivered, and making
 * or stopping one Fifo does not affect the others. Stop wakes a thread idle on an empty queue, and
 * after a callback throws, Callback does not stay blocked.
 */
package com.gartero.dUtil.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gartero.dUtil.messages.BaseMessage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class FifoTest {
	/**
	 * Wraps a queue as a FifoCallback so the test thread can wait for deliveries with a timed
	 * poll.
	 */
	private static FifoCallback into(final BlockingQueue<BaseMessage> got) {
		return new FifoCallback() {
			public void Callback(BaseMessage msg) {
				got.add(msg);
			}
		};
	}

	/**
	 * Sleeps in 10 ms steps, up to about two seconds, until the thread is WAITING, which here
	 * means idle on an empty queue.
	 */
	private static void waitUntilIdle(Thread t) throws InterruptedException {
		for (int i = 0; i < 200 && t.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
	}

	@Test
	public void messagePostedBeforeAnotherFifoIsMadeIsStillDelivered() throws Exception {
		BlockingQueue<BaseMessage> got = new LinkedBlockingQueue<BaseMessage>();
		Fifo first = new Fifo();
		first.Callback(into(got));
		BaseMessage msg = new BaseMessage(BaseMessage.MESSAGE_OTHER);
		// Post succeeds before Start; the message waits in the queue until the thread runs.
		assertTrue(first.Post(msg));

		// A second Fifo made between the post and Start must not stop the first one's queued
		// message from being delivered.
		Fifo second = new Fifo();
		first.Start();
		assertSame(msg, got.poll(2, TimeUnit.SECONDS));
		assertTrue(second.Post(new BaseMessage(BaseMessage.MESSAGE_OTHER)));
		first.Stop();
	}

	@Test
	public void stoppingOneFifoLeavesTheOthersRunning() {
		Fifo first = new Fifo();
		Fifo second = new Fifo();
		// Stopping first must leave second able to accept posts.
		first.Stop();
		assertTrue(second.Post(new BaseMessage(BaseMessage.MESSAGE_OTHER)));

		// Making another Fifo after the stop must not bring the stopped one back; its posts keep
		// failing.
		new Fifo();
		assertFalse(first.Post(new BaseMessage(BaseMessage.MESSAGE_OTHER)));
	}

	@Test
	public void stopEndsTheThreadWaitingOnAnEmptyQueue() throws Exception {
		Fifo fifo = new Fifo();
		fifo.Start();
		waitUntilIdle(fifo);

		fifo.Stop();
		// JoinWait gives the thread up to 2000 ms to end.
		fifo.JoinWait(2000);
		assertFalse(fifo.isAlive());
	}

	@Test
	public void callbackCanBeReplacedAfterOneThrew() throws Exception {
		final Fifo fifo = new Fifo();
		fifo.Callback(new FifoCallback() {
			public void Callback(BaseMessage msg) {
				throw new IllegalStateException("cannot handle " + msg.Type());
			}
		});
		fifo.Start();
		fifo.Post(new BaseMessage(BaseMessage.MESSAGE_OTHER));
		// The exception from the callback ends the Fifo's thread, so the join returns well within
		// its 2000 ms.
		fifo.JoinWait(2000);
		assertFalse(fifo.isAlive());

		// Callback runs on a daemon thread so that, if it blocked on the lock, the test could
		// still end after the 2-second join.
		Thread swap = new Thread(() -> fifo.Callback(null));
		swap.setDaemon(true);
		swap.start();
		swap.join(2000);
		assertFalse("Callback() still waits for the ended thread's lock", swap.isAlive());
	}
}
