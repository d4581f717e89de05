/*
 * Shows the logged-on user the pub/sub events published to them, as a table in a dialog, and lets
 * the user clear them. onCreate must run first, because it sets the token, session and
 * AutoSubscribe that the later calls read. GetPublishedEvents then fetches the events and passes
 * them through filterCATIANotifications, which keeps only new events marked for CATIA, advances a
 * session date and may re-subscribe. It then builds a string grid of four fixed columns plus one
 * column per attribute alias. Attribute names come from getAttributeList and
 * getCompoundQueryObject, whose lookups go into a static cache shared by every instance. onClear
 * removes the listed notifications and onCancel only closes the dialog.
 */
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
import com.lanvebex.enovia.pubsub.util.ToolBox;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.model.VPMNLSAFMFactory;
import com.lanvebex.vpm.NLSSupport.model.VPMNLSQueryObjectsFactory;
import com.lanvebex.vpm.NLSSupport.model.VPMNLSQueryObjectsModel;
import com.lanvebex.vpm.base.util.VpmUtilities;
import com.lanvebex.vpm.idl_interfaces.CompoundQueryObject;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.AttributeIDL;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.DescriptionIDL;
import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;
import com.lanvebex.vpm.singleIDL.command.types.ENOVTypesManager;
import com.lanvebex.vpm.util.AppliOctetSeq;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class PublishController implements CATISessionListener

