/*
 * Reads one named result from a command as text: a byte array is decoded as UTF-8, any other
 * non-null value goes through toString, and a missing value or a failed decode gives null.
 */
package com.lanvebex.enovimmersiveserver.jdialogutil;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;

/************************************************************************/
/*  CommandServices
/************************************************************************/

public class CommandServices
{
  public static String getStringResultValue	(ENOVICommand 			cmd, 
								             						 String 					vName)
  {
  	Object 	ret 	  = cmd.getResultValue(vName);

    String 	resultValue = null;
    if (ret instanceof byte[])
    {
      try
      {
        resultValue = new String((byte[])ret,"UTF8");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ret!=null)
      resultValue = ret.toString();

    return resultValue;
  }
  
}
