/*
 * Wraps a remote service as typed Java calls covering call control, visit history, facilities,
 * inmates, visitors, recorders, packages and downloads. The constructor registers one
 * ServiceFunction descriptor per remote operation, each with its ordered parameter list. Each
 * public method fetches its descriptor with GetFunction by the same lower-case name, writes
 * argument strings into Parameters by position, sends it with CallFunction, and turns the text
 * reply into a DataTable, boolean or int. Descriptors live on the instance and are filled in place
 * before each call, so two threads using one instance at once can overwrite each other's
 * arguments.
 */
package com.velmetia.connexus.services;

import com.velmetia.data.DataColumn;
import com.velmetia.data.DataTable;
import com.velmetia.data.Data_Types;
import com.velmetia.logging.diag.DiagLogger;
import com.velmetia.services.Service;
import com.velmetia.services.ServiceFunction;
import com.velmetia.services.ServiceFunction.FunctionCallType;
import com.velmetia.services.ServiceFunction.FunctionType;
import com.velmetia.services.ServiceFunction.Parameter;
import com.velmetia.services.ServiceFunction.ReturnValue;
import com.velmetia.services.ServiceFunction.ReturnValue.ReturnValueType;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Every wrapper follows the same pattern: a failed lookup, a null reply or any thrown exception
 * produces the method's default result (null, false or -2) rather than an exception for the
 * caller.
 */
public class CXService extends Service
{
	/**
	 * Shared by every instance, so all wrappers write their caught exceptions to one diagnostic
	 * logger; the visitor-lookup, package and log methods never use it.
	 */
	public static final DiagLogger Logger=new DiagLogger("com.velmetia.connexus.services");
	
	/**
	 * The order of each Parameter array is a contract with the matching wrapper method below,
	 * which fills values by index: reordering, inserting or removing an entry here shifts every
	 * later get(i) in that method onto the wrong name. Every function is registered as a GET with
	 * name/value REST parameters and an empty default value, and the ReturnValueType marks whether
	 * the reply is handled as a string or as XML.
	 */
	public CXService(String ID)
	{
		super(ID, new ServiceFunction[] {
		
		//CheckCallForHost
		new ServiceFunction("checkcallforhost",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),new Parameter[] {new Parameter("host","", false,FunctionType.RESTNameValue)}),
		
		//GetCall
		new ServiceFunction("getcall",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),new Parameter[] {new Parameter("callid","", false,FunctionType.RESTNameValue)}),
		
		//CheckCallStatus
		new ServiceFunction("checkcallstatus",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),new Parameter[] {new Parameter("callid","", false,FunctionType.RESTNameValue)}),
		
