/*
 * Runs a JMS trigger's continuous consumer against an embedded in-memory ActiveMQ broker, with a
 * fresh queue and connection alias for each test. trigger(...) registers a Recorder as the target
 * service and makes the trigger use a Workers pool that counts dispatched tasks. Tests put
 * messages on the queue with send and poll for results with waitFor. The Recorder's gate latch
 * lets a test hold the first service call so later messages queue up, which gives the batch, cache
 * and hs cases a fixed call shape. stopTrigger runs after every test because the broker is shared
 * by the whole class.
 */
package com.wm.app.b2b.server.jms.consumer;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Triggers on an embedded broker (surefire sets a 200 ms polling interval and a 1000 ms idle timeout). */
public class JMSTriggerTest {
	/**
	 * One broker for the whole class, started once; it is non-persistent and has JMX off, so no
	 * messages outlive the run.
	 */
	private static BrokerService broker;
	private static ActiveMQConnectionFactory factory;
	/**
	 * Numbers each trigger so every test gets its own trigger name, service name and queue, and
	 * messages left by one test never reach another.
	 */
	private static final AtomicInteger names = new AtomicInteger();

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty Recorder.
	 */
	private final Recorder service = new Recorder();
	private ConnectionAlias alias;
	private JMSTrigger trigger;
	private Workers workers;
	private String queue;

	/** Records the bodies and the documents per call; waits at the gate; fails for the body "fail". */
	static class Recorder implements Service.Invokable {
		/**
		 * Holds one entry per invocation: the number of documents in that call, 1 for a single
		 * message and up to the batch size for a batch.
		 */
		final List<Integer> calls = Collections.synchronizedList(new ArrayList<>());
		final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
		/**
		 * A count of 0 makes await return at once; tests swap in a latch of 1 to hold a call. The
		 * field is volatile so the worker thread sees the swap.
		 */
		volatile CountDownLatch gate = new CountDownLatch(0);

		public IData invoke(IData in) throws Exception {
			// A single message arrives as one Values and a batch as a Values[]; both are turned
			// into an array so the loop handles either.
			Object doc = ((Values) in).get("JMSMessage");
			Values[] docs = doc instanceof Values[] ? (Values[]) doc : new Values[] { (Values) doc };
			for (Values d : docs)
				bodies.add(d.getValues("body").getString("string"));
			// The call is recorded before the gate, so a test waiting on calls.size() sees a call
			// that is still held.
			calls.add(docs.length);
			gate.await();
			// Only the last recorded body is checked, so a batch call fails only when its last
			// message is "fail".
			if (bodies.get(bodies.size() - 1).equals("fail"))
				throw new Exception("failing on purpose");
			return in;
		}
	}

	/** Counts the tasks run; throws OutOfMemoryError once when asked to. */
	static class Workers extends ControlledConsumerThreadPool {
		final AtomicInteger runs = new AtomicInteger();
		volatile boolean outOfMemory;

		Workers(String name) {
			super(name);
		}

