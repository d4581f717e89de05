/*
 * Runs the "ParentBranch" command for one document and returns its text result, reached either as
 * a servlet request or as a dialog created by the document manager. Both entry points first fill
 * the shared fields _token, _session and _document, and then call execute, which reads all three.
 * execute builds a command from the logon token, takes its parameters from PSExpandService for the
 * document, runs it, and turns the outcome into a string through processResults. The servlet path
 * streams that string as UTF-8, while the dialog path sends it as a message and then unstacks and
 * destroys the dialog.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

// Servlet: ParentBranchService ---
//
public class ParentBranchService extends CATServlet {

  protected Hashtable             _parameters;
  protected CATDialog             _dialog;
  private ENOVILogonToken         _token;
  private String                  _document;
  /**
   * Session used by execute to look up command parameters; each entry point sets it before execute
   * runs.
   */
  private CATSession _session = null;

  protected static final String ClassName = "ParentBranchService";
  /**
   * Command name given to the command engine and used as the message name when the result is sent
   * to the dialog.
   */
  protected static final String _command = "ParentBranch";
  // --------------------------------------------------------------------
  // Request handling
  // --------------------------------------------------------------------

  public void request(
      String               pathInfo,
      CATSession           session,
      CATServletRequest    request
  ) throws IOException {

    WSTrace trace = WSTraceMgr.startMethod (ClassName,
                                            ClassName+"::onCreate()");

    // Logon Token
    _token = (ENOVILogonToken)session.getProperty("EV5.LogonToken");
    _session = session;

    // Check for errors ---
    if (_token == null) {
      // Without a logon token in the session property "EV5.LogonToken" the request gets status 403
      // and no body, and execute is never reached.
      request.sendError(403);
      return;
    }

    // The writer encodes in UTF-8, the same encoding used to compute the content length below, so
    // the declared length matches the bytes written.
    Writer w = new OutputStreamWriter(request.getOutput(), "UTF8");
    // Document name without the leading character
    _document = pathInfo.substring(1);

    // execute depends on _token, _session and _document, so all three must be set above before
    // this call.
    String szReturn = execute();

    // The length counts UTF-8 bytes, not characters: a result of "aé" is 2 characters but 3 bytes,
    // so 3 is sent.
    request.setContentLength(szReturn.getBytes("UTF8").length);
    StreamResult(szReturn, w);
    // OutputStreamWriter buffers its output, so without this flush the written text might not
    // reach the response.
    w.flush();

    trace.endMethod();
  }

  // --------------------------------------------------------------------
  // Command Handlers
  // --------------------------------------------------------------------

  public void onCreate(
     CATDialog                   dialog,
     CATNotification             notification,
     Object                      data
  ) {
    WSTrace trace = WSTraceMgr.startMethod (ClassName,
                                            ClassName+"::onCreate()");

    // On the dialog path the token comes from the dialog through EV5Logon rather than from the
    // session property that request reads.
    _token  = EV5Logon.getLogonToken (dialog);
    _dialog = dialog;
    _session = _dialog.getSession();
    // Check for errors ---
    //
    if (_token == null) {
      // With no token the command is not run, and the logon document is activated in its place.
      trace.println ("No logon token - returning no data.");
      // Send the user to the logon page as there is no token
      CATDocumentManager.getDocumentManager (dialog).activate ("EV5Logon", "");

    } else {
      // The document name comes from the document manager, whereas request derives it from the
      // path.
      _document = CATDocumentManager.getDocument (dialog);

      // Execute and return ParentBranch results ---
      //
      CATXMLRenderer.sendMessage (dialog, _command, ImmersiveServices.getBytes(execute()));

      // Remove ourselves off the DocumentManager's stack. However the
      // DocumentManager will not actually destroy us.
      //
      CATDocumentManager.getDocumentManager (dialog).unstack ();

      // Explicitly destroy the dialog ---
      //
      dialog.requestDestruction ();
    }

    trace.endMethod();
  }

  /**
   * Handles closing by taking this dialog off the document manager's stack, without running the
   * command.
   */
  public void onClose(
    CATDialog                  dialog,
    CATNotification            notification,
    Object                     data
  ) {
    WSTrace trace = WSTraceMgr.startMethod (ClassName,
                                            ClassName+"::onClose()");

    // Remove ourselves off the DocumentManager's stack. However the
    // DocumentManager will not actually destroy us.
    //
    CATDocumentManager.getDocumentManager (dialog).unstack ();

    trace.endMethod();
  }

  // --------------------------------------------------------------------
  // Main Execute Command
  // --------------------------------------------------------------------

  public String execute ()
  {
    WSTrace trace = WSTraceMgr.startMethod (ClassName,
                                            ClassName+"::execute()");

    // Create
    ENOVICommand cmd = ENOVCommandFactory.getCommandEngine (_token);
    cmd.setCommandName (_command);

    // Parameters are derived from the document name, session and token that the entry point
    // stored.
    Hashtable parameters = PSExpandService.getCommandParams (_document,_session, _token);

    // Validate parameters
    //
    if (!checkCommandParams (parameters, _token)) {
      trace.println("Incorrect parameters supplied.");
      // Because checkCommandParams accepts every parameter set, this branch is not taken with the
      // shown code.
      return null;
    }

    // Set ---
    //
    PSExpandService.setCommandParams (parameters, cmd);

    // Execute
    //
    String szReturn = processResults (cmd.execute (), cmd);
    trace.endMethod();
    return (szReturn);
  }

  // --------------------------------------------------------------------
  // Utilities
  // --------------------------------------------------------------------

  public boolean checkCommandParams (
      Hashtable                     params,
      ENOVILogonToken               token)
  {
    // Accepts any parameters: neither params nor token is inspected, so the result is always true.
    WSTrace trace = WSTraceMgr.startMethod (ClassName, ClassName+"::setCommandParams()");
    boolean bReturn = true;

    trace.endMethod();
    return (bReturn);
  }

  public String processResults(boolean bOK, ENOVICommand cmd)
  {
    WSTrace trace = WSTraceMgr.startMethod (ClassName, ClassName+"::processResults()");

    String szReturn = "";
    trace.println("Command returned " + bOK);
    if (!bOK) {
    	// On failure the returned text comes from ImmersiveServices, built from the failed
    	// command.
    	szReturn = ImmersiveServices.processResultsForError(bOK, cmd);
    } else {
    	// On success, the value of the first result is returned, so at least one result is expected.
    	szReturn = (String) cmd.getResultValue(cmd.getResultNames()[0]);
    }

    // The result and its UTF-8 byte size are written to the trace only when tracing is enabled.
    if (trace.isEnabled())
    {
      try
      {
        trace.println ("#### " + _command + " Results [" + szReturn.getBytes("UTF8").length + "] {#####");
      }
      catch( Exception e )
      {
        // An encoding failure while measuring the size is printed, and the result text is still
        // traced below.
        e.printStackTrace ();
      }
      trace.println (szReturn);
      trace.println ("#### " + _command + " Results }#####");
    }

    trace.endMethod();

    return (szReturn);
  }

  /**
   * Writes the result only when it is non-null and non-empty; otherwise nothing is written, so a
   * null result leaves an empty body.
   */
  void StreamResult (String szOut, Writer w) throws IOException {

    WSTrace trace = WSTraceMgr.startMethod (ClassName,
                                            ClassName+"::StreamResult()");

    if (szOut != null && szOut.length () > 0) {
      w.write (szOut);
    }

    trace.endMethod();
  }

}