		//CheckCallForClient
		new ServiceFunction("checkcallforclient",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("clientid","", false,FunctionType.RESTNameValue),
								 new Parameter("ts","", false,FunctionType.RESTNameValue)}),
		
		//GetInmateHistory
		new ServiceFunction("getinmatehistory",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.XML),
				new Parameter[] {new Parameter("inmateid","", false,FunctionType.RESTNameValue),
								 new Parameter("includeactive","", false,FunctionType.RESTNameValue)}),
		
		//GetVisitorHistory
		new ServiceFunction("getvisitorhistory",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.XML),
				new Parameter[] {new Parameter("clientid","", false,FunctionType.RESTNameValue),
								 new Parameter("includeactive","", false,FunctionType.RESTNameValue)}),
		
		//MakeCall
		new ServiceFunction("makecall",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("clientid","", false,FunctionType.RESTNameValue),
								 new Parameter("userid","", false,FunctionType.RESTNameValue),
								 new Parameter("hostid","", false,FunctionType.RESTNameValue),
								new Parameter("hostname","", false,FunctionType.RESTNameValue),
								new Parameter("vport","", false,FunctionType.RESTNameValue),
								new Parameter("aport","", false,FunctionType.RESTNameValue),
								new Parameter("limit","", false,FunctionType.RESTNameValue),
								new Parameter("faccode","", false,FunctionType.RESTNameValue)}),
		
		//AnswerCall
		new ServiceFunction("answercall",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("callid","", false,FunctionType.RESTNameValue),
								 new Parameter("visitorname","", false,FunctionType.RESTNameValue)}),
		
		//TerminateCall
		new ServiceFunction("terminatecall",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("callid","", false,FunctionType.RESTNameValue)}),
		
		//GetFacilityForVisitor
		new ServiceFunction("getfacilityforvisitor",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("clientid","", false,FunctionType.RESTNameValue)}),
		
		//getconfig
		new ServiceFunction("getconfig",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {}),
		
		//GetSchedule
		new ServiceFunction("getschedule",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.XML),
				new Parameter[] {new Parameter("start","", false,FunctionType.RESTNameValue),
								 new Parameter("end","", false,FunctionType.RESTNameValue),
								 new Parameter("activeonly","", false,FunctionType.RESTNameValue)}),
		
		//GetFacilities
		new ServiceFunction("getfacilities",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.XML),
				new Parameter[] {}),
		
		//GetInmates
		new ServiceFunction("getinmates",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.XML),
				new Parameter[] {}),
		
		//GetVisitorByPhone
		new ServiceFunction("getvisitorbyphone",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("phone","", false,FunctionType.RESTNameValue)}),
		
		//GetVisitorByName
		new ServiceFunction("getvisitorbyname",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("last","", false,FunctionType.RESTNameValue),
								 new Parameter("first","", false,FunctionType.RESTNameValue),
								 new Parameter("dob","", false,FunctionType.RESTNameValue)}),
		
		//GetPackage
		new ServiceFunction("getpackage",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("packagename","", false,FunctionType.RESTNameValue)}),
		
		//Log
		new ServiceFunction("log",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("userinfo","", false,FunctionType.RESTNameValue),
								 new Parameter("loginfo","", false,FunctionType.RESTNameValue),
								 new Parameter("errorcode","", false,FunctionType.RESTNameValue)}),
		
		//AddVisitor
		new ServiceFunction("addvisitor",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("clientid","", false,FunctionType.RESTNameValue),
								 new Parameter("lastname","", false,FunctionType.RESTNameValue),
								 new Parameter("firstname","", false,FunctionType.RESTNameValue),
								 new Parameter("dob","", false,FunctionType.RESTNameValue),
								 new Parameter("email","", false,FunctionType.RESTNameValue),
								 new Parameter("address","", false,FunctionType.RESTNameValue),
								 new Parameter("city","", false,FunctionType.RESTNameValue),
								 new Parameter("state","", false,FunctionType.RESTNameValue),
								 new Parameter("zip","", false,FunctionType.RESTNameValue),
								 new Parameter("country","", false,FunctionType.RESTNameValue)}),
		
		//GetActiveCalls
		new ServiceFunction("getactivecalls",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {}),
		
		//GetAllRecorders
		new ServiceFunction("getallrecorders",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {}),
		
		//GetRecorder
		new ServiceFunction("getrecorder",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {new Parameter("ip","", false,FunctionType.RESTNameValue)}),
		
		//GetWaitingDownloads
		new ServiceFunction("getwaitingdownloads",FunctionType.RESTNameValue,FunctionCallType.GET,
				new ReturnValue(ReturnValueType.STRING),
				new Parameter[] {})
		});
	}
	
	/**
	 * Asks whether a call exists for the given host and returns the matching call_log rows, or
	 * null when the reply is empty, carries a null return, or an exception occurs.
	 */
	public DataTable CheckCallForHost(String host)
	{
		DataTable rv=null;
		
		try
		{
			// A null descriptor skips the call entirely and the method returns null without
			// logging anything.
			ServiceFunction func=GetFunction("checkcallforhost");
			if (func!=null)
			{
				func.Parameters.get(0).Value=host;
				// If CallFunction yields null, the isEmpty/contains checks below throw a
				// NullPointerException, which the catch logs, and null is returned.
				String value=CallFunction(func);
				
				// Only the literal text "<return>null" counts as the empty marker; a reply such as
				// "<return> null" would pass and be handed to the XML parser.
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// This fifteen-column call_log layout is repeated verbatim in GetCall,
					// CheckCallForClient, MakeCall and GetActiveCalls; a column change on the
					// remote side has to be made in all five copies.
					rv=new DataTable("call_log",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"call_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"host_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"host_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"start_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"end_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"facility_code",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"time_limit",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"video_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"audio_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"visitor_name",50,false,0,0,false,0,0)
							});
					// The table is already assigned to rv before parsing, so if fromXML throws,
					// the catch logs it and the caller still receives this table instead of null,
					// with whatever rows were read before the failure.
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Fetches one call by numeric id, sending the id as its decimal string, e.g. 42 becomes "42".
	 */
	public DataTable GetCall(long id)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getcall");
			if (func!=null)
			{
				func.Parameters.get(0).Value=""+id;
				String value=CallFunction(func);
				
				// Same empty-reply test as the other call_log wrappers; an unknown id is expected
				// to come back as "<return>null" and yields null.
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					rv=new DataTable("call_log",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"call_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"host_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"host_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"start_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"end_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"facility_code",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"time_limit",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"video_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"audio_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"visitor_name",50,false,0,0,false,0,0)
							});
					// A parse failure leaves rv non-null, so callers cannot tell a malformed reply
					// from a call with no rows by checking for null alone.
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns the numeric status of a call, or -2 when the descriptor is missing, the reply is
	 * empty or mentions "null", the reply is not a number, or anything throws.
	 */
	public int CheckCallStatus(long id)
	{
		// -2 is the sentinel for "no status obtained"; callers compare against it, so a real
		// status of -2 from the server would be indistinguishable.
		int rv=-2;
		
		try
		{
			ServiceFunction func=GetFunction("checkcallstatus");
			if (func!=null)
			{
				func.Parameters.get(0).Value=""+id;
				String value=CallFunction(func);
				
				// Unlike the table wrappers, this rejects any reply containing "null" anywhere,
				// not only after "<return>". Stripping the tags and trimming turns "<return> 3
				// </return>" into "3", giving 3; a reply like "<return>abc</return>" makes
				// parseInt throw, the catch logs it and -2 is returned.
				if (!value.isEmpty() && !value.contains("null"))
					rv=Integer.parseInt(value.replace("<return>", "").replace("</return>","").trim());
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		return(rv);
	}
	
	/**
	 * Looks up the current call for a visitor identified by clientId and returns it in the
	 * call_log layout, or null.
	 */
	public DataTable CheckCallForClient(String clientId)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("checkcallforclient");
			if (func!=null)
			{
				func.Parameters.get(0).Value=clientId;
				// The ts parameter is the local clock in milliseconds, not divided by 1000 as the
				// start, end and dob values are in GetSchedule and AddVisitor, so the two units
				// must not be mixed when the server side is changed.
				func.Parameters.get(1).Value=""+System.currentTimeMillis();
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					rv=new DataTable("call_log",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"call_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"host_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"host_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"start_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"end_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"facility_code",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"time_limit",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"video_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"audio_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"visitor_name",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}

	/**
	 * Returns visit_queue rows for one inmate; includeActive is sent as a plain decimal string
	 * such as "0" or "1", with no check on its value.
	 */
	public DataTable GetInmateHistory(String inmateId, int includeActive)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getinmatehistory");
			if (func!=null)
			{
				func.Parameters.get(0).Value=inmateId;
				func.Parameters.get(1).Value=""+includeActive;
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// This eleven-column visit_queue layout is shared with GetVisitorHistory and
					// GetSchedule; keep all three in step.
					rv=new DataTable("visit_queue",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"visit_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"event_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"kiosk_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"notes",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr_ip",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_length",50,false,0,0,false,0,0),						
							new DataColumn(Data_Types.INTEGER,"area_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_type",50,false,0,0,false,0,0)
							});
					// As in the other wrappers, a throw here is logged but the partly filled table
					// is still returned.
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Mirror of GetInmateHistory keyed by the visitor's clientId instead of an inmate id; argument
	 * order is clientId then includeActive, matching the registered parameters.
	 */
	public DataTable GetVisitorHistory(String clientId, int includeActive)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getvisitorhistory");
			if (func!=null)
			{
				func.Parameters.get(0).Value=clientId;
				func.Parameters.get(1).Value=""+includeActive;

				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Same visit_queue layout as GetInmateHistory and GetSchedule.
					rv=new DataTable("visit_queue",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"visit_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"event_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"kiosk_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"notes",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr_ip",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_length",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"area_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_type",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Requests a new call and returns the created call_log row, or null when the server replies
	 * with a rejection, an empty string, or an exception occurs.
	 */
	public DataTable MakeCall(String clientId, String userId, String hostId,String hostName, int videoPort,int audioPort, int limit, String facCode)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("makecall");
			if (func!=null)
			{
				// The eight assignments follow the registration order clientid, userid, hostid,
				// hostname, vport, aport, limit, faccode; the int ports and limit are sent as
				// decimal strings, e.g. videoPort 5000 becomes "5000".
				func.Parameters.get(0).Value=clientId;
				func.Parameters.get(1).Value=userId;
				func.Parameters.get(2).Value=hostId;
				func.Parameters.get(3).Value=hostName;
				func.Parameters.get(4).Value=""+videoPort;
				func.Parameters.get(5).Value=""+audioPort;
				func.Parameters.get(6).Value=""+limit;
				func.Parameters.get(7).Value=facCode;
				
				String value=CallFunction(func);
				
				// This wrapper checks for "<return>rejected" instead of "<return>null"; a reply of
				// "<return>null" would therefore reach fromXML and could return an empty or
				// partial table rather than null.
				if (!value.contains("<return>rejected") && !value.isEmpty())
				{
					rv=new DataTable("call_log",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"call_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"host_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"host_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"start_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"end_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"facility_code",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"time_limit",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"video_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"audio_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"visitor_name",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Ends a call by id and reports success only when the reply mentions "true" and nowhere
	 * mentions "false".
	 */
	public boolean TerminateCall(long id)
	{
		boolean rv=false;
		
		try
		{
			ServiceFunction func=GetFunction("terminatecall");
			if (func!=null)
			{
				func.Parameters.get(0).Value=""+id;
				String response=CallFunction(func);
				// "false" anywhere in the reply wins over "true", so a reply containing both
				// yields false; an empty reply, a missing descriptor or an exception also yields
				// false, and a reply with neither word stays false.
				if (!response.isEmpty() && !response.contains("false"))
				{
					if (response.contains("true"))
						rv=true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		return(rv);
	}
	
	/**
	 * Marks a call as answered, passing the id as a decimal string and the visitor name unchanged;
	 * success follows the same true/false text test as TerminateCall.
	 */
	public boolean AnswerCall(long id, String visitorName)
	{
		boolean rv=false;
		
		try
		{
			ServiceFunction func=GetFunction("answercall");
			if (func!=null)
			{
				func.Parameters.get(0).Value=""+id;
				func.Parameters.get(1).Value=visitorName;
				
				String response=CallFunction(func);
				// For example "<return>true</return>" gives true, "<return>false</return>" gives
				// false, and any text without either word also gives false.
				if (!response.isEmpty() && !response.contains("false"))
				{
					if (response.contains("true"))
						rv=true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		return(rv);
	}
	
	/**
	 * Returns the facility rows associated with one visitor in the facilities layout also used by
	 * GetFacilities, or null.
	 */
	public DataTable GetFacilityForVisitor(String clientId)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getfacilityforvisitor");
			if (func!=null)
			{
				func.Parameters.get(0).Value=clientId;
			
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Unlike the call and visit tables, the key column here is the facility_code
					// string rather than a generated number.
					rv=new DataTable("facilities",null,new DataColumn[] {
							new DataColumn(Data_Types.STRING,"facility_code",10,true,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"serverurl",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"phone_number",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"city",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"state",10,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"zip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"country",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Fetches the server's configuration as a single-table reply whose table name is "return", so
	 * fromXML is given the reply wrapper itself as the table name.
	 */
	public DataTable GetConfig()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getconfig");
			if (func!=null)
			{
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// The five columns mix string flags with a timestamp and an integer; a type
					// mismatch in the reply surfaces as an exception that is logged, with the
					// table still returned.
					rv=new DataTable("return",null,new DataColumn[] {
							new DataColumn(Data_Types.STRING,"automatedapproval",0,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"recordprivileged",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"monitorprivileged",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"currenttime",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"scheduletype",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns scheduled visits between start and end, both converted from milliseconds to whole
	 * seconds before sending.
	 */
	public DataTable GetSchedule(Timestamp start, Timestamp end, int activeOnly)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getschedule");
			if (func!=null)
			{
				// Integer division truncates: a Timestamp of 12345678 ms is sent as "12345". A
				// null start or end throws a NullPointerException here, which is logged, and null
				// is returned because rv is not yet assigned.
				func.Parameters.get(0).Value=""+start.getTime()/1000;
				func.Parameters.get(1).Value=""+end.getTime()/1000;
				func.Parameters.get(2).Value=""+activeOnly;
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Same visit_queue layout as the inmate and visitor history methods.
					rv=new DataTable("visit_queue",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"visit_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"event_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"kiosk_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"notes",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr_ip",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_length",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"area_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"visit_type",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns all facilities; it takes no parameters, so nothing is written into the descriptor
	 * before the call.
	 */
	public DataTable GetFacilities()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getfacilities");
			if (func!=null)
			{
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Identical column list to GetFacilityForVisitor.
					rv=new DataTable("facilities",null,new DataColumn[] {
							new DataColumn(Data_Types.STRING,"facility_code",10,true,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"serverurl",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"phone_number",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"city",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"state",10,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"zip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"country",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns the inmate list in an eight-column layout keyed by the inmate_id string.
	 */
	public DataTable GetInmates()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getinmates");
			if (func!=null)
			{
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// dob is declared as DATE and restrict_until as TIMESTAMP, so the reply's
					// values for those fields must be in forms fromXML accepts for those types.
					rv=new DataTable("inmates",null,new DataColumn[] {
							new DataColumn(Data_Types.STRING,"inmate_id",20,true,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"first_name",150,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"middle_name",150,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"last_name",150,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"permission_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.DATE,"dob",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"cell_id",10,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"restrict_until",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Registers a visitor and returns true only when the reply contains the exact text
	 * "<return>true"; any other reply, a missing descriptor or an exception gives false.
	 */
	public boolean AddVisitor(String clientId,String  lastName,String firstName,Date dob,String email,
			  String address,String city,String state,String zip,String country)
	{
		boolean rv=false;
		try
		{
			ServiceFunction func=GetFunction("addvisitor");
			if (func!=null)
			{
				func.Parameters.get(0).Value=clientId;
				func.Parameters.get(1).Value=lastName;
				func.Parameters.get(2).Value=firstName;
				// dob is sent as whole seconds, e.g. a Date of 86400000 ms becomes "86400"; a null
				// dob throws here, which is logged, and false is returned before anything is sent.
				func.Parameters.get(3).Value=""+dob.getTime()/1000;
				
				// Remaining fields are sent as given, in the registered order email, address,
				// city, state, zip, country; null strings are passed through to the descriptor
				// unchanged.
				func.Parameters.get(4).Value=email;
				func.Parameters.get(5).Value=address;
				func.Parameters.get(6).Value=city;
				func.Parameters.get(7).Value=state;
				func.Parameters.get(8).Value=zip;
				func.Parameters.get(9).Value=country;
				
				String value=CallFunction(func);
				if (value.contains("<return>true"))
					rv=true;
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		return(rv);
	}
	
	/**
	 * Looks up a visitor by phone number and returns the visitors table, or null; no failure in
	 * this method is logged.
	 */
	public DataTable GetVisitorByPhone(String phone)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getvisitorbyphone");
			if (func!=null)
			{
				func.Parameters.get(0).Value=phone;
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// This twelve-column visitors layout is repeated in GetVisitorByName and must
					// be changed in both.
					rv=new DataTable("visitors",null,new DataColumn[] {
							new DataColumn(Data_Types.INTEGER,"visitor_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"first_name",100,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"last_name",100,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"phone_number",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"email",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"city",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"state",10,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"zip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"country",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.DATE,"dob",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.SHORT,"privileged",50,false,0,0,false,0,0)
							});
					// Parse errors are caught locally, so a malformed reply yields the table as
					// built (possibly empty) rather than null, and nothing reaches the logger.
					try
					{
						rv.fromXML(value);
					}
					catch (Exception e)
					{
						//Something went wrong but not critical;
					}
				}
			}
		}
		catch (Exception e)
		{
			//Something went wrong but not critical;
		}
		
		return(rv);
	}
	
	/**
	 * Looks up a visitor by last name, first name and date of birth; parameters are sent in the
	 * order last, first, dob.
	 */
	public DataTable GetVisitorByName(String last, String first, long dob)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getvisitorbyname");
			if (func!=null)
			{
				func.Parameters.get(0).Value=last;
				func.Parameters.get(1).Value=first;
				// dob is sent exactly as the caller's long, with no division, unlike AddVisitor
				// which converts a Date to seconds; the caller must supply the unit the server
				// expects.
				func.Parameters.get(2).Value=""+dob;
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					rv=new DataTable("visitors",null,new DataColumn[] {
							new DataColumn(Data_Types.INTEGER,"visitor_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"first_name",100,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"last_name",100,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"phone_number",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"email",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"city",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"state",10,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"zip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"country",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.DATE,"dob",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.SHORT,"privileged",50,false,0,0,false,0,0)
							});
					// Same local swallowing as GetVisitorByPhone: a parse failure returns the
					// table as built and nothing is logged.
					try
					{
						rv.fromXML(value);
					}
					catch (Exception e)
					{
						//Something went wrong but not critical;
					}
				}
			}
		}
		catch (Exception e)
		{
			//Something went wrong but not critical;
		}
		
		return(rv);
	}
	
	/**
	 * Sends a log entry to the server; the reply is discarded and every failure, including a
	 * missing descriptor, is silently ignored, so callers get no signal of whether the entry
	 * arrived.
	 */
	public void Log(String userInfo,String logInfo, int errorCode)
	{
		try
		{
			ServiceFunction func=GetFunction("log");
			if (func!=null)
			{
				func.Parameters.get(0).Value=userInfo;
				func.Parameters.get(1).Value=logInfo;
				// The error code is sent as a decimal string, e.g. -1 becomes "-1".
				func.Parameters.get(2).Value=""+errorCode;
				
				CallFunction(func);
			}
		}
		catch (Exception e)
		{
			//Failures are ignored
		}
	}
	
	/**
	 * Fetches the record for one named package with its version and download URL, or null; errors
	 * are swallowed without logging, like the visitor lookups.
	 */
	public DataTable GetPackage(String packageName)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getpackage");
			if (func!=null)
			{
				func.Parameters.get(0).Value=packageName;
				
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Keyed by package_name; version is a SHORT, so a reply value outside the
					// short range would fail in fromXML and be swallowed below.
					rv=new DataTable("cxpackages",null,new DataColumn[] {
							new DataColumn(Data_Types.STRING,"package_name",50,true,0,0,false,0,0),
							new DataColumn(Data_Types.SHORT,"version",0,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"download_url",150,false,0,0,false,0,0)
							});
					// A parse failure here returns the table as constructed instead of null.
					try
					{
						rv.fromXML(value);
					}
					catch (Exception e)
					{
						//Something went wrong but not critical;
					}
				}
			}
		}
		catch (Exception e)
		{
			//Something went wrong but not critical;
		}
		
		return(rv);
	}
	
	/**
	 * Returns all active calls in the call_log layout, or null when the reply is empty or carries
	 * a null return.
	 */
	public DataTable GetActiveCalls()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getactivecalls");
			if (func!=null)
			{
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// The trailing comma after the last column is legal in a Java array
					// initializer and adds no column; the layout matches the other four call_log
					// copies.
					rv=new DataTable("call_log",null,new DataColumn[] {
							new DataColumn(Data_Types.LONG,"call_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"host_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"host_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"client_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"start_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.TIMESTAMP,"end_time",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"facility_code",20,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"status",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"time_limit",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"video_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"audio_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"inmate_name",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"visitor_name",50,false,0,0,false,0,0),
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);		
	}
	
	/**
	 * Looks up one recorder by IP address string and returns the recorders table, or null.
	 */
	public DataTable GetRecorder(String ip)
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getrecorder");
			if (func!=null)
			{
				func.Parameters.get(0).Value=ip;
				String value=CallFunction(func);
				
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// Six-column recorders layout shared with GetAllRecorders; keep both copies
					// identical.
					rv=new DataTable("recorders",null,new DataColumn[] {
							new DataColumn(Data_Types.INTEGER,"recorder_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"ip_address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"viewing_url",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"external_ip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"external_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"total_storage",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns every recorder in the same layout as GetRecorder, with no parameters sent.
	 */
	public DataTable GetAllRecorders()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getallrecorders");
			if (func!=null)
			{
				String value=CallFunction(func);
				// Same empty and null-return test as the other table wrappers; an exception during
				// parsing still leaves the table in rv.
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					rv=new DataTable("recorders",null,new DataColumn[] {
							new DataColumn(Data_Types.INTEGER,"recorder_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.STRING,"ip_address",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"viewing_url",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"external_ip",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"external_port",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"total_storage",50,false,0,0,false,0,0)
							});
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
	
	/**
	 * Returns pending downloads in a seven-column downloads layout, or null when none are reported
	 * or an error is logged.
	 */
	public DataTable GetWaitingDownloads()
	{
		DataTable rv=null;
		
		try
		{
			ServiceFunction func=GetFunction("getwaitingdownloads");
			if (func!=null)
			{
				String value=CallFunction(func);
				if (!value.contains("<return>null") && !value.isEmpty())
				{
					// call_id is typed INTEGER here, while the call_log tables declare call_id as
					// LONG; ids beyond the int range would not fit this column.
					rv=new DataTable("downloads",null,new DataColumn[] {
							new DataColumn(Data_Types.INTEGER,"download_id",0,true,0,0,false,1,1),
							new DataColumn(Data_Types.TIMESTAMP,"start_date",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"file_name",200,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"stage",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"user_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.INTEGER,"call_id",50,false,0,0,false,0,0),
							new DataColumn(Data_Types.STRING,"nvr",50,false,0,0,false,0,0)
							});
					// As elsewhere, a parse failure is logged and the constructed table is still
					// returned.
					rv.fromXML(value);
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogException(e);
		}
		
		return(rv);
	}
}
