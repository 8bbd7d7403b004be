/*
 * Abstract base for a database connection that owns named DataTable objects and decides when their
 * changes are persisted. Subclasses supply open, close, save, create, drop, load and execute; this
 * class keeps connection settings, the table map and the update mode. addTable points each table's
 * Host back here, so a table's setChanged calls TableChanged, which saves at once in IMMEDIATE
 * mode and only records the change in MANUAL mode. The static LogException is the error sink used
 * by the catch blocks of the data classes, writing to a file-backed logger.
 */
package com.velmetia.data;

import java.util.TreeMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public abstract class Database
{
	/**
	 * Shared by all instances; LogException attaches its file handler to it on first use.
	 */
	private static final Logger LOG = Logger.getLogger("com.velmetia.data");
	
	/**
	 * Keyed by each table's Name at the time it was added.
	 */
	protected TreeMap<String, DataTable> Tables;

	/**
	 * Read by TableChanged: IMMEDIATE saves on every table change, MANUAL leaves saving to the
	 * caller.
	 */
	protected Data_Update_Types UpdateType;
	/**
	 * init sets it false; TableChanged sets it true.
	 */
	protected boolean Changed;

	protected String Name;
	protected String ServerPath;
	protected String Username;
	protected String Password;
	protected int Port;

	/**
	 * Shared by all constructors. addTables(null) returns INVALID_PARAM, which is ignored here, so
	 * the two shorter constructors start with an empty table map; Changed is reset after tables
	 * are added.
	 */
	protected void init(String dbName, String serverName, int port, String username, String password, Data_Update_Types updateType, DataTable[] Tables)
	{
		this.Name = dbName;
		this.ServerPath = serverName;
		this.Port = port;
		this.Username = username;
		this.Password = password;
		this.UpdateType = updateType;

		this.Tables = new TreeMap<String, DataTable>();

		this.addTables(Tables);

		this.Changed = false;
	}

	public Database()
	{
		this.init("", "", 0, "", "", Data_Update_Types.IMMEDIATE, null);
	}
	
	public Database(String dbName, String serverName, int port, String username, String password, Data_Update_Types updateType)
	{
		this.init(dbName, serverName, port, username, password, updateType, null);
	}
	
	public Database(String dbName, String serverName, int port, String username, String password, Data_Update_Types updateType, DataTable[] tables)
	{
		this.init(dbName, serverName, port, username, password, updateType, tables);
	}

	public abstract Data_Errors open();

	public abstract Data_Errors close();

	/**
	 * Rejects null and a duplicate name with INVALID_PARAM. On success the table's Host is set to
	 * this database, which lets the table's changes reach TableChanged.
	 */
	public Data_Errors addTable(DataTable table)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			if(table == null)
				error = Data_Errors.INVALID_PARAM;
			else if(this.Tables.containsKey(table.Name))
				error = Data_Errors.INVALID_PARAM;
			else
			{
				this.Tables.put(table.Name, table);
				table.Host = this;
			}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	/**
	 * Unlike the batch adds of DataTable, this keeps going after a failure and returns the last
	 * failing result, so one duplicate name does not block the remaining tables.
	 */
	public Data_Errors addTables(DataTable[] tables)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			if(tables == null)
				error = Data_Errors.INVALID_PARAM;
			else
				for(DataTable table:tables)
				{
					Data_Errors added = this.addTable(table);
					if(added != Data_Errors.SUCCEEDED)
						error = added;
				}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public Data_Errors setName(String name)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.Name = name;	
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public Data_Errors setServerPath(String name)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.ServerPath = name;	
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public Data_Errors setPort(int port)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.Port = port;	
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public Data_Errors setUsername(String name)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.Username = name;	
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public Data_Errors setPassword(String password)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.Password = password;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}

	/**
	 * Removes a table from this database.
	 * @param table	The table to remove
	 * @return	Success or failure
	 */
	public Data_Errors removeTable(DataTable table)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			// Looks the table up by name only, so whatever table is stored under that name is
			// removed; the removed table keeps its Host reference, so its later changes still
			// reach TableChanged.
			if(table == null)
				error = Data_Errors.INVALID_PARAM;
			else if(!this.Tables.containsKey(table.Name))
				error = Data_Errors.INVALID_PARAM;
			else
				this.Tables.remove(table.Name);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public abstract Data_Errors save();
	
	public Data_Errors setUpdateType(Data_Update_Types type)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;
		
		try
		{
			this.UpdateType = type;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}
		
		return error;
	}
	
	public DataTable getTable(String name)
	{
		DataTable table = null;
		
		try
		{
			table = this.Tables.get(name);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}
		
		return table;
	}
	
	public String getName()
	{
		return this.Name;
	}
	
	public String getServerPath()
	{
		return this.ServerPath;
	}
	
	public String getUsername()
	{
		return this.Username;
	}
	
	public String getPassword()
	{
		return this.Password;
	}
	
	public int getPort()
	{
		return this.Port;
	}

	public boolean getChanged()
	{
		return this.Changed;
	}

	public Data_Update_Types getUpdateType()
	{
		return this.UpdateType;
	}

	public abstract Data_Errors create();

	public abstract Data_Errors drop();

	public abstract Data_Errors load();

	public abstract Data_Errors execute(String query);

	/**
	 * Called by DataTable.setChanged. With UpdateType null the switch throws, the exception is
	 * logged, UNEXPECTED is returned and Changed stays as it was.
	 */
	protected Data_Errors TableChanged(DataTable table)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			switch (this.UpdateType)
			{
				case MANUAL:
					break;
				case IMMEDIATE:
					error = this.save();
					break;
			}
			
			// The database counts as changed in both modes, even right after a save in IMMEDIATE
			// mode.
			this.Changed = true;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * Formats the exception message and its full stack trace, one frame per line, and writes them
	 * as a warning.
	 */
	public static void LogException(Exception ex)
	{
		try
		{
			String errorMsg = ex.getMessage() + "\n";
			StackTraceElement[] el = ex.getStackTrace();
			int count = el.length;
			boolean bAssigned = false;
			for(int x = 0; x < count; x++)
				errorMsg += el[x].toString() + "\n";

			// Console handlers met before the first FileHandler are removed; the scan stops at
			// that FileHandler, and finding one means no new file handler is created.
			Handler[] list = LOG.getHandlers();
			for(Handler h:list)
				if(h instanceof ConsoleHandler)
					LOG.removeHandler(h);
				else if(h instanceof FileHandler)
				{
					bAssigned = true;
					break;
				}

			if(!bAssigned)
			{
				// %t is the system temp directory; the file is capped at 1024*1024*100 =
				// 104,857,600 bytes, kept as a single file and appended to across runs.
				FileHandler handler = new FileHandler("%t/com.velmetia.data.log", 1024*1024*100, 1, true);
				LOG.addHandler(handler);
			}

			LOG.warning(errorMsg);
		}
		catch(Exception ex1)
		{
			// A failure while logging, such as an unwritable log file, falls back to printing the
			// stack trace to standard error.
			ex1.printStackTrace();
		}
	}
}
