/*
 * Holds a table's columns and rows in memory and tracks which rows are new, changed or deleted so
 * a host database can persist them. Columns sit in a TreeMap by name and rows in a TreeMap by
 * integer index, so listings, the generated SELECT and newly created rows follow alphabetical
 * column order and ascending row index. Rows enter through the constructor, addRow or fromXML;
 * createRow only builds a row with one Datum per column, which must then go through addRow to be
 * stored. deleteRow and RowChanged both call setChanged, which forwards to the host's
 * TableChanged. Most operations catch their own exceptions, log them through Database.LogException
 * and report failure as a Data_Errors value, an empty array or null.
 */
package com.velmetia.data;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates a database host agnostic table structure
 */
public class DataTable
{
	/**
	 * Set only through setChanged, which also notifies the host.
	 */
	protected boolean			 Changed = false;
	protected String			 Name = "";
	/**
	 * Appended after WHERE by getSelectSQL when non-empty, held exactly as given to setCriteria.
	 */
	protected String			 Criteria = "";

	/**
	 * Keyed by column name, so duplicate names are rejected and iteration is alphabetical.
	 */
	protected TreeMap<String, DataColumn>	Columns;
	/**
	 * Keyed by row index; addRow appends after the highest key and removeRow shifts later keys
	 * down by one to close the gap.
	 */
	protected TreeMap<Integer, DataRow>		Rows;
	/**
	 * Set by Database.addTable; while null, setChanged notifies no one.
	 */
	protected Database						Host;

	public DataTable()
	{
		this.init("", null, null, null);
	}
	
	public DataTable(String name)
	{
		this.init(name, null, null, null);
	}

	public DataTable(String name, Database host)
	{
		this.init(name, host, null, null);
	}

	public DataTable(String name, Database host, DataColumn[] columns)
	{
		this.init(name, host, columns, null);
	}

	public DataTable(String name, Database host, DataColumn[] columns, DataRow[] Rows)
	{
		this.init(name, host, columns, Rows);
	}


	/**
	 * Shared by all constructors; null columns or rows leave the maps empty. Rows keep the Index
	 * they carry, and when two share an index only the first is stored. The INVALID_PARAM that
	 * addColumns returns for a null array is not acted on, and an exception is only logged,
	 * leaving the table partly filled.
	 */
	protected void init(String name, Database host, DataColumn[] columns, DataRow[] Rows)
	{
		try
		{
			this.Name = name;
			this.Host = host;

			this.Columns = new TreeMap<String, DataColumn>();
			this.Rows = new TreeMap<Integer, DataRow>();

			this.addColumns(columns);

			if(Rows != null)
				for(DataRow row:Rows)
					if(row != null && !this.Rows.containsKey(row.Index))
						this.Rows.put(row.Index, row);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}
	}
	
	/**
	 * Replaces the stored row whose key equals row.Index; it cannot add, so an index not yet in
	 * the table yields INVALID_PARAM. The host is not notified.
	 */
	public Data_Errors setRow(DataRow row)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(row == null)
				error = Data_Errors.INVALID_PARAM;
			else if(!this.Rows.containsKey(row.Index))
				error = Data_Errors.INVALID_PARAM;
			else
			{
				this.Rows.put(row.Index, row);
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
	 * Applies setRow to each element without checking its result, so the return is INVALID_PARAM
	 * only for a null array and SUCCEEDED otherwise unless an exception escapes.
	 */
	public Data_Errors setRows(DataRow[] Rows)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(Rows == null)
				error = Data_Errors.INVALID_PARAM;
			else
			{
				for(DataRow row:Rows)
					this.setRow(row);
			}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}

