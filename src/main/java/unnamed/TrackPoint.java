package unnamed;

/**
Point of interest (POI) along the way for this GPS tracker.
This one extends a generic GPS location class with added fields.
*/
public final class TrackPoint
extends Location2
{
	public String type;
	public int heading;
	
	public TrackPoint(double latitude, double longitude, String type, int heading)
	{
		super(latitude, longitude, null);
		this.type = type;
		this.heading = heading;
	}
	
	/**
	 * Parses tab-separated latitude, longitude, type and heading. Fewer than four fields or malformed
	 * numbers throw.
	 */
	public TrackPoint(String text)
	{
		super(0, 0, null);
		String[] substrings = TextGeoUtils.split(text, '\t');
		latitude = Double.parseDouble(substrings[0]);
		longitude = Double.parseDouble(substrings[1]);
		type = substrings[2];
		heading = Integer.parseInt(substrings[3]);
	}
	
	/**
	 * Inverse of the text constructor, with coordinates rounded to five decimals. RadarCanvas uses
	 * it as the identity key.
	 */
	public final String toString()
	{
		return TextGeoUtils.formatFixed(latitude, 0, 5) + '\t' + TextGeoUtils.formatFixed(longitude, 0, 5) + '\t' + type + '\t' + heading;
	}
}
