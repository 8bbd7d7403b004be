/*
 * Base for HTTP service clients: subclasses register named ServiceFunction objects and then call
 * CallFunction. CallFunction appends the function's call string to ServiceURL, sends the request
 * with optional cookies and returns the body text. The function map is filled by the constructor
 * and AddFunction and read by GetFunction, and CallFunction also stores the body in the function's
 * ReturnValue.
 */
package com.velmetia.services;

import com.velmetia.logging.diag.DiagLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

public abstract class Service
{
	public static final DiagLogger Logger = new DiagLogger("com.velmetia.services");
	
	public String ServiceURL = "";
	protected TreeMap<String, ServiceFunction> Functions = new TreeMap<String, ServiceFunction>();
	
	protected Service(String url, ServiceFunction[] functions)
	{
		ServiceURL = url;
        // Sets a process-wide system property on every construction, so it applies beyond this
        // instance.
        System.setProperty("jsse.enableSNIExtension", "false");
        
		for(ServiceFunction f : functions)
		{
			AddFunction(f);
		}
	}
	
	protected final void AddFunction(ServiceFunction function)
	{
		try 
		{
			// A function whose name is already registered replaces the earlier entry.
			if(Functions.containsKey(function.FunctionName)) Functions.remove(function.FunctionName);
			Functions.put(function.FunctionName, function);
		} 
		catch (Exception e) 
		{
			Logger.LogException(e);
		}
	}
	
	protected final ServiceFunction GetFunction(String name)
	{
		ServiceFunction result = null;
		
		try
		{
			// An unknown name returns null rather than throwing.
			if(Functions.containsKey(name)) result = Functions.get(name);
		}
		catch(Exception ex)
		{
			Logger.LogException(ex);
		}
		
		return result;
	}
	
	/**
	 * Sent verbatim as the Cookie header, and only when non-empty.
	 */
	public String CookieValues = "";
	protected final String CallFunction(ServiceFunction function)
	{
		String responseText = "";
		String callUrl = "";

		try 
		{
			URL url = new URL(ServiceURL + function.GetFunctionCall());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			// Captured before connecting so that the failure log can name the URL.
			callUrl = conn.getURL().toString();
            
            conn.setRequestMethod(function.CallType.name());
            String type = "application/" + function.Returns.ReturnType.name().toLowerCase();
            // XML maps to application/xml, JSON to application/json and STRING to text/plain;
            // Returns must be set, or the call fails here and returns "".
            conn.addRequestProperty("Accept", (function.Returns.ReturnType == ServiceFunction.ReturnValue.ReturnValueType.STRING) ? "text/plain" : type);
            if(!CookieValues.isEmpty()) conn.addRequestProperty("Cookie", CookieValues);

			conn.connect();

			//Read our response body
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    for (String line; (line = br.readLine()) != null;)
		    {
		        // Every line, including the last, ends with a newline, whatever line terminators
		        // the server used.
		        sb.append(line + "\n");
		    }

			br.close();
		    
			responseText = sb.toString();
		    conn.disconnect();
		    function.Returns.Value = responseText;
		}
		catch (Exception ex) 
		{
			// On any failure the method returns "" and Returns.Value keeps its earlier content.
			Logger.LogMessage("CallFunction failed on URL " + callUrl);
			Logger.LogException(ex);
		}

		return responseText;
	}
}
