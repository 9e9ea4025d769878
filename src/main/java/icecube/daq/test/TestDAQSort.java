package icecube.daq.test;

import icecube.daq.DOMEngineeringHit;
import icecube.daq.Loom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <tt>DAQSort</tt> is a lightweight block based 
 * sorting engine which merges the channels of a 
 * test FE output into a monotonically increasing stream
 * of hits.  A few final notes about the technique:
 *  <ol>
 *    <li>The timekeeper for time-ordering calculations is 
 *     the so-called <b>waterline</b>, the minimum value of
 *     the earliest time in each fiber.  In practice fibers
 *     emerge into the global time period by period. Therefore,
 *     hits before the waterline are definitely correctly ordered
 *     when read out into a new block.
 *   <li>Information for the discrimination between hits which are
 *     definitely after the water line and hits which can be ordered
 *     is stored in the <em>fabric</em>.  Partial filling of buffers
 *     accelerates construction of the merged stream for output.
 * </ol>  
 */
    
public class TestDAQSort
{

    private FileChannel input;
    private FileChannel output;
    private Loom loom;
    /**
     * Buffer sizes in bytes, overridable by system property. The input buffer must hold the
     * largest record.
     */
    private int inputBufferSize = Integer.getInteger("icecube.daq.test.sort.input_buffer_size", 10000).intValue();
    private int outputBufferSize = Integer.getInteger("icecube.daq.test.sort.output_buffer_size", 10000).intValue();
    private static Logger log = Logger.getLogger("icecube.daq.Loom.test");
    private boolean payload_output;
    int nOrphan = 0;

    public TestDAQSort(String baseDir,
                       Set ignoreSet,
                       boolean payload_output)
	throws FileNotFoundException,
	       ParserConfigurationException,
	       SAXException,
	       IOException
    {
	File path = new File(baseDir);
	if(!path.isDirectory())
	{
	    throw new FileNotFoundException(baseDir);
	}
	// The run name is the last path component; "runs/r7" gives "r7". Input is read from that
	// directory, and output goes to the working directory.
	String osPath = path.getPath();
	int p = osPath.lastIndexOf(File.separator);
	String runName = osPath.substring(p+1);
	this.input  = new FileInputStream(baseDir+"/"+runName+".hit").getChannel();
        if(payload_output)
            this.output = new FileOutputStream(runName+".hits.spliced.HitDataPayloads").getChannel();
        else
            this.output = new FileOutputStream(runName+".hits").getChannel();
	this.loom  = new Loom();
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	// do not resolve external entities in the run description
	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	DocumentBuilder db = dbFactory.newDocumentBuilder();
	Document doc = db.parse(new File(baseDir+"/"+runName+".xml"));
	NodeList activeDOMs = doc.getElementsByTagName("activeDOMs");
	for(int i = 0; i < activeDOMs.getLength(); i++)
	{
	    // Each activeDOMs text is a fiber ID. It must use the 12-digit hex form from getSourceID,
	    // or that DOM's hits are dropped.
	    String mbid = activeDOMs.item(i).getFirstChild().getNodeValue();
            if(!ignoreSet.contains(mbid))
            {
		loom.registerFiber(mbid);
		log.info("Registered fiber for input channel "+mbid);
            }
	}
        this.payload_output = payload_output;
    }
    
    public void go()
    {
        int   seq = 0;
	ByteBuffer buf = ByteBuffer.allocate(inputBufferSize);
	ByteBuffer out = ByteBuffer.allocate(outputBufferSize);
	try
	{
	    boolean eof = false;
	    while(!eof)
	    {
		if(input.read(buf) == -1)
                    eof = true;
		buf.flip();
		// 32 bytes covers every header field read below: length at 0, main board ID at 8, UTC at
		// 24.
		while(buf.limit() - buf.position() >= 32)
		{
                    assert(!eof) : "Detected premature end of input stream.";
		    // The slice starts at the current record, so the offsets below are record-relative.
		    ByteBuffer rec = buf.slice();
		    int   nbyte = rec.getInt(0);
		    // Partial record: stop, compact, and read more input.
		    if(nbyte > rec.limit()) break;
		    rec.limit(nbyte);
		    // The position advances before the poison-pill check, so skipped records are consumed.
		    buf.position(buf.position()+nbyte);
		    long  mbid = rec.getLong(8);
		    long  utc  = rec.getLong(24);
                    if(utc == -1L) continue; // Tossing out poison pill
                    // A private copy is taken because buf is compacted and refilled.
                    ByteBuffer tmp = ByteBuffer.allocate(nbyte);
                    tmp.put(rec);
                    tmp.flip();
		    loom.update(new DOMEngineeringHit(mbid, utc, tmp));
                    // Extracts on every tenth accepted hit; what is left is drained after the
                    // reading loop.
                    if(++seq < 10) continue;
		    seq = 0;
		    TreeSet extraction = loom.extract(false);
		    if(extraction != null) write(extraction, out);
		}
		// Keeps any trailing partial record at the front for the next read.
		buf.compact();
	    } // reading loop
	    // At end of input the whole fabric is returned and drained.
	    write(loom.extract(true), out);
	    // Final flush of whatever output remains, then both channels are closed.
	    out.flip();
	    output.write(out);
	    output.close();
	    input.close();
	}
	catch (IOException ex)
	{
	    // Any I/O error ends the merge after printing its message.
	    System.err.println(ex.getMessage());
	}
    }

