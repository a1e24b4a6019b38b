/*
 * Watches a Resource from a background daemon thread and broadcasts JMX notifications when it
 * becomes reachable or unreachable. start connects once, then loops: call check, notify on each
 * change of state, reconnect after a failed check, and wait checkInterval milliseconds on a
 * private lock. checkNow interrupts that wait so the next check runs at once. stop ends the loop
 * and joins the thread, whose exit closes the resource.
 */
package org.galtevio.jmxproxy.resourceconnector;

import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Logger;

public class ResourceConnector extends NotificationBroadcasterSupport
{
	private final static Logger	logger = Logger.getLogger(ResourceConnector.class);

	private Resource<?> resource;

	private long checkInterval = 5000;

	/**
	 * Read by the check thread on every loop turn; stop clears it to end the loop.
	 */
	private boolean isStarted = false;

	/**
	 * Last object returned by connect. It becomes the notification source, falling back to this
	 * connector while it is null.
	 */
	private Object resourceInst = null;

	private Object lock = new Object();

	private Thread checkThread = null;

	public ResourceConnector(Resource<?> resource)
	{
		this.resource = resource;
	}

	/**
	 * @return the checkInterval
	 */
	public long getCheckInterval()
	{
		return checkInterval;
	}

	/**
	 * @param checkInterval
	 *          the checkInterval to set
	 */
	public void setCheckInterval(long checkInterval)
	{
		this.checkInterval = checkInterval;
	}

	public synchronized void start()
	{
		if (isStarted)
		{
			return;
		}
		isStarted = true;
		checkThread = new Thread(new Runnable()
		{
			// Last state reported to listeners, so only transitions send notifications; a failed
			// first connect leaves it false.
			boolean isConnected = false;

			@Override
			public void run()
			{
				try
				{
					try
					{
						resourceInst = resource.connect();
						sendNotification(new ResourceNotification(ResourceNotification.TYPE_CONNECTED, resourceInst));
						isConnected = true;
					}
					catch (Throwable t)
					{
					}
					// The first check runs right after the first connect, without waiting; a live
					// resource is not reported twice because isConnected is already true.
					while (isStarted)
					{
						/*
						 * step one: check whether the resource is active.
						 * step two: notify connected when the state goes from false to true,
						 * notify disconnected when it goes from true to false.
						 * step three: try to reconnect when the check fails.
						 */
						boolean checkResult = false;
						try
						{
							checkResult = resource.check();
						}
						catch (Exception e)
						{
						}

						if (checkResult)
						{
							if (!isConnected)//
							// notify when from disconnet to connect
							{
								sendNotification(new ResourceNotification(ResourceNotification.TYPE_CONNECTED,
								    resourceInst == null ? ResourceConnector.this : resourceInst));
								isConnected = true;
							}
						}
						else
						{

							if (isConnected)//
							// notify when from connect to disconnet 
							{
								sendNotification(new ResourceNotification(ResourceNotification.TYPE_DISCONNECTED,
								    resourceInst == null ? ResourceConnector.this : resourceInst));
								isConnected = false;

							}
							try
							{
								// Example: with the default 5000 ms interval, a dead resource is
								// retried about every five seconds until connect succeeds.
								resourceInst = resource.connect(); 
								
								sendNotification(new ResourceNotification(ResourceNotification.TYPE_CONNECTED, resourceInst));
								isConnected = true;
							}
							catch (Exception e2)
							{
							}
						}
						
						if (isStarted)//check whether need to wait
						{
							synchronized (lock)
							{
								try
								{
									// An interrupt from checkNow or stop lands here and is
									// swallowed; the loop condition decides whether to go on.
									lock.wait(checkInterval);
								}
								catch (InterruptedException e1)
								{
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					logger.warn("exit check thread",t);
				}
				finally
				{
					try
					{
						resource.close();
					}
					catch (Exception e)
					{
					}
					// This still sees the connection object on shutdown, because stop clears
					// resourceInst only after join returns.
					if (resourceInst != null)
					{
						sendNotification(new ResourceNotification(ResourceNotification.TYPE_DISCONNECTED, resourceInst));
					}
				}
			}
		});
		checkThread.setDaemon(true);
		checkThread.start();
	}

	public synchronized void checkNow()
	{
		if (isStarted)
		{
			checkThread.interrupt();
		}
	}

	public synchronized void stop()
	{
		if (isStarted)
		{
			isStarted = false;
			checkThread.interrupt();
			try
			{
				checkThread.join();
			}
			catch (InterruptedException e)
			{
			}
			checkThread = null;
			resourceInst = null;
		}
	}
}
