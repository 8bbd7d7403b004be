/*
 * Base class for every node in the media graph, holding its pins, its description and a list of
 * SourceEvents listeners. Subclasses emit results through OnDirectInputResult, which hands each
 * result to every listener, usually a Connector, and updates the description's sync slave with the
 * result's timestamp. Static helpers write diagnostics through one shared file-backed logger.
 */
package com.velmetia.media;

import com.velmetia.primitives.Primitives;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public abstract class Source
{
    /*Fields */

    public final ArrayList<Pin> Pins = new ArrayList<>();
    public Description SourceDescription;
    /**
     * Copy-on-write, so dispatch iterates a snapshot, and listeners may be added or removed, even
     * from inside a callback, without disturbing the loop in progress.
     */
    protected final CopyOnWriteArrayList<SourceEvents> Listeners = new CopyOnWriteArrayList<>();

    /**
     * Shared by every source, so both logging methods write to "%t/com.velmetia.media.log".
     */
    protected static final Logger LOG = Logger.getLogger("com.velmetia.media");
    /* Constructor */
    protected Source(Description sourceDescription)
    {
        SourceDescription = sourceDescription;
    }

    public abstract boolean Open();
    public abstract boolean Stop();
    /**
     * Receives each result that a Connector forwards, along with that connector.
     */
    public abstract boolean Process(Resultant result, Connector connector);
    public abstract boolean Seek(double location);
    public abstract ArrayList<Source> ListSources();
    /*This is called when an update is received and derived sources implement the necessary action,
    * if any, for the current frame */
    public abstract boolean SyncUpdate(long timeStamp);

    protected final void OnDirectInputResult(Resultant result, Source input)
    {
        try
        {
        for (SourceEvents evt : Listeners)
        {
            evt.InputResult(result, input);
            // The slave update sits inside the loop, so it runs once per listener: with three
            // listeners the slave gets the same timestamp three times, and with none it gets
            // nothing.
            if(SourceDescription.SyncSlave != null)
            {
                /*If this source is a sync master, update its slave */
                SourceDescription.SyncSlave.SyncUpdate(result.Timestamp);
            }
        }

        }
        catch(Exception ex)
        {
            // An exception from any listener ends dispatch, so later listeners miss this result.
            LogException(ex);
        }

    }

    public final void AddEventListener(SourceEvents listener)
    {
        // Duplicates are allowed, so a listener added twice receives each result twice and needs
        // two removals.
        Listeners.add(listener);
    }

    public final void RemoveEventListener(SourceEvents listener)
    {
        if (Listeners.contains(listener))
        {
            Listeners.remove(listener);
        }
    }

    public final void ClearEventListeners()
    {
        Listeners.clear();
    }

    public static void InitializePrimitives()
    {
        Primitives.InitializePrimitives();
    }

    /**
     * Same routine as DiagLogger.LogException, applied to the shared LOG: the message plus one
     * line per stack frame becomes a single WARNING entry.
     */
    public static void LogException(Exception ex)
    {
        try
        {
            String log_entry = ex.getMessage() + "\n";
            for (StackTraceElement traceElement : ex.getStackTrace())
            {
                log_entry += traceElement.toString() + "\n";
            }

            boolean file_found = false;
            Handler[] handlers = LOG.getHandlers();

            // Console handlers on LOG are removed until the first FileHandler is met, which ends
            // the search.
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
                // The limit is 104,857,600 bytes, with a single file appended across runs.
                FileHandler fHandler = new FileHandler("%t/com.velmetia.media.log",
                        100 * 1024 * 1024, 1, true);
                LOG.addHandler(fHandler);
            }

            LOG.warning(log_entry);

        }
        catch (Exception e)
        {
            // If the handler cannot be created, the trace goes to stderr and nothing reaches LOG.
            e.printStackTrace();
        }
    }

    /**
     * Same handler setup as LogException, then the message is logged at INFO.
     */
    public static void LogMessage(String message)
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
                FileHandler fHandler = new FileHandler("%t/com.velmetia.media.log",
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
