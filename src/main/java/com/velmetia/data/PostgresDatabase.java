package com.velmetia.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is the PostgreSQL specific implementation of the abstract Database class.
 * 
 */

public class PostgresDatabase extends Database {
	/**
	 * Only create() and open() assign this. close() leaves the closed connection here, so load,
	 * save and execute can tell it was closed and reopen it.
	 */
	private Connection DBConnection;

	/**
	 * Creates an empty PostgresDatabase, to work with.
	 */
	public PostgresDatabase() {
		super();
	}

	/**
	 * Creates a new PostgresDatabase object, to work with.
	 * 
	 * @param name
	 *        What is the name of the database.
	 * @param serverAddress
	 *        The server that is running PostgreSQL.
	 * @param serverPort
	 *        The port number that is opened.
	 * @param username
	 *        The username that is logging in.
	 * @param password
	 *        The password that should match the username.
	 * @param updateType
	 *        How this database will be handling changes.
	 */
	public PostgresDatabase(String name, String serverAddress, int serverPort, String username, String password, Data_Update_Types updateType) {
		super(name, serverAddress, serverPort, username, password, updateType, null);
	}

	/**
	 * Creates a new PostgresDatabase object, to work with.
	 * 
	 * @param name
	 *        What is the name of the database.
	 * @param serverAddress
	 *        The server that is running PostgreSQL.
	 * @param serverPort
	 *        The port number that is opened.
	 * @param username
	 *        The username that is logging in.
	 * @param password
	 *        The password that should match the username.
	 * @param updateType
	 *        How this database will be handling changes.
	 * @param initialTables
	 *        The initial Tables that this database is to be starting with.
	 */
	public PostgresDatabase(String name, String serverAddress, int serverPort, String username, String password, Data_Update_Types updateType, DataTable[] initialTables) {
		super(name, serverAddress, serverPort, username, password, updateType, initialTables);
	}

