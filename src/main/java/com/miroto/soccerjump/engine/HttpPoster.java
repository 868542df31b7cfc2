package com.miroto.soccerjump.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * One background thread sends queued requests in order, one at a time, and calls each listener on
 * that thread.
 */
public class HttpPoster implements Runnable
{	
	// contains all the info we need for each request sent to the server
	public class RequestInfo
	{
		public String request;
		public HttpPosterListener listener;
		public boolean resend;
		public String requestID;
		/**
		 * Marks a pool entry as taken; the worker clears it when it dequeues the request.
		 */
		boolean inUse;
		
		public RequestInfo()
		{
			inUse = true;
		}
		
		public void reset()
		{
		}
	}
	
	// all the stuff we get back from the server
	public class ResponseInfo
	{
		public String requestID;
		public String response;
		public boolean error;
		boolean inUse;
		
		public ResponseInfo()
		{
			inUse = true;
		}
	}
	
	int gi = 0;
	
	// server address requests are posted to
	private String url;
	// cancel thread in run
	private volatile boolean aborting = false;
	// pool of requestInfo, used to for used and reuse of this kind of object
	private Vector requestInfoPool = new Vector();
	// queue of all requests
	private Vector requestInfoQueue = new Vector();
	// some request might be responded to right away, push them on this queue
	private Vector responseInfoQueue = new Vector();
	// message index in output, debugging
	private int messageIndex = 0;

	public HttpPoster(String url)
	{
		// set up the web service so we can post and get answers back
		this.url = url;
		
		// The worker starts here and waits on this object until sendRequest notifies it.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Reuses the first pool entry whose inUse is false, or else grows the pool. The pool never
	 * shrinks. sendRequest calls this while holding the lock that the worker uses to clear inUse.
	 */
	public RequestInfo getNewRequestInfo()
	{
		// look for inactive/unused requestinfo in pool
		int poolSize = requestInfoPool.size();
		RequestInfo info = null;
		
		for (int j=0;j<poolSize;j++)
		{
			RequestInfo curInf = (RequestInfo)requestInfoPool.get(j);
			if (curInf.inUse == false)
			{
				info = curInf;
				break;
			}
		}		
		// no inactive RequestInfo in pool, create and add to pool
		if (info == null)
		{
			info = new RequestInfo();
			requestInfoPool.add(info);
		}
		else
		{
			info.reset();
		}
		info.inUse = true;
		return info;
	}
	
	// queue request for thread to execute, move params to a requestInfo class which
	// is either extracted from pool or created on the fly
	public synchronized void sendRequest(String request, HttpPosterListener listener, boolean resend)
	{
		try 
		{
			RequestInfo requestInfo = getNewRequestInfo();
			requestInfo.request = request;
			requestInfo.listener = listener;
			requestInfo.resend = resend;
			requestInfoQueue.addElement(requestInfo);
			// Wakes the worker if it is waiting; if it is busy, it finds the queue non-empty
			// before waiting again.
			notify();
		} 
		catch(Exception e)
		{
			System.out.println("HttpPoster::sendRequest(): Exception: " + e);
		}
	} 
	
	@Override
	public void run() 
	{		
		try
		{
			while (!aborting) 
			{
				// Any data to send or cancel? (also tell user of new incoming data from server)
				String request;
				HttpPosterListener listener;
				boolean resend;
				synchronized (this) 
				{
					while (true) 
					{
						// any new data waiting for being sent to server ?
						if (requestInfoQueue.size() != 0) 
						{
							RequestInfo requestInfo = (RequestInfo)requestInfoQueue.elementAt(0);
							request = requestInfo.request;
							listener = requestInfo.listener;
							resend = requestInfo.resend;
							// The fields are copied out first, so a later sendRequest may reuse
							// this entry while the request is still being sent.
							requestInfo.inUse = false;
							requestInfoQueue.removeElementAt(0);
							break;
						} 
						else 
						{
							try 
							{
								// wait releases the lock, which lets sendRequest enqueue and
								// notify.
								wait();
							} 
							catch(InterruptedException ie) 
							{
								// Ignore and continue processing, or abort.
							}
							// return if asked to cancel
							if (aborting) 
							{
								// Abort is seen here, or at the outer loop once the current
								// request has finished; requests still queued are dropped.
								return;
							}
						}
					}
				}
	
				boolean result = false;
				String[] responseStr = new String[1];

				// # of tries to connect to server. If resend is on, we allow 2 more resends before giving up
				int tries;
				if (resend)
					tries = 3;
				else
					tries = 1;
									
				messageIndex++;
				
				// With resend there are up to 3 attempts, without it 1; the loop stops at the
				// first success.
				while (tries != 0 && !result)
				{
					result = doSend(request, listener, responseStr, resend);
					tries--;
				}
				if (!result)
				{
					// is anyone listening?
					if (listener != null)
					{
						// After a failure this holds the last exception's message, which may be
						// null.
						listener.handleHttpError(responseStr[0]);
					}
				}
				else
				{
					// is anyone listening?
					if (listener != null)
					{
						listener.receiveHttpResponse(responseStr[0]);
					}
				}
			}	
		} 
		catch(Exception e)
		{
			System.out.println("HttpPoster::run(): Exception: " + e);
		}
	}
	
	/**
	 * Posts request as the body to the configured URL and stores the whole response in
	 * resultStr[0]. Returns false on any exception.
	 */
	public boolean doSend(String request, HttpPosterListener listener, String[] resultStr, boolean resend) {
		// send / receive data from server
		OutputStreamWriter wr;
		BufferedReader rd;
		
		try {
			Log.v("SketchJump", "------- DO SEND: " + request);
				
			// Send data
			URL url = new URL(this.url);
			URLConnection conn = url.openConnection();
			// For an HTTP URL, enabling output turns the request into a POST.
			conn.setDoOutput(true);
			
			// Without a charset, the writer uses the platform default encoding.
			wr = new OutputStreamWriter(conn.getOutputStream());
	
			wr.write(request);
			wr.flush();
	
			// get the response
			Log.v("SplatterJump", "HttpPoster::doSend(): get the response...");
	
			// For HTTP, getInputStream throws on error statuses, so those count as a failed
			// attempt and may be retried.
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			StringBuffer responseBuf = new StringBuffer();
			
			while (true) {
	            int ch = rd.read();
	            if (ch == -1)
	                break;
	            
	            responseBuf.append((char)ch);
			}
			
			resultStr[0] = responseBuf.toString();
			
			wr.close();
			rd.close();
			
		}
		catch (Exception e) {
			Log.e("SplatterJump", "HttpPoster::doSend(): HTTP Exception: " + e);
			// error
    		resultStr[0] = e.getMessage();
			return false;
		}
		
		Log.v("SplatterJump", "HttpPoster::doSend(): HTTP ok, returning: '"+ resultStr[0] +"'");
		return true;
	}
	
	// cancel all going on in here, set running = false and trigger thread to go out
	// of run loop for cleanup
	public void abort()
	{
		try 
		{
			// tell ourselves to go out of run loop
			aborting = true;
			// notify must be called while holding this object's monitor; it wakes the worker so it
			// sees aborting.
			synchronized (this) 
			{
				notify();
			}
		} 
		catch(Exception e)
		{
			System.out.println("HttpPoster::abort(): Exception: " + e);
		}
	} 
}
