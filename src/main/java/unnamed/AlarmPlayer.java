package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
Class for playing alarm sound.
*/
public final class AlarmPlayer
implements PlayerListener
{
	/**
	 * Created lazily on the first getInstance() call, without synchronization.
	 */
	private static AlarmPlayer instance; // The only instance
	
	public int volume;
	private String resourcePath;
	private String mediaType;
	private Player player;
	private boolean noLoop; // If true, don't loop alarm sound
	
	private AlarmPlayer()
	{
		this.volume = 100;
	}
	
	/**
	@return The only instance of this class
	*/
	public static AlarmPlayer getInstance()
	{
		if (instance == null) instance = new AlarmPlayer();
		return instance;
	}
	
	/**
	Set alarm sample source resource
	@param resourcePath Resource path of the sound sample
	@param mediaType Content type of the sound sample
	*/
	public final void setSource(String resourcePath, String mediaType)
	{
		this.resourcePath = resourcePath;
		this.mediaType = mediaType;
	}
	
	/**
	Play an alarm
	@param loop If true, keep replaying the sound whenever it ends
	*/
	public final void play(boolean loop)
	{
		// This is updated even while a sound is playing, so a later call changes whether that
		// sound repeats.
		noLoop = !loop;
		// A new player is created only when none is currently started.
		if (player == null || player.getState() != Player.STARTED) startPlayer();
	}
	
	public final void playerUpdate(Player player, String event, Object data)
	{
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			if (!noLoop)
			{
				// Looping creates a fresh player each time the sound reaches its end.
				startPlayer();
			}
		}
	}
	
	private void startPlayer()
	{
		// The previous player is released before it is replaced.
		if (player != null) player.close();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mediaType);
			player.addPlayerListener(this);
			player.realize();
			try
			{
				// If setting the volume fails, the sound still plays at the device default level.
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
			catch (Exception e)
			{
				System.out.println("Alarm.alarm1: " + e);
			}
			player.start();
		}
		catch (Exception e)
		{
			System.out.println("Alarm.alarm2: " + e);
			if (player != null) player.close();
			try
			{
				// Fallback when the resource sample cannot be played: a generated tone sequence
				// that also uses the current volume.
				player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR); // alarm like sound
				player.addPlayerListener(this);
				player.realize();
				ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
				{
					toneControl.setSequence(new byte[] {ToneControl.VERSION, 1, ToneControl.SET_VOLUME, (byte) volume, 80, 10, 85, 10, 90, 10, 80, 10, 85, 10, 90, 10, 80, 10, 85, 10, 90, 10});
				}
				player.start();
			}
			catch (Exception e2)
			{
				System.out.println("Alarm.alarm3: " + e2);
			}
		}
	}
}
