package com.velmetia.data;

public enum Data_Update_Types
{
	/**
	 * Read by Database.TableChanged, which calls save() on every table change only in IMMEDIATE
	 * mode.
	 */
	IMMEDIATE,		// Changes are saved as soon as a table changes
	MANUAL,			// Must call save() to persist changes
}
