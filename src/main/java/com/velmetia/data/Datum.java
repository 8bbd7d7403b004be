package com.velmetia.data;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * 
 * The Datum is the container in which a DataColumn's good stuff is held. This
 * is where the boolean, byte, or string residues is maintained.
 * 
 */
public class Datum {
	
	/**
	 * Has this object's values been changed since last saved, or loaded?
	 */
	protected boolean		Changed;

	/**
	 * The column that this Datum contains data for.
	 */
	protected DataColumn	Column;

	/**
	 * The data residing in this Datum. An object of the same data type, as
	 * specified by the Column.
	 */
	protected Object		Data;

	/**
	 * The row in which this Datum can be found.
	 */
	protected DataRow		Row;

	/**
	 * Set all of the initial values. This will allow all of the objects'
	 * constructors to take full advantage of all of this class' member
	 * variables.
	 * 
	 * @param column
	 *        The DataColumn that this Datum represents.
	 * @param row
	 *        The DataRow that this Datum is chillin' in.
	 * @param data
	 *        The data that will be manually set.
	 */
	protected void init(DataColumn column, DataRow row, Object data) {
		Column = column;
		Row = row;
		Data = data;
		// A value given through a constructor does not count as a change. Only setData marks the
		// Datum changed.
		Changed = false;
	}

	/**
	 * Default constructor.
	 */
	public Datum() {
		init(null, null, null);
	}

	/**
	 * This is the constructor that you'll want to use, when creating a Datum,
	 * yourself.
	 * 
	 * @param row
	 *        The DataRow that houses this Datum.
	 * @param column
	 *        The DataColumn from which this Datum will have it's DataType
	 *        used.
	 */
	public Datum(DataColumn column, DataRow row) {
		init(column, row, null);
	}

	/**
	 * Creates a Datum that is initially loaded with the given data.
	 * 
	 * @param row
	 *        The DataRow that houses this Datum.
	 * @param column
	 *        The DataColumn from which this Datum will have it's DataType
	 *        used.
	 * @param data
	 *        The actual data that will be initially loaded in this Datum.
	 */
	public Datum(DataColumn column, DataRow row, Object data) {
		init(column, row, data);
	}

