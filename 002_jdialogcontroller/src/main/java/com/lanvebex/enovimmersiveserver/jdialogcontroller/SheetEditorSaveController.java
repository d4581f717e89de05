package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.base.util.VpmLanguage;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;
import com.lanvebex.xmlparser.xmlutils.XMLReader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet that applies sheet-editor edits sent as a SAVE XML document. Each request runs three
 * passes in order: resolve the objects and set their attribute values, validate part instances and
 * part versions, then run the update command. An error document is written only when a pass
 * reports failure.
 */
public class SheetEditorSaveController extends CATServlet
{
  private static final String TRACE_NAME = "ImmersiveLCAServer";
  private static final String BEGIN_ERROR_TAG     = "<ERROR>";
  private static final String END_ERROR_TAG       = "</ERROR>";
  private static final String BEGIN_MESSAGE_TAG   = "<MSG UUID=\"";
  private static final String BEGIN_MESSAGE_TAG2  = "\">";
  private static final String END_MESSAGE_TAG     = "</MSG>";

  private String _command      = null;
  private String _document     = null;

  private CATDialog         _dialog = null;
  private CATSession        _session = null;
  private ENOVILogonToken   _token = null;
  private ENOVIDataObject[] _dataObj = null;
  private CATMessageCatalog _msgCatalog = null;
  /**
   * Indexed like _dataObj and _errorMsgs, by position among the children of the SAVE element.
   */
  private boolean[]         _processOK = null;
  private Vector[]          _errorMsgs = null;
  /**
   * Gets one UUID per recorded message, not one per block, so it can hold several entries for the
   * same object.
   */
  private Vector            _errorObjs = null;
  /** The UUID that each child of the SAVE element names, indexed like _errorMsgs. */
  private String[]          _uuids = null;
  private boolean           _allOK = true;

  private Locale locale;

  @Override
  public synchronized void request(String strName, CATSession pSession, CATServletRequest pRequest) throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::onCreate()");

    // Without a logon token the request ends with 403 and no body is written.
    _token = (ENOVILogonToken) pSession.getProperty("EV5.LogonToken");
    _session  = pSession;
    _msgCatalog = _session.getMessageCatalog();

    _errorObjs = new Vector();

