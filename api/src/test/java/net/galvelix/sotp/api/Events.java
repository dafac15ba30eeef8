package net.galvelix.sotp.api;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records each ClientCallBack call as its name and first argument.
 */
public class Events {
	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	/** While set, overTime holds the timeout thread until it opens. */
	public volatile CountDownLatch overTimeGate;

	public ClientCallBack callback() {
		return (ClientCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallBack.class }, (proxy, method, args) -> {
					queue.add(new Object[] { method.getName(), args[0] });
					if (method.getName().equals("overTime") && overTimeGate != null)
						overTimeGate.await(40, TimeUnit.SECONDS);
					return null;
				});
	}

	/** The argument of the next call of the named callback within 40 s; other calls are passed. */
	public Object await(String callback) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 40000;
		Object[] event;
		while ((event = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (event[0].equals(callback))
				return event[1];
		}
		fail(callback + " never came");
		return null;
	}

	/** Fails if the named callback is called within the next second. */
	public void assertNone(String callback) throws InterruptedException {
		Object[] event;
		while ((event = queue.poll(1, TimeUnit.SECONDS)) != null) {
			if (event[0].equals(callback))
				fail(callback + " came");
		}
	}
}