	/**
	 * Load all data from the database. Or that part of it, that has been
	 * created.
	 */
	@SuppressWarnings("resource")
	@Override
	public final Data_Errors load() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			// open() must have been called first. A closed connection is reopened, but a missing
			// one is reported as INVALID_DATA.
			if (DBConnection == null) {
				error = Data_Errors.INVALID_DATA;
			} else {
				if (DBConnection.isClosed()) {
					open();
				}
				for (DataTable dt : Tables.values()) {
					String selectSQL = dt.getSelectSQL();
					PreparedStatement ps = DBConnection.prepareStatement(selectSQL);
					ResultSet rs = ps.executeQuery();
					// Rows are cleared only after the query has succeeded. A failing SELECT leaves
					// the table's earlier rows in place.
					dt.Rows.clear();
					while (rs.next()) {
						DataRow row = dt.createRow();
						// Each Datum reads its own column by name, so the order of the row's
						// values does not matter.
						Datum[] data = row.Data.values().toArray(new Datum[0]);
						for (Datum d : data) {
							d.fromResultSet(rs);
						}
						dt.addRow(row);
						// The flag is cleared after addRow, so a loaded row is not saved back as
						// an insert.
						row.IsNew = false;
					}
					rs.close();
					ps.close();
				}
			}
		} catch (SQLException s) {
			error = Data_Errors.SQL_ERROR;
			Database.LogException(s);
		} catch (Exception ex) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(ex);
		}
		return error;
	}

	/**
	 * Save all changed, new and deleted rows.
	 */
	@SuppressWarnings("resource")
	@Override
	public final Data_Errors save() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			if (DBConnection == null) {
				error = Data_Errors.INVALID_DATA;
			} else {
				if (DBConnection.isClosed()) {
					open();
				}
				for (DataTable dt : Tables.values()) {
					// All three sets are taken before any statement runs, so the writes below do
					// not change which rows are in them. An exception stops the remaining rows and
					// tables. Rows already written keep their cleared flags.
					DataRow[] dra_delete = dt.getDeletes();
					DataRow[] dra_edit = dt.getChanges();
					DataRow[] dra_insert = dt.getAdds();
					PreparedStatement ps;
					// First: update any rows that have been changed.
					for (DataRow dr : dra_edit) {
						String updateSQL = dr.getUpdateSQL();
						ps = DBConnection.prepareStatement(updateSQL);
						dr.toPreparedStatement(ps);
						ps.executeUpdate();
						ps.close();
						dr.Changed = false;
					}
					// Second: insert any rows that are of the new variety.
					for (DataRow dr : dra_insert) {
						String insertSQL = dr.getInsertSQL();
						ps = DBConnection.prepareStatement(insertSQL);
						dr.toPreparedStatement(ps);
						ps.executeUpdate();
						ps.close();
						dr.IsNew = false;
					}
					// Third: delete any rows that are to be deleted.
					for (DataRow dr : dra_delete) {
						String deleteSQL = dr.getDeleteSQL();
						ps = DBConnection.prepareStatement(deleteSQL);
						ps.executeUpdate();
						ps.close();
					}
					// Fourth: remove the rows that are to be deleted.
					dt.removeRows(dra_delete);
					dt.Changed = false;
				}
			}
		} catch (SQLException s) {
			error = Data_Errors.SQL_ERROR;
			Database.LogException(s);
		} catch (Exception ex) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(ex);
		}
		return error;
	}

	/**
	 * Create the database.
	 */
	@Override
	public final Data_Errors create() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			if (Tables == null) {
				error = Data_Errors.INVALID_DATA;
			} else if (Tables.size() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else if (Name.length() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else if (ServerPath.length() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else {
				if (DBConnection != null) {
					DBConnection.close();
				}
				// Open connection to the default database.
				DBConnection = DriverManager.getConnection("jdbc:postgresql://" + ServerPath + ":" + Port + "/", Username, Password);
				// Create the new database.
				execute("CREATE DATABASE " + Name);
				// Close the default database.
				close();
				// Open the new database.
				error = open();
				// Create the tables.
				for (DataTable dt : Tables.values()) {
					DataColumn[] columns = dt.getAllColumns();
					int columnCount = columns.length;
					String sql = "";
					String pk = "";
					for (int iColumn = 0; iColumn < columnCount; iColumn++) {
						DataColumn dc = columns[iColumn];
						if (sql.length() == 0) {
							sql = "CREATE TABLE " + dt.Name + " (";
							sql += getDDL(dc);
						} else {
							sql += ", " + getDDL(dc);
						}
						if (dc.getPrimaryKey()) {
							if (pk.isEmpty()) {
								pk = "PRIMARY KEY (" + dc.Name;
							} else {
								pk += ", " + dc.Name;
							}
						}
					}
					if (!pk.isEmpty()) {
						pk += ")";
						// For example, primary-key columns id and code add ", PRIMARY KEY (id,
						// code)".
						sql += ", " + pk;
					}
					sql += ")";
					error = execute(sql);
					// Assert all of the columns are created.
					columns = dt.getAllColumns();
					// If the table already existed, this adds any missing columns. A column that
					// already exists fails with an "already exists" message, which execute does
					// not log.
					for (DataColumn dc : columns) {
						sql = "alter TABLE " + dt.Name + " add column ";
						sql += getDDL(dc);
						execute(sql);
					}
				}
				close();
			}
		} catch (Exception ex) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(ex);
		}
		return error;
	}

	@Override
	public final Data_Errors drop() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			// A database can't be dropped from a connection to itself: drop it from the default
			// database, as create() creates it.
			close();
			DBConnection = DriverManager.getConnection("jdbc:postgresql://" + ServerPath + ":" + Port + "/", Username, Password);
			error = execute("DROP DATABASE " + Name);
		} catch (Exception ex) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(ex);
		}
		return error;
	}

	@SuppressWarnings("resource")
	@Override
	public final Data_Errors execute(String sql) {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			if (DBConnection == null) {
				error = Data_Errors.INVALID_DATA;
			} else {
				if (DBConnection.isClosed()) {
					open();
				}
				PreparedStatement ps = DBConnection.prepareStatement(sql);
				try {
					ps.execute();
				} finally {
					ps.close();
				}
			}
		} catch (SQLException s) {
			error = Data_Errors.SQL_ERROR;
			// Errors whose message contains "already exists" still return SQL_ERROR, but they are
			// not logged. This keeps the repeated create steps quiet.
			if (!s.getMessage().contains("already exists")) {
				Database.LogException(s);
			}
		} catch (Exception ex) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(ex);
		}
		return error;
	}

	/**
	 * Open the database.
	 */
	@Override
	public final Data_Errors open() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			if (Tables == null) {
				error = Data_Errors.INVALID_DATA;
			} else if (Tables.size() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else if (Name.length() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else if (ServerPath.length() == 0) {
				error = Data_Errors.INVALID_DATA;
			} else {
				DBConnection = DriverManager.getConnection("jdbc:postgresql://" + ServerPath + ":" + Port + "/" + Name, Username, Password);
			}
		} catch (SQLException s) {
			error = Data_Errors.SQL_ERROR;
			Database.LogException(s);
		} catch (Exception e) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(e);
		}
		return error;
	}

	/**
	 * Close the database.
	 */
	@Override
	public final Data_Errors close() {
		Data_Errors error = Data_Errors.SUCCEEDED;
		try {
			if (DBConnection == null) {
				error = Data_Errors.INVALID_DATA;
			} else {
				DBConnection.close();
			}
		} catch (SQLException s) {
			error = Data_Errors.SQL_ERROR;
			Database.LogException(s);
		} catch (Exception e) {
			error = Data_Errors.UNEXPECTED;
			Database.LogException(e);
		}
		return error;
	}

	/**
	 * This will return a String that represents the Data Definition Language
	 * to be used to generate a DataColumn.
	 * 
	 * @param dc
	 *        The DataColumn that will be used as the definition of this DDL.
	 * @return String representation of the DDL.
	 */
	public static String getDDL(DataColumn dc) {
		String returnString = "";
		try {
			String dataType = getDDLDataType(dc);
			returnString = dc.Name + " " + dataType;
		} catch (Exception e) {
			Database.LogException(e);
		}
		return returnString;
	}

	/**
	 * Return a string that represents the possible DataType. This may have to
	 * to do with the DataColumn's DATA_TYPE, or it's SerialStart.
	 * 
	 * @param dc
	 *        From whence the DataType is derived.
	 * @return String representation of DataType. Or at least PostgreSQL's
	 *         version of it.
	 */
	public static String getDDLDataType(DataColumn dc) {
		String returnString = "";
		try {
			switch (dc.DataType) {
			case BOOLEAN:
				return "BOOLEAN";
			case BYTE:
				// Any SerialStart above 0 selects a serial type. The start value itself is not
				// used here.
				if (dc.SerialStart > 0) {
					return "SMALLSERIAL";
				} else {
					returnString = "SMALLINT";
				}
				// BYTE and SHORT leave the switch and return returnString. The other cases return
				// directly. A type with no case returns "".
				break;
			case DECIMAL:
				if (dc.Precision > 0) {
					// For example, Precision 10 and Scale 2 give "NUMERIC(10, 2)", and getDDL then
					// yields "price NUMERIC(10, 2)".
					return "NUMERIC(" + dc.Precision + ", " + dc.Scale + ")";
				} else {
					return "NUMERIC";
				}
			case INTEGER:
				if (dc.SerialStart > 0) {
					return "SERIAL";
				} else {
					return "INTEGER";
				}
			case LONG:
				if (dc.SerialStart > 0) {
					return "BIGSERIAL";
				} else {
					return "BIGINT";
				}
			case NUMERIC:
				if (dc.Precision > 0) {
					return "NUMERIC(" + dc.Precision + ", " + dc.Scale + ")";
				} else {
					return "NUMERIC";
				}
			case REAL:
				return "DOUBLE PRECISION";
			case SHORT:
				if (dc.SerialStart > 0) {
					return "SMALLSERIAL";
				} else {
					returnString = "SMALLINT";
				}
				break;
			case DATE:
				return "DATE";
			case STRING:
				// A Length of 0 means no declared limit.
				if (dc.Length == 0) {
					return "CHARACTER VARYING";
				} else {
					return "varchar(" + dc.Length + ")";
				}
			case TIME:
				if (dc.StoreTimeZone) {
					return "TIME WITH TIME ZONE";
				} else {
					return "TIME";
				}
			case TIMESTAMP:
				if (dc.StoreTimeZone) {
					return "TIMESTAMP WITH TIME ZONE";
				} else {
					return "TIMESTAMP";
				}
			case TEXT:
				return "TEXT";
			case BLOB:
				return "BYTEA";
			}
		} catch (Exception e) {
			Database.LogException(e);
		}
		return returnString;
	}
}
