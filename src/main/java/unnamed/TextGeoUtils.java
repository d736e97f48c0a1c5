package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A useful utility class containing some methods for string manipulation and
 * math related methods.
 */
public final class TextGeoUtils {
  public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final int[] palette = {
    0xff00ff, 0xff0000, 0, 0x228b22, 0xff8c00, 0x48d1cc, 0x8b4513
  };
  
  /**
   * Returns the String[] array composed of substrings of the given String
   * <code>str</code>, split delimited by <code>delim</code> characters.
   *
   * @param str the String to split
   * @param delim the delimiter char
   */
  public static String[] split(String str, char delim) {
    if (str == null) return null;
    
    // Find how many strings to return
    int count = 0;
    for (int i = 0; i < str.length(); ++i)
      if (str.charAt(i) == delim)
        ++count;
    
    // Create these substrings
    String[] strings = new String[count+1];
    int cur = 0;
    // Builds count + 1 pieces, so adjacent or trailing delimiters give empty strings. For example,
    // "a,,b" gives "a", "", "b", and "" gives one empty string.
    for (int i = 0; i < strings.length; ++i) {
      int next;
      if ((next = str.indexOf(delim, cur)) == -1)
        next = str.length();
      strings[i] = str.substring(cur, next);
      cur = next+1;
    }
    
    return strings;
  }
  
  /**
   * Replaces all occurrences of "\r\n" and "\r" with "\n".  This is useful (or
   * actually, necesary) because J2ME uses \n as a linefeed only, and chokes on
   * any line feeds that are given as CRLF or CR.
   */
  public static String normalizeLineEndings(String str) {
    if (str == null) return null;
    
    // Get all of the "\r\n"s first
    StringBuffer sb = new StringBuffer(str);
    int count = 0;
    int cur = -1;
    int len = str.length();
    // Each deletion moves later characters of sb one place left, so the index found in str is
    // shifted back by count. Only the '\r' is deleted and the '\n' stays. For example,
    // "a\r\nb\r\nc" matches at 1 and 4, and deletes at 1 and then at 3.
    while (cur < len && (cur = str.indexOf("\r\n", cur+1)) != -1)
      sb.deleteCharAt(cur - count++);
    
    // Now the "\r"s (we should only be left with those)
    return sb.toString().replace('\r', '\n');
  }
  
  /**
   * Replaces all occurrences of the two-character sequence backslash-n with
   * the newline character '\n', effectively unescaping them.
   */
  public static String unescapeNewlines(String str) {
    if (str == null) return null;
    
    // Find all backslash-n sequences and replace them with '\n'
    StringBuffer sb = new StringBuffer(str);
    int count = 0;
    int cur = -1;
    int len = str.length();
    while (cur < len && (cur = str.indexOf("\\n", cur+1)) != -1) {
      // Turns the 'n' into a newline, then deletes the backslash before it. Both indices are
      // shifted by count for the deletions already made, so "a\\nb\\nc" becomes "a\nb\nc".
      sb.setCharAt(cur - count + 1, '\n');
      sb.deleteCharAt(cur - count++);
    }
    
    // Now just return what we have
    return sb.toString();
  }
  
  /**
   * Sorts an array of "notebook"-formatted strings according to the numbers
   * before the colons.  (All strings must contain this information, otherwise
   * exceptions may be thrown).  Uses a simple bubble sort.
   */
  public static void sortByNumericPrefix(String[] sl) {
    boolean finished = false;
    
    while (!finished) {
      finished = true;
      for (int i = 0; i < sl.length-1; ++i) {
        // Parses the text before the first colon. A missing colon makes substring throw. Only
        // strictly greater pairs swap, so equal keys keep their order.
        if (Integer.parseInt(sl[i].substring(0, sl[i].indexOf(":")))> Integer.parseInt(sl[i+1].substring(0, sl[i+1].indexOf(":")))) {
          finished = false;
          String temp = sl[i];
          sl[i] = sl[i+1];
          sl[i+1] = temp;
        }
      }
    }
  }
  
