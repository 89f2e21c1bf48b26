/*
 * Schedules a periodic heartbeat message to a camera and counts heartbeats that go unanswered.
 * After startHeartbeat, one daemon thread runs sendHeartbeat every period seconds. The command
 * sender calls incrementHeartbeat each time it queues a beat and clearHeartbeat when the camera
 * replies. All state is guarded by hbLock, so callers on different threads can use it.
 */
package com.tallarix.camera.sony.device;

import com.tallarix.gear.param.OIDUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraHeartBeat
{
	private final Object hbLock = new Object();
	private int count;
	private int max;
	private boolean isBeating;
	private int period;
	
	private final Runnable sendHeartbeat  = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	ProtocolParamAdapter ppa = ProtocolParamAdapter.getDefault();
	    	// The heartbeat is the adapter's message for "params.autoiris.on". Only the first
	    	// request is sent, and nothing is sent when the adapter returns null.
	    	SonyCameraParamChangeRequest[] req = ppa.getCameraMessageForParam(commandSender.getDevice(), OIDUtils.getFrom("params.autoiris.on"));
	    	if (req != null)
	    	commandSender.sendHeartbeat(req[0]);
	    }
	};

	// A daemon thread, so a heartbeat that is never used again does not keep the program alive.
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r, "Camera Heartbeat");
		t.setDaemon(true);
		return t;
	});
	private ScheduledFuture<?> hbHandle = null;
	private CommandSender commandSender;

	public CameraHeartBeat(CommandSender cmdSender, int max, int period)
	{
		this.commandSender = cmdSender; 
		this.isBeating = false;
		this.max = max;
		this.count = 0;
		this.period = period;
	}
	
	public CameraHeartBeat(CommandSender cmdSender)
	{
		this(cmdSender,1,10);
	}
	
	public void startHeartbeat()
	{
		synchronized(hbLock)
		{
			if (isBeating == false)
			{
				count = 0;
				// The first beat waits a full period: with the default constructor, 10 seconds,
				// then every 10 seconds.
				hbHandle = scheduler.scheduleAtFixedRate(sendHeartbeat, this.period, this.period, TimeUnit.SECONDS);
				isBeating = true;
			}
		}
	}
	
	public boolean incrementHeartbeat() 
	{
		boolean retval = true;
		synchronized(hbLock)
		{
			if (isBeating)
			{
				count++;
				// With the default max of 1, the first unanswered beat returns true and the second
				// returns false. While stopped, it always returns true.
				if (count > max)
					retval = false;
			}
		}
		return retval;
	}
	
	public void clearHeartbeat()
	{
		synchronized(hbLock)
		{
			count = 0;
		}
	}

	public boolean isStarted()
	{
		synchronized(hbLock)
		{
			return isBeating;
		}
	}

	public void stopHeartbeat()
	{
		synchronized(hbLock)
		{
			if (isBeating)
			{
				// The scheduler thread stays alive after cancel, so a later startHeartbeat can
				// schedule again.
				hbHandle.cancel(true);
				isBeating = false;
			}
		}
	}
}
