/*
 * Each test writes a log4j properties file into a fresh temporary directory and passes it to
 * Logger.initialize, then checks the result through level queries or by reading the FILE
 * appender's output in m_log. setUp runs before every test and switches System.out and System.err
 * redirection off, so only the redirect test, which turns it on, replaces the JVM's streams. The
 * watchdog tests start background threads that poll every 20 ms, so their assertions wait with
 * waitFor instead of checking at once.
 */
package com.selmedor.util.logging.test;

import com.selmedor.util.logging.Logger;
import com.selmedor.util.logging.helpers.ConfigFileWatchDog;
import com.selmedor.util.logging.helpers.FileWatchDog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import junit.framework.TestCase;

/**
 * One test per job. log4j is global to the JVM, so each test has module names of its own.
 */
public class LoggerJobsTest
    extends TestCase
{
    private File m_dir;
    private File m_log;

    public void setUp() throws IOException
    {
        m_dir = Files.createTempDirectory("logging").toFile();
        m_log = new File(m_dir, "app.log");
        // System properties outlive a test, so this resets the flag the redirect test sets to
        // true.
        System.setProperty("XL.RedirectSysOutErrToFile", "false");
    }

    public void testAppendersGetMessagesAtAndAboveTheLevel() throws IOException
    {
        // The test expects getLogger("AppenderJob") to reach the log4j logger configured under the
        // key APPENDERJOB.
        initialize("log4j.logger.APPENDERJOB=INFO, FILE");
        Logger logger = Logger.getLogger("AppenderJob");
        logger.debug("debug message", new IllegalStateException("not written"));
        logger.info("info message");
        logger.warn("warn message");
        logger.error("error message");
        // The throwable is written with its stack trace: the next two assertions match its message
        // and a frame from this test class.
        logger.fatal("fatal message", new IllegalStateException("written"));
        String log = read(m_log);
        assertFalse(log.contains("debug message"));
        assertFalse(log.contains("not written"));
        assertTrue(log.contains("INFO info message"));
        assertTrue(log.contains("WARN warn message"));
        assertTrue(log.contains("ERROR error message"));
        assertTrue(log.contains("FATAL fatal message"));
        assertTrue(log.contains("java.lang.IllegalStateException: written"));
        assertTrue(log.contains("at " + getClass().getName()));
    }

    public void testConsoleLevelFromProperty() throws IOException
    {
        System.setProperty("XL.ConsoleLogLevel", "info");
        // With an empty extra line, only the root OFF and the FILE appender are configured, so the
        // console level comes from the system property alone.
        initialize("");
        Logger console = Logger.getLogger(Logger.CONSOLE);
        assertTrue(console.isInfoEnabled());
        assertFalse(console.isDebugEnabled());
        // An unrecognised level falls back to WARN.
        System.setProperty("XL.ConsoleLogLevel", "loud");
        initialize("");
        assertTrue(console.isWarnEnabled());
        assertFalse(console.isInfoEnabled());
    }

    public void testRedirectIntoFileOrWarn() throws IOException
    {
        File outErr = new File(m_dir, "outErr.log");
        System.setProperty("XL.RedirectSysOutErrToFile", "true");
        System.setProperty("XL.SysOutErrLogFile", outErr.getPath());
        System.setProperty("XL.ConsoleLogLevel", "warn");
        // initialize replaces the streams, so the originals are kept and restored in finally for
        // later tests and the runner.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try
        {
            initialize("");
            System.out.println("printed to out");
            System.err.println("printed to err");
            // The Console logger writes to the System.out in place when initialize is called.
            System.setOut(new PrintStream(console, true));
            // With the file name cleared, the second initialize is expected to warn on the console
            // instead of redirecting.
            System.clearProperty("XL.SysOutErrLogFile");
            initialize("log4j.logger.REDIRECTJOB=INFO");
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(read(outErr).contains("printed to out"));
        assertTrue(read(outErr).contains("printed to err"));
        assertTrue(console.toString().contains("Unable to redirect System.out and System.err"));
        // Even when redirection fails, the rest of the configuration file still takes effect.
        assertTrue(Logger.getLogger("RedirectJob").isInfoEnabled());
    }

    public void testSerializedLoggerFindsItsDelegate() throws Exception
    {
        // ERROR with FILE lets the copy be checked both by its level queries and by a line
        // reaching m_log.
        initialize("log4j.logger.SERIALJOB=ERROR, FILE");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(Logger.getLogger("SerialJob"));
        out.close();
        Logger copy = (Logger) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.isErrorEnabled());
        assertFalse(copy.isWarnEnabled());
        copy.error("from the copy");
        assertTrue(read(m_log).contains("ERROR from the copy"));
    }

    public void testConfigFileWatchDogReloadsAnEditedFile() throws Exception
    {
        File config = initialize("log4j.logger.RELOADJOB=WARN");
        final Logger logger = Logger.getLogger("ReloadJob");
        assertFalse(logger.isDebugEnabled());
        ConfigFileWatchDog watchDog = new ConfigFileWatchDog(config);
        watchDog.setDelay(20);
        watchDog.start();
        write(config, "log4j.logger.RELOADJOB=DEBUG");
        // The rewrite can fall within the same second as the original file time, so the time is
        // moved two seconds ahead to make the change visible to the watchdog.
        config.setLastModified(config.lastModified() + 2000);
        assertTrue(waitFor(() -> logger.isDebugEnabled()));
        // The loop is asked to end, then joined for up to five seconds to prove the thread
        // actually stops.
        watchDog.stopWatching();
        watchDog.join(5000);
        assertFalse(watchDog.isAlive());
    }

    public void testFileWatchDogReportsFoundChangedDeleted() throws Exception
    {
        final List<Integer> changes = new Vector<Integer>();
        FileWatchDog watchDog = new FileWatchDog()
        {
            public void doOnChange()
            {
            }

            // Records each change type in order; the Vector keeps adds from the watchdog thread
            // visible to the test thread.
            public boolean doOnFileChange(int changeType, File whichFile)
            {
                changes.add(changeType);
                return false;
            }
        };
        // The file does not exist yet, so creating it is reported as FOUND, the time bump as
        // CHANGED and the delete as DELETED.
        File file = new File(m_dir, "watched.txt");
        watchDog.addFileToWatchList(file);
        watchDog.setDelay(20);
        watchDog.start();
        try
        {
            write(file, "first");
            assertTrue(waitFor(() -> changes.size() == 1));
            file.setLastModified(file.lastModified() + 2000);
            assertTrue(waitFor(() -> changes.size() == 2));
            assertTrue(file.delete());
            assertTrue(waitFor(() -> changes.size() == 3));
            // Nothing more is reported while the file stays gone.
            Thread.sleep(200);
            assertEquals(Arrays.asList(FileWatchDog.FOUND, FileWatchDog.CHANGED, FileWatchDog.DELETED), changes);
        }
        finally
        {
            // Stops the thread even when an assertion fails, so it does not keep polling into
            // later tests.
            watchDog.stopWatching();
        }
    }

    /**
     * Writes a configuration with the root off, a FILE appender into m_log and the given line, and
     * initializes from it.
     */
    private File initialize(String line) throws IOException
    {
        File config = write(new File(m_dir, "log.cfg"), line);
        Logger.initialize(config.getPath());
        return config;
    }

    private File write(File file, String line) throws IOException
    {
        // The root is OFF so only the test's own logger reaches FILE, and the pattern %p %m%n
        // produces lines such as "INFO info message" that the assertions match; every rewrite
        // replaces the whole file, so a reload sees only the new line.
        String text = "log4j.rootLogger=OFF\n"
            + "log4j.appender.FILE=org.apache.log4j.FileAppender\n"
            + "log4j.appender.FILE.File=" + m_log.getPath() + "\n"
            + "log4j.appender.FILE.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.FILE.layout.ConversionPattern=%p %m%n\n"
            + line + "\n";
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 250 times, 20 ms apart, about five seconds in all; the final check returns
        // the state after the last sleep.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        return condition.getAsBoolean();
    }
}
