package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.enovimmersiveserver.jdialogutil.CommandServices;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.StringTokenizer;

/* ****************************************************************************
 * Controller that runs the CATDocExpand server command for the document
 * passed in ("uuid;type;level") and sends the XML result to the dialog.
 * ***************************************************************************/

public class DocExpand extends ControllerBase 
{
   /**
    * Passing "-1" as the level asks for all levels. It is used when the document gives no third
    * token.
    */
   private static final String ALL_LEVELS = "-1";
   private static final String TYPE = "VPMTpDependence";

   private ENOVILogonToken _token;
   private CATDialog _dialog;
   private String command;

   /***************************************************************************
    * Process onCreate.
    * Without a logon token the EV5Logon document is activated; otherwise
    * the command is executed and the dialog is torn down.
    * <p>
    * Document parameters ("uuid;type;level"):
    * param                default
    * ----                 -------
    * Type                 VPMTpDependence
    * Level                -1
    *
    * @param       primary         the receiving dialog agent
    * @param       notification    the creation notification
    * @param       data            user data
    **************************************************************************/
   @Override
   public void onCreate(CATDialog primary, CATNotification notification, Object data)
   {
      WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::onCreate()");

      _dialog = primary;
      // With no token, the dialog is not unstacked or destroyed; the EV5Logon document is
      // activated on top of it instead.
      _token = EV5Logon.getLogonToken(primary);
      
      if (_token == null)
      {
         trace.println("No logon token - returning no data.");
         CATDocumentManager.getDocumentManager(primary).activate("EV5Logon", "");
      }
      else
      {
         // init() must run before execute(), because it sets the command name that execute()
         // passes to the engine.
         init();
         execute();

         /***********************************************************************
          * Done - tear down controller.
          **********************************************************************/

         CATDocumentManager.getDocumentManager(primary).unstack();
         // Destruction is requested only after the document has been unstacked, and only on the
         // token path.
         primary.requestDestruction();
      }

      trace.endMethod();
   }


   /*
     * Set the server command name.
     */
   public void init()
   {
      WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::init()");
      command = "CATDocExpand";
      trace.endMethod();
   }


   /***********************************************************************
    * Shared methods
    **********************************************************************/

   /**
    * Execute command with the required parameters.
    */
   public void execute()
   {
      
      WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::execute()");

      boolean commandRC;
      ENOVICommand enovCommand = ENOVCommandFactory.getCommandEngine(_token);

      enovCommand.setCommandName(command);
      // This sets the command name again, from the same field, and adds the parameters. If the
      // document holds no uuid, no parameters are added, and the command still executes below.
      setCommandParams(enovCommand);

      /************************************************************************
       * Execute the command, timing it when tracing is enabled.
       ***********************************************************************/

      long execStart = 0;
      if (trace.isEnabled()) {
         execStart = System.currentTimeMillis();
      }

      commandRC = enovCommand.execute();

      if (trace.isEnabled())
      {
         long  stopTime = System.currentTimeMillis();
         long elapsedTime = stopTime - execStart;
         trace.println("-------- Elapsed time for server cmd execution = " + elapsedTime + " ms.");
         // The start time is reset here, so the next timing covers only processResults(), not the
         // server call as well.
         execStart = System.currentTimeMillis();
      }

      /***********************************************************************
       * Error checking and transform results
       **********************************************************************/

      processResults(commandRC, enovCommand);

      if (trace.isEnabled())
      {
         long  stopTime = System.currentTimeMillis();
         long elapsedTime = stopTime - execStart;
         trace.println("-------- Elapsed time for processing results = " + elapsedTime + " ms.");
      }

      trace.endMethod();
   }

