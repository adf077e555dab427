/*
 * Wraps log4j loggers in serializable objects handed out by module name, keeping one wrapper per
 * upper-cased name in a shared static registry. initialize is meant to run first. It suppresses
 * log4j's default configuration, registers a console logger with its own appender and level, and
 * optionally sends System.out and System.err to a file. It then loads the given configuration file
 * and starts a watch dog thread that reloads that file when it changes. getLogger and the private
 * helpers share the registry under its own lock, and the logging and level methods forward to the
 * wrapped log4j logger.
 */
package com.selmedor.util.logging;

import com.selmedor.util.logging.helpers.ConfigFileWatchDog;
import com.selmedor.xl.util.logging.FilePrintStream;
import com.selmedor.xl.util.logging.PropertyConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class Logger implements Serializable
{
	public static final String CONSOLE = "Console";
	
	public static final String DEBUG = "DEBUG";
	public static final String INFO = "INFO";
	public static final String WARN = "WARN";
	public static final String ERROR = "ERROR";
	public static final String FATAL = "FATAL";
	
    private static final String CONSOLE_LOG_PATTERN = "%-30d{EEE, yyyy MMM dd, HH:mm:ss.SSS}\t%-5p\t%m%n";

    private static final String LOG4J_DEFAULT_INIT_OVERRIDE = "log4j.configuration";
    
    private static final String PROPERTY_CONFIGURATOR = "com.selmedor.xl.util.logging.PropertyConfigurator";

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    private static final String XL_CONSOLE_LOGGER_LEVEL = "XL.ConsoleLogLevel";
    /**
     * Maps each upper-cased module name to its Logger wrapper; every read and write below holds
     * this table's monitor, and being static it is not written out with a serialized Logger.
     */
    private static Hashtable loggerRegistry = new Hashtable();

    /**
     * Transient, so only m_module survives serialization; readObject rebuilds this link from the
     * registry.
     */
    private transient org.apache.log4j.Logger delegatee;
    /**
     * The module name as last passed to getLogger, in the caller's casing.
     */
    private String m_module = null;

    private Logger(org.apache.log4j.Logger delegatee)
    {
        this.delegatee = delegatee;
    }

    public static void initialize(String configFileName)
    {
        // Disable the log4j autoconfigure method
        System.setProperty(LOG4J_DEFAULT_INIT_OVERRIDE,TRUE);

        // The console logger is registered before the redirect below, so the warning that
        // redirectSystemOutErrToFile may log already has an appender.
        synchronized (loggerRegistry)
        {
            setupConsoleLogger();
        }

        String redirectSysOutErr = System.getProperty("XL.RedirectSysOutErrToFile");
        // Redirection is on by default: only a value equal to false ignoring case, such as False,
        // turns it off, while an unset property or a value like no still redirects.
        if (redirectSysOutErr == null || redirectSysOutErr.compareToIgnoreCase(FALSE) != 0)
            redirectSystemOutErrToFile();

        //Initialize the logger based on the specified configuration file
        File logConfigurationFile = new File(configFileName);

        new PropertyConfigurator(logConfigurationFile);

        //Start Watch dog for monitoring modifications in the log configuration file
        ConfigFileWatchDog configFileWatchDog = new ConfigFileWatchDog(logConfigurationFile);
        // The watch dog polls the same File object and calls reinitialize when it changes; it is a
        // daemon thread, so it does not keep the JVM alive.
        configFileWatchDog.start();
    }

    public static void reinitialize(File logConfigurationFile)
    {
        new PropertyConfigurator(logConfigurationFile);
    }

    public static Logger getLogger(String module)
    {
        Logger logger;
        synchronized (loggerRegistry)
        {
            // Lookup ignores case: getLogger("Foo") and getLogger("FOO") both use key FOO and
            // return the same wrapper.
            Object registered = loggerRegistry.get(module.toUpperCase());
            logger = registered instanceof Logger ? (Logger) registered : null;
            if (logger == null)
            {
                // Drop any entry that is not a Logger before registering a new one
                if (registered != null)
                    loggerRegistry.remove(module.toUpperCase());
                logger = createAndRegisterLogger(module.toUpperCase());
            }
            // Runs on every call, so a shared wrapper keeps the spelling of its most recent
            // caller; readObject relies on this field.
            logger.m_module = module;
        }
        return logger;
    }

    private static void setupConsoleLogger()
    {
        // Key CONSOLE matches what getLogger(CONSOLE) computes, so later lookups by the Console
        // name find this configured wrapper.
        configureConsoleLogger(createAndRegisterLogger(CONSOLE.toUpperCase()));
    }

    private static void redirectSystemOutErrToFile()
    {
        FileOutputStream fileOutputStream = FilePrintStream.getSystemOutErrLogFileStream(System.getProperty("XL.SysOutErrLogFile"));
        if(null != fileOutputStream)
        {
            FilePrintStream printFileStream = new FilePrintStream(fileOutputStream);
            // Both streams share one FilePrintStream, so standard output and error interleave in
            // the single file named by XL.SysOutErrLogFile.
            System.setOut(printFileStream);
            System.setErr(printFileStream);
        } else
        {
            getLogger(CONSOLE).warn("Unable to redirect System.out and System.err. Check if the file name/path is correct");
        }
    }

    private static void configureConsoleLogger(Logger logger)
    {
        // No additivity for console out/console error logger, defaulted to WARN
        logger.delegatee.setAdditivity(false);

        String consoleLoggerLevel = System.getProperty(XL_CONSOLE_LOGGER_LEVEL);
        // An unset or unrecognized XL.ConsoleLogLevel falls back to WARN; setting it to DEBUG, for
        // example, lets debug messages reach the console.
        logger.delegatee.setLevel(Level.toLevel(consoleLoggerLevel, Level.WARN));

        logger.delegatee.addAppender(new ConsoleAppender(new PatternLayout(CONSOLE_LOG_PATTERN)));
    }

    private static Logger createAndRegisterLogger(String module)
    {
        // Must call org.apache.log4j.Logger.getLogger to create logger
        org.apache.log4j.Logger delegatee = org.apache.log4j.Logger.getLogger(module);

        //Default the level based on the parent logger level
        if (delegatee.getLevel() == null)
        {
            // Copying the parent's level sets it explicitly on this logger rather than leaving it
            // inherited through the hierarchy.
            delegatee.setLevel(delegatee.getParent().getLevel());
        }

        // Create XL logger and put it in the registry
        Logger logger = new Logger(delegatee);
        // Replaces any entry under the same key; callers pass the name already upper-cased.
        loggerRegistry.put(module, logger);
        return logger;
    }

    public void debug(String msg)
    {
        delegatee.debug(msg);
    }

    public void debug(String msg, Throwable t)
    {
        delegatee.debug(msg, t);
    }

    public void info(String msg)
    {
        delegatee.info(msg);
    }

    public void info(String msg, Throwable t)
    {
        delegatee.info(msg, t);
    }

    public void warn(String msg)
    {
        delegatee.warn(msg);
    }

    public void warn(String msg, Throwable t)
    {
        delegatee.warn(msg, t);
    }

    public void error(String msg)
    {
        delegatee.error(msg);
    }

    public void error(String msg, Throwable t)
    {
        delegatee.error(msg, t);
    }

    public void fatal(String msg)
    {
        delegatee.fatal(msg);
    }

    public void fatal(String msg, Throwable t)
    {
        delegatee.fatal(msg, t);
    }

    public boolean isDebugEnabled()
    {
        return delegatee.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return delegatee.isInfoEnabled();
    }

    public boolean isWarnEnabled()
    {
        // toLevel(WARN) maps the constant string to Level.WARN, which isEnabledFor compares
        // against the logger's effective level.
        return delegatee.isEnabledFor(Level.toLevel(WARN));
    }

    public boolean isErrorEnabled()
    {
        return delegatee.isEnabledFor(Level.toLevel(ERROR));
    }

    public boolean isFatalEnabled()
    {
        return delegatee.isEnabledFor(Level.toLevel(FATAL));
    }

    public boolean isEnabledFor(String level)
    {
        boolean returnResult = false;

        if(level != null)
        {
            // Matching is exact and case-sensitive against the constants, so a lower-case debug, a
            // null or an unknown name all return false.
            if (level.equals(DEBUG))
                returnResult = delegatee.isDebugEnabled();

            if (level.equals(INFO))
                returnResult = delegatee.isInfoEnabled();

            if (level.equals(WARN))
                returnResult = delegatee.isEnabledFor(Level.toLevel(WARN));

            if (level.equals(ERROR))
                returnResult = delegatee.isEnabledFor(Level.toLevel(ERROR));

            if (level.equals(FATAL))
                returnResult = delegatee.isEnabledFor(Level.toLevel(FATAL));
        }

        return returnResult;
    }

    private void readObject(ObjectInputStream s) throws IOException
    {
        // defaultReadObject restores only m_module; getLogger then finds or creates the registry
        // entry for that name and reuses its delegate, so the copy logs through the same log4j
        // logger as the live wrapper.
        try
        {
            s.defaultReadObject();
            // The log4j delegate is transient; reattach it from the registry
            this.delegatee = getLogger(this.m_module).delegatee;
        }
        catch(Exception e)
        {
            // Exceptions are printed rather than rethrown, so deserialization still returns an
            // object when the lookup fails.
            e.printStackTrace();
        }
    }

}
