package com.velmetia.data;

/**
 * A DataColumn represents the attributes of a database column.
 */
public class DataColumn {
	/**
	 * The Data Type of the column represented by a DataColumn object.
	 */
	protected Data_Types DataType;
	/**
	 * The physical name of the column represented by a DataColumn object.
	 * For example, "CustomerID" or "Name"
	 */
	protected String Name;
	/**
	 * The length of the physical field of the column represented by a DataColumn object. 
	 * For string datatypes, this value is the max number of characters allowed
	 * For numeric datatypes, this value is the max number of digits allowed, excluding the delimiter.
	 */
	protected int Length;
	/**
	 * The total number of digits of a numeric field, including decimal places.
	 */
	protected int Scale;
	/**
	 * The number of digits following the decimal point of a numeric field, including partial seconds.
	 */
	protected int Precision;
	/**
	 * True if the column represented by a DataColumn object is a primary key in a database table; otherwise, false.
	 */
	protected boolean PrimaryKey;
	/**
	 * A flag used for datetime data types to determine if the time zone offset will be stored in the database.
	 */
	protected boolean StoreTimeZone;
	/**
	 * A starting number used for automatically incremented fields.
	 */
	protected int SerialStart;
	/**
	 * An increment used for automatically incremented fields.
	 */
	protected int SerialIncrement;
	/**
	 * Assigns all attributes of the column.
	 */
	protected void init(Data_Types dataType, String name, int length, boolean primaryKey, int precision, int scale, boolean storeTimeZone, int serialStart, int serialIncrement) {
		// Values are stored exactly as given, with no range or consistency check. A null name, a
		// negative length or a precision larger than the scale are all kept.
		try {
			DataType = dataType;
			Name = name;
			Length = length;
			PrimaryKey = primaryKey;
			Precision = precision;
			Scale = scale;
			StoreTimeZone = storeTimeZone;
			SerialStart = serialStart;
			SerialIncrement = serialIncrement;
		} catch (Exception e) {
			Database.LogException(e);
		}
	}
	/**
	 * Initialize a new instance of a DataColumn class.
	 */
	public DataColumn(){
		// Defaults are an INTEGER column with an empty name, no key, no time zone and all sizes
		// zero. A serial increment of zero means DataRow treats it as an ordinary writable column.
		init(Data_Types.INTEGER, "", 0, false, 0, 0, false, 0, 0);
	}
	/**
	 * Initialize a new instance of a DataColumn class with the specified name and type.
	 * @param dataType The Data_Type of the new DataColumn; for example, Data_Types.String or Data_Types.Boolean.
	 * @param name A String that represents the name of the column to create. For example, "Customers" or "Name".
	 */
	public DataColumn(Data_Types dataType, String name){
		// Only type and name are set. Length, precision and scale are zero, and the column is
		// neither a key nor auto-numbered.
		init(dataType, name, 0, false, 0, 0, false, 0, 0);
	}
	/**
	 * Initialize a new instance of a DataColumn class with the specified name, datatype, length, and flag as the primary key.  
	 * @param dataType The Data_Type of the new DataColumn; for example, Data_Types.String or Data_Types.Boolean.
	 * @param name A String that represents the name of the column to create. For example, "Customers" or "Name".
	 * @param length A int value for the length of the column. For string datatypes, this value is the max number of characters allowed. For numeric datatypes, this value is the max number of digits allowed, excluding the scale.
	 * @param primaryKey Sets a flag as to the primary key property for the new DataColumn.
	 */
	public DataColumn(Data_Types dataType, String name, int length, boolean primaryKey) {
		// Precision, scale and serial values stay zero, so the column is written in INSERT and
		// UPDATE statements.
		init(dataType, name, length, primaryKey, 0, 0, false, 0, 0);
	}
	/**
	 * Initialize a new instance of a DataColumn class with the specified.
	 * @param dataType The Data_Type of the new DataColumn; for example, Data_Types.String or Data_Types.Boolean.
	 * @param name A String that represents the name of the column to create. For example, "Customers" or "Name".
	 * @param length A int value for the length of the column. For string datatypes, this value is the max number of characters allowed. For numeric datatypes, this value is the max number of digits allowed, excluding the scale.
	 * @param primaryKey Sets a flag as to the primary key property for the new DataColumn.
	 * @param precision An int value used for datetime and decimal datatypes to determine how many digits can be stored following the decimal point for numeric datatypes. A Zero value for this argument indicates that the partitial seconds will be ignored.
	 * @param scale An int value used for datetime and decimal datatypes to determine total number of digits including the decimal places (precision).
	 * @param storeTimeZone A boolean value indicating if the time zone offset is stored along with the datetime data type. This argument is ignored for all other datatypes.
	 * @param serialStart A int value indicating the starting number for an automatically incremented field.
	 * @param serialIncrement A int value indicating the increment used for an automatically incremented field.
	 */
	public DataColumn(Data_Types dataType, String name, int length, boolean primaryKey, int precision, int scale, boolean storeTimeZone, int serialStart, int serialIncrement) {
		// Arguments are stored in the field order of init, and precision comes before scale here.
		init(dataType, name, length, primaryKey, precision, scale, storeTimeZone, serialStart, serialIncrement);
	}
	
