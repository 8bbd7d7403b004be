package com.velmetia.primitives.devices;

/**
 * Results of the device calls.
 */
public enum Device_Errors {

	SUCCEEDED,
	INVALID_PARAM,		// a null or wrong format, or data that does not fit it
	NOT_OPEN,			// the device has not been opened
	DEVICE_ERROR,		// the platform device refused or failed
	UNEXPECTED
}