		/**
		 * Counts the dispatch before it can fail, so a dispatch that throws still adds to runs;
		 * outOfMemoryRecoversTheReceivedMessages counts on this and expects 2.
		 */
		@Override
		String runTarget(Runnable task) {
			runs.incrementAndGet();
			if (outOfMemory) {
				// The flag is cleared before the throw, so only the first dispatch after it is set
				// fails and the retry goes through.
				outOfMemory = false;
				throw new OutOfMemoryError("no thread");
			}
			return super.runTarget(task);
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("localhost");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// The vm transport connects inside this JVM to the broker named "localhost" that was
		// started above.
		factory = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@After
	public void stopTrigger() throws Exception {
		// Stops the trigger before the alias is closed, so its consumers are not still receiving
		// on the alias's connection.
		trigger.stop();
		alias.close();
	}

	/** A trigger on a fresh queue running the recorder through the counting workers. */
	private JMSTrigger trigger(boolean nirvana, boolean hs) {
		// For example, the third trigger built gets name "t3", queue "t3.queue" and service
		// "test:t3".
		String name = "t" + names.incrementAndGet();
		queue = name + ".queue";
		alias = new ConnectionAlias("alias", factory, nirvana, hs);
		workers = new Workers(name);
		Service.register("test:" + name, service);
		// The anonymous subclass returns this test's Workers from createThreadPool, so tests can
		// read its runs count and switch on its out-of-memory failure.
		trigger = new JMSTrigger(name, alias, new String[] { queue }, "test:" + name) {
			@Override
			ControlledConsumerThreadPool createThreadPool() {
				return workers;
			}
		};
		return trigger;
	}

	private ContinuousConsumer consumer() throws Exception {
		// Builds a consumer that is not started, for tests that work on its session pool or call
		// receiveMessages directly.
		return new ContinuousConsumer(alias, trigger, workers, new ConsumerContextFactory(alias, trigger), 0);
	}

	private void send(String... texts) throws Exception {
		// Sends on a separate non-transacted session, so each message is on the queue as soon as
		// send returns.
		Session session = alias.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue(queue));
		for (String text : texts)
			producer.send(session.createTextMessage(text));
		session.close();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms for up to 10 s; fail throws, which ends the loop.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/** Starts the trigger, holds the service on a first message while the others reach the only session, then lets go. */
	private void firstThenRest(String... rest) throws Exception {
		// The gate is closed before start so the first call blocks inside the service.
		service.gate = new CountDownLatch(1);
		trigger.start();
		send("first");
		waitFor("the first call", () -> service.calls.size() == 1);
		send(rest);
		// Waits longer than the 200 ms polling interval so the rest of the messages reach the
		// session before the held call is let go.
		Thread.sleep(300);
		service.gate.countDown();
		// Expects the first message plus every message in rest, for example 7 for six more.
		waitFor("all messages", () -> service.bodies.size() == 1 + rest.length);
	}

	@Test
	public void singleReceiveRunsTheServiceOncePerMessageAndAcknowledgesEvenAFailure() throws Exception {
		trigger(false, false).start();
		send("a", "fail", "b");
		waitFor("three messages", () -> service.bodies.size() == 3);
		trigger.stop();
		// Each message has its own call, including the failing one.
		assertEquals(Arrays.asList(1, 1, 1), service.calls);
		assertEquals(Arrays.asList("a", "fail", "b"), service.bodies);
		Session session = alias.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer left = session.createConsumer(session.createQueue(queue));
		// An empty queue after 300 ms shows the failing message was acknowledged and not put back
		// for redelivery.
		assertNull(left.receive(300));
		session.close();
	}

	@Test
	public void batchReceiveHandsUpToBatchSizeMessagesToOneCall() throws Exception {
		// With a batch size of 3, the six messages sent behind the held first one come as two full
		// batches: calls 1, 3, 3, and one worker run per call.
		trigger(false, false).setBatchSize(3);
		firstThenRest("2", "3", "4", "5", "6", "7");
		assertEquals(Arrays.asList(1, 3, 3), service.calls);
		assertEquals(3, workers.runs.get());
	}

	@Test
	public void cachedReceiveTakesPrefetchManyMessagesThroughTheClient() throws Exception {
		// The nirvana flag is true here, which selects the cached receive that the test's name
		// refers to.
		trigger(true, false).setBatchSize(3);
		trigger.setPrefetchSize(5);
		firstThenRest("2", "3", "4", "5", "6");
		// max(prefetch, batch) messages come in one receive and, the batch size being above 1, in one call
		assertEquals(Arrays.asList(1, 5), service.calls);
	}

	@Test
	public void horizontalScalabilityKeepsTheWorkerReceivingUntilATimeout() throws Exception {
		// With the hs flag on, every message still gets its own call, but only one worker run is
		// counted, because the same worker goes on receiving.
		trigger(false, true);
		firstThenRest("2", "3", "4", "5");
		assertEquals(Arrays.asList(1, 1, 1, 1, 1), service.calls);
		assertEquals(1, workers.runs.get());
	}

	@Test
	public void sessionPoolFollowsTheThrottleCountsWorkersAndIsDestroyedOnlyWhenInactive() throws Exception {
		// Two threads, so the session pool starts with a maximum of 2.
		trigger(false, false).setMaxThreads(2);
		service.gate = new CountDownLatch(1);
		trigger.start();
		ContinuousConsumer c = trigger._consumers.get(0);
		send("held");
		waitFor("the held call", () -> service.calls.size() == 1);
		// two contexts used, one of them by the poller waiting in receive
		waitFor("one busy worker", () -> c.getCurrentThreadCount() == 1);
		// A busy worker keeps destroyIfInactive from destroying the pool.
		c.destroyIfInactive();
		assertNotNull(c._sessionPool);
		// A throttle of 50 on 2 threads gives a pool maximum of 1.
		trigger.setThrottle(50);
		assertEquals(1, c._sessionPool.getMaxSize());
		service.gate.countDown();
		// Once the held call returns, the pool gives up the context above the new maximum and its
		// count falls to 1.
		waitFor("the pool to shrink to its new maximum", () -> c._sessionPool.count() == 1);
		c.stop();
		c.destroyIfInactive();
		// After stop, destroyIfInactive destroys the pool and the thread count reads -1.
		assertEquals(-1, c.getCurrentThreadCount());
	}

	@Test
	public void badSessionsAreReleasedAndConsumptionGoesOnWithFreshOnes() throws Exception {
		trigger(false, false).start();
		ContinuousConsumer c = trigger._consumers.get(0);
		send("before");
		waitFor("the first message", () -> service.bodies.size() == 1);
		List<ConsumerContext> old = new ArrayList<>();
		// Holds the pool's monitor while copying both lists, so the consumer thread cannot change
		// them during the copy.
		synchronized (c._sessionPool) {
			for (PooledConsumerContext p : c._sessionPool._idle)
				old.add(p.getConsumerContext());
			for (PooledConsumerContext p : c._sessionPool._inUse)
				old.add(p.getConsumerContext());
		}
		// Closing every existing context's JMS consumer makes all of them bad at once.
		for (ConsumerContext context : old)
			context.getMessageConsumer(0).close();
		send("after");
		waitFor("the message after", () -> service.bodies.contains("after"));
		// None of the old contexts is idle after "after" is consumed, so the bad ones were
		// released and not put back.
		synchronized (c._sessionPool) {
			for (PooledConsumerContext p : c._sessionPool._idle)
				assertFalse(old.contains(p.getConsumerContext()));
		}
	}

	@Test
	public void suspendedTriggerReceivesNothingAndRecoversWhatItGotMeanwhile() throws Exception {
		trigger(false, false).setRedeliveryFailureAction(1);
		trigger.start();
		ContinuousConsumer c = trigger._consumers.get(0);
		// Suspends while the poller is inside receive, so "during receive" arrives mid-receive and
		// "while suspended" arrives afterwards.
		waitFor("a waiting poller", () -> c._isWaiting);
		trigger.suspend();
		send("during receive");
		Thread.sleep(500);
		send("while suspended");
		Thread.sleep(500);
		assertTrue(service.bodies.isEmpty());
		// The context taken for the interrupted receive must be back in the pool before resuming.
		waitFor("the context back in the pool", () -> c._sessionPool.usedCount() == 0);
		trigger.resume();
		// Both messages arrive after resume, so neither was lost while the trigger was suspended.
		waitFor("both messages", () -> service.bodies.size() == 2);
	}

	@Test
	public void outOfMemoryRecoversTheReceivedMessages() throws Exception {
		trigger(false, false).start();
		workers.outOfMemory = true;
		send("m");
		waitFor("the message", () -> service.bodies.size() == 1);
		// Two runs: the first throws OutOfMemoryError, and the second delivers the same message.
		assertEquals(2, workers.runs.get());
	}

	@Test
	public void poolReleasesIdleContextsAboveMinimumIgnoresSecondReturnsAndOrdersByInsertTime() throws Exception {
		// Three threads give a pool maximum of 3; the fourth allocate below returns null.
		trigger(false, false).setMaxThreads(3);
		ConsumerContextPool pool = consumer()._sessionPool;
		PooledConsumerContext a = pool.allocate(), b = pool.allocate();
		a.poolReturn(true);
		Thread.sleep(5);
		b.poolReturn(true);
		// Sleeping past POOLED_CONSUMER_TIMEOUT leaves both idle contexts stale. Allocate picks a,
		// the earlier return; returning it drops the count to 1. Returning b then keeps the
		// minimum of 1.
		Thread.sleep(PooledConsumerContext.POOLED_CONSUMER_TIMEOUT + 50);
		assertSame(a, pool.allocate());
		a.poolReturn(true);
		assertEquals(1, pool.count());
		assertSame(b, pool.allocate());
		b.poolReturn(true);
		assertEquals("kept at the minimum", 1, pool.count());

		b = pool.allocate();
		// The second return of the same context is ignored: nothing is in use and the idle list
		// still has one entry.
		b.poolReturn(false);
		b.poolReturn(false);
		assertEquals(0, pool.usedCount());
		assertEquals(1, pool._idle.size());

		PooledConsumerContext p1 = pool.allocate(), p2 = pool.allocate(), p3 = pool.allocate();
		assertNull(pool.allocate());
		// p1 is returned first but with an outstanding hs request, so allocation hands it out
		// after p2 and p3.
		p1.poolReturn(false, true);
		Thread.sleep(5);
		p2.poolReturn(false);
		Thread.sleep(5);
		p3.poolReturn(false);
		assertSame(p2, pool.allocate());
		assertSame(p3, pool.allocate());
		assertSame("outstanding HS requests sort last", p1, pool.allocate());

		ConsumerContext before = p1.getConsumerContext();
		// Refreshing replaces the wrapped ConsumerContext but keeps the same pooled entry, which
		// goes back to idle.
		p1.poolReturnAndRefresh(true);
		assertNotSame(before, p1.getConsumerContext());
		assertTrue(pool._idle.contains(p1));
		assertSame(p1, pool.allocate());
		alias.close();
		// With the alias closed the context cannot be made again, so p1 is released; only p2 and
		// p3 remain, giving a count of 2.
		p1.poolReturnAndRefresh(true);
		assertEquals("a context that cannot be recreated is released", 2, pool.count());
		pool.destroy();
		assertEquals(0, pool.count());
		assertNull(pool.allocate());
	}

	@Test
	public void failuresToGetAContextOrDestinationAreReported() throws Exception {
		trigger(false, false);
		// A trigger with no destinations, so every receive fails.
		trigger = new JMSTrigger("none", alias, new String[0], "test:none");
		ContinuousConsumer c = consumer();
		// Runs twice to show that each failure is wrapped with the same message and keeps the
		// cause.
		for (int i = 0; i < 2; i++) {
			JMSSubsystemException e = assertThrows(JMSSubsystemException.class, c::receiveMessages);
			assertEquals("Unexpected error in JMS trigger " + trigger.getName() + ": Error retrieving continuous consumer", e.getMessage());
			assertNotNull("the failure is kept as the cause", e.getCause());
		}
		assertEquals("the context went back each time", 0, c._sessionPool.usedCount());

		// With a context held, receiveMessages gets none and throws ConsumerContextException
		// instead of the wrapped JMSSubsystemException.
		PooledConsumerContext held = c._sessionPool.allocate();
		assertThrows(ConsumerContextException.class, c::receiveMessages);
		held.poolReturn(true);

		alias.close();
		// Emptying the pool after the alias is closed makes the next receive create a context on
		// the closed alias, which fails with the "could not create its consumers" message.
		c._sessionPool.releaseAll();
		JMSSubsystemException e = assertThrows(JMSSubsystemException.class, c::receiveMessages);
		assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected error in JMS trigger " + trigger.getName() + ": could not create its consumers on alias alias"));
	}
}
