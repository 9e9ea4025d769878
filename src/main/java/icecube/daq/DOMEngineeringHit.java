package icecube.daq;

import java.nio.ByteBuffer;

/**
 * The container for TestDAQ-based engineering hits.
 */
    
public class DOMEngineeringHit
    implements Timestamped
{
    /**
     * The buffer is stored as given, not copied here.
     */
    private ByteBuffer buf;
    private long       mbid;
    private long       utc;
    /**
     * This is a convenience for for merging ordered data streams as
     * implemented in <tt>Loom</tt>.  Since there is a small probability
     * that <tt>DOMEngineeringHit</tt>s will be flagged as orphans when
     * they really were not, this flag is not used for anything
     * important.
     * @see icecube.daq.Loom
     */
    private boolean    orphan_flag;
    
    /**
     * Constructor. 
     * @param mbid the mainboard id of the originating DOM
     * @param utc the <tt>long</tt> timestamp of the hit
     * @param buf the input byte buffer containing the hit record
     */
    public DOMEngineeringHit(long mbid, long utc, ByteBuffer buf)
    {
	this.buf = buf;
	this.mbid = mbid;
	this.utc = utc;
        this.orphan_flag = false;
    }
    
    /**
     * Override from base class.
     * @see icecube.daq.Timestamped#getTimestamp
     */
    public long getTimestamp()
    {
	return utc;
    }
    
    /**
     * Returns the source ID as a string.
     * @see icecube.daq.Timestamped#getSourceID
     */
    public String getSourceID()
    {
        // Pads the hex main board ID to 12 digits, so 0x1a2b gives "000000001a2b". Loom uses this
        // string as the fiber key. It must match the registered string exactly, or Loom.update
        // drops the hit.
        String mbidStr = Long.toHexString(mbid);
        while (mbidStr.length() < 12)
            mbidStr = new StringBuffer("0").append(mbidStr).toString();
        return mbidStr;
    }

    /**
     * Return original byte buffer.  The format should be:
     * (byte 0 - 3: hit length)
     * (byte 4 - 7: 2)
     * (byte 8 - 15: source ID)
     * (byte 16 - 23: GPS timestamp)
     * (byte 24 - 31: UTC timestamp)
     * (byte 32 - 35: if format=1, channel ID - else 0)
     * (byte 36 - [length]: hit data payload)
     */
    public ByteBuffer getBuffer() { return buf; }
    
    /**
     * Mark this hit as an orphan -- i.e., a hit of this
     * type which arrives later in the event stream than
     * hits which should preceed it
     */
    public void orphan() { orphan_flag = true; }
    
    /**
     * Should be interrogated after this hit is emitted for logging
     * an error message if warranted.
     * @return true if orphan
     */
    public boolean isOrphan() { return orphan_flag; }
    
    /**
     * Prints as "<padded source ID> : <utc>", for example "000000001a2b : 12345".
     */
    public String toString()
    {
	return new StringBuffer(getSourceID()).append(" : ").append(utc).toString();
    }
}
