package com.velmetia.data;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DataRow represents a row of data from a database table.
 * It consists of values contained in the columns of the row.
 */
public class DataRow
{
	/**
	 * A keyed collection of Data values represented by a Datum object that have
	 * been assigned to the columns of the DataTable that the row currently belongs to.
	 */
	protected TreeMap<String, Datum> Data;
	/**
	 * The row number as it appears in the DataTable that contains the row.
	 */
	protected int Index; 
	/**
	 * Flag indicating if any Datum objects in the DataRow have been modified since being instantiated.
	 */
	protected boolean Changed; 
	/**
	 * Flag indicating if a DataRow has not been inserted to the database yet.
	 */
	protected boolean IsNew; 
	/**
	 * Flag indicating if a DataRow will be removed from the database.
	 */
	protected boolean Deleted; 
	/**
	 * A Reference to the DataTable that contains the DataRow.
	 */
	protected DataTable Table; 
	
	protected void init(int index, Datum[] data, DataTable table){
		Index = index;
		Data = new TreeMap<String, Datum>();
		Table = table;
		IsNew = false;
		Changed = false;
		Deleted = false;
		if (data != null) {
			for(Datum d : data) {
				// Null entries are skipped, and for repeated column names the first Datum wins.
				// All flags start false, so a row built here counts as already stored until
				// setNew(true) is called.
				if (d != null && !Data.containsKey(d.Column.Name)) Data.put(d.Column.Name, d);
			}
		}
	}
	/**
	 * Initialize an empty object of type DataRow with index 0.
	 */
	public DataRow() {
		init(0, null, null);
	}
	/**
	 * Initialize an object of type DataRow from an array of data values and an index.
	 * @param index A integer representing the row number as it appears in a DataTable. The row is flag as not new.
	 * @param data The data values of the DataRow. If there is a primary key field, the primary key field(s) must be included in the array.
	 */
	public DataRow(int index, Datum[] data) {
		init(index, data, null);
	}
	/**
	 * Initialize an object of type DataRow from an array of data values and an index associated with a DataTable.
	 * @param index An integer representing the row number as it appears in a DataTable. The row is flag as not new.
	 * @param data The data values of the DataRow. If there is a primary key field, the primary key field(s) must be included in the array.
	 * @param table The DataTable that contains the DataRow.
	 */
	public DataRow(int index, Datum[] data, DataTable table) {
		init(index, data, table);
	}