	/**
	 * Set the Data_Type of the value stored in the column represented by a DataColumn object.
	 * @param dataType The Data_Type of the value stored in the column.
	 * @return Status of the operation.
	 */
	public Data_Errors setDataType(Data_Types dataType) {
		// Like every setter here, this accepts any value without validation and reports SUCCEEDED;
		// UNEXPECTED can only come from the catch branch.
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			DataType = dataType;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set the name of the column represented by a DataColumn object.
	 * @param name The name of the column.
	 * @return Status of the operation.
	 */
	public Data_Errors setName(String name) {
		// The name is the key of a DataRow's Datum map, and it is concatenated unquoted into
		// generated SQL. Renaming a column after its Datum was added to a row does not rekey that
		// row's map, so getData with the new name returns null.
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Name = name;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set the length of the physical field of the column represented by a DataColumn object.
	 * @param length The length of the column.
	 * @return Status of the operation.
	 */
	public Data_Errors setLength(int length) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Length = length;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set the maximum number of digits that can be stored in a numeric field, following the decimal point, including partitial seconds.
	 * @param precision The maximum number of digits in a numeric field, following the decimal point, including partitial seconds.
	 * @return Status of the operation.
	 */
	public Data_Errors setPrecision(int precision) {
		// Precision and scale are set independently, and nothing keeps precision within scale. A
		// caller changing one must keep the other consistent.
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Precision = precision;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set the maximum number of characters or digits in a numeric field including decimal places.
	 * @param scale The maximum number of characters or decimal places in a numeric field, including decmial places.
	 * @return Status of the operation.
	 */
	public Data_Errors setScale(int scale) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			Scale = scale;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set true if the column represented by a DataColumn object is a primary key in a database table; otherwise, false.
	 * @param primaryKey Flag to set the column to be part of the primary key of the table. 
	 * @return Status of the operation.
	 */
	public Data_Errors setPrimaryKey(boolean primaryKey) {
		// When true, the column's value becomes one of the AND-joined criteria in the WHERE clause
		// that DataRow builds for UPDATE and DELETE statements.
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			PrimaryKey = primaryKey;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set a boolean flag used for datetime data types to determine if the time zone offset will be stored in the database.
	 * @param storeTimeZone Flag indicating if the time zone offset will be stored in the database along with other date and time field values.
	 * @return Status of the operation.
	 */
	public Data_Errors setStoreTimeZone(boolean storeTimeZone) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			StoreTimeZone = storeTimeZone;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set an int for the starting number for automatically assigned serial field values.
	 * @param serialStart A starting number used for automatically incremented fields.
	 * @return Status of the operation.
	 */
	public Data_Errors setSerialStart(int serialStart) {
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			SerialStart = serialStart;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Set an int for the increment of automatically assigned serial field values.
	 * @param serialIncrement A increment used for automatically incremented fields.
	 * @return Status of the operation.
	 */
	public Data_Errors setSerialIncrement(int serialIncrement) {
		// A nonzero increment makes DataRow leave this column out of its INSERT and UPDATE column
		// lists and out of parameter binding. Zero, which every constructor but the full one sets,
		// keeps the column writable.
		Data_Errors errors = Data_Errors.SUCCEEDED;
		try {
			SerialIncrement = serialIncrement;
		} catch (Exception e) {
			Database.LogException(e);
			errors = Data_Errors.UNEXPECTED;
		}
		return errors;
	}
	/**
	 * Get the Data_Type of the value stored in the column represented by a DataColumn object.
	 * @return The Data_Type of the column.
	 */
	public Data_Types getDataType() {
		return DataType;
	}
	/**
	 * Get the name of the column represented by a DataColumn object.
	 * @return The name of the column.
	 */
	public String getName() {
		return Name;
	}
	/**
	 * Get the length of the physical field of the column represented by a DataColumn object.
	 * @return The length of the column.
	 */
	public int getLength() {
		return Length;
	}
	/**
	 * Get an int for the maximum number of digits that can be stored in a numeric field, following the decimal point, including partitial seconds.
	 * @return The precision of the column.
	 */
	public int getPrecision() {
		return Precision;
	}
	/**
	 * Get an int for the scale of a numeric field, the maximum number of digits, total.
	 * @return The scale of the column.
	 */
	public int getScale() {
		return Scale;
	}
	/**
	 * Get a boolean value: true if the column represented by a DataColumn object is a primary key in a database table; otherwise, false.
	 * @return The primary key flag of the column.
	 */
	public boolean getPrimaryKey() {
		return PrimaryKey;
	}
	/**
	 * Get a boolean value used for datetime data types to determine if the time zone offset will be stored in the database.
	 * @return The time zone flag of the column.
	 */
	public boolean getStoreTimeZone() {
		return StoreTimeZone;
	}
	/**
	 * Get an int for the starting number for automatically assigned serial field values.
	 * @return The serial start of the column.
	 */
	public int getSerialStart() {
		return SerialStart;
	}
	/**
	 * Get an int for the increment of automatically assigned serial field values.
	 * @return The serial increment of the column.
	 */
	public int getSerialIncrement() {
		return SerialIncrement;
	}
}
