/*
 * Turns a request body of uuid;transitionName entries joined by & into two parallel arrays and
 * sends them in one client command, returning its "ApplyTransition" string. request sets the
 * command name and then calls processRequest. execute reads the arrays that processInput fills
 * from _document, so processInput must run before execute.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/*
* class  ApplyTransitionService
* applies a transition to an object.
*/
public class ApplyTransitionService extends GenericBaseServlet  {

    private String[] _uuid;
    private String[] _transName;
    public void request(String inputString, CATSession httpSession, CATServletRequest httpRequest) throws IOException
	{
	    // ClassName (static) and _command (this servlet's own) are fields of GenericBaseServlet that
	    // execute() reads, so both are set on every request before processRequest runs.
	    GenericBaseServlet.ClassName = "ApplyTransitionService";
	    _command = "ImmApplyTransitionCmd";
	    processRequest(inputString, httpSession, httpRequest);
	}
    void processInput()
    {
	WSTrace methodTrace = WSTraceMgr.startMethod("ImmersiveLCAServer", "ApplyTransitionService::processInput()");
	System.out.println("ApplyTransitionService::processInput()");
	/*input is a list of uuid;transitionName pairs separated by &*/
	StringTokenizer entries = new StringTokenizer(_document, "&");
	// The entry count sizes both arrays, which keeps i in range. For example, "a;b&c;d" gives a
	// count of 2, with _uuid {a,c} and _transName {b,d}.
	int count = entries.countTokens();
	_transName = new String[count];
	_uuid = new String[count];
	int i = 0;
	// The do-while calls nextToken before any check, so an empty _document, or one holding only &,
	// throws NoSuchElementException.
	do {
		String entry = entries.nextToken();
		StringTokenizer pair = new StringTokenizer(entry, ";");
		// Index i pairs each uuid with its transition. Tokens after a second ";" are dropped, and
		// an entry with no ";" throws at the next nextToken.
		_uuid[i] = pair.nextToken();
		System.out.println("_uuid[=" + i + "]= " + _uuid[i]);

		_transName[i] = pair.nextToken();
		System.out.println("_transName[=" + i + "]= " + _transName[i]);
		i++;
	}
	while (entries.hasMoreTokens());
	entries = null;
	methodTrace.endMethod();
    }

    public String execute() 
	{
	    WSTrace methodTrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::execute()");
	    ENOVIClientCommand clientCommand = ENOVCommandFactory.createClientCommand(_command, _token);
	    clientCommand.setUUIDParameter("object", _uuid);
	    System.out.println("The object UUID:" + Arrays.toString(_uuid));
	    clientCommand.setParameter("transitionName", _transName);
	    clientCommand.execute();
	    // The command's "ApplyTransition" string is returned unchanged as the servlet's result.
	    String result = clientCommand.getStringResult("ApplyTransition");
	    clientCommand = null;
	    methodTrace.endMethod();
	    return result;
	}
}
