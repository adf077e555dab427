/*
 * Runs a daemon thread that polls a list of files every delay milliseconds and calls
 * doOnFileChange when one of them appears, disappears or gets a new modification time. Each
 * watched file is wrapped in a FileInfo that remembers whether it existed and its last timestamp,
 * and checkIfModified compares and updates that state on each poll. stopWatching sets a flag and
 * interrupts the sleep, and the loop exits after finishing its current pass.
 */
package com.selmedor.util.logging.helpers;

import com.selmedor.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class FileWatchDog extends Thread
{
	//Default delay period(in milliseconds) to check if a file has been changed
    private static final long DEFAULT_DELAY = 60000;
    /**
     * Read before every sleep, so setDelay takes effect from the next poll; the default of 60000
     * ms is one minute.
     */
    protected long delay = DEFAULT_DELAY;

    private static final String WATCHDOG = " Watch Dog";

    /**
     * Results of FileInfo.checkIfModified; run reports every value except UNCHANGED.
     */
    public static final int FOUND = 1;
    public static final int DELETED = 2;
    public static final int CHANGED = 3;
    public static final int UNCHANGED = 4;

    /**
     * Checked only after a sleep or its interruption, so setting it alone stops the thread up to
     * one delay later; stopWatching also interrupts to avoid that wait.
     */
    public boolean m_stopFlag = false;

    public ArrayList m_watchFileList;
    protected File	configFile;

    public FileWatchDog(File logConfigurationFileOrDir)
    {
        setDaemon(true);

        setName("JARFILE" + WATCHDOG);
    	
    	this.configFile = logConfigurationFileOrDir;

        m_watchFileList = new ArrayList();
		// A null file, as passed by the no-argument constructor, leaves the list empty until
		// addFileToWatchList is called.
		if(null != logConfigurationFileOrDir)
        	this.m_watchFileList.add(new FileInfo(logConfigurationFileOrDir));
    }

    public FileWatchDog()
    {
    	this(null);
    }

    public void stopWatching()
    {
        m_stopFlag = true;

        // interrupt the thread to ensure that we do not sleep till expiration time
        interrupt();
    }

    public void addFileToWatchList(File file)
    {
        // The new FileInfo records the file's current state at once, so a change made before this
        // call is not reported.
        m_watchFileList.add(new FileInfo(file));
    }

    public long getDelay()
    {
        return delay;
    }

    public void setDelay(long delay)
    {
        this.delay = delay;
    }

    // Subclasses of FileWatchDog should implement this method.
    public abstract void doOnChange();

    // Reimplement the following method in sub classes to perform those operations when a watched file
    // has been changed
    public boolean doOnFileChange(int changeType, File whichFile)
    {
        // The default ignores the change type and file, so a deletion triggers doOnChange too; run
        // does not use the returned value.
        doOnChange();
        return false;
    }

    public void run()
    {
	   while(true)
		{
            try
            {
                // An interrupt here skips the pass and goes straight to the stop flag check.
                sleep(delay);
                for(Iterator i = m_watchFileList.iterator(); i.hasNext(); )
                {
                    FileInfo fileInfo = (FileInfo)i.next();
                    int changeCondition = fileInfo.checkIfModified();
                    // Example: with files A and B both edited within one delay, A yields CHANGED
                    // and triggers doOnFileChange; B's new stamp is then recorded silently, so the
                    // pass makes a single call.
                    if (changeCondition != UNCHANGED)
                    {
                        doOnFileChange(changeCondition, fileInfo.m_file);

                        // Refresh the state of the remaining files so one pass reports a single change
                        while(i.hasNext())
                            ((FileInfo)i.next()).checkIfModified();
                    }
                }
            }
			catch(InterruptedException e)
            {
            }
			
			if(m_stopFlag)
			{
				break;
			}
        }
	}

    private  class FileInfo
    {
        public File	m_file;
        public long lastModifiedTimeStamp;
        public boolean reportError;
        public boolean exists;

        public FileInfo(File file)
        {
            m_file = file;
            // A missing file keeps a stamp of 0, and once it appears checkIfModified returns
            // FOUND.
            exists = file.exists();
            if (!exists)
            {
                Logger.getLogger(Logger.CONSOLE).error("Watching for a file that doesn't exist Will report when the file is found.");
            } else
            {
                lastModifiedTimeStamp = m_file.lastModified();
            }
            reportError = true;
        }

        public int checkIfModified()
        {
            String canonicalPath = null;
            try
            {
                // Call has security manager.
                canonicalPath = m_file.getCanonicalPath();

                // if exists has changed
                if (m_file.exists())
                {
                    // Seeing the file again re-arms the one-time permission message in the
                    // SecurityException handler.
                    reportError = true;
                    if (!exists)
                    {
                        exists = true;
                        lastModifiedTimeStamp = m_file.lastModified();
                        return FOUND;

                    }
                }
                else
                {
                    if (exists)
                    {
                        exists = false;
                        // Forget the stamp, so the polls while the file stays gone are UNCHANGED.
                        lastModifiedTimeStamp = 0;
                        return DELETED;

                    }
                }

                // Get last modified date of file.
                // Call has security manager.
                long lastModified = m_file.lastModified();

                // A missing file returns here on each poll, since File.lastModified gives 0 for it
                // and the stamp is 0. Example: a stamp of 1000 with the file now at 2000 gives
                // CHANGED and stores 2000, so the next poll is UNCHANGED.
                if (lastModifiedTimeStamp == lastModified)
                    return UNCHANGED;

                lastModifiedTimeStamp = lastModified;
                return CHANGED;
            }
            catch (SecurityException e)
            {
                // canonicalPath is still null here if getCanonicalPath itself threw.
                if (reportError)
                {
                    Logger.getLogger(Logger.CONSOLE).info("Configuration File " + canonicalPath +
                                                          " does not have read permissions." +
                                                          "Using previously loaded logging configuration");
                    reportError = false;
                }
            }
            catch (IOException e)
            {
                // Unlike the permission case, this is logged on every poll that fails.
                Logger.getLogger(Logger.CONSOLE).info("Unable to get Canonical Path for the configuration file");
                Logger.getLogger(Logger.CONSOLE).error("Unable to get Canonical Path for the configuration file", e);
            }

            // Any caught failure counts as UNCHANGED, so doOnFileChange is not called and the
            // previously loaded configuration stays in use.
            return UNCHANGED;
        }
	}
}