  /**
   * The arcsine is not a built-in function of the Math class, so it is
   * calculated here with series expansions.  Values in different ranges are
   * handled by different series (but they're all still summations of binomial
   * terms).
   * The resolution is set at 30 for accuracy reasons, but that may lead to
   * performance problems.
   * @param x the sin to take the arc* of
   * @return the arcsin, in radians
   */
  private static double arcSin(double x) {
    double retVal = 0.0;
    
    // Check which range the value is in
    if (Math.abs(x) <= 0.5) {
      // Taylor series, with term i equal to (1/2)_i x^(2i+1) / ((2i+1) i!). It is only used for
      // |x| <= 0.5, where it converges fast.
      for (int i = 0; i < 30; ++i) {
        double power = 1.0;
        for (int j = 0; j < 2*i+1; ++j)
          power *= x;
        retVal += (risingFactorial(0.5, i)*power)/(2*i+1)/factorial(i);
      }
    } else if (x > 0.5) {
      for (int i = 0; i < 30; ++i) {
        double power = 1.0;
        for (int j = 0; j < i; ++j)
          power *= (1.0-x)/2.0;
        retVal += (risingFactorial(0.5, i)*power)/(2*i+1)/factorial(i);
      }
      // Uses arcsin x = pi/2 - sqrt(2(1-x)) * sum over ((1-x)/2)^i, so the series argument stays
      // at or below 1/4. At x = 1 every term but the first is zero, so the result is exactly pi/2.
      // Outside [-1, 1] the sqrt gives NaN.
      retVal = Math.PI/2 - retVal*(Math.sqrt(2)*Math.sqrt(1.0-x));
    } else {
      for (int i = 0; i < 30; ++i) {
        double power = 1.0;
        for (int j = 0; j < i; ++j)
          power *= (x+1.0)/2.0;
        retVal += (risingFactorial(0.5, i)*power)/(2*i+1)/factorial(i);
      }
      // Mirror of the x > 0.5 branch, using arcsin x = -arcsin(-x).
      retVal = retVal*(Math.sqrt(2)*Math.sqrt(x+1.0)) - Math.PI/2;
    }
    
    return retVal;
  }
  
  /**
   * Rounds the given <code>value</code> to the given number of decimal
   * <code>places</code>.
   */
  public static double round(double value, int places) {
    double multiplier = 1.0;
    
    // power of 10 for rounding to the decimal place
    for (int i = 0; i < places; ++i)
      multiplier *= 10.0;
    
    // Rounds halves upward: 1.25 at one place gives floor(13.0) / 10 = 1.3, and -1.25 gives -1.2.
    // A places value of 0 or less rounds to a whole number.
    return Math.floor(value*multiplier+0.5)/multiplier;
  }
  
  /**
   * Converts a double to a padded decimal string.
   * @param value is the double to convert
   * @param places is the number of integral digits to have, with leading 0s if
   *   necessary
   * @param decimals is the number of decimal places to have
   * @return the formatted string
   */
  public static String formatFixed(double value, int places, int decimals) {
    String str = "" + round(value, decimals);
    
    // Take the minus sign off while padding
    boolean isNeg = false;
    if (str.charAt(0) == '-') {
      isNeg = true;
      str = str.substring(1);  // Strip it off
    }

    // the integer side of the .
    while (str.substring(0, str.indexOf(".")).length() < places) {
      str = "0" + str;
    }

    if (isNeg)
      str = "-" + str;  // Add the negative sign back on

    // now we'll check the decimal side of the .
    while (str.substring(str.indexOf(".") + 1).length() < decimals) {
      str = str + "0";
    }
    
    // if it's only the 1s place, remove the .0
    // i.e. convert 3.0 to 3
    if (decimals < 1) {
      // A whole rounded value prints with exactly one decimal digit, so dropping two chars turns
      // "4.0" into "4".
      return str.substring(0, str.length()-2);
    } else {
        return str;
    }
  }
   
