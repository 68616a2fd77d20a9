package tcdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import tcdc.common.beans.pool.MinMaxPool;
import tcdc.common.beans.pool.NotInPoolException;
import tcdc.common.beans.pool.Pool;
import tcdc.common.beans.pool.PoolEmptyException;
import tcdc.common.beans.pool.Poolable;
import tcdc.common.beans.pool.QueingBlockingPool;
import tcdc.common.beans.pool.SimpleBlockingPool;

public class PoolsTest
{
	/** A pooled object that goes back to the pool it was told it belongs to. */
	static class Thing implements Poolable
	{
		Pool owner;

		public void returnToPool() throws NotInPoolException
		{
			owner.returnObjectToPool(this);
		}

		public void setOwningPool(Pool pool)
		{
			owner = pool;
		}
	}

	@Test
	public void minMaxPoolRefusesBeyondMaxAndASecondReturn() throws Exception
	{
		MinMaxPool pool = new MinMaxPool(Thing::new, 0, 2);
		Poolable first = pool.getObjectFromPool();
		pool.getObjectFromPool();
		try
		{
			pool.getObjectFromPool();
			fail("a third object was handed out by a pool of at most two");
		}
		catch (PoolEmptyException expected)
		{
			// expected
		}
		first.returnToPool();
		try
		{
			first.returnToPool();
			fail("an object was returned twice");
		}
		catch (NotInPoolException expected)
		{
			// expected
		}
	}

	@Test
	public void simpleBlockingPoolTimesOutAfterItsBlockTime() throws Exception
	{
		SimpleBlockingPool pool = new SimpleBlockingPool(new MinMaxPool(Thing::new, 0, 1));
		pool.setBlockTime(250);
		pool.getObjectFromPool();
		long start = System.currentTimeMillis();
		try
		{
			pool.getObjectFromPool();
			fail("an empty pool handed out an object");
		}
		catch (PoolEmptyException expected)
		{
			assertTrue(System.currentTimeMillis() - start >= 250);
		}
	}

	@Test
	public void simpleBlockingPoolReceivesAnObjectReturnedWhileItWaits() throws Exception
	{
		SimpleBlockingPool pool = new SimpleBlockingPool(new MinMaxPool(Thing::new, 0, 1));
		pool.setBlockTime(5000);
		final Poolable taken = pool.getObjectFromPool();
		new Thread(() -> {
			try
			{
				Thread.sleep(200);
				// goes back through its owning pool, the blocking wrapper
				taken.returnToPool();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}).start();
		assertSame(taken, pool.getObjectFromPool());
	}

	@Test
	public void queingPoolServesWaitersInArrivalOrder() throws Exception
	{
		final QueingBlockingPool pool = new QueingBlockingPool(new MinMaxPool(Thing::new, 0, 1));
		Poolable taken = pool.getObjectFromPool();
		final List<String> served = Collections.synchronizedList(new ArrayList<String>());
		Thread first = startWaiter(pool, "first", served);
		Thread second = startWaiter(pool, "second", served);
		pool.returnObjectToPool(taken);
		first.join(5000);
		second.join(5000);
		assertEquals(java.util.Arrays.asList("first", "second"), served);
	}

	@Test(timeout = 5000)
	public void queingPoolTakesAnObjectReturnedJustBeforeItQueues() throws Exception
	{
		final Poolable[] out = new Poolable[1];
		QueingBlockingPool pool = new QueingBlockingPool(new MinMaxPool(Thing::new, 0, 1)
		{
			// the object comes back after the check that finds none free
			public synchronized int getObjectsFree()
			{
				int free = super.getObjectsFree();
				if (free == 0)
				{
					try
					{
						out[0].returnToPool();
					}
					catch (NotInPoolException e)
					{
						throw new RuntimeException(e);
					}
				}
				return free;
			}
		});
		out[0] = pool.getObjectFromPool();
		assertSame(out[0], pool.getObjectFromPool());
	}

	@Test
	public void queingPoolWaiterEndsWhenInterruptedAndLeavesTheQueue() throws Exception
	{
		final QueingBlockingPool pool = new QueingBlockingPool(new MinMaxPool(Thing::new, 0, 1));
		Poolable taken = pool.getObjectFromPool();
		final List<String> served = Collections.synchronizedList(new ArrayList<String>());
		Thread interrupted = startWaiter(pool, "interrupted", served);
		Thread second = startWaiter(pool, "second", served);
		interrupted.interrupt();
		interrupted.join(5000);
		assertFalse("an interrupted waiter kept waiting", interrupted.isAlive());
		pool.returnObjectToPool(taken);
		second.join(5000);
		assertEquals(Collections.singletonList("second"), served);
	}

	/** Starts a thread that takes an object, records its name and gives the object back. */
	private Thread startWaiter(final Pool pool, final String name, final List<String> served) throws Exception
	{
		Thread thread = new Thread(() -> {
			try
			{
				Poolable thing = pool.getObjectFromPool();
				served.add(name);
				pool.returnObjectToPool(thing);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		thread.start();
		long deadline = System.currentTimeMillis() + 5000;
		while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		return thread;
	}
}
