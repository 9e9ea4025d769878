/*
 * End-to-end tests of TestDAQSort against the sample run. Most tests call main in the same JVM and
 * compare the file it writes with the DOM records read straight from sample.hit. The orphan and
 * argument tests launch a separate JVM so they can check printed text and the exit code.
 * removeOutput deletes both output files before each test so that a stale file cannot pass a
 * check. orphanRun builds a small synthetic run whose last hit lands below the waterline.
 */
package icecube.daq.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the program on the sample run. Surefire's working directory is target/, where main writes.
 */
public class TestDAQSortTest
{
    private static final String SAMPLE = "../sample";
    /**
     * The two DOM ids the tests expect in the output; orphanRun also writes its hits for these
     * two.
     */
    private static final long DOM_A = 0x1a2b3c4d5e6fL;
    private static final long DOM_B = 0x0123456789abL;

    @Before
    public void removeOutput()
    {
        new File("sample.hits").delete();
        new File("sample.hits.spliced.HitDataPayloads").delete();
    }

    /** Reads a file's records as "mbid:utc", checking the payload header before each when asked. */
    private static List<String> records(String file, boolean payloads) throws Exception
    {
        // Each record begins with its own byte length as an int, and the loop steps forward by
        // that length. The mbid sits at offset 8 and the UTC at offset 24.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file)));
        List<String> list = new ArrayList<String>();
        while (b.hasRemaining())
        {
            int p = b.position();
            if (payloads)
            {
                // The payload header is 24 bytes: its length field equals the record length plus
                // 24, an int 10 follows, then the record's UTC at 8 and zero at 16. After these
                // checks, p moves past the header to the record.
                assertEquals(b.getInt(p + 24) + 24, b.getInt(p));
                assertEquals(10, b.getInt(p + 4));
                assertEquals(b.getLong(p + 48), b.getLong(p + 8));
                assertEquals(0L, b.getLong(p + 16));
                p += 24;
            }
            list.add(b.getLong(p + 8) + ":" + b.getLong(p + 24));
            b.position(p + b.getInt(p));
        }
        return list;
    }

    /** The output holds every hit of the given DOMs in the sample exactly once, in ascending UTC. */
    private static void assertMerged(String output, boolean payloads, long... doms) throws Exception
    {
        List<String> expected = new ArrayList<String>();
        for (String r : records(SAMPLE + "/sample.hit", false))
            for (long dom : doms)
                if (r.startsWith(dom + ":") && !r.endsWith(":-1"))
                    expected.add(r);
        List<String> actual = records(output, payloads);
        long last = Long.MIN_VALUE;
        // Order is checked on the output exactly as written, before any sorting.
        for (String r : actual)
        {
            long utc = Long.parseLong(r.substring(r.indexOf(':') + 1));
            assertTrue(r + " after " + last, utc >= last);
            last = utc;
        }
        // Sorting both lists makes the comparison one of counts, so a duplicated or missing hit
        // still fails regardless of order.
        Collections.sort(expected);
        Collections.sort(actual);
        assertEquals(expected, actual);
    }

    /** Starts the program in its own JVM, as a user does, and returns what it printed. */
    private static String run(int exitCode, String... args) throws Exception
    {
        // Uses the running JVM's java binary and the compiled classes directory, relative to the
        // working directory.
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "classes", TestDAQSort.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into the captured text, and readAllBytes drains the stream to its end
        // before waitFor, so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes());
        // The printed text serves as the failure message, so a wrong exit code shows what the
        // program said.
        assertEquals(printed, exitCode, process.waitFor());
        return printed;
    }

