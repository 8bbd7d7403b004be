/*
 * Describes one remote function call, with its name, call style, HTTP method, expected return type
 * and parameters. It builds the path-and-query text that Service.CallFunction appends to the
 * service URL. Each Parameter renders itself as name=value or as a bare value, optionally
 * Base64-encoded first and always URL-encoded.
 */
package com.velmetia.services;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class ServiceFunction 
{
	public String FunctionName = "";
	public FunctionType Type = FunctionType.RESTNameValue;
	public FunctionCallType CallType = FunctionCallType.GET;
	/**
	 * The three-argument constructor leaves this null, but Service.CallFunction needs it set.
	 */
	public ReturnValue Returns = null;
	public ArrayList<Parameter> Parameters = new ArrayList<Parameter>();
	
	public ServiceFunction(String name, FunctionType fType, FunctionCallType calltype)
	{
		FunctionName = name;
		Type = fType;
		CallType = calltype;
	}
	
	public ServiceFunction(String name, FunctionType fType, FunctionCallType calltype, ReturnValue returnValue, Parameter[] params)
	{
		FunctionName = name;
		Type = fType;
		Returns = returnValue;
		CallType = calltype;
		// A null params array throws here.
		Parameters.addAll( Arrays.asList( params ) );
	}
	
	public String GetFunctionCall()
	{
		String result = "";
		
		try
		{
			result = "?function=" + FunctionName;
			
			// RESTNameValue starts with ?function=Name, while RESTFolder and RESTGet start with
			// the bare name.
			if(Type == FunctionType.RESTFolder || Type == FunctionType.RESTGet) result = this.FunctionName;
			
			for(Parameter p : Parameters)
			{
				// For example, RESTFolder "user" with values 7 and x gives user/7/x; RESTGet
				// "user" with id=7 and k=x gives user?id=7&k=x; and RESTNameValue "user" with id=7
				// gives ?function=user&id=7.
				if(this.Type == FunctionType.RESTFolder)
				{
					result = result + "/" + p.toString();
				}
				else
				{
					if(result.contains("?"))
						result = result + "&" + p.toString();
					else
						result = result + "?" + p.toString();
				}
			}
		}
		catch(Exception ex)
		{
			Service.Logger.LogException(ex);
		}
		
		return result;
	}
	
	public static class Parameter
	{
		public String Name = "";
		public String Value = "";
		public boolean UseBase64 = false;
		public FunctionType CallType = FunctionType.RESTNameValue;
		
		public Parameter(String name, String value, boolean base64, FunctionType callType)
		{
			this.Name = name;
			this.Value = value;
			this.CallType = callType;
			this.UseBase64 = base64;
		}
        
        /**
         * Returns null for null input, because the exception is swallowed.
         */
        public static byte[] ToBase64(String value)
        {
            byte[] base64Bytes = null;
            try 
            {
                base64Bytes = Base64.encodeBase64(value.getBytes("UTF-8"));
            } 
            catch (Exception e) {}

            return base64Bytes;
        }
        
        /**
         * Returns null for null input, because the exception is swallowed.
         */
        public static byte[] FromBase64(String base64String)
        {
        	byte[] dataBytes = null;

            try
            {
                dataBytes = Base64.decodeBase64(base64String.getBytes("UTF-8"));
            }
            catch (Exception e) {}
            
            return dataBytes;
        }

		/**
		 * Whether the name= prefix appears depends on this parameter's own CallType, not on the
		 * function's Type, so the two should be set alike. For example, with Base64 on, the value
		 * hi becomes aGk= and then aGk%3D after URL encoding. If encoding throws, the raw Value is
		 * used instead.
		 */
		@Override
		public String toString()
		{
			String result = this.Value;
			
			try
			{
				// The value is encoded for this call string only; Value itself stays as set.
				String value = this.Value;
				if(UseBase64)
	            {
                    byte[] encoded = Base64.encodeBase64(this.Value.getBytes("UTF-8"));
                    value = new String(encoded);
	            }
				
				result = URLEncoder.encode( value, "UTF-8" );
			}
			catch(Exception ex)
			{
				//ignored
			}
			
			//folder style calls only carry the value
			return this.CallType != FunctionType.RESTFolder ? this.Name + "=" + result : result;
		}
	}

	public static class ReturnValue
	{
		public enum ReturnValueType
		{
			XML,
			STRING,
			JSON
		}

		public ReturnValueType ReturnType = ReturnValueType.XML;
		/**
		 * Filled with the response body by Service.CallFunction.
		 */
		public String Value = "";
		
		public ReturnValue(ReturnValueType type)
		{
			this.ReturnType = type;
		}
	}

	public enum FunctionType
	{
		RESTFolder,
		RESTNameValue,
		RESTGet
	}
	
	public enum FunctionCallType
	{
		GET,
		POST
	}
}
