/*
 * Watches the log configuration file and reloads logging from it through Logger.reinitialize on
 * any detected change.
 */
package com.selmedor.util.logging.helpers;

import com.selmedor.util.logging.Logger;

import java.io.File;

public class ConfigFileWatchDog extends FileWatchDog
{
    public ConfigFileWatchDog(File file)
    {
        super(file);
    }

    public void doOnChange()
    {
        Logger.reinitialize(configFile);
    }
}
