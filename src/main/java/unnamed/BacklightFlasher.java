package unnamed;

import javax.microedition.lcdui.Display;

/**
Class for flashing the backlight periodically,
as often as the user chose.
*/
public final class BacklightFlasher
implements Runnable
{
	private Display display;
	public int seconds;
	public int level;
	private volatile boolean stopped; // If true, request thread termination (ASAP)
	private Thread worker;
	
	/**
	@param display Display to access backlight
	@param seconds Interval seconds between flashes, no periodic light if <= 0
	@param level Duration passed to flashBacklight
	*/
	public BacklightFlasher(Display display, int seconds, int level)
	{
		this.display = display;
		this.seconds = seconds;
		this.level = level;
		restart();
	}
	
	public final void stop()
	{
		stopped = true;
	}
	
	/**
	 * Stops and joins any previous worker before starting a new one, so only one flashing thread
	 * runs at a time.
	 */
	private void restart()
	{
		stopped = true;
		try
		{
			if (worker != null) worker.join();
			worker = null;
		}
		catch (InterruptedException e) {}
		
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}
	
	public final void run()
	{
		// seconds and level are public and reread on every pass, so changes take effect from the
		// next cycle.
		while (!stopped)
		{
			if (seconds > 0)
			{
				display.flashBacklight(level);
				try
				{
					Thread.sleep(seconds * 1000);
				}
				catch (InterruptedException e)
				{}
			}
			else
			{
				try
				{
					// With seconds <= 0 the thread stays alive but idle, waking every 3 seconds to
					// check again.
					Thread.sleep(3000); // idle, but check again every once in a while
				}
				catch (InterruptedException e)
				{}
			}
		}
		
		System.out.println("FlashBacklight.run: finished execution");
	}
}
