/*
 * Runs a Timer that posts TimerMessages into a Fifo and checks that a 20 ms periodic timer fires
 * at least twice. It then flushes the timer and checks that Done ends the timer thread once that
 * thread is idle.
 */
package com.gartero.dUtil.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.messages.TimerMessage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class TimerTest {
	@Test
	public void periodicTimerFiresAgainUntilFlushedAndDoneEndsTheIdleTimer() throws Exception {
		final BlockingQueue<BaseMessage> got = new LinkedBlockingQueue<BaseMessage>();
		Fifo fifo = new Fifo();
		fifo.Callback(new FifoCallback() {
			public void Callback(BaseMessage msg) {
				got.add(msg);
			}
		});
		fifo.Start();
		final Timer timer = new Timer();
		// The timer's expiries go to this Fifo, whose callback queues them for the test.
		timer.Callback(fifo);
		timer.Init();

		assertTrue(timer.AddTimer("tick", 20, Timer.TimerMode.Timer_Periodic));
		assertEquals("tick", ((TimerMessage) got.poll(2, TimeUnit.SECONDS)).Key());
		assertEquals("tick", ((TimerMessage) got.poll(2, TimeUnit.SECONDS)).Key());

		// After Flush, the loop waits up to about two seconds for the timer thread to be WAITING
		// with nothing left to run.
		timer.Flush();
		for (int i = 0; i < 200 && timer.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		// Done runs on a daemon thread so a hang shows up as the assertion's failure instead of
		// blocking the test.
		Thread done = new Thread(timer::Done);
		done.setDaemon(true);
		done.start();
		done.join(2000);
		assertFalse("Done() still waits for the idle timer thread", done.isAlive());
		assertFalse(timer.isAlive());
		fifo.Stop();
	}
}
