package com.selmedor.xl.util.logging;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * Configures the default log4j repository from a properties file. The root logger is OFF unless
 * the file sets it. A missing file is reported by log4j, and only the root is set then.
 */
public class PropertyConfigurator extends org.apache.log4j.PropertyConfigurator
{
    public PropertyConfigurator(File configFile)
    {
        LogManager.getRootLogger().setLevel(Level.OFF);
        doConfigure(configFile.getPath(), LogManager.getLoggerRepository());
    }
}
