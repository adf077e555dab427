import com.selmedor.util.logging.Logger;

/**
 * Logs one message at each level. Only those at or above the level set in the configuration
 * file are printed.
 */
public class LoggingExample
{
    public static void main(String[] args)
    {
        // Keep System.out on the terminal
        System.setProperty("XL.RedirectSysOutErrToFile", "false");
        Logger.initialize(args[0]);

        Logger logger = Logger.getLogger("Example");
        logger.debug("debug message");
        logger.info("info message");
        logger.warn("warn message");
        logger.error("error message", new IllegalStateException("example failure"));
        logger.fatal("fatal message");
    }
}
