/*
 * Keeps one current weather update thread plus a list of threads recorded as finished, with all of
 * this static state guarded by threadLock. startUpdate first waits up to 100 ms on each finished
 * thread and forgets them. It then clears the running flag of any current thread, without joining
 * it, and starts a fresh one. onThreadFinished adds a thread to that list, and cancelUpdates stops
 * the current thread and drains the list the same way.
 */
package ca.jalsalix.android.weatherwidget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WeatherUpdater 
{
	private static WeatherUpdateThread currentThread;
	private static final ArrayList<WeatherUpdateThread> threads = new ArrayList<WeatherUpdateThread>();
	private static final Lock threadLock = new ReentrantLock();
	
	public static void startUpdate(Context aContext)
	{
		threadLock.lock();
		Iterator<WeatherUpdateThread> tIt = threads.iterator();
		while (tIt.hasNext())
		{
			WeatherUpdateThread t = tIt.next();
			try 
			{
				t.join(100);
			} 
			catch (InterruptedException e) 
			{
			}
		}
		threads.clear();
		if (currentThread != null)
		{
			currentThread.running = false;
			currentThread = null;
		}
		currentThread = new WeatherUpdateThread(aContext);
		currentThread.start();
		threadLock.unlock();
	}
	
	public static void onThreadFinished(WeatherUpdateThread aThread)
	{
		threadLock.lock();
		threads.add(aThread);
		// Only the thread still marked current is cleared, so a superseded thread that ends late
		// cannot wipe out the newer one.
		if (aThread == currentThread)
		{
			currentThread = null;
		}
		threadLock.unlock();
	}
	
	public static void cancelUpdates()
	{
		threadLock.lock();
		if (currentThread != null)
		{
			currentThread.running = false;
			currentThread = null;
		}
		if (threads != null)
		{
			Iterator<WeatherUpdateThread> it = threads.iterator();
			while (it.hasNext())
			{
				WeatherUpdateThread t = it.next();
				try 
				{
					t.join(100);
				} 
				catch (InterruptedException e) 
				{
				}
			}
			threads.clear();
		}
		threadLock.unlock();
	}
}