{
    /**
     * onCreate uses _box and _list without assigning them, so both must be set before it runs.
     */
    public CATDialogBox        _box;
    public CATTable            _list;
    protected CATDialog        _dialog;
    protected ENOVILogonToken     _token;
    protected CATSession       _session;
    /**
     * The filtered events currently listed; onClear passes exactly this array to the removal call.
     */
    protected SubscriptionDetails[] _notifications;
    protected PublishJDModel       _model;
    private CATMessageCatalog  _msgCatalog;
    
    /**
     * Static, so lookups are shared by all controllers; keys have the form modeler + "." + entity,
     * and the shown code never removes an entry.
     */
    private static Hashtable CQOCache = new Hashtable();
    
    private static final String TraceName = "PubSub";
    
    /**
     * Attribute aliases in the order they were first met; the alias at position i titles table
     * column i + 4. It is never emptied, so aliases pile up across calls to GetPublishedEvents.
     */
    private Vector vAttributeTitles = new Vector();
    
    private java.util.Locale locale;
    
    /**
     * Read in onCreate; only the value "TRUE", in any case, turns on automatic re-subscription in
     * filterCATIANotifications.
     */
    public String AutoSubscribe;
    
    /**
     * Dialog creation callback: checks the logon, loads localized button titles, builds the event
     * table and installs it in _list, or closes the dialog when there is nothing to show.
     */
    public void onCreate(CATDialog dialog, CATNotification notification, Object data)
    {
        WSTrace trace = WSTraceMgr.startMethod (TraceName, "PubSub::onCreate()");                
        _dialog = dialog;
        _token  = EV5Logon.getLogonToken(_dialog);
        _session = _dialog.getSession();
        
        // Without a token no later call can run, so the dialog is unstacked at once.
        if (_token == null)
        {
            trace.println("ERROR: Token is null!");                 
            onCancel(dialog, notification, data);
            return;
        }
        
        // The default locale's language picks which message catalog supplies the button and column
        // texts.
        locale = java.util.Locale.getDefault();
        _msgCatalog  = new CATMessageCatalog(_session.getEnv(),  locale.getLanguage());		        		        
        AutoSubscribe = PropertyManager.getStringValue("SubscribeOptions","AutoSubscribe", null );
        System.out.println ("AutoSubscribe="+AutoSubscribe);
        
        String[][] pubTable = GetPublishedEvents();
        
        // A null table means no event passed the filter, so the dialog is closed rather than shown
        // empty.
        if (pubTable == null)
        {
            onCancel(dialog, notification, data);
            return;
        }
        
        _box.setOKTitle(_msgCatalog.get("Publish","Button.OK.Title"));
        _box.setCANCELTitle(_msgCatalog.get("Publish","Button.CANCEL.Title"));
        
        // The model gets the same vAttributeTitles that GetPublishedEvents just filled, so its
        // extra titles line up with columns 4 onward.
        _model = new PublishJDModel(pubTable, vAttributeTitles);
        _list.setModel(_model);
        
        WSTraceMgr.endMethod("PubSub::onCreate()"); 
    }
    
    /**
     * Returns one row per kept event: column 0 is the event alias, 1 the publisher nickname, 2 the
     * publisher type, 3 the formatted date, and 4 onward the attribute values. Returns null when
     * no event is kept.
     */
    public String[][] GetPublishedEvents()
    {
        WSTrace trace = WSTraceMgr.startMethod (TraceName, "PubSub::GetPublishedEvents()");
                
        EV5Logon.getLogonToken(_dialog);
        
        SubscriptionDetails[] pub_notifications = VPMPubSubModel.getPublishEvents(_token.getUserId(),_token.getSessionToken());
        
        // Check the session property LastPublishDate to determine which events need to be returned.
        
        if (pub_notifications.length>0)
        {
            // Filtering also moves the session's LastPublishDate forward, so events shown now are
            // not shown on the next call.
            pub_notifications = filterCATIANotifications(pub_notifications);
        }
        
        int nbPublish = pub_notifications.length;
        
        if (nbPublish == 0)
        {
            trace.println("No Published Events found.");   
            return null;
        }
        
        // Saved so that onClear removes the same events the user saw.
        _notifications = pub_notifications;
        
        Object[] rows = new Object[nbPublish];
        String[][] pubTable;
        int nbcolumns = 0;
        
        for (int i=0;i<nbPublish;i++)
        {
            // Cells are keyed by column index because each row fills only the attribute columns
            // its own filters name.
            Hashtable h = new Hashtable();
            h.put(new Integer(0), VPMPubSubModel.getAliasOfEvent(pub_notifications[i].eventName));
            h.put(new Integer(1), pub_notifications[i].publisherNickname);
            h.put(new Integer(2), pub_notifications[i].publisherType);
            // An invalid date gives null here, and the copy loop below turns that into an empty
            // cell.
            h.put(new Integer(3),CorbaDateToString(pub_notifications[i].subscriptionDate));
            EventFilter[] Filters = VPMPubSubModel.getAttributeFilters(pub_notifications[i].filters);
            
            // The publisher object is resolved from the hexadecimal form of its ID.
            ENOVIDataObject pub = ENOVDataResolutionFactory.getDataResolutionEngine(_token ).getObjectFromUUID(AppliOctetSeq.toHexString(pub_notifications[i].publisherID));
            int nbAttr = 0;
            for (int n=0;n<Filters.length;n++)
            {
                if ( Filters[n].category.equalsIgnoreCase("ON_ATTRIBUTES") )
                {
                    // The filter name is split as modeler&index&alias: for "M&X&Title",
                    // modelerName is "M", objectIndex is "X" and alias is "Title".
                    String alias = Filters[n].name.substring(Filters[n].name.lastIndexOf("&") + 1);
                    String modelerName = Filters[n].name.substring(0,Filters[n].name.indexOf("&"));
                    String objectIndex = Filters[n].name.substring(Filters[n].name.indexOf("&") + 1,Filters[n].name.lastIndexOf("&"));
                    String attributename = "";
                    // The publisher type is passed as the entity, so the attribute lookup runs
                    // against the publisher's own type.
                    Vector AttributeList = getAttributeList(modelerName,pub_notifications[i].publisherType);
                    for (int j = 0; j < AttributeList.size(); j++)
                    {
                        // Aliases are compared without regard to case, and every matching entry
                        // writes its value.
                        if( ((AttributeIDL)AttributeList.elementAt(j)).alias.equalsIgnoreCase(alias)  )
                        {
                            attributename = ((AttributeIDL)AttributeList.elementAt(j)).attributename;
                            // The index is taken before any add, so a new alias gets the position
                            // it is about to occupy. With titles [Title, Rev], a new alias "Owner"
                            // gets index 2 and lands in column 6.
                            int index = vAttributeTitles.size();
                            if (!vAttributeTitles.contains(((AttributeIDL)AttributeList.elementAt(j)).alias))
                            {
                                vAttributeTitles.addElement(((AttributeIDL)AttributeList.elementAt(j)).alias);
                            }
                            else
                            {
                                index = vAttributeTitles.indexOf(((AttributeIDL)AttributeList.elementAt(j)).alias);
                            }
                            
                            ENOVIDataObject attrPub  = pub;
                            // For a NewVersion event on a PartMaster, the value is read from the
                            // last object returned by getRelatedObjects("PV") rather than from the
                            // master itself.
                            if( pub_notifications[i].eventName.equalsIgnoreCase("NewVersion") && pub.getObjectType ().equalsIgnoreCase ("PartMaster"))
                            {                          
                                // For a new part version, read the attribute from the last related version
                                ENOVIDataObject[] versions = pub.getRelatedObjects ("PV" );
                                attrPub = versions[versions.length - 1];
                                // A null attribute value is stored as "" so the cell shows empty.
                                h.put(new Integer(index+4), attrPub.getAttrString (attributename) != null ? attrPub.getAttrString (attributename) : "");
                            }
                            else
                            {
                                h.put(new Integer(index+4), pub.getAttrString (attributename) != null ? pub.getAttrString (attributename) : "");
                            }
                            nbAttr++;
                        }
                    }
                }
                
            }
            rows[i] = h;
            // The title list only grows, so this ends as 4 plus the final number of aliases.
            if (vAttributeTitles.size()+4>nbcolumns)
            {
                nbcolumns = 4+vAttributeTitles.size();
            }
        }
        
        // Rows built before a later alias appeared have no key for it, so such cells are filled
        // with "" below.
        pubTable = new String[nbPublish][nbcolumns];
        
        for (int k=0;k< nbPublish; k++)
        {
            for (int j=0;j<nbcolumns;j++)
            {
                if (((Hashtable)rows[k]).get(new Integer(j)) != null)
                {
                    pubTable[k][j]= ((Hashtable)rows[k]).get(new Integer(j)).toString();
                }
                else
                {
                    pubTable[k][j]="";
                }                
            }
        }
        
        WSTraceMgr.endMethod("PubSub::GetPublishedEvents()"); 
        
        return pubTable;
    }
    
    
    /**
     * Returns the query object for a modeler and entity, cached per pair. The first object whose
     * modeler matches is chosen. For basic type ENOVIA_AFLAction, scanning goes on until the first
     * simple object equals the entity; if none equals it, the last modeler match is kept. Returns
     * null, and caches nothing, when no object matches the modeler.
     */
    public CompoundQueryObject getCompoundQueryObject(String ModelerName, String entity) 
    {
        WSTrace trace = WSTraceMgr.startMethod(TraceName, "PubSub::getCompoundQueryObject()");  
        String realEntity = entity;
        
        CompoundQueryObject selectedCompoundQueryObject = null;
        
       // The modeler and the entity form the cache key.
       String key = ModelerName+"."+realEntity;
       trace.println("\tkey: " + key);
       selectedCompoundQueryObject = (CompoundQueryObject) CQOCache.get(key);
        
        if (selectedCompoundQueryObject != null)
        {
        	return selectedCompoundQueryObject;
        }
        
        VPMNLSQueryObjectsModel queryObjectsModel = new VPMNLSQueryObjectsFactory().getQueryObjectsModel();
        // The entity is reduced to its basic type, and that type selects the candidate query
        // objects.
        String basicType = new ENOVTypesManager().getBasicType(realEntity);
		
        trace.println("\tBasic type for "+realEntity+" ===> " + basicType);
        CompoundQueryObject[] singleObject = queryObjectsModel.getSingleObject(basicType);
        
    	trace.println("\n===CQOs for "+basicType);
    	// A null candidate array leaves the selection null, so nothing is cached and the next call
    	// repeats the lookup.
    	if(singleObject != null)
    	{
            for(int i=0; i<singleObject.length; i++)
            {
            	trace.println(i + "-th CQO:\n" + singleObject[i].toString());
                if ( ModelerName.equals(singleObject[i].NameOfModeler) )
                {
                    selectedCompoundQueryObject = singleObject[i];
                    // The empty branch keeps the loop running for ENOVIA_AFLAction when the first
                    // simple object differs from the entity, so a later match can replace this
                    // one.
                    if(basicType.equals ("ENOVIA_AFLAction") &&  !realEntity.equals ( singleObject[i].simpleObjects[0]))
                    {                        
                    }
                    else
                    {
                    	break;
                    }
                }
            }
    	}
    
        if (selectedCompoundQueryObject != null)
        {
            // Only hits are cached; misses are retried on every call.
            CQOCache.put(key, selectedCompoundQueryObject);
        }
        return selectedCompoundQueryObject;
    }
    
    /**
     * Collects the attributes readable ("read") through the query object for the modeler and
     * entity, flattening every description group into one vector in order.
     */
    private Vector getAttributeList(String ModelerName, String objectindex) 
    {
        WSTrace trace = WSTraceMgr.startMethod (TraceName, "PubSub::getAttributeList()");
        CompoundQueryObject selectedCompoundQueryObject = getCompoundQueryObject(ModelerName,objectindex);
        DescriptionIDL[] attributes = VPMNLSAFMFactory.getAttributeFilterModel().getAttributeList(selectedCompoundQueryObject,"read");
        Vector AttributeEntries = new Vector();
        DescriptionIDL[] list = null;
        
        for (int i = 0; i < attributes.length; i++)
        {
            list = new DescriptionIDL[1];
            list[0] = attributes[i];
            
            for (int j = 0; j < list[0].description.length; j++)
            {
                AttributeIDL att = list[0].description[j];
                
                // When the query object has exactly one simple object, each attribute's
                // objectindex is set to the entity passed in.
                if ((selectedCompoundQueryObject.simpleObjects.length == 1) )
                {
                    trace.println("\tForce to use real type for simple object");
                    att.objectindex = objectindex;
                    trace.println("\tReal entity: " + att.objectindex);
                }
                AttributeEntries.addElement(att);
            }
        }
        
        return AttributeEntries;
    }
    
    /**
     * Keeps events dated strictly after the session's LastPublishDate that carry a filter named
     * notifyCATIA, and records the newest such date back into the session. When AutoSubscribe is
     * on, it also re-subscribes to NewVersion publishers.
     */
    private SubscriptionDetails[] filterCATIANotifications(SubscriptionDetails[] pub_notifications)
    {
        WSTrace trace = WSTraceMgr.startMethod (TraceName, "PubSub::filterCATIANotifications()");         
        Vector keptNotifications = new Vector();
        int len = pub_notifications.length;
        String userName = _token.getUserId();
        
        // A null property, as on the first call in a session, lets every event with a valid date
        // through the date check.
        Date LastDate = (Date)_session.getProperty("LastPublishDate");
        
        trace.println("Last Date = "+LastDate);
        
        Date NewLastDate = null;
        
        trace.println("Filter CATIA Notifications from "+len);
        
        EventFilter[] Filters = null;
        
        String [] userIds = {_token.getUserId()};
        SubscriptionDetails [] detail = null;
        // All of the user's subscriptions are fetched once, before the loop, for the NewVersion
        // handling below.
        if ("TRUE".equalsIgnoreCase(AutoSubscribe))
        {
            detail = VPMPubSubModel.getAllSubscriptions(userIds[0]);
        }
        
        for (int i = 0; i<len; i++)
        {
            DateCorba cal = pub_notifications[i].subscriptionDate;
            // An event with an invalid date is skipped entirely: it is neither kept nor used to
            // advance the date.
            if ( ToolBox.checkCorbaDate(cal) )
            {
                Date NotificationDate = VpmUtilities.createDate(cal.year,
                        cal.month,
                        cal.day,
                        cal.hour,
                        cal.min,
                        cal.sec);
                // The comparison is strict, so an event dated exactly at LastPublishDate is
                // dropped.
                if ( (LastDate == null)||(NotificationDate.after(LastDate)) )
                {
                    if ("TRUE".equalsIgnoreCase(AutoSubscribe))
                    {
                        // For a NewVersion event, every existing subscription with the same
                        // publisher nickname, compared without regard to case, is sent to
                        // subscribe again with the override flag set to true.
                        if (pub_notifications[i].eventName.equalsIgnoreCase("NewVersion"))
                        {
                            System.out.println("publish type = "+pub_notifications[i].publisherType);
                            SubscriptionDetails[] newSubscribe = new SubscriptionDetails[1];
                            System.out.println("subscription length = "+detail.length);
                            for (int j = 0;j < detail.length;j++)
                            {
                                System.out.println("subscription name = "+detail[j].publisherNickname);
                                System.out.println("publisher name = "+pub_notifications[i].publisherNickname);
                                if (pub_notifications[i].publisherNickname.equalsIgnoreCase(detail[j].publisherNickname))
                                {
                                    System.out.println("Automatically Subscribing to New Version");
                                    newSubscribe[0] = detail[j];
                                    boolean OverSubscribe = true;
                                    EventFilter[] oldFilters = detail[j].filters;
                                    for (int k1=0;k1< oldFilters.length;k1++)
                                    {
                                        // If the old subscription has an ON_ACTION filter equal to
                                        // MailShell, the resent copy gets actionAction set to
                                        // MailShell.
                                        if (oldFilters[k1].category.equals("ON_ACTION") && oldFilters[k1].name.equals(VPMPubSubModel.MailShell))
                                        {
                                            System.out.println("Setting actionAction");
                                            newSubscribe[0].actionAction = VPMPubSubModel.MailShell;
                                        }
                                    }        
                                    System.out.println("newSubscribe ");
                                    System.out.println(newSubscribe[0].toString());
                                    boolean result = VPMPubSubModel.subscribe(userIds, newSubscribe,_token.getSessionToken(),OverSubscribe);
                                    System.out.println("new subscribe success = "+result );
                                }
                            }
                        }
                    }
                    
                    Filters = pub_notifications[i].filters;
                    int nbFilters = 0;
                    if (Filters != null)
                    {
                        nbFilters = Filters.length;
                    }
                    System.out.println("PublishedEvent["+i+"] = "+(pub_notifications[i]).toString()+" has "+nbFilters + " filters.");
                    for (int j=0;j<nbFilters;j++)
                    {
                        System.out.println("\t\tFilter = "+Filters[j].name);
                        System.out.println("\t\tDate = "+CorbaDateToString(pub_notifications[i].subscriptionDate));
                        // The event is added once for each filter named notifyCATIA, so an event
                        // with two such filters appears twice.
                        if( (Filters[j].name.equals("notifyCATIA")) )
                        {
                            keptNotifications.addElement(pub_notifications[i]);
                        }
                    }
                    // The running maximum covers every event newer than LastPublishDate, including
                    // those not kept for lack of a notifyCATIA filter.
                    if (NewLastDate == null)
                    {
                        NewLastDate = NotificationDate;
                    }
                    else
                    {
                        if (NewLastDate.before(NotificationDate))
                        {
                            NewLastDate = NotificationDate;
                        }
                    }
                }
            }
        }
        // The property is only written when some newer event was seen, so an empty pass leaves the
        // stored date as it was.
        if (NewLastDate != null)
        {
            _session.setProperty("LastPublishDate", (Object)NewLastDate);
        }
        
        System.out.println("Last Date updated to "+NewLastDate);
        // The vector is copied into an array of exactly the kept size.
        SubscriptionDetails[] filteredNotifications = new SubscriptionDetails[keptNotifications.size()];
        keptNotifications.copyInto((Object[])filteredNotifications);
        System.out.println("Returning "+filteredNotifications.length + " CATIA Notifications.");
        
        WSTraceMgr.endMethod("PubSub::filterCATIANotifications()"); 
        
        return filteredNotifications;
    }
    
    /**
     * Formats a CORBA date with the VpmUtilities date-time format, or returns null when the date
     * fails the validity check.
     */
    public static String CorbaDateToString(DateCorba date)
    {
        WSTrace trace = WSTraceMgr.startMethod (TraceName, "PubSub::CorbaDateToString()"); 
        String returnValue = null;
        
        if ( ToolBox.checkCorbaDate(date) )
        {
            Date javaDate = VpmUtilities.createDate(date.year,
                    date.month,
                    date.day,
                    date.hour,
                    date.min,
                    date.sec);
            
            returnValue = VpmUtilities.formatDate(javaDate, VpmUtilities.getDateTimeFormatObject());
        }
        else
        {
            trace.println("SubscribeCommandModel::setRaisableEvents(): problem with date");
        }
        WSTraceMgr.endMethod("PubSub::CorbaDateToString()"); 
        return returnValue;
    }
    
    /**
     * Removes, for the current user, every notification in _notifications, then closes the dialog.
     */
    public void onClear(CATDialog dialog, CATNotification notification, Object data)
    {
        WSTraceMgr.startMethod (TraceName, "PubSub::onClear()");                
		        
        VPMPubSubModel.remove(new String[]{_token.getUserId()},_notifications,_token.getSessionToken());
        CATDocumentManager docManager = CATDocumentManager.getDocumentManager(dialog);
        docManager.unstack();
        
        WSTraceMgr.endMethod("PubSub::onClear()");         
    }
    
    /**
     * Closes the dialog without touching any notification.
     */
    public void onCancel(CATDialog dialog, CATNotification notification, Object data)
    {
        WSTraceMgr.startMethod (TraceName, "PubSub::onCancel()");                        
        CATDocumentManager docManager = CATDocumentManager.getDocumentManager(dialog);
        docManager.unstack(); 
        WSTraceMgr.endMethod("PubSub::onCancel()");                 
    }
    
    /**
     * Session listener callback; it does nothing here.
     */
    public void close( CATSession session )
    {
    }
    
}
