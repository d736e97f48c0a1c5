package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
Class for loading pages in a FIFO queue. If a caller requests
to load a page with a negative server id, and there is already a queued
request for the same server id, then don't bother.
*/
public final class PageFetcher
implements Runnable
{
	private GeoTracker handler; // Handler to receive page load results
	
	/**
	 * Entries are "serverId:url". The id is split off at the first ':', so colons inside the url
	 * are kept.
	 */
	public Vector queue; // Request queue (Vector<String> of "serverId:url" entries)
	private Thread worker;
	private volatile boolean stopped; // If true, request worker thread termination (ASAP)
	
	public PageFetcher(GeoTracker handler)
	{
		this.handler = handler;
		queue = new Vector();
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}
	
	public final void stop()
	{
		stopped = true;
	}
	
	/**
	Queue an URL to fetch, with an identifying report id.
	Only if the id is negative, then the request won't be queued if the id is already queued.
	@param serverId Server id code
	@param request URL to load
	*/
	public final void enqueueRequest(int serverId, String request)
	{
		// Only negative ids are deduplicated; non-negative ids are always appended.
		if (serverId < 0)
		{
			for (int t = queue.size() - 1; t >= 0; t--)
			{
				String entry = (String) queue.elementAt(t);
				int separator = entry.indexOf(":");
				String entryId = entry.substring(0, separator);
				if (entryId.equals(serverId + "")) return;
			}
		}
		
		queue.addElement(serverId + ":" + request);
	}
	
	public final void run()
	{
		String request = null; // queue entry
		int serverId = -1; // Report id code
		String url = null;
		
		while (!stopped)
		{
			// Wait for a while
			{
				// The queue is polled every 500 ms, so stop() takes effect only after the current
				// sleep or request.
				try {Thread.sleep(500);} catch (InterruptedException e) {}
			}
			
			// Wait before starting the next request until there is any request to serve.
			// Requests are served in the same order they arrived.
			if (queue.size() == 0) continue;
			
			{
				// The head is only read here, not removed. It is dequeued after success, so a
				// failing request is retried and blocks the ones behind it.
				request = (String) queue.elementAt(0);
				int separator = request.indexOf(":");
				url = request.substring(separator + 1);
				serverId = Integer.parseInt(request.substring(0, separator));
			}
			
			byte[] buffer;
			HttpConnection connection = null;
			DataInputStream inputStream = null;
			
			try
			{
				// Follow redirections explicitly
				while (true)
				{
					// url is reparsed from the entry on each pass, so a retry starts from the
					// queued url, not from a redirect target.
					connection = (HttpConnection) Connector.open(url);
					int code = connection.getResponseCode();
					if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER || code == HttpConnection.HTTP_TEMP_REDIRECT)
					{
						url = connection.getHeaderField("Location");
						if (url != null && url.startsWith("/"))
						{
							// Location without host: prefix it with host and port
							url = "http://" + connection.getHost() + ':' + connection.getPort() + url;
						}
					}
					else
					{
						break;
					}
					
					connection.close();
				}
				
				// When the length is unknown (negative), reads until EOF. Otherwise it reads
				// exactly that many bytes, and an early EOF throws so the request stays queued.
				long length = connection.getLength();
				inputStream = new DataInputStream(connection.openInputStream());
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				long remaining = length;
				while (length < 0 || remaining > 0)
				{
					int count = inputStream.read(chunk, 0, length < 0 ? chunk.length : (int) Math.min(chunk.length, remaining));
					if (count < 0)
					{
						if (length >= 0) throw new EOFException();
						break;
					}
					content.write(chunk, 0, count);
					remaining -= count;
				}
				buffer = content.toByteArray();
				// new String(byte[]) uses the platform default encoding.
				handler.onMessage(new String(buffer));
				
				// The request was successful, dequeue.
				queue.removeElement(request);
			}
			catch (Exception e)
			{
				// Keep the request queued; it is retried on the next pass
			}
			finally
			{
				try
				{
					if (inputStream != null) inputStream.close();
					if (connection != null) connection.close();
				}
				catch (IOException e) {}
			}
		}
	}
}
