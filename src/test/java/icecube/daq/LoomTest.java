/*
 * Unit tests for Loom, which merges timestamped objects from registered fibers. Each test feeds
 * objects through update, then checks what extract returns or which hits end up flagged as
 * orphans. The @Before method registers two fibers whose twelve-hex-digit ids match the mbids 0xa
 * and 0xb passed to hit.
 */
package icecube.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class LoomTest
{
    private Loom loom = new Loom();

    /**
     * Builds a hit from an mbid and UTC time, passing null as the third argument; only mbid and
     * time matter to these tests.
     */
    private static DOMEngineeringHit hit(long mbid, long utc)
    {
        return new DOMEngineeringHit(mbid, utc, null);
    }

    @Before
    public void registerTwoFibers()
    {
        loom.registerFiber("00000000000a");
        loom.registerFiber("00000000000b");
    }

    @Test
    public void waterlineHoldsBackHitsUntilEveryFiberHasPassedThem()
    {
        loom.update(hit(0xa, 10));
        loom.update(hit(0xa, 20));
        assertTrue("fiber b has no hit yet", loom.extract(false).isEmpty());
        loom.update(hit(0xb, 15));
        // With fiber b at 15 and fiber a at 20, the test expects hits up to 15 to be released and
        // a's hit at 20 held back.
        TreeSet extraction = loom.extract(false);
        assertEquals("[00000000000a : 10, 00000000000b : 15]", extraction.toString());
        extraction.clear();
        // Passing true is expected to release the hit that the previous extraction held back.
        assertEquals("[00000000000a : 20]", loom.extract(true).toString());
    }

    @Test
    public void sizeCapReleasesHitsAboveTheWaterline()
    {
        // Fiber b never receives a hit, so only the size cap can release anything; the test
        // expects 11 of these 25010 hits to come out.
        for (int utc = 1; utc <= 25010; utc++)
            loom.update(hit(0xa, utc));
        assertEquals(11, loom.extract(false).size());
    }

    @Test
    public void hitBelowTheLastWaterlineIsFlaggedOrphan()
    {
        loom.update(hit(0xa, 10));
        loom.update(hit(0xb, 30));
        loom.update(hit(0xa, 40));
        // Each fiber's latest time is 40 for a and 30 for b, so the test expects this extraction
        // to leave the waterline at 30. A later hit at 20 falls below it, while one at exactly 30
        // does not.
        loom.extract(false);
        DOMEngineeringHit late = hit(0xa, 20), atWaterline = hit(0xb, 30);
        loom.update(late);
        loom.update(atWaterline);
        assertTrue(late.isOrphan());
        assertFalse(atWaterline.isOrphan());
    }

    @Test
    public void unregisteredSourceIsIgnored()
    {
        loom.update(hit(0xc, 5));
        assertTrue(loom.extract(true).isEmpty());
    }

    @Test
    public void objectsThatShareATimestampAreAllKept()
    {
        Loom trivial = new Loom();
        // A single fiber registered under null with non-hit objects checks that equal timestamps
        // do not collapse into one entry of the sorted set.
        trivial.registerFiber(null);
        trivial.update(new TrivialTimestamped(7));
        trivial.update(new TrivialTimestamped(7));
        trivial.update(new TrivialTimestamped(3));
        assertEquals("[TTS : 3, TTS : 7, TTS : 7]", trivial.extract(true).toString());
    }
}
