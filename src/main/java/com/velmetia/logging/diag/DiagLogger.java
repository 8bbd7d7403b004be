/*
 * Writes exception traces and plain messages for one named java.util.logging Logger to a file in
 * the system temp directory. Both methods follow the same steps: they remove console handlers
 * attached to the logger, attach a FileHandler named after Name if none is found, then log at
 * WARNING for exceptions or INFO for messages. Instances built with the same name share one Logger
 * and its handlers.
 */
package com.velmetia.logging.diag;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class DiagLogger
{
    protected final Logger LOG;
    public final String Name;

    public DiagLogger(String log_name)
    {
        LOG = Logger.getLogger(log_name);
        Name = log_name;
    }

    public void LogException(Exception ex)
    {
        try
        {
            // A null exception message becomes the text "null" on the first line, and each stack
            // frame follows on its own line, so one WARNING entry holds the whole trace.
            String log_entry = ex.getMessage() + "\n";
            for (StackTraceElement traceElement : ex.getStackTrace())
            {
                log_entry += traceElement.toString() + "\n";
            }

            boolean file_found = false;
            Handler[] handlers = LOG.getHandlers();

            // The scan stops at the first FileHandler, so console handlers listed after it stay
            // attached; handlers of parent loggers are not in this array.
            for (Handler handler : handlers)
            {
                if (handler instanceof ConsoleHandler)
                {
                    LOG.removeHandler(handler);
                }
                else if (handler instanceof FileHandler)
                {
                    file_found = true;
                    break;
                }
            }

            if (!file_found)
            {
                // The limit is 100 * 1024 * 1024 = 104,857,600 bytes, with one file in append
                // mode, so entries from earlier runs are kept.
                FileHandler fHandler = new FileHandler("%t/" + Name + ".log",
                        100 * 1024 * 1024, 1, true);
                LOG.addHandler(fHandler);
            }

            LOG.warning(log_entry);

        }
        catch (Exception e)
        {
            // If the FileHandler cannot be opened, the failure goes to stderr and the entry is
            // never logged.
            e.printStackTrace();
        }
    }

    public void LogMessage(String message)
    {
        try
        {
            boolean file_found = false;
            Handler[] handlers = LOG.getHandlers();

            for (Handler handler : handlers)
            {
                if (handler instanceof ConsoleHandler)
                {
                    LOG.removeHandler(handler);
                }
                else if (handler instanceof FileHandler)
                {
                    file_found = true;
                    break;
                }
            }

            if (!file_found)
            {
                FileHandler fHandler = new FileHandler("%t/" + Name + ".log",
                        100 * 1024 * 1024, 1, true);
                LOG.addHandler(fHandler);
            }

            LOG.info(message);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