   public static String urlEncode(String str) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < str.length(); ++i) {
         char c = str.charAt(i);
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-'
                || c == '*' || c == '_' || c == '/' || c == '~') {
            sb.append(c);
         } else if (c == ' ') {
            sb.append('+');
         } else {
            sb.append('%');
            // Writes two hex digits of c's low byte, so ',' (44) becomes "%2C".
            sb.append(Integer.toHexString((c / 16) % 16).toUpperCase());
            sb.append(Integer.toHexString(c % 16).toUpperCase());
         }
      }

      return sb.toString();
   }
  
  /**
   * Calculates polar-to-rectangular translations.
   * @return the appropriate coordinate for a polar <code>r</code> and
   * <code>theta</code> (a bearing in degrees clockwise from north)
   */
  public static int polarToX(double r, double theta) {return (int)(r*Math.cos(Math.toRadians((450.0-theta)%360.0)));}
  public static int polarToY(double r, double theta) {return (int)(r*Math.sin(Math.toRadians((450.0-theta)%360.0)));}
    
  /**
   * Return the bearing (°CW from north) corresponding to a vector from
   * (0, 0) to (<code>lon</code>, <code>lat</code>).
   */
  private static double bearingFromVector(double lon, double lat) {
    // The four branches map the vector's angle to a compass bearing. For example, (1, 1) gives 90
    // - 45 = 45.
    if (lon == 0.0 && lat == 0.0) return Double.NaN;  // No vector
    double hypot = Math.sqrt(lon*lon+lat*lat);    // Take the hypotenuse
    double b;                                     // The returned bearing
  
    // x > 0, y > 0
    if (lon > 0 && lat > 0)
      b = 90.0-Math.toDegrees(arcSin(lat/hypot));
    // x <= 0, y > 0
    else if (lon <= 0 && lat > 0)
      b = 270+Math.toDegrees(arcSin(lat/hypot));
    // x <= 0, y <= 0
    else if (lon <= 0 && lat <= 0)
      b = 270-Math.toDegrees(arcSin(-lat/hypot));
    // x > 0, y <= 0
    else
      b = 90+Math.abs(Math.toDegrees(arcSin(-lat/hypot)));
    
    return b;
  }
  
  /**
   * Uses the Haversine formula to calculate the surface distance between the
   * points (<code>lat1</code>, <code>lon1</code>) and
   * (<code>lat2</code>, <code>lon2</code>).
   */
  public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
    // Radius of Earth (m)
    double R = 6367000;
    // Angles in radians
    lat1 = Math.toRadians(lat1);
    lon1 = Math.toRadians(lon1);
    lat2 = Math.toRadians(lat2);
    lon2 = Math.toRadians(lon2);
    // Angle differences
    double dLat = lat2-lat1;
    double dLon = lon2-lon1;
    
    // Keep a <= 1
    double a = Math.min(1.0, Math.sqrt(
      Math.sin(dLat/2.0)*Math.sin(dLat/2.0) +
      Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLon/2.0)*Math.sin(dLon/2.0)
    ));
    
    return R*(2.0*arcSin(a));
  }
  
  /**
   * Takes two values, <code>n1</code> and <code>n2</code>, and calculates the
   * angular distance in degrees between their last three digits.
   */
  public static int angularDistance(int n1, int n2) {
    int mod1 = n1 % 1000;
    int mod2 = n2 % 1000;
    // The result is the shorter way round. For example, 1350 and 10 give |350 - 10| = 340, so 360
    // - 340 = 20.
    mod1 = Math.abs(mod1-mod2);
    mod2 = 360-mod1;
    
    return Math.min(mod1, mod2);
  }
  
  /**
   * Calculates the bearing between two points
   */
  public static double bearing(double lat1, double lon1, double lat2, double lon2) {
    // Take the midpoints
    double midLat = (lat1+lat2)/2.0;
    double midLon = (lon1+lon2)/2.0;
    
    // The north leg is measured along the mean longitude and the east leg along the mean latitude.
    // Each leg is signed by direction. Identical points give NaN.
    double north = haversineDistance(lat1, midLon, lat2, midLon);
    if (lat1 > lat2) north *= -1.0;
    double east = haversineDistance(midLat, lon1, midLat, lon2);
    if (lon1 > lon2) east *= -1.0;
    
    return bearingFromVector(east, north);
  }
  
  /**
   * Finds the rising factorial (x -> x+n-1) of the real number x to the integral
   * number n.
   */
  private static double risingFactorial(double x, int n) {
    double retVal = 1.0;
    
    for (int i = 0; i < n; ++i)
      retVal *= (x+i);
    
    return retVal;
  }
  
  /**
   * Finds the factorial of a number.
   * Needs to return a double, otherwise there will be overflow as soon as n is
   * large enough.
   */
  private static double factorial(int n) {
    double retVal = 1;
    
    for (int i = 2; i <= n; ++i)
      retVal *= i;
    
    return retVal;
  }
}
