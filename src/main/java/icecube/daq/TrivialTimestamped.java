/*
 * Wraps one fixed timestamp in the Timestamped interface, with no source ID and no orphan state.
 */
package icecube.daq;

/**
 * The trivial base class binding timestamps to objects.
 */
    
public class TrivialTimestamped implements Timestamped
{
    private long timestamp;
    public TrivialTimestamped(long tms)
    {
	timestamp = tms;
    }

    public long getTimestamp() { return timestamp; }
    /**
     * Loom.update ignores this object unless a fiber was registered under a null source ID.
     */
    public String getSourceID() { return null; }
    /**
     * Orders by timestamp alone, so equal timestamps give 0, while TimestampedComparator gives 0
     * only for the same object.
     */
    public int compareTo(Object other)
    {
	Timestamped ots = (Timestamped) other;
	if(timestamp < ots.getTimestamp())      return -1;
	else if(timestamp == ots.getTimestamp()) return  0;
	else                                     return  1;
    }
    /**
     * Does nothing, so isOrphan stays false even after Loom flags the object.
     */
    public void orphan() { }
    public boolean isOrphan() { return false; }
    public String toString()
    {
	return new StringBuffer("TTS : ").append(timestamp).toString();
    }
}
