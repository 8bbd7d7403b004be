/*
 * Holds global name/value pairs and per-user name/value pairs in sorted maps, and saves the whole
 * object to a file as Java serialization encrypted through CryptoUtils with a fixed key. LoadState
 * decrypts and deserializes the file, then calls Clean, which drops user values older than
 * DaysToLive days; global values never expire. Every method here catches its own exceptions,
 * reports them through CXClient.ReportException and returns null, false or an empty string instead
 * of throwing. User values are stamped when saved, so saving a name again resets its age.
 */
package media.mti.com.connexus;

import com.velmetia.logging.diag.DiagLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * PersistentState represents an object that is saved to persistent storage and is loaded into
 * memory prior to the execution of code that makes use of the persistent state object.
 */
public class PersistentState implements Serializable
{
    /* Static Variables */
    protected static DiagLogger Logger = new DiagLogger(PersistentState.class.getName());
    /**
     * The nested UserState and UserValue classes use the same serialVersionUID. Changing any of
     * these makes files written before fail to deserialize, which LoadState reports and turns into
     * a null result.
     */
    static final long serialVersionUID = 5986189099167217152L;

    /* Private Variables */
    private static String EncryptionKey = "PLACEHOLDER_KEY_";

    /* Protected Variables */
    protected final TreeMap<String, Object> GlobalValues = new TreeMap<String, Object>();
    /**
     * Keyed by user ID; each UserState holds its own map of timestamped values.
     */
    protected final TreeMap<String, UserState> UserValues = new TreeMap<String, UserState>();

    /* Public Variables */
    public int DaysToLive = 30;
    public final String Name;

    /* Constructors */
    protected PersistentState(String stateName, int daysToLive) {
        Name = stateName;
        DaysToLive = daysToLive;
    }

    /* Public Static Functions */
    public static PersistentState CreateState(String stateName, int daysToLive) { return new PersistentState(stateName, daysToLive); }
    public static PersistentState CreateState(String stateName) { return CreateState(stateName, 30); }

    /**
     * Reads the stream with a single read into a buffer sized by available(), then decrypts and
     * deserializes it. A null stream or any failure along the way yields null, so callers must
     * check the result.
     */
    public static PersistentState LoadState(FileInputStream stateFile) throws Exception
    {
        PersistentState state = null;
        if (stateFile != null) {
            try {
                BufferedInputStream bufferedReader = new BufferedInputStream(stateFile);
                byte[] encryptedFile = new byte[bufferedReader.available()];
                bufferedReader.read(encryptedFile);
                bufferedReader.close();
                byte[] decryptedFile = CryptoUtils.decryptBytes(EncryptionKey, encryptedFile);
                ByteArrayInputStream s = new ByteArrayInputStream(decryptedFile, 0, decryptedFile.length);
                ObjectInputStream in = new ObjectInputStream(s);
                state = (PersistentState)in.readObject();
                bufferedReader.close();
                s.close();
                // Expired user values are dropped at load time, so a state loaded after a long gap
                // comes back without them.
                state.Clean();
            } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        }
        return state;
    }

    /**
     * Serializes into memory first and encrypts the complete byte array before anything is
     * written. The stream is closed here, so the caller must not reuse it. Returns true only when
     * every step has completed.
     */
    public static boolean SaveState(PersistentState state, FileOutputStream stateFile)
    {
        boolean success = false;
        try {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(s);
            out.writeObject(state);
            byte[] encryptedFile = CryptoUtils.encryptBytes(EncryptionKey, s.toByteArray());
            out.close();
            stateFile.write(encryptedFile);
            stateFile.close();
            success = true;
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return success;
    }

    /* Public Functions */
    public final Object GetGlobalValue(String name)
    {
        // Null is returned both for a missing name and for a name saved with a null value, so the
        // two cases can't be told apart.
        Object result = null;
        try {
            if (GlobalValues.containsKey(name))
                result = GlobalValues.get(name);
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return result;
    }

    public final Object GetUserValue(String userID, String valueName)
    {
        Object result = null;
        try {
            if (UserValues.containsKey(userID)) {
                UserState state = UserValues.get(userID);
                if (state != null) result = state.GetValue(valueName);
            }
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return result;
    }

    public final boolean SaveGlobalValue(String name, Object value)
    {
        boolean success = false;
        try {
            // A null name makes the TreeMap throw, which is reported, and the method returns
            // false.
            if (GlobalValues.containsKey(name)) GlobalValues.remove(name);
            GlobalValues.put(name, value);
            success = true;
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return success;
    }

    /**
     * Creates the user's UserState on the first save. Success then depends on UserState.SaveValue,
     * which also stamps the value with the current time.
     */
    public final boolean SaveUserValue(String userID, String name, Object value)
    {
        boolean success = false;
        try {
            if (!UserValues.containsKey(userID))
                UserValues.put(userID, new UserState(userID));
            success = UserValues.get(userID).SaveValue(name, value);
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return success;
    }

    public final void Clean()
    {
        try {
            // A DaysToLive of zero or below turns expiry off for every user.
            if (DaysToLive > 0)
                for (UserState state : UserValues.values())
                    state.CleanState(DaysToLive);
        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
    }

    /**
     * Builds the text by printing the stack trace into an in-memory buffer and decoding it as
     * UTF-8; returns an empty string if that fails.
     */
    public static String GetExceptionString(Exception e)
    {
        String result = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception ex) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        return result;
    }
    /* Protected Classes */
    protected final static class UserState implements Serializable
    {
        static final long serialVersionUID = 5986189099167217152L;

        /* Protected Values */
        protected final TreeMap<String, UserValue> UserValues = new TreeMap<String, UserValue>();

        /* Class Variables */
        public final String UserID;

        /* Constructors */
        public UserState(String userID) {
            UserID = userID;
        }

        /* Public Functions */
        public final void CleanState(int daysValid)
        {
            try {
                ArrayList<String> toRemove = new ArrayList<String>();
                for (String key : UserValues.keySet())
                {
                    UserValue val = UserValues.get(key);
                    // Age is counted in whole days through integer division, and a value is
                    // removed only when its age is strictly greater than daysValid. Example: with
                    // daysValid 30, a value 30 days and 23 hours old has age 30 and stays; at 31
                    // full days it is removed.
                    long elapsedTime = (System.currentTimeMillis() - val.timestamp)/1000/60/60/24;
                    if (elapsedTime > daysValid)
                        toRemove.add(key);
                }
                // Keys are collected first and removed only after the loop, because removing from
                // the TreeMap while iterating its keySet would throw
                // ConcurrentModificationException.
                for (String key : toRemove)
                    UserValues.remove(key);
            } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
        }

        public final Object GetValue(String name)
        {
            Object result = null;
            try {
                if (UserValues.containsKey(name)) {
                    UserValue val = UserValues.get(name);
                    if (val != null) result = val.Value;
                }
            } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
            return result;
        }

        public final boolean SaveValue(String name, Object value)
        {
            boolean success = false;
            try {
                if (UserValues.containsKey(name)) UserValues.remove(name);
                // A new UserValue is created on every save, so its timestamp restarts and the
                // value's age counts from this save.
                UserValues.put(name, new UserValue(value));
                success = true;
            } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
            return success;
        }

        /* Protected Inner Classes */
        protected final static class UserValue implements Serializable
        {
            static final long serialVersionUID = 5986189099167217152L;

            /* Variables */
            public long timestamp = System.currentTimeMillis();
            public Object Value = null;

            /* Constructors */
            public UserValue(Object value) { Value = value; }
        }
    }

}
