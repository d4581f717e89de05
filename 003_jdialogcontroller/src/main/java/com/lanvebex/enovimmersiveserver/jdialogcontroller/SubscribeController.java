package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjsystem.CATISessionListener;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovia.pubsub.catlet.model.VPMPubSubModel;
import com.lanvebex.enovia.pubsub.catlet.object.EventFilter;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovimmersiveserver.model.GenericTableModel;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;
import com.lanvebex.vpm.base.util.VpmUtilities;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Drives the subscribe dialog for one or more objects. It reads "key=value;..." parameters, builds
 * the event table and the attribute table from the first object, and on save turns the edited rows
 * into subscribe and unsubscribe calls for every object.
 */
public class SubscribeController implements CATISessionListener
{
	public CATDialogBox _box;
	public CATTable _list;
	protected CATDialog _dialog;
	protected ENOVILogonToken _token;
	protected CATSession _session;
	protected Hashtable _parameters;
	protected SubscribeJDModel _model;
	private String _uuid;
	private String _objName;
	private String[][] _subscriptions;
	private String[] _aliases;
	private Hashtable _indexLookup;
	private Vector _objects;
	private String[] _AllowedEvents;

	private CATMessageCatalog _msgCatalog;
	private Locale locale;

	public static final String CATIA_NOTIFICATION_TYPE = "notifyCATIA";
	private static final String TraceName = "PubSub";
	private String[] selectedRows; // Keys of the rows to be selected in the attribute table, initially
	private Vector vAttrRM = new Vector();
	public CATTable _AttributeList;
	private ENOVIDataObject dataObjRM;

	// onCreate
	public void onCreate(CATDialog dialog, CATNotification notification, Object data)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::onCreate()");

		_dialog = dialog;

		// Pickup the logon token and session objects
		_token  = EV5Logon.getLogonToken(_dialog);
		_session = _dialog.getSession();

		// Load message catalog
		locale = Locale.getDefault();
		_msgCatalog = new CATMessageCatalog( _session.getEnv(), locale.getLanguage() );

		// The token check comes after the catalog is loaded because the error box below needs
		// catalog strings.
		if(_token == null)
		{
			// If token is null, print an error message and unstack the dialog.
			tracePubSub.println("ERROR: Token is null!");

			// The dialog is unstacked and destroyed before the message box is shown, and the
			// session is then invalidated. Nothing after this return runs without a token.
			CATDocumentManager.getDocumentManager(dialog).unstack();      // Unstack the dialog
			dialog.requestDestruction();

			String strTitle, strError;

			strTitle = _msgCatalog.get("Subscribe", "Error.Title");
			strError = _msgCatalog.get("Subscribe", "Message.NoSession");
			CATDocumentManager.getDocumentManager(_dialog).MessageBox(strTitle,
					strError,
					2);

			_session.invalidate();

			return;
		}

		setCommandParams();

		// _model and the event table are set only when at least one event survives filtering.
		// Otherwise _model stays null.
		if(GetAllRaisableEvents() == true)
		{
			_model = new SubscribeJDModel(_subscriptions, _aliases);

			_list.setKeyModel(_model);
		}