    /**
     * Writes one extraction in the chosen output format, removing each hit from the loom's fabric.
     */
    private void write(TreeSet extraction, ByteBuffer out) throws IOException
    {
        DOMEngineeringHit hit;
        Iterator it = extraction.iterator();
        while(it.hasNext())
        {
            hit = (DOMEngineeringHit) it.next();
            ByteBuffer rec = hit.getBuffer();
            if(payload_output)
            {
                // The payload header is 24 bytes: length (record length + 24, so
                // 40 becomes 64), type 10, UTC, and two zero ints.
                if(out.remaining() < 24)
                {
                    // Flip, write, then compact. Bytes the channel did not accept
                    // stay queued.
                    out.flip();
                    output.write(out);
                    out.compact();
                }
                out.putInt(rec.getInt(0) + 24);
                out.putInt(10);
                out.putLong(rec.getLong(24));
                out.putInt(0);
                out.putInt(0);
            }
	    if(out.remaining() < rec.remaining())
	    {
		out.flip();
		output.write(out);
		out.compact();
	    }
            if(hit.isOrphan())
            { 
                nOrphan++;
                log.warning("Orphaned hit encountered in output stream : "+hit);
            }
	    out.put(rec);
            // Removing through the view drops the hit from the loom's fabric, so
            // it is never emitted twice.
            it.remove();
        }
    }

    public static String usage() {
        return (
    "usage : java [[ properties ]] -jar <path-to-jar> [[ options ]] <path-to-testdaq-directory>\n"+
    "where properties are:\n"+
    " -Dicecube.daq.test.sort.input_buffer_size [default = 10000]  - set input buffer blocksize\n"+
    " -Dicecube.daq.test.sort.output_buffer_size [default = 10000] - set output buffer blocksize\n"+
    "options are:\n"+
    " --debug                                                      - enable debugging\n"+
    " --write-payloads [default writes TestDAQ format]             - write payloads\n"+
    " --ignore-dom=<mbid-string>                                   - don't merge this DOM"
        );
    }

    public static void main(String[] args)
    {
        long t0 = System.currentTimeMillis();
        HashSet ignore_doms = new HashSet();
        boolean write_payloads = false;
        boolean debug = false;
        if(args.length < 1)
        {
            System.out.println(usage());
            System.exit(1);
        }
        log.info("Starting merge");
        for(int i = 0; i < args.length; i++) {
	    log.info("Argument[" + i + "]: " + args[i]);
        }

	int iarg;
	// Options must come before the directory argument. The first argument without "--" ends option
	// parsing.
	for (iarg = 0; iarg < args.length && args[iarg].startsWith("--"); iarg++) {
	    String option = args[iarg].substring(2);
	    if      (option.equals("debug")) {
		debug = true;
	    } else if(option.equals("write-payloads")) {
                write_payloads = true;
	    } else if(option.startsWith("ignore-dom=")) {
                // 11 is the length of "ignore-dom=". The ID must be written exactly as in the run
                // description.
                ignore_doms.add(option.substring(11));
            } else {
		log.warning("Unrecognized option: " + option);
	    }
	}
	if(iarg == args.length)
	{
	    System.out.println(usage());
	    System.exit(1);
	}

        try
        {   
            LogManager logManager = LogManager.getLogManager();
            logManager.readConfiguration(ClassLoader.getSystemResourceAsStream("default.properties"));
            TestDAQSort seng = new TestDAQSort(args[iarg], ignore_doms, write_payloads);
            // Set after the configuration is read, on the logger that Loom writes to; Loom now
            // holds that logger, so the level is kept.
            if(debug) Logger.getLogger("icecube.daq.Loom").setLevel(Level.FINER);
            seng.go();
            System.out.println("# orphans: "+seng.nOrphan);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Milliseconds times 0.001 gives seconds.
        System.out.println("Elapsed time: "+0.001*(System.currentTimeMillis() - t0));        
    }
}
