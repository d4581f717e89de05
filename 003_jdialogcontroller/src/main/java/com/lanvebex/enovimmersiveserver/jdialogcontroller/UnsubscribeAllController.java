/*
 * Servlet that removes the logged-on user's subscriptions for the event and object-id pairs named
 * in the first line of the request body. request checks for a logon token, then processInput
 * stores that line in _document. parseInput must follow it, because it splits _document into the
 * parallel arrays _event and _ooid. Each pair is matched against all the user's subscriptions, and
 * the matches go to a single unsubscribe call. The per-request data lives in instance fields.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovia.pubsub.catlet.model.VPMPubSubModel;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.util.AppliOctetSeq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Servlet that removes the logged-on user's subscriptions for a list of event/object pairs. It
 * answers with the character 0x11 followed by OK or FAILED.
 */
public class UnsubscribeAllController extends CATServlet
{
    protected static final String ClassName ="UnsubscribeAll";
    protected static final String TRACE_NAME = "ImmersiveLCAServer";
    protected ENOVILogonToken _token;
    private CATMessageCatalog _msgCatalog;
    private Locale locale;
    private String who = "";
    private String typ = "";
    private String evt = "";
    private String _document;

    protected String _inputParam = null;
    protected String[] _event = null;
    protected String[] _ooid = null;
    protected String[] _inputParams = null;
    private CATSession _session = null;

    public void request(String command, CATSession session, CATServletRequest request) 
                                                    throws IOException 
    {
        WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::request()");
	// Without a logon token in the session, the request is answered with status 403 and the body
	// is never read.
	_token = (ENOVILogonToken)session.getProperty("EV5.LogonToken");
        _session = session;

        if(_token == null) 
        {
            request.sendError(403);
            return;
	}//if

        Writer writer = new OutputStreamWriter(request.getOutput(), "UTF8");

        _document=processInput(request);
        parseInput();
        int nb_of_event = _event.length;

        String userId = _token.getUserId();
        // The unsubscribe call names only this one user, so only that user's subscriptions are
        // removed.
        String[] who = {userId};
        SubscriptionDetails[] details, sublst;
        sublst = VPMPubSubModel.getAllSubscriptions(userId, _token.getSessionToken());
        // Slot j answers input pair j; a pair with no matching subscription leaves its slot null
        // in the array passed to unsubscribe.
        details = new SubscriptionDetails[nb_of_event];
        int sub_size = sublst.length;
        for(int i=0; i<sub_size; i++) 
        {

            for (int j=0; j<nb_of_event; j++) 
            {
                  String evt0 = sublst[i].eventName;
                  // The publisher id is turned into hex text before comparing, so an input object
                  // id matches only when it is written in that same form; compareTo makes the
                  // match exact and case-sensitive.
                  String obj=AppliOctetSeq.toHexString(sublst[i].publisherID);
                if((_event[j].compareTo(evt0)==0) && (_ooid[j].compareTo(obj)==0)) 
                {
                 // When several subscriptions match one pair, the one found last in sublst is
                 // kept.
                 details[j] = sublst[i];
                }//if

             }//for

	}//for
        boolean isdeleted = VPMPubSubModel.unsubscribe(who, details);
        // The reply starts with the same U+0011 character that separates pairs in the input. For
        // example, success gives U+0011 followed by "OK", which is three characters and three
        // UTF-8 bytes.
        String answer = String.valueOf((char) 0x11);
        if(isdeleted) 
        {
          answer = answer+"OK";
        }//if
        else
        {
         answer = answer+"FAILED";
        }//else
        writer = new OutputStreamWriter(request.getOutput(), "UTF8");
        // The length is counted in UTF-8 bytes, the encoding the writer uses, and is set before
        // anything is written.
        request.setContentLength(answer.getBytes("UTF8").length);
        StreamResult(answer, writer); 

        // OutputStreamWriter buffers its output, so nothing reaches the response until this flush.
        writer.flush(); 

        _trace.endMethod();
}



    /**
     * Reads the first line of the request body.
     * @param request the servlet request to read from
     */
    private String processInput(CATServletRequest request) 
    {
	  WSTrace _trace = WSTraceMgr.startMethod("UnsubscribeAll", ClassName+"::processInput()");
          String line = null;
	  try
	  {
	    //read the input stream
	    InputStreamReader reader_i = new InputStreamReader(request.getInput(),"UTF8");
	    BufferedReader cin = new BufferedReader(reader_i);
            // Only the first line is used and the rest of the body is ignored; after an
            // IOException, or when the body is empty, null is returned.
            line = cin.readLine();


	    _trace.println("Here is the input string read from the servlet request:"+line); 

	  }//try   
	  catch (java.io.IOException e)
	  {
	    _trace.println("ERROR: IOException while reading input stream!");
	  }//catch     
	  finally
	  {
	    _trace.endMethod();
	  }//finally

          return line;
    }//processInput()

    protected void parseInput()
     {
	WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, "TransferService::processInput()");
        _inputParam = _document;
	//setup the tokenizer
        StringTokenizer vals = new StringTokenizer(_document, String.valueOf('\u0011'));
       	//get token count
        int count = vals.countTokens();	
	// Both indexes move together, so _event[k] and _ooid[k] always come from the same pair.
	int eventIdx = 0;
	int ooidIdx = 0;

        //create new String arrays to hold the events and object ids
	_event = new String[count];
        // StringTokenizer skips empty tokens, so repeated separators add no slots and count
        // matches the number of pairs read.
        _ooid = new String[count];
        // parse event/object id pairs
	while (vals.hasMoreTokens())
	{
		String input = vals.nextToken();
               	StringTokenizer vals1 = new StringTokenizer(input, String.valueOf('\u0012'));
                String type = vals1.nextToken();
		// A pair with no U+0012 part makes this nextToken throw NoSuchElementException.
		String value = vals1.nextToken();
		_event[eventIdx] = type;
		_ooid[ooidIdx] = value;
               	eventIdx++;
		ooidIdx++;
	}//while
	_trace.endMethod();
     }//parseInput()




    /**
     * Stream resulting value(s) back to caller.
     * @param resultIVD the result string to be streamed
     * @param writer the Writer associated with the response stream.
     */
    protected void StreamResult(String resultIVD, Writer writer) throws IOException
    {
	WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::StreamResult()");
        // A null or empty result writes nothing, but the answer built in request always has at
        // least its leading character.
        if(resultIVD != null && resultIVD.length() > 0) 
        {
            writer.write(resultIVD);
        }//if

        _trace.endMethod();
    }//StreamResult()




}//class UnsubscribeAllController