		ENOVIDataResolutionObject engine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);

		//***************************************Extraction for Right Pane "Attributes"*****************************************************//
		dataObjRM = engine.getObjectFromUUID((String) _objects.firstElement(), ENOVTypeMask.READ_MASK);
		// dataObjRM and vAttrRM must be filled before isThisObjectSubscribed runs, because that
		// method reads both of them.
		Enumeration EnumRMAttr = dataObjRM.getAttributes();

		Vector vOrVRMAttAlias = new Vector();
		int countRMAtt = 0;

		/**
		 * Collecting all the attributes of the first object and the aliases of the visible ones
		 */
		while (EnumRMAttr.hasMoreElements() == true)
		{
			vAttrRM.addElement((ENOVIAttribute)EnumRMAttr.nextElement());


			if ((((ENOVIAttribute)vAttrRM.elementAt(countRMAtt)).isVisible()) == true)
			{
				vOrVRMAttAlias.addElement(((ENOVIAttribute)vAttrRM.elementAt(countRMAtt)).getAlias());
			}

			// countRMAtt equals vAttrRM.size() here, so elementAt(countRMAtt) is the attribute
			// just added.
			countRMAtt = countRMAtt + 1;
		}

		//For EzQueries
		ENOVIDataObject	dataObjEzQuery	= engine.getObjectFromUUID((String) _objects.firstElement(), ENOVTypeMask.EZQUERY_MASK);
		Enumeration EnumEzQueryAttr = dataObjEzQuery.getAttributes();

		Vector vAttrEzQuery = new Vector();

		while (EnumEzQueryAttr.hasMoreElements() == true)
		{
			{
				vAttrEzQuery.addElement((ENOVIAttribute)EnumEzQueryAttr.nextElement());
			}
		}

		//Checking whether it is subscribed
		if ( isThisObjectSubscribed() == false )
		{
			// When the object is not subscribed, the default selection is every visible attribute
			// whose alias also appears, ignoring case, among the EZQUERY attributes. The array is
			// sized by the EZQUERY count, so slots past the last match stay null.
			selectedRows = new String[vAttrEzQuery.size()];

			int i=0;

			for(int j=0; j < vOrVRMAttAlias.size(); j++)
			{

				for(int k=0; k < vAttrEzQuery.size(); k++)
				{
					if ( (((ENOVIAttribute)vAttrEzQuery.elementAt(k)).getAlias()).equalsIgnoreCase((String)vOrVRMAttAlias.elementAt(j)) == true)
					{
						// Row keys are indexes into vOrVRMAttAlias, the same keys
						// GenericTableModel gets below. For example, matching the third visible
						// alias gives key "2".
						selectedRows[i] = Integer.toString(j);
						i++;
					}
				}
			}
		}


		String[] attrName = new String[1];

		attrName[0] = "Attributes";

		String[][] attrValue = new String[vOrVRMAttAlias.size()][1];

		for(int i=0;i<vOrVRMAttAlias.size();i++)
		{
			attrValue[i][0] = ""+vOrVRMAttAlias.elementAt(i);
		}

		_AttributeList.setKeyModel(new GenericTableModel(attrValue,attrName));
		_AttributeList.setSelectionMode(1);
		_AttributeList.setMultipleSelection(true);
		// selectedRows is kept as the baseline that onSave compares against to detect attribute
		// changes.
		_AttributeList.setSelectedKeys(selectedRows);


		//***************************************************************************************************************************//

		WSTraceMgr.endMethod("PubSub::onCreate()");
	}

	/**
	 * Parses the dialog document as "key=value" pairs separated by ';', for example
	 * "UUID=a,b;ODT=x". Each pair needs a non-empty value after '=', or nextToken throws. A later
	 * duplicate key replaces the earlier one.
	 */
	public void setCommandParams() // Set the Command Parameter(Ex: ODT and UUID)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::setCommandParams()");
		// set the command parameters
		String paramsStr = CATDocumentManager.getDocument(_dialog);

		// Get the parameters from the document passed
		StringTokenizer st = new StringTokenizer(paramsStr, ";");
		_parameters = new Hashtable();
		tracePubSub.println("Parameters to PubSub : ");
		while (st.hasMoreTokens())
		{
			String param = st.nextToken();
			tracePubSub.println("\t" + param);
			StringTokenizer stp = new StringTokenizer(param, "=");

			String key = stp.nextToken();
			String val = stp.nextToken();
			_parameters.put(key, val);
		}
		WSTraceMgr.endMethod("PubSub::setCommandParams()");
	} // End of setCommandParams

	/*
	 * This function gets all raisable events for the all passed objects and merges the
	 * lists as follows: 1. If all objects support the the same action then that event
	 * is shown. This mainly deals with mixing radio button flags. If all obects have
	 * email checked then email is shown. If all objects have unchecked then 
	 * unchecked shows.If some checked and some unchecked, then mixed is shown. 
	 */
	public boolean GetAllRaisableEvents()
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::GetAllRaisableEvents()");


		String uuid;

		//parse all the objects and build a vector of them...
		String uuidStr = (String) _parameters.get("UUID");
		// UUID holds a comma-separated list, and every listed object is subscribed with the same
		// settings.
		StringTokenizer st = new StringTokenizer(uuidStr, ",");
		_objects = new Vector();
		while (st.hasMoreTokens() == true)
		{
			uuid = st.nextToken();

			_objects.addElement(uuid);
		}

		//Filter it using the first object. 
		uuid = (String) _objects.firstElement();

		// Load the allowed events for this uuid. If no events are allowed, give the user
		// an info message
		loadAllowedEvents(uuid);


		// A null _AllowedEvents means no filtering. Only a configured but empty list is reported
		// as "no events".
		if (_AllowedEvents != null && _AllowedEvents.length <= 0)
		{
			String strTitle, strError;

			strTitle = _msgCatalog.get("Subscribe", "Information.Title");
			strError = _msgCatalog.get("Subscribe", "Message.NoEvents");

			// NLV Tracing
			tracePubSub.println(strError);

			CATDocumentManager.getDocumentManager(_dialog).unstack();
			_dialog.requestDestruction();

			CATDocumentManager.getDocumentManager(_dialog).MessageBox(strTitle,
					strError,
					2);

			return false;
		}

		_indexLookup = new Hashtable();

		// build up previousSub as an intersection of all events.
		Object previousSub = null;
		boolean first = true;
		Enumeration e = _objects.elements();
		String key;
		while (e.hasMoreElements())
		{
			uuid = (String) e.nextElement();

			byte[] objIDList = ImmersiveServices.decodeBytes(uuid);

			// decodeBytes turns the UUID string into the byte id that VPMPubSubModel expects.
			SubscriptionDetails[] events = GetRaisableEvents(
					_token.getUserId(),
					objIDList,
					_token.getSessionToken());

			if (events != null && events.length > 0)
			{
				//First obect, just make it the previous
				for (int m = 0; m < events.length; m++)
				{
					// Events are matched across objects by position m, so every object must return
					// the same events in the same order. The first object with events fixes the
					// row list.
					if (first == true)
					{
						// Entries are cloned so that marking a row as MIXED does not change the
						// per-object details kept in _indexLookup.
						if (previousSub == null)
							previousSub = new SubscriptionDetails[events.length];

						((SubscriptionDetails[]) previousSub)[m] = (SubscriptionDetails) events[m].clone();
					}
					else{
						//compare the previous to set the actionType properly
						if (events[m].actionType != ((SubscriptionDetails[]) previousSub)[m].actionType)
						{
							((SubscriptionDetails[]) previousSub)[m].actionType = -99;//MIXED
						}
					}
					// put in hashtable
					key = uuid + events[m].eventName;
					// The key is the UUID followed by the event name. onSave looks up this exact
					// key for every object and every row, and skips an object without the row's
					// event.
					_indexLookup.put(key, events[m]);
				}

				first = false;
			}
		}

		// No object had any relevant events, so there is no table to show: as for an empty
		// configured list, the user is told and the dialog closes.
		if (_indexLookup.isEmpty() == true)
		{
			_subscriptions = null;
			CATDocumentManager.getDocumentManager(_dialog).unstack();
			_dialog.requestDestruction();
			CATDocumentManager.getDocumentManager(_dialog).MessageBox(_msgCatalog.get("Subscribe", "Information.Title"),
					_msgCatalog.get("Subscribe", "Message.NoEvents"),
					2);
			return false;
		}
		// prep for the model
		makeUIModel((SubscriptionDetails[]) previousSub);

		WSTraceMgr.endMethod("PubSub::GetAllRaisableEvents()");
		return true;
	}
	// End of GetAllRaisableEvents

	public void loadAllowedEvents(String uuid)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::GetRaisableEvents()");

		ENOVIDataResolutionObject engine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		ENOVIDataObject dataObj = engine.getObjectFromUUID(uuid, ENOVTypeMask.EDIT_MASK);
		String objectType = dataObj.getObjectType();

		tracePubSub.println("Object type is determined to be " + objectType);

		// Action is special
		if (dataObj.getWebType().isA("ActCommon"))
		{
			objectType = "Action";

			tracePubSub.println("Changing Object type to be " + objectType);
		}

		// Check if object level event filter is enabled
		String filterStr = PropertyManager.getStringValue(
				"SubscribeEvents",
				objectType + ".EnableFilter");


		// Get the configured event list
		if (filterStr != null && filterStr.equals("Y"))
		{
			String eventStr = PropertyManager.getStringValue(
					"SubscribeEvents",
					objectType + ".Events");

			String[] events = null;

			if (eventStr != null)
			{
				StringTokenizer st = new StringTokenizer(eventStr, ",");

				if (st != null)
				{
					int numTokens = st.countTokens();

					events = new String[numTokens];
					for (int m = 0; m < numTokens; m++)
					{
						events[m] = st.nextToken();
					}
				}
			}

			_AllowedEvents = events;

			WSTraceMgr.endMethod("PubSub::GetAllRaisableEvents()");

		}
		else
			_AllowedEvents = null;
	}

	// Check the user session object enumerator for object UUID and return if any events
	// are subscribable or not.
	public SubscriptionDetails[] GetRaisableEvents(
			String userName,
			byte[] objectID,
			SessionToken sessionToken)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::GetRaisableEvents()");

		SubscriptionDetails[] rtn = VPMPubSubModel.getRaisableEvents(userName,
				objectID,
				sessionToken);

		int count = rtn.length;

		tracePubSub.println("getRaisableEvents returned :\n" + rtn);

		// Determine which of these are relevant or not
		rtn = removeIrrelevantEvents(rtn);

		WSTraceMgr.endMethod("PubSub::GetRaisableEvents()");
		return rtn;
	}
	// End of GetRaisableEvents

	public void makeUIModel(SubscriptionDetails[] events)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::makeUIModel()");

		int numEvents = events.length;
		// Each row is {eventName, subscribed, alert, CATIA}, with flags as "0", "1" or "-99".
		// actionType encodes alert + 2*CATIA, so 0 = subscribed only, 1 = alert, 2 = CATIA, 3 =
		// both. Any other value leaves all three flags at "0".
		_subscriptions = new String[numEvents][4];
		_aliases = new String[numEvents];

		for (int i = 0; i < numEvents; i++)
		{
			_aliases[i] = VPMPubSubModel.getAliasOfEvent(events[i].eventName,
					_token.getSessionToken());

			_subscriptions[i][0] = events[i].eventName;

			// Set initial values based on events.
			tracePubSub.println("Event = " + events[i].eventName + " ActionType = " + events[i].actionType);
			// first <checkbox> is straight yesno
			_subscriptions[i][1] = "0";

			// alert type
			_subscriptions[i][2] = "0";

			// catia type
			_subscriptions[i][3] = "0";

			switch (events[i].actionType)
			{
			case 0: // no other params
				_subscriptions[i][1] = "1";
			break;
			case 1: // alert
				_subscriptions[i][1] = "1";
				_subscriptions[i][2] = "1";
				break;
			case 2: // CATIA
				_subscriptions[i][1] = "1";
				_subscriptions[i][3] = "1";
				break;
			case 3: // alert and CATIA
				_subscriptions[i][1] = "1";
				_subscriptions[i][2] = "1";
				_subscriptions[i][3] = "1";
				break;
			case -99: // mixed
				_subscriptions[i][1] = "-99";
				_subscriptions[i][2] = "-99";
				_subscriptions[i][3] = "-99";
				break;
			default:
				break;

			}
		}

		WSTraceMgr.endMethod("PubSub::makeUIModel()");
	}
	// End of makeUIModel

	public SubscriptionDetails[] removeIrrelevantEvents(SubscriptionDetails[] events)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::removeIrrelevantEvents()");

		SubscriptionDetails[] rtn = null;
		Vector vSubDetails = null;

		boolean include = false;


		if (_AllowedEvents != null)
		{
			if (_AllowedEvents.length > 0)
			{
				vSubDetails = new Vector();

				int numEvents = events.length;
				String name;

				for (int i = 0; i < numEvents; i++)
				{
					name = events[i].eventName;
					include = false;
					for (int m = 0; m < _AllowedEvents.length; m++)
					{
						if (name.equals(_AllowedEvents[m]))
							include = true;
					}

					if (include == true)
						vSubDetails.addElement(events[i]);
					else
						tracePubSub.println("Event = " + name + " has been excluded.");
				}

				rtn = new SubscriptionDetails[vSubDetails.size()];

				vSubDetails.copyInto(rtn);
			}
		}
		else
			rtn = events;

		if (rtn != null)
			tracePubSub.println("Returning " + rtn.length + " Relevant events.");
		else
			tracePubSub.println("No Subscribable events available.");

		WSTraceMgr.endMethod("PubSub::removeIrrelevantEvents()");
		return rtn;
	}

	// Event handlers
	// onCellSelect
	public void onCellSelect(CATDialog dialog,
			CATNotification notification,
			Object data)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::onCellSelect()");

		// invert the checkbox
		int column = _list.getSelection()._column;
		String key = _list.getSelection()._key;

		tracePubSub.println("onCellSelect for ("+key+","+column+").");

		// Only cells whose model type is 2 toggle on click, and other cells ignore it.
		if (_model.getType(key, column) == 2)
		{
			tracePubSub.println("Switching status for checkbox in ("+key+","+column+"). currently "+_model.getCheck(key, column));

			_model.setCheck(key, column, !_model.getCheck(key, column));
		}
		WSTraceMgr.endMethod("PubSub::onCellSelect()");
	}
	// End of onCellSelect

	// onCancel
	public void onCancel(CATDialog dialog,
			CATNotification notification,
			Object data)
	{
		WSTraceMgr.startMethod(TraceName,
				"PubSub::onCancel()");

		CATDocumentManager.getDocumentManager(dialog).unstack();
		WSTraceMgr.endMethod("PubSub::onCancel()");
	}
	// End of onCancel

	public void onReset(CATDialog dialog,
			CATNotification notification,
			Object data)
	{
		WSTraceMgr.startMethod(TraceName,
				"PubSub::onReset()");
		_model.reset();
		WSTraceMgr.endMethod("PubSub::onReset()");
	}

	// onSave
	public void onSave(CATDialog dialog,
			CATNotification notification,
			Object data)
	{
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::onSave()");

		int numDirty = _model.getDirty().size();

		String[] SelectedIndexs = _AttributeList.getSelectedKeys();

		// Nothing is sent when no event cell is dirty and the attribute selection equals the
		// initial one, in the same order.
		if (numDirty == 0 && Arrays.equals(selectedRows, SelectedIndexs))
		{
			tracePubSub.println("Nothing to Save.");
			CATDocumentManager.getDocumentManager(dialog).unstack();

			return;
		}

		// change in model
		Vector vSubscribe = new Vector();
		Vector vUnsubscribe = new Vector();
		SubscriptionDetails[] structSub = null;
		SubscriptionDetails[] structUnsub = null; //for unsubscription

		String[] userIDList = new String[1];

		userIDList[0] = _token.getUserId();

		String key;
		SubscriptionDetails details = null;
		Enumeration e = _objects.elements();

		//****************Array for setting the alias attributes(Right Pane)*************************//

		String attrValue = null;

		String selectedAlias = "";

		//*********************************************************************************************//

		while (e.hasMoreElements())
		{
			String uuid = (String) e.nextElement();

			for (int i = 0; i < _subscriptions.length; i++)
			{
				String[] sub = _subscriptions[i];

				// A mixed row left untouched keeps each object's own setting of the event.
				if (sub[1].equals("-99"))
					continue;

				key  = uuid + sub[0];
				// lookup the object, set the properties, call save

				details = (SubscriptionDetails) _indexLookup.get(key);

				// An object that does not raise the row's event has nothing to save for it.
				if (details == null)
					continue;

				// The details stored in _indexLookup are changed in place, and publisherID is set
				// from the UUID of the object being saved.
				details.publisherID = ImmersiveServices.decodeBytes(uuid);

				// A "0" in the subscribed column unsubscribes the event. A "1" goes to the
				// subscribe branch.
				if (sub[1].equals("0") == true)
				{ // get the details
					tracePubSub.println("Unsubscribing with following params:");
					tracePubSub.println("      User = " + userIDList[0]);
					tracePubSub.println("      Event Name = " + sub[0]);

					vUnsubscribe.addElement(details);
				}
				else
				{ // compute the actionType
					// attributes

					// For example, alert "1" and CATIA "1" give actionType 1 + 2*1 = 3, the value
					// makeUIModel decodes back into both flags.
					int actionType = Integer.parseInt(sub[2]) + 2 * Integer.parseInt(sub[3]);

					// if mail is enabled
					if (Integer.parseInt(sub[2]) == 1)
					{
						details.actionAction = VPMPubSubModel.MailShell;
					}
					// Preserve any non-onactions
					EventFilter[] oldfilters = details.filters;
					// Every old ON_ACTION filter is dropped and rebuilt from the alert and CATIA
					// checkboxes. Filters of all other categories are carried over.
					Vector vfilters = new Vector();
					EventFilter x = null;
					for (int i1 = 0; i1 < oldfilters.length; i1++)
					{
						if (oldfilters[i1].category.equals("ON_ACTION") == false)
						{
							vfilters.addElement(oldfilters[i1]);
						}
					}
					if (Integer.parseInt(sub[2]) == 1)
					{
						x = new EventFilter(
								"ON_ACTION",
								VPMPubSubModel.MailShell,
								VpmUtilities.convertStringToAny(""));

						vfilters.addElement(x);
					}
					if (Integer.parseInt(sub[3]) == 1)
					{
						x = new EventFilter(
								"ON_ACTION",
								CATIA_NOTIFICATION_TYPE,
								VpmUtilities.convertStringToAny(""));

						vfilters.addElement(x);
					}

					//****************************Adding filters[] for Right Pane Attributes********************//

					Vector vOrVRMAttAlias = new Vector();

					// This rebuilds the visible alias list in the same order as onCreate, so the
					// selected row keys index it correctly.
					for (int a=0; a < vAttrRM.size(); a++)
					{
						if ((((ENOVIAttribute)vAttrRM.elementAt(a)).isVisible()) == true)
						{
							vOrVRMAttAlias.addElement(((ENOVIAttribute)vAttrRM.elementAt(a)).getAlias());
						}
					}

					for(int j=0; j < SelectedIndexs.length; j++)
					{
						int row = Integer.parseInt(SelectedIndexs[j]);
						selectedAlias = (String)vOrVRMAttAlias.elementAt(row);

						EventFilter y = null;

						// The filter name is "modeler&<type tag>&alias". isThisObjectSubscribed
						// splits it on the first and last '&', so the alias must come last.
						if( dataObjRM.getObjectType().equalsIgnoreCase("TechPack") )
						{
							attrValue = dataObjRM.getType().getModelerName() + "&ENOVIA_V514TechPackVersion" + "&" + selectedAlias;

							y = new EventFilter(
									"ON_ATTRIBUTES",
									attrValue,
									VpmUtilities.convertStringToAny(""));

						}//end if
						else
						{
							attrValue = dataObjRM.getType().getModelerName() + "&ENOVIA_VPM" + dataObjRM.getObjectType() + "&" + selectedAlias;

							y = new EventFilter(
									"ON_ATTRIBUTES",
									attrValue,
									VpmUtilities.convertStringToAny(""));

						}//end else


						vfilters.addElement(y);
					}//end for
					//***********************************************************************************************//

					EventFilter[] filters = new EventFilter[vfilters.size()];

					vfilters.copyInto(filters);

					details.filters = filters;

					//***************************************************************************************************//

					details.actionType = actionType;
					vSubscribe.addElement(details);

					tracePubSub.println("Subscribing with following params:");
					tracePubSub.println("      User = " + userIDList[0]);
					tracePubSub.println("      Event Name = " + sub[0]);
					tracePubSub.println("      actionType  = " + actionType);
				} // end of subscribe
			} // for list of events
		} // for each object

		// Submit the subscriptions and unsubscriptions!

		if (vSubscribe.isEmpty() == false)
		{
			// All subscriptions for all objects go in one call, followed by one unsubscribe call.
			structSub = new SubscriptionDetails[vSubscribe.size()];
			vSubscribe.copyInto(structSub);
			VPMPubSubModel.subscribe(userIDList,
					structSub,
					_token.getSessionToken(),
					true);
		}

		if (vUnsubscribe.isEmpty() == false)
		{
			structUnsub = new SubscriptionDetails[vUnsubscribe.size()];
			// copy the selected files into array
			vUnsubscribe.copyInto(structUnsub);

			VPMPubSubModel.unsubscribe(userIDList,
					structUnsub,
					_token.getSessionToken());
		}

		CATDocumentManager.getDocumentManager(dialog).unstack();

		WSTraceMgr.endMethod("PubSub::onSave()");
	}
	// End of onSave

	public void close(CATSession session)
	{
	}

	private void specialHandlingForODTMode()
	{
		// Inverts the checkbox values of every row in the columns titled
		// Table.Column2 and Table.Column4.
		WSTrace tracePubSub = WSTraceMgr.startMethod(TraceName,
				"PubSub::specialHandlingForODTMode()");

		int numRows      = _model.getRowCount();
		int numColumns   = _model.getColumnCount();
		String colTitle1 = _msgCatalog.get("Subscribe", "Table.Column2");
		String colTitle2 = _msgCatalog.get("Subscribe", "Table.Column4");

		for (int m = 0; m < numRows; m++)
		{
			for (int n = 0; n < numColumns; n++)
			{
				String columnTitle = _model.getColumnTitle(n);

				if (columnTitle.equals(colTitle1) || columnTitle.equals(colTitle2))
				{
					tracePubSub.println("Column Name "+columnTitle);
					tracePubSub.println("Switching status for checkbox in ("
							+m+","+n+"). currently "
							+_model.getCheck(m, n));

					_model.setCheck(m, n, !_model.getCheck(m, n));
				}
			}
		}
	}
	// End of specialHandlingForODTMode

	public void onRowSelect(CATDialog dialog,
			CATNotification notification,
			Object data)
	{		 
		WSTraceMgr.startMethod(TraceName,
				"PubSub::onRowSelect()");
		CATTable tmpAttrList = (CATTable) (Object) dialog;

		String[] selectedAttrKeys = tmpAttrList.getSelectedKeys();

		WSTraceMgr.endMethod("PubSub::onRowSelect()");
	}

	/**
	 * Scans all of the user's subscriptions for ON_ATTRIBUTES filters on a publisher whose
	 * nickname equals this object's name, ignoring case. It replaces selectedRows with the row
	 * keys of matching visible aliases and returns whether any such subscription exists.
	 */
	private boolean isThisObjectSubscribed()
	{

		SubscriptionDetails[] sub = VPMPubSubModel.getAllSubscriptions(_token.getUserId(),_token.getSessionToken());

		String alias, objname,objtype;

		boolean bSubscribed = false;

		Vector vSelectedRowIndex = new Vector();
		EventFilter subFilter[] = null;

		for(int i=0; i < sub.length; i++)//foreach subscription
		{
			subFilter = VPMPubSubModel.getAttributeFilters(sub[i].filters);

			for(int j=0; j <subFilter.length;j++)
			{
				if( (subFilter[j].category).equalsIgnoreCase("ON_ATTRIBUTES") )
				{

					// For example, "M&T&Name" gives the alias "Name", the objname "M" and the
					// objtype "T".
					alias = (subFilter[j].name).substring((subFilter[j].name).lastIndexOf("&")+1);
					objname = (subFilter[j].name).substring(0, (subFilter[j].name).indexOf("&"));
					objtype = (subFilter[j].name).substring((subFilter[j].name).indexOf("&")+1,(subFilter[j].name).lastIndexOf("&") );


					if( (dataObjRM.getObjectName()).equalsIgnoreCase(sub[i].publisherNickname) ) //subscription on this object
					{		
						bSubscribed = true;

						Vector vOrVRMAttAlias = new Vector();

						for (int a=0; a < vAttrRM.size(); a++)
						{
							if ((((ENOVIAttribute)vAttrRM.elementAt(a)).isVisible()) == true)
							{
								vOrVRMAttAlias.addElement(((ENOVIAttribute)vAttrRM.elementAt(a)).getAlias());
							}
						}

						for(int k=0; k< vOrVRMAttAlias.size();k++)
						{
							if(((String)vOrVRMAttAlias.elementAt(k)).equalsIgnoreCase(alias) == true )
							{
								// A row that is matched by several subscriptions is added once for
								// each match.
								vSelectedRowIndex.addElement(Integer.toString(k));
							}//end if

						}//end for
					}//end if

				}//end if if

			}//end for

		}//end for

		selectedRows = new String[vSelectedRowIndex.size()];

		for(int s=0;s < vSelectedRowIndex.size();s++)
		{
			selectedRows[s] = ""+vSelectedRowIndex.elementAt(s);
		}//end for

		return bSubscribed;
	}//end isThisObjectSubscribed()
}//end SubscribeController