	/**
	 * Sets the DataRow to be associated with this Datum.
	 * 
	 * @param row
	 *        The new DataRow that is going to house this Datum.
	 * @return SUCCEEDED if all is well, otherwise UNEXPECTED.
	 */
	public Data_Errors setRow(DataRow row) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			Row = row;
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}

	/**
	 * Sets the DataColumn to be associated with this Datum.
	 * 
	 * @param column
	 *        The new DataColumn that is going to house this Datum.
	 * @return SUCCEEDED if all is well, otherwise UNEXPECTED.
	 */
	public Data_Errors setColumn(DataColumn column) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			Column = column;
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}

	/**
	 * Sets the value for this Datum.
	 * 
	 * @param data
	 *        The data to be associated with this Datum.
	 * @return SUCCEEDED if all is well, otherwise UNEXPECTED.
	 */
	public Data_Errors setData(Object data) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			Data = data;
			if (Row != null) {
				// The row is told before Changed is set, so during DatumChanged this Datum's
				// isChanged() still returns its previous value.
				Row.DatumChanged(this);
			}
			setChanged(true);
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}

	/**
	 * Resets this Datum's changed status.
	 * 
	 * @param changed
	 *        You want it to be changed, or unchanged? Choose wisely!
	 * @return SUCCEEDED if all is well, otherwise UNEXPECTED.
	 */
	public Data_Errors setChanged(boolean changed) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			Changed = changed;
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}

	/**
	 * The DataRow that's got this Datum cookin'.
	 * 
	 * @return The DataRow that's got this Datum cookin'.
	 */
	public DataRow getRow() {
		return Row;
	}

	/**
	 * The DataColumn that this Datum is based on.
	 * 
	 * @return The DataColumn that this Datum is based on.
	 */
	public DataColumn getColumn() {
		return Column;
	}

	/**
	 * This Datum's data!! This is what you've really been looking for. Right?
	 * 
	 * @return The data that's associated with this Datum.
	 */
	public Object getData() {
		return Data;
	}

	/**
	 * Has this Datum changed since last save, or load?
	 * 
	 * @return The changed status. true, or false.
	 */
	public boolean isChanged() {
		return Changed;
	}

	/**
	 * A criterion uses the syntax THIS: <quote>ColumnName</quote>
	 * <operator>Data</operator>. With a few quotes around the quotes, if they
	 * are string quotes.
	 * 
	 * @param quote
	 *        The type of quote around the column name.
	 * @param operator
	 *        The operator that is to be used in the SQL Statement.
	 * @return The criterion. Or an empty string if it didn't work.
	 */
	public String toCriterion(String quote, String operator) {
		String returnString = "";
		try {
			// This prefix is built before the cast. If Data is null or of the wrong class, the
			// caught exception leaves the result as just the prefix, not empty. TEXT and BLOB have
			// no case below, so they also yield only the prefix. If Column is null, the result
			// stays empty. For example, quote "\"", operator "=", column Age and INTEGER 42 give
			// "\"Age\" = 42".
			returnString = quote + Column.Name + quote + " " + operator + " ";
			switch (Column.DataType) {
			case BOOLEAN:
				returnString += ((Boolean) Data).toString();
				break;
			case BYTE:
				returnString += ((Byte) Data).toString();
				break;
			case DECIMAL:
				returnString += ((Float) Data).toString();
				break;
			case INTEGER:
				returnString += ((Integer) Data).toString();
				break;
			case LONG:
				returnString += ((Long) Data).toString();
				break;
			case NUMERIC:
				returnString += ((Float) Data).toString();
				break;
			case REAL:
				returnString += ((Float) Data).toString();
				break;
			case SHORT:
				returnString += ((Short) Data).toString();
				break;
			case DATE:
				returnString += "'" + ((Date) Data).toString() + "'";
				break;
			case STRING:
				// Embedded single quotes are doubled so the literal stays intact.
				returnString += "'" + ((String) Data).replace("'", "''") + "'";
				break;
			case TIME:
				returnString += "'" + ((Time) Data).toString() + "'";
				break;
			case TIMESTAMP:
				returnString += "'" + ((Timestamp) Data).toString() + "'";
				break;
			}
		} catch (Exception e) {
			Database.LogException(e);
		}
		return returnString;
	}

	/**
	 * Is used for inserts and updates. Assigns this Datum's data to a
	 * parameter of the given PreparedStatement.
	 * 
	 * @param index
	 *        Which parameter placeholder is being assigned a value.
	 * @param statement
	 *        The PreparedStatement that this statement is to be assigned with.
	 * @return SUCCEEDED if all is well, SQL_ERROR on a database error,
	 *         otherwise UNEXPECTED.
	 */
	public Data_Errors toPreparedStatement(int index, PreparedStatement statement) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			// A null Data becomes a typed SQL NULL. Each case casts to the class that the matching
			// fromResultSet branch stores, so a loaded row can be written back unchanged.
			switch (Column.DataType) {
			case BOOLEAN:
				Boolean boolVal = (Boolean) Data;
				if (boolVal == null) {
					statement.setNull(index, Types.BOOLEAN);
				} else {
					statement.setBoolean(index, boolVal);
				}
				break;
			case BYTE:
				Byte byteVal = (Byte) Data;
				if (byteVal == null) {
					statement.setNull(index, Types.SMALLINT);
				} else {
					statement.setByte(index, byteVal);
				}
				break;
			case DECIMAL:
				Float decimalVal = (Float) Data;
				if (decimalVal == null) {
					statement.setNull(index, Types.DECIMAL);
				} else {
					statement.setFloat(index, decimalVal);
				}
				break;
			case INTEGER:
				Integer intVal = (Integer) Data;
				if (intVal == null) {
					statement.setNull(index, Types.INTEGER);
				} else {
					statement.setInt(index, intVal);
				}
				break;
			case LONG:
				Long longVal = (Long) Data;
				if (longVal == null) {
					statement.setNull(index, Types.BIGINT);
				} else {
					statement.setLong(index, longVal);
				}
				break;
			case NUMERIC:
				Float numericVal = (Float) Data;
				if (numericVal == null) {
					statement.setNull(index, Types.FLOAT);
				} else {
					statement.setFloat(index, numericVal);
				}
				break;
			case REAL:
				Float realVal = (Float) Data;
				if (realVal == null) {
					statement.setNull(index, Types.FLOAT);
				} else {
					statement.setFloat(index, realVal);
				}
				break;
			case SHORT:
				Short shortVal = (Short) Data;
				if (shortVal == null) {
					statement.setNull(index, Types.SMALLINT);
				} else {
					statement.setShort(index, shortVal);
				}
				break;
			case DATE:
				Date dateVal = (Date) Data;
				if (dateVal == null) {
					statement.setNull(index, Types.DATE);
				} else {
					statement.setDate(index, dateVal);
				}
				break;
			case STRING:
				String stringVal = (String) Data;
				if (stringVal == null) {
					statement.setNull(index, Types.VARCHAR);
				} else {
					statement.setString(index, stringVal);
				}
				break;
			case TIME:
				Time timeVal = (Time) Data;
				if (timeVal == null) {
					statement.setNull(index, Types.TIME);
				} else {
					statement.setTime(index, timeVal);
				}
				break;
			case TIMESTAMP:
				Timestamp tsVal = (Timestamp) Data;
				if (tsVal == null) {
					statement.setNull(index, Types.TIMESTAMP);
				} else {
					statement.setTimestamp(index, tsVal);
				}
				break;
			case TEXT:
				String textVal = (String) Data;
				if (textVal == null) {
					statement.setNull(index, Types.VARCHAR);
				} else {
					statement.setString(index, textVal);
				}
				break;
			case BLOB:
				byte[] blobVal;
				if (Data instanceof ByteArrayInputStream) {
					ByteArrayInputStream bais = (ByteArrayInputStream) Data;
					// The stream is rewound first, so every write of the row sends the whole BLOB,
					// not only the bytes an earlier write left unread.
					bais.reset();
					blobVal = new byte[bais.available()];
					bais.read(blobVal);
				} else {
					blobVal = (byte[]) Data;
				}
				if (blobVal == null) {
					statement.setNull(index, Types.BINARY);
				} else {
					statement.setBytes(index, blobVal);
				}
				break;
			}
		} catch (SQLException s) {
			Database.LogException(s);
			e = Data_Errors.SQL_ERROR;
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}

	/**
	 * Used internally by the Loading of raw data from the resultset after a
	 * data load.<br />
	 * <br />
	 * <strong>Note:</strong> A BLOB is stored as a ByteArrayInputStream.
	 * 
	 * @param rs
	 *        ResultSet to be read from.
	 * @return SUCCEEDED if all is well, SQL_ERROR on a database error,
	 *         otherwise UNEXPECTED.
	 */
	public Data_Errors fromResultSet(ResultSet rs) {
		Data_Errors e = Data_Errors.SUCCEEDED;
		try {
			// Values are assigned straight to Data rather than through setData, so loading neither
			// marks the Datum changed nor notifies the row.
			switch (Column.DataType) {
			case BOOLEAN:
				Data = rs.getBoolean(Column.Name);
				break;
			case BYTE:
				Data = rs.getByte(Column.Name);
				break;
			case DECIMAL:
				Data = rs.getFloat(Column.Name);
				break;
			case INTEGER:
				Data = rs.getInt(Column.Name);
				break;
			case LONG:
				Data = rs.getLong(Column.Name);
				break;
			case NUMERIC:
				Data = rs.getFloat(Column.Name);
				break;
			case REAL:
				Data = rs.getFloat(Column.Name);
				break;
			case SHORT:
				Data = rs.getShort(Column.Name);
				break;
			case DATE:
				Data = rs.getDate(Column.Name);
				break;
			case STRING:
				Data = rs.getString(Column.Name);
				break;
			case TIME:
				Data = rs.getTime(Column.Name);
				break;
			case TIMESTAMP:
				Data = rs.getTimestamp(Column.Name);
				break;
			case TEXT:
				Data = rs.getString(Column.Name);
				break;
			case BLOB:
				byte[] value = rs.getBytes(Column.Name);
				// BLOBs are wrapped in a stream, which toPreparedStatement accepts alongside
				// byte[].
				Data = value == null ? null : new ByteArrayInputStream(value);
				break;
			}
			// The primitive getters give false or 0 for a SQL NULL, so a NULL loads as null here.
			if (rs.wasNull()) Data = null;
		} catch (SQLException s) {
			e = Data_Errors.SQL_ERROR;
			Database.LogException(s);
		} catch (Exception ex) {
			Database.LogException(ex);
			e = Data_Errors.UNEXPECTED;
		}
		return e;
	}
}
