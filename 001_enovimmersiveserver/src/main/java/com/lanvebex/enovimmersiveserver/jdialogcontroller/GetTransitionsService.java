/*
 * Resolves UUIDs sent as a semicolon-separated request document into a "GetTransitions" client
 * command and returns its processed result with embedded labels localized. request sets the
 * servlet and command names and hands control to processRequest, and processInput and execute
 * share the parsed _uuid array and locale through fields. execute runs the command and then passes
 * its text through addExternVals2String, which repeatedly rewrites the first delimited section
 * until none is left.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

public class GetTransitionsService extends GenericBaseServlet
{
  /**
   * Control characters used as markers in the command result: DeviceControl3 brackets a section
   * and EndOfTransmissionBlock brackets the internal label inside it.
   */
  private static final char DeviceControl3 = '\023';
  private static final char EndOfTransmissionBlock = '\027';

  /**
   * Filled by processInput and read by execute and addExternVals2String, so processInput has to
   * run before them.
   */
  private String _uuid[];
  private Locale locale;
  private static final String SEC_DELIMITER = String.valueOf(DeviceControl3);

  private static final String BOOL_DELIMITER = String.valueOf(EndOfTransmissionBlock);

  public void request(String sInput, CATSession session, CATServletRequest request)
    throws IOException
  {
    ClassName = "GetTransitionsService";
    _command = "GetTransitions";
    processRequest(sInput, session, request);
  }

  void processInput()
  {
    WSTrace wstrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::processInput()");
    // Empty tokens are skipped, so "a;;b" gives two UUIDs and countTokens sizes the array exactly.
    StringTokenizer tokenizer = new StringTokenizer(_document, ";");
    _uuid = new String[tokenizer.countTokens()];
    for (int i = 0; tokenizer.hasMoreTokens(); i++)
    {
      _uuid[i] = tokenizer.nextToken();
      System.out.println("Trace:UUID is ->" + _uuid[i]);
    }

    locale = _token.getLocale();
    wstrace.endMethod();
  }

  public String execute()
  {
    WSTrace wstrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::execute()");
    ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command, _token);
    cmd.setUUIDParameter("object", _uuid);
    String sResult = processResults(cmd.execute(), cmd, _command);
    sResult = addExternVals2String(sResult);
    wstrace.endMethod();
    return sResult;
  }

  // Replaces each internal label, wrapped in BOOL_DELIMITER, with its NLS external value
  // in the section wrapped by SEC_DELIMITER, and strips the delimiters.
  public String addExternVals2String(String sResult)
  {
    WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::addExternVals2String()");
    StringBuffer sbuff = new StringBuffer(sResult);
    boolean found = false;
    String varName = "";
    String varStuff = "";
    int prevIndex = 0;
    // Each pass rewrites only the first remaining section, and the loop ends after a pass that
    // finds no section delimiter.
    while (sResult.indexOf(SEC_DELIMITER) != -1 || found != true)
    {
      if (sResult.indexOf(SEC_DELIMITER) != -1)
      {
        // prevIndex stays 0 and an end past the length is clamped, so this empties the buffer
        // before reloading the current string.
        sbuff.delete(prevIndex, sbuff.capacity());
        sbuff.append(sResult);
        int index1 = sResult.indexOf(BOOL_DELIMITER, prevIndex);
        int index2 = sResult.indexOf(BOOL_DELIMITER, index1 + 1);
        varName = sResult.substring(index1 + 1, index2);
        System.out.println("Trace: internal value is ->" + varName);
        varStuff = VPMNLSUtils.getExternalValue(varName, "ENOVLabelsCommon", locale);
        System.out.println("Trace: external value is ->" + varStuff);
        if (varStuff == null) {
          System.out.println("No external value found. Make sure internal var is defined in ENOVLabelsCommon_en.properties file");
          System.out.println("Using internal Value");
          varStuff = varName;
        }
        sbuff.deleteCharAt(index1);
        // Minus one because deleting the first marker shifted the second one left.
        sbuff.deleteCharAt(index2 - 1);
        sResult = sbuff.toString();
        int index5 = sResult.indexOf(SEC_DELIMITER, prevIndex);
        int index6 = sResult.indexOf(SEC_DELIMITER, index5 + 1);
        // Everything between the section markers is replaced, not only the label: "a", SEC, "x",
        // "LBL", "y", SEC, "b" becomes "a", SEC, "Label", SEC, "b" when "LBL" maps to "Label".
        sbuff.replace(index5 + 1, index6, varStuff);
        sResult = sbuff.toString();
        int index3 = sResult.indexOf(SEC_DELIMITER, prevIndex);
        int index4 = sResult.indexOf(SEC_DELIMITER, index3 + 1);
        sbuff.deleteCharAt(index3);
        sbuff.deleteCharAt(index4 - 1);
        sResult = sbuff.toString();
        // Clears the buffer so the next pass starts from the rewritten sResult.
        sbuff.delete(prevIndex, sbuff.capacity());
      }
      else
      {
        found = true;
      }
    }
    return sResult;
  }

}