   /**
    * Set Command-specific parameters.
    *
    * @param       enovCommand     instance to which parameters are put.
    */
   public void setCommandParams(ENOVICommand enovCommand)
   {

      WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::setCommandParams()");
      /**
       * The dialog document holds "uuid;type;level"; type and level are optional.
       */
      String _document = CATDocumentManager.getDocument(_dialog);
      // The document must not be null, since the tokenizer reads its length on construction. Empty
      // fields are skipped, so "abc;;2" gives uuid "abc", type "2" and the default level.
      StringTokenizer tokens = new StringTokenizer(_document, ";");

      // assign defaults unless we got something else.
      String _type = TYPE;
      String _level = ALL_LEVELS;
      String _uuidToProcess = "";


      // An empty document, or one made only of ';', yields no tokens. Any tokens after the third
      // are ignored.
      if (tokens.hasMoreTokens())
      {
         _uuidToProcess = tokens.nextToken();
         if (tokens.hasMoreTokens())
         {
            _type = tokens.nextToken();
         }
         if (tokens.hasMoreTokens())
         {
            _level = tokens.nextToken();
         }

         
         trace.println("Invoking < " + command + " > with following parameters : ");
         trace.println(" Uuid < " + _uuidToProcess + " > ");
         trace.println(" Type < " +  _type + ">");
         trace.println(" Level           <" + _level + ">");

         /**********************************************************************
          * Add command params to invoke
          **********************************************************************/

         enovCommand.setCommandName(command);
         enovCommand.addParameter("Uuid", _uuidToProcess);
         enovCommand.addParameter("Level", _level);
         enovCommand.addParameter("Type", _type);
         trace.endMethod();
         
         return;
      }

      trace.println("UUID is empty.  A UUID is required for this opertation ");
      trace.printError(" UUID i s empty.A UUID is required for this opertation ");
      trace.endMethod();
      return;
   }

   /**
    * Process command outcome.
    * @param  isSuccess result of call.
    * @param  enovCommand the instance passed in. [pre-condition, it must have been execute()ed]   
    */
   public void processResults(boolean isSuccess, ENOVICommand enovCommand)
   {

      WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::processResults() ");
      String resultInXML = "";

      trace.println("Command returned " + isSuccess);
      if (!isSuccess) {
         // On failure, the error XML from ImmersiveServices is sent to the dialog in place of the
         // expand result.
         resultInXML = ImmersiveServices.processResultsForError(isSuccess, enovCommand);
      }
      else
      {
         resultInXML = bldStringFromResult(enovCommand);
      }


      /***********************************************************************
       * Show the result for debug purposes only
       **********************************************************************/
      if (trace.isEnabled())
      {

         try {
            // The size shown is in UTF-8 bytes, which can exceed the character count. A failure
            // here is printed and does not stop the result being sent.
            trace.println("#### Expand Results[" + resultInXML.getBytes("UTF8").length + "] { # # # # # ");
         }
         catch (Exception e) {
            e.printStackTrace();
         }

         trace.println(resultInXML);
         trace.println("#### Expand Results }#####");
      }


      /***********************************************************************
       * Send the XML string to the consumer
       **********************************************************************/

      byte[] msgBuffer = ImmersiveServices.getBytes(resultInXML);
      // The result is sent under ClassName whether the command succeeded or not.
      CATXMLRenderer.sendMessage(_dialog, ClassName, msgBuffer);

      trace.endMethod();
    
   }

   String bldStringFromResult( ENOVICommand cmd )
   {
      WSTrace trc = WSTraceMgr.startMethod( ClassName,
                                    ClassName + "::bldStringFromResult()"
                                  );

      // "ArraySize" must hold a decimal integer, or parseInt throws. The chunks are keyed "1" to
      // "ArraySize" and joined in that order; with 3, the keys "1", "2" and "3" are read, and with
      // 0 the result is an empty string.
      int iMax = Integer.parseInt( (String)cmd.getResultValue( "ArraySize" ) );
      int iLoop;
      StringBuffer aResult = new StringBuffer();
      for ( iLoop=1; iLoop<=iMax; iLoop++ )
      {
         aResult.append(
                    CommandServices.getStringResultValue( cmd,
                                                          String.valueOf( iLoop )
                                                        )
                   );
      }
      
      trc.endMethod();
      
      return aResult.toString();
   }

}