    /** A run of ten hits alternating between the two DOMs, then one of DOM_A below the waterline. */
    private static String orphanRun() throws Exception
    {
        Path dir = Files.createDirectories(Paths.get("orphans"));
        Files.copy(Paths.get(SAMPLE, "sample.xml"), dir.resolve("orphans.xml"),
                   StandardCopyOption.REPLACE_EXISTING);
        // Each 36-byte record holds length 36, an int 2, the mbid, a zero long, the UTC and a
        // trailing int, which puts the mbid at 8 and the UTC at 24. Hits 0 to 9 alternate A and B
        // with UTCs 100 to 109; hit 10 is DOM_A at UTC 1.
        ByteBuffer b = ByteBuffer.allocate(11 * 36);
        for (int i = 0; i < 11; i++)
            b.putInt(36).putInt(2).putLong(i % 2 == 0 ? DOM_A : DOM_B).putLong(0)
             .putLong(i < 10 ? 100 + i : 1).putInt(0);
        Files.write(dir.resolve("orphans.hit"), b.array());
        return dir.toString();
    }

    @Test
    public void mergesListedDomsInTimeOrder() throws Exception
    {
        TestDAQSort.main(new String[] { SAMPLE });
        assertMerged("sample.hits", false, DOM_A, DOM_B);
    }

    @Test
    public void writesPayloadHeaders() throws Exception
    {
        TestDAQSort.main(new String[] { "--write-payloads", SAMPLE });
        assertMerged("sample.hits.spliced.HitDataPayloads", true, DOM_A, DOM_B);
    }

    @Test
    public void leavesOutIgnoredDom() throws Exception
    {
        TestDAQSort.main(new String[] { "--ignore-dom=0123456789ab", SAMPLE });
        assertMerged("sample.hits", false, DOM_A);
    }

    @Test
    public void bufferSizesDoNotChangeTheOutput() throws Exception
    {
        TestDAQSort.main(new String[] { SAMPLE });
        byte[] expected = Files.readAllBytes(Paths.get("sample.hits"));
        // The output produced with both sizes set to 50 must be byte-identical to the default run.
        System.setProperty("icecube.daq.test.sort.input_buffer_size", "50");
        System.setProperty("icecube.daq.test.sort.output_buffer_size", "50");
        try
        {
            TestDAQSort.main(new String[] { SAMPLE });
        }
        finally
        {
            // Cleared in finally so that later tests in the same JVM use the default sizes even if
            // main throws.
            System.clearProperty("icecube.daq.test.sort.input_buffer_size");
            System.clearProperty("icecube.daq.test.sort.output_buffer_size");
        }
        assertArrayEquals(expected, Files.readAllBytes(Paths.get("sample.hits")));
    }

    @Test
    public void orphanIsWarnedAboutAndCounted() throws Exception
    {
        String printed = run(0, orphanRun());
        assertTrue(printed, printed.contains("Orphaned hit encountered in output stream : 1a2b3c4d5e6f : 1"));
        assertTrue(printed, printed.contains("# orphans: 1"));
        assertFalse("debugging is off", printed.contains("waterline is"));
    }

    @Test
    public void debugShowsLoomMessages() throws Exception
    {
        String printed = run(0, "--debug", orphanRun());
        // 108 is the lower of the two latest times before the orphan: DOM_A's last regular hit is
        // 108 and DOM_B's is 109.
        assertTrue(printed, printed.contains("waterline is 108"));
        assertTrue(printed, printed.contains("WARNING - adding orphan 1a2b3c4d5e6f : 1"));
    }

    @Test
    public void checksItsArguments() throws Exception
    {
        // With no arguments the exit code must be 1 and the usage text printed. An unknown option
        // only prints a warning, exits with 0 and still writes the normal output.
        assertTrue(run(1).contains(TestDAQSort.usage()));
        String printed = run(0, "--no-such-option", SAMPLE);
        assertTrue(printed, printed.contains("Unrecognized option: no-such-option"));
        assertMerged("sample.hits", false, DOM_A, DOM_B);
    }

    @Test(expected = FileNotFoundException.class)
    public void reportsMissingRunDirectory() throws Exception
    {
        // No run is needed: constructing alone must throw for a missing directory.
        new TestDAQSort("no-such-run", new HashSet(), false);
    }
}
