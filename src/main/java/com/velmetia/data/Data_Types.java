/*
 * Fourteen value-type constants, from BYTE and the integer widths through BOOLEAN.
 */
package com.velmetia.data;

public enum Data_Types
{
	BYTE, 
	SHORT,
	INTEGER,			 
	LONG,				
	DECIMAL,
	REAL,
	NUMERIC,
	STRING,			 
	TEXT,				
	BLOB,				
	TIMESTAMP,
	DATE,
	TIME,
	BOOLEAN
}
