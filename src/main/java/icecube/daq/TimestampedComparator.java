package icecube.daq;

import java.util.Comparator;

/**
 * Orders timestamped objects by timestamp.
 */
    
public class TimestampedComparator implements Comparator
{
    /**
     * Compare method for timestamped objects - only identical
     * objects compare as equal.
     * @param x the first Timestamped object
     * @param y the second Timestamped object
     * @return the int indicating sort order according to the Comparator
     * convention (x <=> y)
     */
    public int compare(Object x, Object y)
    {
	Timestamped xx = (Timestamped) x;
	Timestamped yy = (Timestamped) y;
	// Distinct objects with equal timestamps compare as 1 both ways. A TreeSet therefore keeps
	// both.
	if(xx.getTimestamp() < yy.getTimestamp())
	    return -1;
	else if(xx == yy) return 0;
	else   return 1;
    }
}
