package icecube.daq;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The algorithmic core of the DAQ fusion of byte sources.
 * Implements a complete ordering of <tt>TimestampedObjects</tt>,
 * assuming a fiber objects each monoitonically ordered in
 * time. The use is as follows:
 * <ol>
 *  <li>Define individual temporal ordered streams using the
 *   <tt>registerFiber</tt> method.
 *  <li>Data are extracted by using the <tt>update</tt> method to load
 *   data into a reference buffer, then extracting an ordered list with
 *   the extract method.  There is a tradeoff here between latency and
 *   efficiency - the greater the number of timestamped objects in
 *   the list, the more efficient the contruction and number of I/O operations,
 *   but at the same time, objects with low latency memberships won't emerge
 *   from extractions until the sample size builds up.
 * </ol> 
 */
    
public class Loom
{
    private HashMap fibers = new HashMap();
    /**
     * TimestampedComparator never treats distinct objects as equal, so hits that share a timestamp
     * are all kept.
     */
    private TreeSet fabric = new TreeSet(new TimestampedComparator());
    private static final Long TS0 = new Long(0L);
    private static final int MAX_FABRIC_SIZE = 25000;
    /**
     * The waterline stays 0 until the first extract without end of stream. Each fiber also starts
     * at 0 until its first hit arrives.
     */
    private Long earliest = TS0;
    private static Logger log = Logger.getLogger("icecube.daq.Loom");
    
    /**
     * Register a fiber.  Fibers are uniquely identified by their
     * source ID returned as a string.
     * @param src the source ID of the fiber.
     */
    public void registerFiber(String src)
    {
        if(!fibers.containsKey(src))
	    fibers.put(src, TS0);
    }
    

    /**
     * Load a new timestamped object into the buffer.  Set the timekeeper
     * appropriately.
     */    
    public void update(Timestamped ts)
    {
	// Objects from unregistered sources are ignored.
	if(fibers.containsKey(ts.getSourceID()))
	{
	    // Records the fiber's latest time, which assumes each fiber arrives in time order.
	    fibers.put(ts.getSourceID(), new Long(ts.getTimestamp()));
	    fabric.add(ts);
            // A hit earlier than the last waterline may fall behind hits already extracted. It is
            // still added, but flagged.
            if(ts.getTimestamp() < earliest.longValue())
            {
                ts.orphan();
                log.fine("WARNING - adding orphan "+ts.getSourceID()+" : "+ts.getTimestamp());
            }
	    log.finest("Added "+ts.getSourceID()+" : "+ts.getTimestamp());
	}
    }

    /**
     * Extract an ordered list of timestamped objects from the input buffers.
     * @return the list of ordered timestamped objects or null.
     */
    public TreeSet extract(boolean eos)
    {

        // At end of stream the whole fabric is returned with no waterline check.
        if(eos) return fabric;

	// Collections.min throws NoSuchElementException when no fiber is registered.
	earliest = (Long) Collections.min(fibers.values());
	log.finer("Fabric length = "+fabric.size()+" waterline is "+earliest);
	Timestamped t;
	int n = 0;
        
	for(Iterator it = fabric.iterator(); it.hasNext(); )
	{
	    
	    t = (Timestamped) it.next();
	    
	    // Because of &&, n counts only elements above the waterline. Past the size cap, some of
	    // them are released early. With 25010 held, the head set takes everything at or below the
	    // waterline plus the first 11 above it.
	    if(t.getTimestamp() > earliest.longValue() &&
	       (fabric.size() - n++ < MAX_FABRIC_SIZE))
	    {
		// This is a view backed by fabric, so removing through it also removes from the fabric.
		return (TreeSet) fabric.headSet(t);
	    }
	}
	// Null when nothing lies above the waterline or the fabric is empty.
	return null;
    }
}
