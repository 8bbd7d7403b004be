/*
 * Result codes returned by the data classes instead of throwing; SUCCEEDED means no error.
 */
package com.velmetia.data;

public enum Data_Errors
{
	SUCCEEDED,			// 0
	SQL_ERROR,			// 1
	COM_ERROR,			// 2
	INVALID_PARAM,		// 3
	INVALID_DATA,		// 4
	OUT_OF_MEMORY,		// 5
	UNEXPECTED			// 6
}
