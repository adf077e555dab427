/*
 * JUnit 3 tests that check which levels a `Logger` reports as enabled after the logging system is
 * set up from a config file, set up with an empty path, and reloaded from a second file. Each test
 * checks every level through both the `isXxxEnabled` methods and `isEnabledFor` with a level name,
 * so the two paths must agree. Logger state is static and kept between tests, so each test's
 * result can depend on the tests run before it.
 */
package com.selmedor.util.logging.test;

import com.selmedor.util.logging.Logger;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class LoggerInitializeTest
    extends TestCase
{
    /**
     * Static, so it is shared by every test instance; only the two tests that load `abc.cfg`
     * assign it, each right before use.
     */
    private static Logger mLogger;

    /**
     * Sets the logging properties once, when the test class is initialized, so they are in place
     * before any test method reaches `Logger`.
     */
    static
    {
        System.setProperty("XL.RedirectSysOutErrToFile", "true");
        System.setProperty("XL.SysOutErrLogFile", "target/xlErr.log");
        System.setProperty("XL.ConsoleLogLevel", "debug");
    }

    public LoggerInitializeTest(String name)
    {
        super(name);
    }

    public static void main(String[] args)
    {
        TestRunner.run(LoggerInitializeTest.class);
    }

    public static Test suite()
    {
        return new TestSuite(LoggerInitializeTest.class);
    }

    public void setUp()
    {
    }

    public void tearDown()
    {
    }

    public void testInitialize()
    {
        Logger.initialize("src/test/resources/abc.cfg");
        mLogger = Logger.getLogger("ServerManager");
        // For "ServerManager", `abc.cfg` gives a WARN threshold: DEBUG and INFO are off, and WARN,
        // ERROR and FATAL are on.
        assertFalse(mLogger.isDebugEnabled());
        assertFalse(mLogger.isInfoEnabled());
        assertTrue(mLogger.isWarnEnabled());
        assertTrue(mLogger.isErrorEnabled());
        assertTrue(mLogger.isFatalEnabled());
        assertFalse(mLogger.isEnabledFor("DEBUG"));
        assertFalse(mLogger.isEnabledFor("INFO"));
        assertTrue(mLogger.isEnabledFor("WARN"));
        assertTrue(mLogger.isEnabledFor("ERROR"));
        assertTrue(mLogger.isEnabledFor("FATAL"));
    }

    public void testNonExistentLogger()
    {
        // Calls no `initialize`, so it runs against whatever configuration earlier tests left; a
        // name that configuration lacks must have every level disabled.
        Logger logger = Logger.getLogger("NonExistingLogger");
        assertFalse(logger.isDebugEnabled());
        assertFalse(logger.isInfoEnabled());
        assertFalse(logger.isWarnEnabled());
        assertFalse(logger.isErrorEnabled());
        assertFalse(logger.isFatalEnabled());
        assertFalse(logger.isEnabledFor("DEBUG"));
        assertFalse(logger.isEnabledFor("INFO"));
        assertFalse(logger.isEnabledFor("WARN"));
        assertFalse(logger.isEnabledFor("ERROR"));
        assertFalse(logger.isEnabledFor("FATAL"));
    }

    public void testNonInitializedLogger()
    {
        // An empty path must still give a non-null logger, with every level off.
        Logger.initialize("");
        Logger logger = Logger.getLogger("abc");
        assertNotNull(logger);
        assertFalse(logger.isDebugEnabled());
        assertFalse(logger.isInfoEnabled());
        assertFalse(logger.isWarnEnabled());
        assertFalse(logger.isErrorEnabled());
        assertFalse(logger.isFatalEnabled());
        assertFalse(logger.isEnabledFor("DEBUG"));
        assertFalse(logger.isEnabledFor("INFO"));
        assertFalse(logger.isEnabledFor("WARN"));
        assertFalse(logger.isEnabledFor("ERROR"));
        assertFalse(logger.isEnabledFor("FATAL"));
    }

    public void testReInitialized()
    {
        Logger.initialize("src/test/resources/abc.cfg");
        mLogger = Logger.getLogger("ServerManager");
        assertFalse(mLogger.isDebugEnabled());
        assertFalse(mLogger.isInfoEnabled());
        assertTrue(mLogger.isWarnEnabled());
        assertTrue(mLogger.isErrorEnabled());
        assertTrue(mLogger.isFatalEnabled());
        // Checks the logger fetched before the reload, not a new one: the threshold moving from
        // WARN to ERROR shows that `reinitialize` updates existing instances.
        Logger.reinitialize(new File("src/test/resources/xyz.cfg"));
        assertFalse(mLogger.isDebugEnabled());
        assertFalse(mLogger.isInfoEnabled());
        assertFalse(mLogger.isWarnEnabled());
        assertTrue(mLogger.isErrorEnabled());
        assertTrue(mLogger.isFatalEnabled());
    }
}