	/**
	 * Appends a Datum object to the keyed collection of Data values represented by a Datum object.
	 * @param data A Datum object for a single column in the row.
	 * @return Status of the operation.
	 */
	public Data_Errors addData(Datum data) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			if (data == null) {
				errors = Data_Errors.INVALID_PARAM;
			} else {
				if (Data == null) {
					errors = Data_Errors.INVALID_DATA;
				} else {
					if (data.Column == null) {
						errors = Data_Errors.INVALID_PARAM;
					} else { 
						// A second Datum for the same column name is rejected with INVALID_PARAM
						// rather than replacing the first; setData changes an existing value.
						if (Data.containsKey(data.Column.Name)) {
							errors = Data_Errors.INVALID_PARAM;
						} else {
							 Data.put(data.Column.Name, data);	
						}
					} 
				}
			}
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns a value to a Datum object in the DataRow.
	 * @param data The Datum object with an existing DataColumn to change the data value of assigned to a DataRow.
	 * @return Status of the operation.
	 */
	public Data_Errors setData(Datum data) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			if (data == null) {
				errors = Data_Errors.INVALID_PARAM;
			} else {
				if (Data == null) {
					errors = Data_Errors.INVALID_DATA;
				} else {
					if (data.Column == null) {
						errors = Data_Errors.INVALID_PARAM;
					} else { 
						if (!Data.containsKey(data.Column.Name)) {
							errors = Data_Errors.INVALID_PARAM;
						} else {
							// Only the value is copied into the Datum already stored under that
							// name. The passed Datum is not kept, and the stored one keeps its own
							// column definition.
							Data.get(data.Column.Name).Data = data.Data;
							// The row is marked changed, and the table notified, only after a
							// value was assigned; that status becomes the result.
							errors = setChanged(true);
						}
					} 
				}
			}
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns the row index number of the DataRow.
	 * @param index A non-negative integer for the row number as it appears in a DataTable.
	 * @return Status of the operation.
	 */
	public Data_Errors setIndex(int index) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			// Only negative indexes are rejected; no upper bound against the table size is
			// checked.
			if (index < 0) {
				errors = Data_Errors.INVALID_PARAM;
			} else {
				Index = index;
			}
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns the DataTable to the DataRow.
	 * @param table An existing DataTable to be assigned to the DataRow to where this row belongs.
	 * @return Status of the operation.
	 */
	public Data_Errors setTable(DataTable table) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Table = table;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns a boolean value to the DataRow indicating if any Datum objects in the DataRow have been modified since being instantiated.
	 * @param changed Boolean value used to flag the DataRow as changed.
	 * @return Status of the operation.
	 */
	public Data_Errors setChanged(boolean changed) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			// The table is told before the flag is stored, so RowChanged sees the previous Changed
			// value, and it is called for both true and false. Its status is returned, but Changed
			// is assigned whatever the table answers.
			if (Table != null) {errors =  Table.RowChanged(this);}
			Changed = changed;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns a boolean value to the DataRow indicating if the DataRow has not been inserted to the database yet.
	 * @param isNew Boolean value used to distinguish a new DataRow that has not been inserted to the database yet.
	 * @return Status of the operation.
	 */
	public Data_Errors setNew(boolean isNew) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			IsNew = isNew;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Assigns a boolean value to the DataRow indicating if the DataRow will be removed from the database.
	 * @param deleted Boolean value used to distinguish if the DataRow will be removed from the database upon the next update.
	 * @return Status of the operation.
	 */
	public Data_Errors setDeleted(boolean deleted) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Deleted = deleted;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Returns a Datum value containing the column definition and the value for a DataRow at the column.
	 * @param column A DataColumn object containing the physical name, data type, and length properties of the column represented by the Datum.
	 * @return The Datum value associated with the DataColumn.
	 */
	public Datum getData(DataColumn column) {
		Datum data = null;
		if (column != null) {
			try {
				data = getData(column.Name);
			} catch (Exception e) {
				Database.LogException(e);
			}
		}
		return data;
	}
	/**
	 * Returns a Datum value containing the column definition and the value for a DataRow at the column.
	 * @param name A String, the name of the column in the DataRow.
	 * @return The Datum value associated with the column.
	 */
	public Datum getData(String name) {
		Datum data = null;
		if (name != null) {
			try {
				data = Data.get(name);
			} catch (Exception e) {
				Database.LogException(e);
			}
		}
		return data;
	}
	/**
	 * Return the row number as it appears in the DataTable that contains the row.
	 * @return An integer that represents the row number as it appears in the DataTable.
	 */
	public int getIndex() {
		return Index;
	}
	/**
	 * Returns a boolean value indicating if any Datum objects in the DataRow have been modified.
	 * @return Boolean value that flags a changed row.
	 */
	public boolean isChanged() {
		return Changed;
	}
	/**
	 * Returns a boolean value indicating if the DataRow has has not been persisted to the database.
	 * @return Boolean value that flags a new row that has not been inserted to the database yet.
	 */
	public boolean isNew() {
		return IsNew;
	}
	/**
	 * Returns a boolean value indicating if the DataRow must be removed from the database.
	 * @return Boolean value: true if the row must be removed from the database.
	 */
	public boolean isDeleted(){
		return Deleted;
	}
	/**
	 * Gets the DataTable that the DataRow is associated with.
	 * @return DataTable reference object that contains this DataRow.
	 */
	public DataTable getTable() {
		return Table;
	}
	/**
	 * Changes the Changed property to true. Returns Data_Error.SUCCEEDED if successful. 
	 * @param data The changed Datum object.
	 * @return Status of the operation.
	 */
	protected Data_Errors DatumChanged(Datum data) {
		return setChanged(true);
	}	
	/**
	 * Return the Datum values of the primary key column(s).
	 * @return The Datum values of the primary key column(s).
	 */
	public Datum[] getPrimaryKeys() {
		Vector<Datum> v = new Vector<Datum>();
		try {
			// Values are taken in TreeMap key order, which is ascending column name, not the
			// table's column order.
			for (Datum d : Data.values().toArray(new Datum[0])) {
				if (d.getColumn().getPrimaryKey()) v.add(d);
			}
		} catch (Exception e) {
			Database.LogException(e);
		}
		return v.toArray(new Datum[0]);
	}
	/**
	 * Gets the SQL parameterized insert statement for the DataRow.
	 * @return The SQL parameterized insert statement.
	 */
	public String getInsertSQL() {
		String sql = "";
		try {
			String values = "";
			// Columns appear in the table's column order, skipping those with a nonzero serial
			// increment. Example: ID (serial), Name and Age give "INSERT INTO T (Name, Age) VALUES
			// (?, ?)". Without a table the call fails inside the try and returns "".
			DataColumn[] columns = Table.getAllColumns();
			int count = columns.length;
			for(int c=0;c<count;c++) {
				DataColumn column = columns[c];
				// Skip any auto-numbered fields
				if (column.getSerialIncrement() == 0) {
					if (sql.length() == 0) {
						sql = "INSERT INTO "+Table.Name+" ("+column.Name;
						values = ") VALUES (?";
					} else {
						sql = sql + ", "+column.Name;
						values = values + ", ?";
					}
				}
			}
			// Append the values part, closing the statement
			sql = sql + values + ")";	
		} catch (Exception e) {
			Database.LogException(e);
		}
		return sql;
	}
	/**
	 * Gets the SQL parameterized update statement for the DataRow.
	 * @return The SQL parameterized update statement.
	 */
	public String getUpdateSQL() {
		String sql = "";
		try {
			String where = "";
			DataColumn[] columns = Table.getAllColumns();
			int count = columns.length;
			for(int c=0;c<count;c++) {
				DataColumn column = columns[c];
				// Skip any auto-numbered fields
				if (column.getSerialIncrement() == 0) {
					if (sql.length() == 0) {
						sql = "UPDATE "+Table.Name+" SET "+column.Name+" = ?";
					} else {
						sql = sql + ", "+column.Name+" = ?";
					}
				}
			}
			// Key criteria come from getPrimaryKeys, so they follow column-name order and are
			// joined with AND. A row with no key column yields an UPDATE with no WHERE clause.
			for (Datum d : getPrimaryKeys()) {
				if (where.length() == 0) {
					where = " WHERE "+d.toCriterion("", "=");
				} else {
					where = where + " AND "+d.toCriterion("", "=");
				}
			}
			sql = sql + where;
		} catch (Exception e) {
			Database.LogException(e);
		}
		return sql;
	}
	/**
	 * Gets the SQL parameterized delete statement for the DataRow.
	 * @return The SQL parameterized delete statement.
	 */
	public String getDeleteSQL() {
		String sql = "";
		try {
			// With no primary key column the loop never runs and the empty string is returned.
			for (Datum d : getPrimaryKeys()) {
				if (sql.length() == 0) {
					sql = "DELETE FROM "+Table.Name+" WHERE "+d.toCriterion("", "=");
				} else {
					sql = sql + " AND "+d.toCriterion("", "=");
				}
				
			}
		} catch (Exception e) {
			Database.LogException(e);
		}
		return sql;
	}
	/**
	 * Populate the ? placeholder parameters in the prepared statement
	 * @param stmt	The PrepareStatement (SQL) from an existing statement containing parameterized (?) placeholders for the values being set in SQL commands
	 * @return Status of the operation
	 */
	public Data_Errors toPreparedStatement(PreparedStatement stmt) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			DataColumn[] columns = Table.getAllColumns();
			int count = columns.length;
			// The counter sp numbers placeholders and advances for every non-serial column, so it
			// stays independent of the column position c. Example: columns ID (serial increment
			// 1), Name and Age bind Name at 1 and Age at 2. A column the row has no Datum for is
			// bound as a NULL of its type, as every such column has a placeholder.
			int sp=1;
			for(int c=1;c<=count;c++) {
				DataColumn column = columns[c-1];
				// Skip any auto-numbered fields
				if (column.getSerialIncrement() == 0) {
					Datum dt = getData(column);
					if (dt == null) dt = new Datum(column, this);
					dt.toPreparedStatement(sp,stmt);
					sp++;
				}
			}
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Converts a hexadecimal string to an array of bytes.
	 * @param s The hexadecimal string to convert.
	 * @return The hexadecimal string represented as an array of bytes.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = null;
	    int len = s.length();
	    b = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair of hex characters becomes one byte, in either case, so "0aFF" gives {0x0A,
	        // (byte) 0xFF}. An odd-length string throws when the last pair is read, and a non-hex
	        // character contributes -1 from Character.digit instead of failing.
	        b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
	    }
	    return b;
	}
	
	/**
	 * Returns the Base64 text as UTF-8 bytes, not as a String. Null input or any failure yields
	 * null.
	 */
	public static byte[] ToBase64(String value) {
		byte[] b = null;
		try {
			b = Base64.encodeBase64(value.getBytes("UTF-8"));
		} catch (Exception e) {}
		return b;
	}
	
	/**
	 * Null input or any failure yields null.
	 */
	public static byte[] FromBase64(String value) {
		byte[] b = null;
		try {
			b = Base64.decodeBase64(value.getBytes("UTF-8"));
		} catch (Exception e) {}
		return b;
	}
	
	/**
	 * Only Datums already in the row are filled, each from the first descendant element named
	 * after its column; columns without such an element keep their value. Values are written
	 * straight to Datum.Data, so the row is not marked changed and the table is not notified.
	 */
	public void fromXMLElement(Element el) {
		try {
			
			for (Datum d : Data.values()) {
				if (el.getElementsByTagName(d.Column.getName()) != null && el.getElementsByTagName(d.Column.getName()).getLength() > 0) {
					String val="";
					// An element with more than one child node is rebuilt as markup one level
					// deep. For example, <Addr><City>X</City><Zip>1</Zip></Addr> yields that same
					// string, but each child element contributes only its escaped text content,
					// and text between the children (such as indentation) is kept as escaped text.
					if (el.getElementsByTagName(d.Column.getName()).item(0).getChildNodes().getLength() > 1) {
						val = "<"+el.getElementsByTagName(d.Column.getName()).item(0).getNodeName()+">";
						for(int x=0; x<el.getElementsByTagName(d.Column.getName()).item(0).getChildNodes().getLength();x++) {
							Node n = el.getElementsByTagName(d.Column.getName()).item(0).getChildNodes().item(x);
							String v = n.getNodeName();
							String t = n.getTextContent().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
							val = val + (n.getNodeType() == Node.ELEMENT_NODE ? "<" +v+">" + t + "</"+ v+">" : t);
						}
						val = val + "</"+el.getElementsByTagName(d.Column.getName()).item(0).getNodeName()+">";
					} else {
						val = el.getElementsByTagName(d.Column.getName()).item(0).getTextContent();
					}
					
					try {
						// A parse failure here is logged and leaves that column unchanged, and the
						// loop continues with the next column. Empty text keeps the old value for
						// every type except TEXT, which stores "", and BLOB.
						switch(d.Column.DataType) {
						case BOOLEAN:
							if (!val.isEmpty()) {d.Data = Boolean.parseBoolean(val);}
							break;
						case BYTE:
							if (!val.isEmpty()) {d.Data = Byte.parseByte(val);}
							break;
						case DECIMAL:
							// DECIMAL, NUMERIC and REAL are all held as Float.
							if (!val.isEmpty()) {d.Data = Float.parseFloat(val);}
							break;
						case INTEGER:
							if (!val.isEmpty()) {d.Data = Integer.parseInt(val);}
							break;
						case LONG:
							if (!val.isEmpty()) {d.Data = Long.parseLong(val);}
							break;
						case NUMERIC:
							if (!val.isEmpty()) {d.Data = Float.parseFloat(val);}
							break;
						case REAL:
							if (!val.isEmpty()) {d.Data = Float.parseFloat(val);}
							break;
						case SHORT:
							if (!val.isEmpty()) {d.Data = Short.parseShort(val);}
							break;
						case DATE:
							if (!val.isEmpty()) {
								// Date, time and timestamp parse failures are dropped without
								// logging, and the previous value is kept.
								try {d.Data = Date.valueOf(val);} catch (Exception e) {}
							}
							break;
						case STRING:
							if (!val.isEmpty()) {d.Data = val;}
							break;
						case TIME:
							if (!val.isEmpty()) {
								// Text without a colon is ignored. Hours, minutes and seconds are
								// padded, and missing seconds added, so Time.valueOf gets
								// hh:mm:ss: "9:5" becomes "09:05:00" and "9:05:7" becomes
								// "09:05:07".
								if (val.contains(":")) {
									String[] parts = val.split(":");
									if (parts.length > 1) {
										// Pad the hours and minutes to two digits
										if (parts[0].length() == 1) {
											parts[0] = "0"+ parts[0];
										}
										if (parts[1].length() == 1) {
											parts[1] = "0"+ parts[1];
										}
										val = parts[0]+":"+parts[1];
										if (parts.length > 2) {
											// Pad the seconds to two digits
											if (parts[2].length() == 1) {
												parts[2] = "0"+ parts[2];
											}
											val = val +":"+parts[2];
										} else {
											val =val + ":00";
										}
										try {d.Data = Time.valueOf(val);} catch (Exception e) {}
									}
								}
							}
							break;
						case TIMESTAMP:
							if (!val.isEmpty()) {
								try {d.Data = Timestamp.valueOf(val);} catch (Exception e) {}
							}
							break;
						case TEXT:
							d.Data = val;
							break;
						case BLOB:
							// The text is Base64-decoded and the column gets a stream over those
							// bytes; empty text gives an empty stream.
							byte[] bytes = FromBase64(val);
							d.Data = new ByteArrayInputStream(bytes);
							break;
						default:
							break;
						}
					} catch (Exception e) {	Database.LogException(e); }
				}
			}
		} catch (Exception e) { Database.LogException(e); }

	}
	

}
