package com.selmedor.xl.util.logging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Print stream that stands in for System.out and System.err. It flushes as it writes.
 */
public class FilePrintStream extends PrintStream
{
    public FilePrintStream(FileOutputStream fileOutputStream)
    {
        super(fileOutputStream, true);
    }

    /**
     * Opens the file for appending. Returns null when the name is null or the file can't be opened.
     */
    public static FileOutputStream getSystemOutErrLogFileStream(String fileName)
    {
        if (fileName == null)
            return null;
        try
        {
            return new FileOutputStream(fileName, true);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }
}
