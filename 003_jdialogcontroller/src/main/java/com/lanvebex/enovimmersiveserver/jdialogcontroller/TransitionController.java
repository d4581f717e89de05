/*
 * Lets a user apply a lifecycle transition to one object and then shows that object's ID card. The
 * dialog's document string is the object's UUID. On the first create notification, onCreate stores
 * the dialog, fetches the logon token, runs GetTransitions to fill the state combo, and resolves
 * the object into m_dataObj. onOK depends on that state: it sends PSApplyTransition with m_dataObj
 * and the combo selection, then replaces this dialog with the DynamicIDCard document for the same
 * UUID. When either command fails, its error text goes to the dialog as a
 * TransitionControllerError message.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.Vector;

public class TransitionController
{

        /**
         * Also serves as a guard: onCreate initialises only while this is null, so a repeated
         * create notification does not run the commands again.
         */
        private CATDialog m_dialog = null;
	private CATSession m_session = null;
	public CATTable m_table  = null;
        private ENOVIDataObject[] m_transitions = null;
        private ENOVILogonToken m_token = null;
        private String m_uuid = null;
        /**
         * This class never assigns it, so it must be set before onCreate, because
         * populateTransitionsDisplay calls setItems on it.
         */
        public CATComboBox _stateCombo = null;
        /**
         * Rebuilt by each getTransitions call; it holds the transition names in the order the
         * command returned them.
         */
        private Vector _transitions = null;
        public CATTextField _description = null;
        /**
         * Set as a side effect of getObjectTypeName; it becomes the "object" parameter of the
         * apply command.
         */
        private ENOVIDataObject m_dataObj = null;
	protected static final String APPLY_CMD = "PSApplyTransition";
	protected static final String EV5_LOGON_CMD = "EV5Logon";
	protected static final String EV5_TOKEN = "EV5.LogonToken";
	protected static final String ID_CMD = "DynamicIDCard";
	protected static final String TRANS_CMD = "GetTransitions";
	protected static final String TABLE_NAME = "Transitions";
        protected static final String THIS_CMD = "Transitions";

        protected static final String ID_PARAM_FORMAT = "{0};{1}";          

	public void onCancel(CATDialog d, CATNotification n, Object o) 
	{
		// Pops this dialog off the document stack without applying anything.
		CATDocumentManager.getDocumentManager(d).unstack();
	}

	public void onCreate(CATDialog d, CATNotification n, Object o) {

          WSTraceMgr.println("IN: TransitionController.onCreate(...)");
	
		if (m_dialog == null) {
			m_dialog = d;
			m_session = d.getSession();
                        // The document string is the object's UUID; it is used both to resolve the
                        // object and to reopen its ID card.
                        m_uuid = CATDocumentManager.getDocument(d);
			WSTraceMgr.println("UUID: "+m_uuid);
			// Runs before populateTransitionsDisplay because both commands and the data resolution
			// are built from m_token.
			authorize();
			populateTransitionsDisplay();
		}//if
	}//onCreate()


	public void onOK(CATDialog d, CATNotification n, Object o) 
	{

          WSTraceMgr.println("IN: TransitionController.onOK(...)");
          
          commitTransition();
          // The ID card is shown whether or not the transition succeeded; commitTransition has
          // already sent any failure text.
          displayIDCard();

	}//onOK()


        private void authorize() {

          WSTraceMgr.println("IN: TransitionController.authorize(...)");
          // A null token is only traced, and the later command and resolution calls are still made
          // with it.
          m_token = EV5Logon.getLogonToken(m_dialog);
	  if (m_token == null)
          {
            WSTraceMgr.println("ERROR: Token is null!");
          }//if
         
	}//authorize()

        private void commitTransition()
        {

          WSTraceMgr.println("IN: TransitionController.commitTransition(...)");
          ENOVICommand command;
          String errMsg;
          byte[] byteMsg;

	  command = ENOVCommandFactory.getCommandEngine(m_token);
	  command.setCommandName(APPLY_CMD);
          command.addParameter("object", m_dataObj);
          // The value passed is whatever the combo reports as selected, one of the names loaded by
          // getTransitions.
          command.addParameter("transition", _stateCombo.getSelection());
          
          // On success processResultsForError answers the result or " ", so only the error text of a
          // failed command goes to the dialog as a TransitionControllerError message.
          boolean ok = command.execute();
          errMsg=ImmersiveServices.processResultsForError(ok, command);
     	  if (!ok && !errMsg.equals(""))    
          {
              byteMsg=ImmersiveServices.getBytes(errMsg);
              CATXMLRenderer.sendMessage(m_dialog, "TransitionControllerError", byteMsg);
          }//if
 
        }//commitTransition()

        private void displayIDCard()
        {

          WSTraceMgr.println("IN: TransitionController.displayIDCard(...)");
          // Unstacking first removes the transition dialog, so stacking the ID card puts the card
          // in its place rather than on top of it.
          CATDocumentManager.getDocumentManager(m_dialog).unstack();
	  CATDocumentManager.getDocumentManager(m_dialog).stack(ID_CMD, m_uuid);

        }//displayIDCard()

        private void populateTransitionsDisplay()
        {
          WSTraceMgr.println("IN: TransitionController.populateTransitionsDisplay(...)"); 

          getTransitions();
          _stateCombo.setItems(_transitions.elements());
          // Called for its side effect of setting m_dataObj; the returned type name is discarded.
          getObjectTypeName();
          
        }//populateTransitionsDisplay()

       private String getObjectTypeName()
       {

          WSTraceMgr.println("IN: TransitionController.getObjectTypeName(...)");
          ENOVIDataResolutionObject resObj = ENOVDataResolutionFactory.getDataResolutionEngine(m_token);
          if (resObj == null)    
          {
             WSTraceMgr.println("ERROR: resObj is null, Failed to get Data Resolution Engine!");
          }//if
          WSTraceMgr.println("Creating ENOVIDataObject from UUID...");
          if(m_uuid == null)
          {
            WSTraceMgr.println("ERROR: UUID is null!");
          }//if
          if(m_token == null)
          {
            WSTraceMgr.println("ERROR: token is null!");
          }
          // The null checks above only write trace lines, and execution reaches this call either
          // way; READ_MASK requests the object for reading.
          m_dataObj = resObj.getObjectFromUUID(m_uuid, ENOVTypeMask.READ_MASK);
          return m_dataObj.getType().getName();

        }//getObjectTypeName()


        private void getTransitions()
        {
          String errMsg;
          byte[] byteMsg;

          WSTraceMgr.println("IN: TransitionController.getTransitions(...)");
          ENOVICommand command;
	  command = ENOVCommandFactory.getCommandEngine(m_token);
	  command.setCommandName(TRANS_CMD);
          // GetTransitions takes the object by UUID, unlike the apply command, which takes the
          // resolved data object.
          command.setObject(m_uuid);
          boolean ok = command.execute();
          errMsg=ImmersiveServices.processResultsForError(ok, command);
     	  if (!ok && !errMsg.equals(""))    
          {
              byteMsg=ImmersiveServices.getBytes(errMsg);
              CATXMLRenderer.sendMessage(m_dialog, "TransitionControllerError", byteMsg);
          }//if

	  // Read even after a failure; whatever value comes back decides the contents of the combo.
	  Object transitions = command.getResultValue("transitions");

          WSTraceMgr.println("transitions = "+ transitions);

          _transitions= new Vector();
          String[] transArray= new String[3];
          // Only a String[] result adds entries; null or any other value leaves the vector empty
          // and the combo with no items. For example, {"Released","Obsolete"} gives two items in
          // that order.
          if (transitions instanceof String[])
          {
            transArray=(String[])transitions;
            for (int ii=0; ii<transArray.length; ii++)
            {
              WSTraceMgr.println("transArray["+ii+"] = ["+transArray[ii] +"]");
              WSTraceMgr.println("Adding transition to Vector: "+ new String(transArray[ii]));
              _transitions.addElement(new String(transArray[ii]));
            }//for
          
          
          }//if

        }//getTransitions()

} //class