	public Data_Errors addRow(DataRow row)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(row == null)
				error = Data_Errors.INVALID_PARAM;
			else
			{
				// The result of setNew becomes the return value, yet the row is stored even when
				// it is not SUCCEEDED.
				error = row.setNew(true);
				
				// The index follows the highest one stored: rows 0..2 give the new row index 3,
				// and rows 0 and 2 give 3 too, so no stored row is replaced.
				row.setIndex(this.Rows.isEmpty() ? 0 : this.Rows.lastKey() + 1);
				this.Rows.put(row.Index, row);
				// A freshly appended row has Changed false, so getChanges does not list it until
				// it is changed again.
				row.Changed = false;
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
	 * Stops at the first row addRow rejects, such as a null element; rows appended before it stay
	 * in the table.
	 */
	public Data_Errors addRows(DataRow[] Rows)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(Rows == null)
				error = Data_Errors.INVALID_PARAM;
			else
			{
				for(DataRow row:Rows)
				{
					error = this.addRow(row);
					if(error != Data_Errors.SUCCEEDED)
						break;
				}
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
	 * Flags the stored row with the same index as deleted instead of removing it, so getDeletes
	 * can report it; the map lookup means the stored object is flagged even if another object with
	 * that index was passed. Returns setDeleted's result; the result of the following setChanged
	 * is not returned.
	 */
	public Data_Errors deleteRow(DataRow row)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(row == null)
				error = Data_Errors.INVALID_PARAM;
			else if(!this.Rows.containsKey(row.Index))
				error = Data_Errors.INVALID_PARAM;
			else
			{
				error = this.GetRow(row.Index).setDeleted(true);
				this.setChanged(true);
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
	 * Each row goes through deleteRow and per-row results are not reported; only a null array
	 * gives INVALID_PARAM.
	 */
	public Data_Errors deleteRows(DataRow[] Rows)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(Rows == null)
				error = Data_Errors.INVALID_PARAM;
			else
			{
				for(DataRow row:Rows)
					this.deleteRow(row);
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
	 * Collects rows whose Changed flag is set, in ascending index order; getDeletes and getAdds do
	 * the same for Deleted and IsNew, and one row can appear in more than one list.
	 */
	public DataRow[] getChanges()
	{
		Vector<DataRow> list = new Vector<DataRow>();
		try
		{
			Collection<DataRow> col = this.Rows.values();
					
			for(DataRow row:col)
				if(row.Changed)
					list.add(row);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return list.toArray(new DataRow[]{} );
	}

	public DataRow[] getDeletes()
	{
		Vector<DataRow> list = new Vector<DataRow>();
		
		try
		{
			Collection<DataRow> col = this.Rows.values();
			for(DataRow row:col)
				if(row.Deleted)
					list.add(row);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return list.toArray(new DataRow[]{} );
	}

	public DataRow[] getAdds()
	{
		Vector<DataRow> list = new Vector<DataRow>();
		
		try
		{
			Collection<DataRow> col = this.Rows.values();
			for(DataRow row:col)
				if(row.IsNew)
					list.add(row);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return list.toArray(new DataRow[]{} );
	}

	/**
	 * Returns null when no row has that index.
	 */
	public DataRow GetRow(int index)
	{
		DataRow row = null;
		try
		{
			if(this.Rows.containsKey(index))
				row = this.Rows.get(index);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return row;
	}
	
	/**
	 * Returns an array of Rows whose data matches every datum in the filter array
	 * @param Filters	The filter criteria
	 * @return			An array of filtered by criteria Rows
	 */
	public DataRow[] GetRows(Datum[] Filters)
	{
		// The local vector shadows the field, so this.Rows below is the map; the vector starts
		// with every row in index order and filtering removes from it.
		Vector<DataRow> Rows = new Vector<DataRow>();
		
		try
		{
			Collection<DataRow> AllRows = this.Rows.values();
			Rows.addAll(AllRows);
			
			if(Filters != null)
			{
				// Failing rows are collected and removed after the loop, because removing from the
				// vector while iterating it would make its iterator fail. A null or empty filter
				// array returns every row.
				ArrayList<DataRow> rem = new ArrayList<DataRow>();
				for(DataRow row:Rows)
					for(Datum filter:Filters)
					{
						// A row that lacks the column, holds null or a value of another type than
						// the filter's does not match.
						Datum value = row.getData(filter.Column);
						// For example a row value Integer 5 against a filter Long 5 fails the
						// isInstance test, while Integer 5 against Integer 5 passes to compareTo
						// and, being equal, keeps the row.
						if(value == null || value.Data == null || !value.Data.getClass().isInstance(filter.Data))
						{
							rem.add(row);
							break;
						}
						else if(((Comparable)value.Data).compareTo(filter.Data) != 0)
						{
							rem.add(row);
							break;
						}
					}
				
				for(DataRow row:rem)
					Rows.removeElement(row);
			}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return Rows.toArray(new DataRow[]{} );
	}
	
	/**
	 * Creates a new row using this tables schema and assigns an index value.
	 * @return	The new row
	 */
	public DataRow createRow()
	{
		// The index here is the current row count; the row is not stored, and addRow sets its own
		// index when the row is added.
		DataRow row = new DataRow(this.Rows.size(), null, this);
		try
		{
			DataColumn[] cols = this.Columns.values().toArray(new DataColumn[]{});
			for(int x = 0; x < cols.length; x++)
			{
				// One Datum per column, in alphabetical column order because Columns is a TreeMap.
				row.addData(new Datum(cols[x], row));
			}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return row;
	}
	
	/**
	 * Sets the changed flag and notifies the host database.
	 * @param bChanged true or false
	 * @return	Success or failure
	 */
	public Data_Errors setChanged(boolean bChanged)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			// In IMMEDIATE mode the host's TableChanged calls save, so each change can trigger a
			// save. Even setChanged(false) notifies the host, which then marks the database
			// changed. The return reflects only exceptions thrown here, not TableChanged's result.
			this.Changed = bChanged;
			if(this.Host != null)
				this.Host.TableChanged(this);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * Removes the row from the map outright, unlike deleteRow, and renumbers every later row down
	 * by one so indices stay contiguous: with rows 0 to 3, removing 1 moves 2 to 1 and 3 to 2. A
	 * null row throws inside the try and yields UNEXPECTED.
	 */
	protected Data_Errors removeRow(DataRow row)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(this.Rows.containsKey(row.Index))
			{
				this.Rows.remove(row.Index);
				
				int index;
				// A snapshot array is iterated because the loop edits the map; its ascending order
				// means each row moves into the key the previous one just vacated, never onto a
				// row still waiting to move.
				DataRow[] trows = this.Rows.values().toArray(new DataRow[]{});
				for(DataRow r:trows)
				{
					if(r.Index > row.Index)
					{
						this.Rows.remove(r.Index);
						index = r.Index - 1;
						r.setIndex(index);
						this.Rows.put(index, r);
					}
				}
			}
			else
				error = Data_Errors.INVALID_PARAM;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * Stops at the first row removeRow rejects; removals and renumbering done before it stay in
	 * effect.
	 */
	protected Data_Errors removeRows(DataRow[] Rows)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(Rows != null)
				for(DataRow row:Rows)
				{
					error = this.removeRow(row);
					if(error != Data_Errors.SUCCEEDED)
						break;
				}
			else
				error = Data_Errors.INVALID_PARAM;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * Routes a row's change report to setChanged(true), so the host is notified as for any other
	 * table change.
	 */
	protected Data_Errors RowChanged(DataRow row)
	{
		return this.setChanged(true);
	}
	
	/**
	 * Rejects null and a name already present with INVALID_PARAM; an existing column is never
	 * replaced.
	 */
	public Data_Errors addColumn(DataColumn column)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(column != null)
			{
				if(!this.Columns.containsKey(column.Name))
					this.Columns.put(column.Name, column);
				else
					error = Data_Errors.INVALID_PARAM;
			}
			else
				error = Data_Errors.INVALID_PARAM;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * Stops at the first rejected column; those added before it remain.
	 */
	public Data_Errors addColumns(DataColumn[] columns)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			if(columns != null)
			{
				for(DataColumn col:columns)
				{
					error = this.addColumn(col);
					if(error != Data_Errors.SUCCEEDED)
						break;
				}
			}
			else
				error = Data_Errors.INVALID_PARAM;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	/**
	 * A name not present is not an error; rows already created keep the Datum objects they hold.
	 */
	public Data_Errors removeColumn(String name)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			this.Columns.remove(name);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
			error = Data_Errors.UNEXPECTED;
		}

		return error;
	}
	
	public DataColumn getColumn(String name)
	{
		DataColumn column = null;
		
		try
		{
			column = this.Columns.get(name);
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}
		
		return column;
	}
	
	public DataColumn[] getAllColumns()
	{
		// Alphabetical by name; the array is new on each call while its elements are the stored
		// column objects.
		return this.Columns.values().toArray(new DataColumn[]{});
	}

	/**
	 * Gets the criteria currently applied to this table.
	 * @return	Table sql criteria
	 */
	public String getCriteria()
	{
		return this.Criteria;
	}
	
	/**
	 * Sets the criteria to be applied to this table.
	 * @param criteria	The conditional criteria.  Expected in a valid sql format.
	 * @return	Success or failure.
	 */
	public Data_Errors setCriteria(String criteria)
	{
		Data_Errors error = Data_Errors.SUCCEEDED;

		try
		{
			this.Criteria = criteria;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}

		return error;
	}
	
	/**
	 * Builds a SELECT from column names, table name and criteria: columns id and name, table users
	 * and criteria age > 3 give SELECT id, name FROM users WHERE age > 3. With no columns it
	 * selects *, and names and criteria are inserted as given. On an exception the text built so
	 * far is returned.
	 */
	public String getSelectSQL()
	{
		String sql = "";
		
		try
		{
			DataColumn[] columns = this.getAllColumns();
			if(columns.length == 0)
				sql += "SELECT *";
			else
			{
				for(DataColumn column:columns)
				{
					// An empty string marks the first column, which gets the SELECT keyword
					// instead of a leading comma.
					if(sql.length() == 0)
						sql += "SELECT " + column.Name;
					else
						sql += ", " + column.Name;
				}
			}
			
			sql += " FROM " + this.Name;
			
			if(this.Criteria.length() > 0)
				sql += " WHERE " + this.Criteria;
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}
		
		return sql;
	}
	
	/**
	 * Empties all data from this table.  Does not delete the table.
	 */
	public void clearTable()
	{
		// Drops all rows from memory without flagging them deleted or notifying the host, so
		// nothing reaches getDeletes.
		this.Rows.clear();
	}
	
	/**
	 * Parses the text as UTF-8 and turns every element whose tag equals the table name into a new
	 * row appended through addRow. A failure is logged and stops the import; rows appended before
	 * it remain.
	 */
	public void fromXML(String xml)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			
			// Merges adjacent text nodes so an element's text is not split across several nodes.
			doc.getDocumentElement().normalize();
			// getElementsByTagName searches the whole tree, so matching elements are found at any
			// depth.
			NodeList nList = doc.getElementsByTagName(this.Name);
			
			DataRow newRow;
			Element element;
			
			for (int i = 0; i < nList.getLength(); i++)
			{
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					newRow = this.createRow();
					element = (Element) nNode;
					newRow.fromXMLElement(element);
					this.addRow(newRow);
					// addRow called setNew(true) on the row; these two calls reset the flags that
					// getChanges and getAdds read for rows loaded from XML.
					newRow.setChanged(false);
					newRow.setNew(false);
				}
			}
		}
		catch(Exception ex)
		{
			Database.LogException(ex);
		}
	}
}