    Writer out = new OutputStreamWriter(pRequest.getOutput(),"UTF8");
    if (_token == null) {
      pRequest.sendError(403);
    }
    else {

      // Initialize the webtop command and the parameters
      init();
      
      // process input
      if (!processInput(pRequest)) {
        trace.println("Failure occurred during processinput()!");
        _allOK = false;
        processResults(pRequest , out);
      } else {
        // Runs only when all blocks were processed without error. The update pass runs only when
        // this validation pass also returns true.
        if (!execute1()) {
          trace.println("ERROR: Execute not OK! Building error messages");
          processResults(pRequest, out);
        }
        else {
          if (!execute()) {
            trace.println("ERROR: Execute not OK! Building error messages");
            processResults(pRequest, out);
          } 
        }
      }

      // The writer is flushed but not closed. When every pass succeeds, nothing is written at all;
      // a failure always writes an ERROR element.
      out.flush();
      out = null;
    }
    trace.endMethod();
  }

  /**
   * Initialize the webtop command and the parameters.
   */
  public void init()
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::init()");

    _command = "UpdateObjectCommand";
    _allOK = true;
    _errorMsgs = new Vector[0];

    trace.endMethod();
  }

  /**
   * Process the input to generate the array of ENOVIDataObject
   */
  public boolean processInput(CATServletRequest pRequest)
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::processInput()");

    // False for a failing block, an IOException, a missing resolution engine or a document that is
    // not a SAVE element; the error reply then follows (an ERROR element without messages when no
    // block recorded one).
    boolean retval = true;

    ENOVIDataResolutionObject dataResolutionObj = ENOVDataResolutionFactory.getDataResolutionEngine(_token);

    try
    {
      // <SAVE><MODIFIEDBLOCK UUID="uuid-of-object" ><ATTR NAME="Title" VALUE="xyz"/></MODIFIEDBLOCK></SAVE>
      if (dataResolutionObj != null)
      {
        // Read the input document built by the client-side.
        // ============================================
        XMLReader reader = new XMLReader();

        // Get the Document from xmlParser package
        Document xmlDOC = reader.parseDocument(pRequest.getInput());
        reader = null;
        // ============================================

        if (xmlDOC == null) {
          trace.println("ERROR: xmlDOC is null!");
          retval = false;
        }
        else if (xmlDOC.getFirstChild() == null) {
          trace.println("ERROR: test node is null!");
          retval = false;
        }
        else {
          NodeList paramList = xmlDOC.getChildNodes();
          if (paramList == null) {
            trace.println("ERROR: the list is null!");
            retval = false;
          }
          else {
            trace.println("num children=" + paramList.getLength());
            for (int i = 0; i < paramList.getLength(); i++) {
              Node p = paramList.item(i);
              trace.println("Node name= " + p.getNodeName());
            }
            Node parent = xmlDOC.getFirstChild();
            if (parent == null) {
              trace.println("ERROR: parent node is null!");
              retval = false;
            }
            else {

              trace.println("xmlDOC.toString()=" + xmlDOC.toString());

              if (!parent.getNodeName().equals("SAVE")) {
                trace.println("ERROR: malformed XML. SAVE element not found.");
                retval = false;
              }
              // The first child named "SAVE" has been found!
              else {
                NodeList nodeList = parent.getChildNodes();
                if (nodeList != null) {
                  trace.println("Number of blobs=" + (nodeList.getLength()));
                  // The XML document received from the client is a set of MODIFIEDBLOCKS.
                  // Each of these MODIFIEDBLOCKS is itself made of a set of cells which belong to the same row.  Each ATTR contains the
                  // cell value for a given attribute (column) so basically the structure of the XML document is as follow:
                  //
                  // <MODIFIEDBLOCK1>
                  //  <ATTR NAME="title" VALUE="bow"/>
                  //  <ATTR NAME="Object Type" VALUE="Part"/>
                  // </MODIFIEDBLOCK1>
                  // <MODIFIEDBLOCK2>
                  //  <ATTR NAME="title" VALUE="arrow"/>
                  //  <ATTR NAME="Object Type" VALUE="Part"/>
                  // </MODIFIEDBLOCK2>
                  // In this example above, if we look at these two blocks as rows in the cell array, this means that we have two distinct
                  // rows which belong to two distinct objects identified by MODIFIEDBLOCK1 and MODIFEDBLOCK2 and so on.  This is why
                  // we iterate through each block, find which object it is referring to (using its UUID) and
                  // set the attribute values on it one attribute at a time.

                  _dataObj    = new ENOVIDataObject[nodeList.getLength()];
                  // Sized from every child node of SAVE, including whitespace text nodes. Those
                  // are not elements and are skipped, leaving their slots empty.
                  _processOK  = new boolean[nodeList.getLength()];
                  _errorMsgs  = new Vector[nodeList.getLength()];
                  _uuids      = new String[nodeList.getLength()];

                  for (int i = 0; i < nodeList.getLength(); i++)
                  {
                    Node block = nodeList.item(i);

                    trace.println("The current blob node is #" + i);

                    if (block != null && block.getNodeType() == Node.ELEMENT_NODE)
                    {
                      // Get the UUID which is an attribute of a MODIFIEDBLOCK which is also an attribute of our current node.
                      String uuid = _uuids[i] = getValue("UUID", block);
                      trace.println("UUID found:" + uuid);

                      // Resolve the ENOVIDataObject for the given UUID.
                      ENOVIDataObject object = dataResolutionObj.getObjectFromUUID(uuid, ENOVTypeMask.EDIT_MASK);
                      _dataObj[i] = object;

                      // Created for every block element, so processResults finds a vector,
                      // possibly empty, at each processed index.
                      _errorMsgs[i] = new Vector();

                      if (object == null)
                      {
                        trace.println("ERROR: unable to get object from UUID");
                        if (_msgCatalog != null) {
                          String msg = _msgCatalog.get("SheetEditor", "UUIDErr");
                          _errorMsgs[i].addElement(msg);
                          _errorObjs.addElement(uuid);
                        }
                        _processOK[i] = false;
                        _allOK = false;
                        retval = false;
                      }
                      // We resolved the object successfully so now check if the object is locked.
                      else
                      {
                        boolean locked = ImmersiveServices.isLocked(_dataObj[i], _token);
                        ENOVWebType dataObjType = _dataObj[i].getWebType();

                        // Editing goes ahead only when ImmersiveServices.isLocked returns true for
                        // this token, the web type is an ActCommon or the type is Action_Design.
                        // Otherwise LockErr is recorded and no attribute is touched.
                        if (!locked && !dataObjType.isA("ActCommon") && !_dataObj[i].getObjectType().equals("Action_Design")) {
                          _processOK[i] = false;
                          String msg = _msgCatalog.get("SheetEditor", "LockErr");
                          _errorMsgs[i].addElement(msg);
                          _errorObjs.addElement(uuid);
                          _allOK = false;
                          retval = false;
                        }
                        else {
                          // A block with no ATTR children leaves _processOK[i] at its default
                          // false, so the later passes skip it.
                          NodeList attrNodes = block.getChildNodes();
                          trace.println("Number of Attr nodes=" + (attrNodes.getLength()));

                          for (int j = 0; j < attrNodes.getLength(); j++)
                          {
                            trace.println("Inspecting ATTR node #" + j);

                            Node attribute = attrNodes.item(j);
                            // Whitespace between the ATTR elements names no attribute.
                            if (attribute.getNodeType() != Node.ELEMENT_NODE) continue;
                            String attrName = getValue("NAME", attribute);
                            // Trimmed first, so a whitespace-only VALUE counts as empty for the
                            // required-attribute check.
                            String attrValue = getValue("VALUE", attribute).trim();

                            trace.println("###Updating " + attrName + "=" + attrValue);

                            boolean setok = false;

                            // Get the requested attribute from the per-process data object; null
                            // for a name the object lacks, whose value the object then refuses.
                            ENOVIAttribute enoviAttr = _dataObj[i].getAttribute(attrName);
                            // Leaves setok false, so the failure branch below also adds a
                            // SetAttrErr or SetDateAttrErr message. An empty required attribute
                            // therefore produces two messages.
                            if (enoviAttr != null && enoviAttr.isEditable() && enoviAttr.isRequired() && (attrValue == "" || attrValue.length() == 0)) {
                              // in this case, it is used mandatorily
                              trace.println("Cannot set a required attribute to null");
                              setok = false;

                              if (_msgCatalog != null) {
                                String msg = _msgCatalog.get("SheetEditor", "NullReqAttrErr") ;
                                _errorMsgs[i].addElement(msg);
                                _errorObjs.addElement(uuid);
                              }
                              _allOK = false;
                              retval = false;
                            }
                            else {
                              // Modify the attribute value on the per-process data object itself.
                              if (enoviAttr != null && enoviAttr.getType() == ENOVAttributeType.DATE_TYPE) {
                                // For the date value, the VALUE property of the attribute element should be set to
                                // the number of seconds after midnight, January 1, 1970. Any other
                                // text is set as it is.
                                try {
                                  long seconds = Long.parseLong(attrValue);

                                  // Date takes millseconds not seconds.
                                  Date date = new Date(seconds * 1000);
                                  trace.println("Saving Date Attribute Value: " + date);

                                  setok = _dataObj[i].setAttrValue(attrName, date);
                                } catch (NumberFormatException e) {
                                  setok = _dataObj[i].setAttrValue(attrName, attrValue);
                                }
                              }
                              else {
                                setok = _dataObj[i].setAttrValue(attrName, attrValue);
                              }
                            }

                            // _processOK[i] ends up holding the outcome of the last ATTR in the
                            // block. retval and _allOK stay false once any attribute fails.
                            if (setok == false) {
                              retval = false;
                              _allOK = false;
                              _processOK[i] = false;

                              //<ERROR>
                              //<MSG UUID="383547878746785W385456">uuid-not-resolvable.</MSG>
                              //<MSG UUID="1231231231231312312312">heta-not-resolved</MSG>
                              //</ERROR>
                              trace.println("ERROR: Failed to set new attribute value on ENOVIDataObject");
                              if (_msgCatalog != null) {
                                if (enoviAttr != null && enoviAttr.getType() == ENOVAttributeType.DATE_TYPE) {
                                  String msg = _msgCatalog.get("SheetEditor", "SetDateAttrErr");
                                  _errorMsgs[i].addElement(msg);
                                  _errorObjs.addElement(uuid);
                                }
                                else {
                                  String msg = _msgCatalog.get("SheetEditor", "SetAttrErr");
                                  _errorMsgs[i].addElement(msg);
                                  _errorObjs.addElement(uuid);
                                }
                              }
                            }
                            else {
                              _processOK[i] = true;
                              trace.println("Update object OK");
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      else {
        trace.println("ERROR: unable to resolve object from UUID.");
        retval = false;
      }
    }
    catch( IOException e ) {
      trace.println("ERROR: IOException while reading input stream!");
      retval = false;
    }
    finally {
      trace.endMethod();
    }
    return retval;
  }

  /**
   * Returns the XNode of either wrapper type, and null for any other data object.
   */
  public XNode getXNodeFromUUID(ENOVIDataObject o){
    XNode obj = null;
    if (o instanceof ENOVXNodeDataObject) {
      ENOVXNodeDataObject element = (ENOVXNodeDataObject)o;
      if (element != null)
        obj = element.getXNode();
    }
    else
      if (o instanceof ENOVQueryDataObject) {
        ENOVQueryDataObject element = (ENOVQueryDataObject)o;
        if (element != null)
          obj = element.getXNode();
      }
    return obj;
  }

  /*
   * Executes the update for every object that passed the input processing.
   * An ENOVIA_AFLAction object is updated through its own command;
   * other objects are first checked for updatability (except part instances and part versions).
   */
  public boolean execute()
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::execute()");

    long startTime = 0;
    long  endTime = 0;

    for (int i = 0; i < _dataObj.length; i++)
    {
      if (_processOK[i])
      {
        XNode xObject = getXNodeFromUUID (_dataObj[i]);

        // An ENOVIA_AFLAction object is updated through its own command; the loop goes on.
        if (xObject.Type.equals ("ENOVIA_AFLAction")) {

          ENOVIAppCommand command = ENOVAppCommandFactory.createCommand ("ECW_UpdateCWObjects", _token.getSessionToken());
          XNode[] xNodes = new XNode[1];
          xNodes[0] = xObject;
          command.setXNodeSeqParameter ("Param0", xNodes);
          command.execute();
          ENOVIMessage[] messages = command.getMessages();
          if (messages != null && messages.length > 0){
            // Only the first message is kept, and it replaces anything recorded for this index
            // earlier.
            String err = messages[0].getMessage();
            _errorMsgs[i] = new Vector();
            _errorMsgs[i].addElement(err);
            _errorObjs.addElement(_dataObj[i].getObjectUUID());
            trace.println("#####THIS ERROR MESSAGE IS:");
            trace.println("#####THE ENTIRE ERROR BUFFER IS:");
            trace.println(_errorMsgs.toString());
            _allOK = false;
          } // if messages != null

        } else {

          ENOVIClientCommand command = ENOVCommandFactory.createClientCommand("UpdateObjectCommand", _token);
          command.setParameter("object", _dataObj[i], false);

          if (trace.isEnabled())
            startTime = System.currentTimeMillis();

          boolean status = false;
          // Validation result of this object.
          boolean isExecuted = true;
          int errorCode = 0;
          String objectType = _dataObj[i].getObjectType();
          String errorMesg = null;


          // Part instances and part versions skip this check; they are validated in execute1
          // instead.
          if (!xObject.Type.equals("VPMBOPartInstance")&&(!xObject.Type.equals("ENOVIA_VPMPartVersion"))) {

            try {
              ENOVIAppCommand command1 = ENOVAppCommandFactory.createCommand("VDO_IsUpdatable", _token.getSessionToken());
              command1.setXNodeParameter("Param0", xObject);
              // status is still false at this point, so Param1 is always passed as false.
              command1.setParameter("Param1", status);
              isExecuted = command1.execute();
              errorCode = command1.getIntResult("Result0");
              // -1 means the object reached its final status and -2 means the security check
              // failed. Both block the update. 0 and 1 allow it. Any other code keeps the value
              // returned by execute().
              if(errorCode == -1 || errorCode == -2){
                isExecuted = false;
                _allOK = false;
                if(errorCode == -1){
                  errorMesg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + xObject.Name + " " + VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Reached_Final_Status");
                } else if(errorCode == -2){
                  errorMesg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + xObject.Name + " " + VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Security_Check_Failed");
                }
                _errorMsgs[i] = new Vector();
                _errorMsgs[i].addElement(errorMesg);
                _errorObjs.addElement(_dataObj[i].getObjectUUID());
                trace.println("#####THIS ERROR MESSAGE IS:");
                trace.println(errorMesg);
                trace.println("#####THE ENTIRE ERROR BUFFER IS:");
                trace.println(_errorMsgs.toString());
              }else if(errorCode == 1 || errorCode == 0){
                isExecuted = true;
              }
            } catch(Exception e){
              e.printStackTrace();
              isExecuted = false;
              _allOK = false;
              _errorMsgs[i] = new Vector();
              _errorMsgs[i].addElement(VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + xObject.Name + " " + VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Security_Check_Failed"));
            }

          }

          if(isExecuted){
            trace.println("Validation OK, preparing to execute the update");

            // Set the specified attributes on the per-process data object
            status = command.execute();

            if (trace.isEnabled()) {
              endTime = System.currentTimeMillis();
              trace.println("-------- Elapsed time for server cmd execution = " + (endTime - startTime) + " ms.");
            }

            if (!status)
            {
              _allOK = false;

              ENOVIServerMessage[] errMsgs = command.getMessages();
              String[] msg = new String[0];

              if(errMsgs != null){
                msg = new String[errMsgs.length];
                for(int j = 0; j < msg.length; j++){
                  msg[j] = errMsgs[j].getMessage();
                }
              }

              // Replaces any messages recorded for this object during input processing. Each
              // server message adds its own UUID entry to _errorObjs.
              _errorMsgs[i] = new Vector();
              for (int j = 0 ; j < msg.length; j++) {
                _errorMsgs[i].addElement(msg[j]);
                _errorObjs.addElement(_dataObj[i].getObjectUUID());
              }
              if (trace.isEnabled()) {
                trace.println("#####THIS ERROR MESSAGE IS:");
                trace.println(msg.toString());
                trace.println("#####THE ENTIRE ERROR BUFFER IS:");
                trace.println(_errorMsgs.toString());
              }
            }
          } else {
            trace.println("Validation KO, skipping the update");
          }
        }
      }
      else
        trace.println("This object is not OK, skipping the execute. i=" + i);
    }
    trace.endMethod();

    return _allOK;
  }

  /**
   * Validation pass for part instances and part versions only, run before any update. A failing
   * validation that returns no messages leaves _allOK unchanged. _processOK is never modified
   * here.
   */
  public boolean execute1()
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::execute()");
    long startTime = 0;
    long  endTime = 0;

    for (int i = 0; i < _dataObj.length; i++)
    {
      if (_processOK[i])
      {
        if (trace.isEnabled())
          startTime = System.currentTimeMillis();
        System.out.println ("STB SheetEditorSave");
        boolean status = false;
        String objectType = _dataObj[i].getObjectType();
        XNode xObject = getXNodeFromUUID (_dataObj[i]);

        // Every other type passes through untouched; its check is VDO_IsUpdatable in execute().
        if (xObject.Type.equals("VPMBOPartInstance")||
            (xObject.Type.equals("ENOVIA_VPMPartVersion"))){
          ENOVIAppCommand command1 = ENOVAppCommandFactory.createCommand("VDPInstanceValidateAttributeChange", _token.getSessionToken());
          command1.setXNodeParameter("Param0",xObject);
          status = command1.execute();
          if (!status)
          { 
            trace.println ("This object failed the attribute validation!");

            ENOVIMessage[] messages = command1.getMessages();
            if (messages != null && messages.length > 0)
            {
              String err = messages[0].getMessage();
              _errorMsgs[i] = new Vector();
              _errorMsgs[i].addElement(err);
              _errorObjs.addElement(_dataObj[i].getObjectUUID());
              trace.println("#####THIS ERROR MESSAGE IS:");
              trace.println(err);
              trace.println("#####THE ENTIRE ERROR BUFFER IS:");
              trace.println(_errorMsgs.toString());
              _allOK = false;
            }
          } // status  
        } // If XNode  
      }  // If processOk
      else
        trace.println("This object is not OK, skipping the execute. i=" + i);
    }

    trace.endMethod();
    return _allOK;
  }


  public void processResults(CATServletRequest pRequest, Writer pWriter) throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::processResults()");
    StringBuffer message = new StringBuffer();

    if (!_allOK)
    {
      // _errorMsgs holds no slot when the body was not a SAVE document (init allocates it empty).
      if (_errorMsgs != null) {
        System.out.println ("STB processResults");
        message.append(BEGIN_ERROR_TAG);

        for (int i = 0; i < _errorMsgs.length; i++) {
          if (_errorMsgs[i] != null) {
            // Pairs block index i with the UUID that block names.
            message.append(buildMessageElement(_errorMsgs[i], _uuids[i]));
          }
        }
        message.append(END_ERROR_TAG);

        trace.println("FINAL ERROR MESSAGE TO RETURN");
        System.out.println ("STB Final Error Str = " + message.toString());
        if (trace.isEnabled())
          trace.println(message.toString());
      }
    }

    // Process the response
    // ===========================================
    String tmpStr = message.toString();

    // When _allOK is true the body is empty and the length is 0. The length is in bytes, as written.
    pRequest.setContentLength(tmpStr.getBytes("UTF8").length);  // Used by servlet to set the mime header
    if (tmpStr != null && tmpStr.length() > 0)
      pWriter.write(tmpStr);
    tmpStr = null;
    message = null;
    trace.endMethod();
  }

  /**
   * Get the messages for one UUID and store them all within one buffer to return.
   */
  public String buildMessageElement(Vector pErrVector, String pObjectUUID)
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::buildMessageElement()");

    StringBuffer errBuffer = new StringBuffer();

    // One MSG element per message, each repeating the UUID. Example: messages "a" and "b" for UUID
    // U give <MSG UUID="U">a</MSG><MSG UUID="U">b</MSG>. An empty vector gives an empty string.
    for (int i = 0; i < pErrVector.size(); i++)
    {
      errBuffer.append(BEGIN_MESSAGE_TAG);
      errBuffer.append(escapeXml(pObjectUUID));
      errBuffer.append(BEGIN_MESSAGE_TAG2);
      // A null message comes back null from escapeXml, and StringBuffer.append then writes the
      // text "null".
      errBuffer.append(escapeXml((String)pErrVector.elementAt(i)));
      errBuffer.append(END_MESSAGE_TAG);
    }

    trace.println("###################");
    trace.println(errBuffer.toString());
    trace.println("###################");
    trace.endMethod();

    String errStr = errBuffer.toString();
    errBuffer = null ;
    return errStr;
  }

  /*
   * Escapes XML special characters so that UUIDs and message texts cannot break the response markup.
   */
  private static String escapeXml(String pText)
  {
    if (pText == null)
      return null;
    StringBuffer escaped = new StringBuffer();
    // Works one character at a time, so an existing entity is escaped again. Example: a<b & "c"
    // becomes a&lt;b &amp; &quot;c&quot;, and &lt; becomes &amp;lt;.
    for (int i = 0; i < pText.length(); i++) {
      char c = pText.charAt(i);
      switch (c) {
        case '<':  escaped.append("&lt;");   break;
        case '>':  escaped.append("&gt;");   break;
        case '&':  escaped.append("&amp;");  break;
        case '"':  escaped.append("&quot;"); break;
        case '\'': escaped.append("&apos;"); break;
        default:   escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /*
   * Allow to get the attribute value : xmlDOC, xmlNode -> Value
   */
  public String getValue(String pAttrName, Node pXmlNode)
  {
    WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::getValue()");

    NamedNodeMap xNames = null;
    // Returns "" when the node has no attribute map, as with text nodes, or lacks the named
    // attribute.
    String value  = "" ;

    xNames = pXmlNode.getAttributes();
    if (xNames != null)
    {
      Node tmpNode = xNames.getNamedItem(pAttrName);
      if (tmpNode != null) {
        value = tmpNode.getNodeValue();
      }
    }
    trace.println("###" + pAttrName + "=" + value);
    trace.endMethod();
    return value;
  }
}
