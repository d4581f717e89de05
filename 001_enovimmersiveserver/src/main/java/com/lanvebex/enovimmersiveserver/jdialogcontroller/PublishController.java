/*
 * Shows in a dialog table the published events of the logged-on user that carry a "notifyCATIA"
 * filter and are newer than the last date stored in the session. onCreate checks the token, loads
 * the message catalog, and calls GetPublishedEvents, which fetches the events, filters them, and
 * builds rows from four fixed columns plus one column per attribute named in the events' attribute
 * filters. Attribute values are read from the publisher object, with its attribute definitions
 * resolved through getAttributeList and getCompoundQueryObject, whose results are cached
 * statically across all instances. The rows and the collected attribute titles then feed a
 * PublishJDModel on _list. onClear removes the listed notifications for the user, and both onClear
 * and onCancel unstack the dialog.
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
import java.util.Locale;
import java.util.Vector;

public class PublishController implements CATISessionListener
{
   public CATDialogBox _box ;
   public CATTable     _list;
   protected CATDialog                  _dialog;
   protected ENOVILogonToken            _token;
   protected CATSession                 _session;
   /**
    * Events listed in the table, kept so that onClear removes exactly those notifications.
    */
   protected SubscriptionDetails[]      _notifications;
   protected PublishJDModel             _model;
   private CATMessageCatalog            _msgCatalog;
   /**
    * Compound query objects keyed by "modeler.type", shared by every controller instance and only
    * ever added to.
    */
   private static Hashtable             CQOCache         = new Hashtable();
   private final static String TraceName = "PubSub";

   /**
    * Aliases of the filtered attributes in the order first met; the title at index n belongs to
    * table column 4+n.
    */
   private Vector vAttributeTitles = new Vector();
   private Locale locale;

   public void onCreate (CATDialog dialog, CATNotification notification, Object data)
   {
     WSTrace trace = WSTraceMgr.startMethod (TraceName, TraceName +"::onCreate()");
     _dialog  = dialog;
     _token   = EV5Logon.getLogonToken(_dialog);
     _session = _dialog.getSession ();

     if (_token == null)
     {
       trace.println ("ERROR: Token is null!");
       // With no token the dialog is unstacked at once and no events are fetched.
       onCancel(dialog, notification, data); // Get out
       return;
     }

     // Labels come from the catalog in the language of the JVM default locale.
     locale      = Locale.getDefault();
     _msgCatalog = new CATMessageCatalog(_session.getEnv(),locale.getLanguage());

     // A null table means no matching events, and the dialog is then closed without being shown.
     String    table[][] = GetPublishedEvents ();

     if (table == null)
     {
       onCancel(dialog, notification, data);
       return;
     }

     _box.setOKTitle     (_msgCatalog.get("Publish", "Button.OK.Title"));
     _box.setCANCELTitle (_msgCatalog.get("Publish", "Button.CANCEL.Title"));

     // The titles must already be complete here, since GetPublishedEvents fills vAttributeTitles
     // while building the table.
     _model = new PublishJDModel (table, vAttributeTitles);
     _list.setModel (_model);

     WSTraceMgr.endMethod(TraceName + "::onCreate()");
   }

   /**
    * Session listener callback; closing the session needs no cleanup here.
    */
   public void close ( CATSession session)
   {
     return ;
   }


  public String[][] GetPublishedEvents()
  {
    WSTrace trace = WSTraceMgr.startMethod (TraceName, TraceName +"::GetPublishedEvents()");

    EV5Logon.getLogonToken(_dialog);

    SubscriptionDetails publishedEvents[] = VPMPubSubModel.getPublishEvents(_token.getUserId(),_token.getSessionToken());

    // Filter for CATIA Notifications
    if (publishedEvents.length > 0)
      publishedEvents = filterCATIANotifications(publishedEvents);

    int count = publishedEvents.length;

    if( count == 0)
    {
      trace.println("No Published Events found.");
     // Returning null tells onCreate to cancel the dialog.
     return null;
    }

     _notifications = publishedEvents;
     Object[]     rows = new Object[count];

     int maxCol=0;
     for (int idx = 0; idx < count; idx++)
     {
       Hashtable aHT = new Hashtable();
       // Columns 0 to 3 hold the event alias, publisher nickname, publisher type and formatted
       // subscription date; attribute columns start at 4.
       aHT.put(new Integer(0), VPMPubSubModel.getAliasOfEvent (publishedEvents[idx].eventName));
       aHT.put(new Integer(1), publishedEvents[idx].publisherNickname);
       aHT.put(new Integer(2), publishedEvents[idx].publisherType);
       aHT.put(new Integer(3),CorbaDateToString(publishedEvents[idx].subscriptionDate));

       // Get Filter
       EventFilter attributeFilters[] = VPMPubSubModel.getAttributeFilters(publishedEvents[idx].filters);

       // The publisher object is resolved from the hexadecimal form of its identifier, so
       // attribute values can be read from it.
       ENOVIDataObject obj = ENOVDataResolutionFactory.getDataResolutionEngine(_token).getObjectFromUUID(AppliOctetSeq.toHexString(publishedEvents[idx].publisherID));
       for (int jdx=0;jdx< attributeFilters.length;jdx++)
       {
         if(attributeFilters[jdx].category.equalsIgnoreCase("ON_ATTRIBUTES"))
         {
           //object type & index: name of the attribute
           String attrName=attributeFilters[jdx].name.substring(attributeFilters[jdx].name.lastIndexOf("&")+1);
           // The filter name is split on '&': for "A&B&C" modeler is "A", the middle part is "B"
           // and the attribute name is "C".
           String modeler=attributeFilters[jdx].name.substring(0,attributeFilters[jdx].name.indexOf("&"));
           String attrIndex=attributeFilters[jdx].name.substring(attributeFilters[jdx].name.indexOf("&")+1,attributeFilters[jdx].name.lastIndexOf("&"));
           // Attribute definitions for this modeler and the publisher's type, used to match the
           // attribute name case-insensitively and find its alias.
           Vector attributeList = getAttributeList(modeler,publishedEvents[idx].publisherType);
           for(int k=0;k< attributeList.size();k++)
           {
             //looking for the first occurrence of the attribute in the list of all modeler types
             if(((AttributeIDL) attributeList.elementAt(k)).attributename.equalsIgnoreCase(attrName))
             {
               //build the list of attributes
               int loc = vAttributeTitles.size();
               // A new alias gets the next column; a repeated alias reuses its earlier column, so
               // the same attribute lines up across rows.
               if(!vAttributeTitles.contains(((AttributeIDL) attributeList.elementAt(k)).alias)){
                 vAttributeTitles.addElement(((AttributeIDL)attributeList.elementAt(k)).alias);
               }
               else
               {
                 loc = vAttributeTitles.indexOf(((AttributeIDL)attributeList.elementAt(k)).alias);
               }
               // For a "NewVersion" event on a "PartMaster", the value is read from the last
               // object related through "PV" instead of the publisher object.
               if (publishedEvents[idx].eventName.equalsIgnoreCase("NewVersion")&&obj.getObjectType().equalsIgnoreCase("PartMaster"))
               {
                 ENOVIDataObject subObjArray []= obj.getRelatedObjects ("PV");
                 ENOVIDataObject pv = subObjArray[subObjArray.length-1];
                 // A missing attribute value is stored as an empty string.
                 aHT.put(new Integer(4+loc), pv.getAttrString(attrName)!=null?pv.getAttrString(attrName):"");
               }
               else
                 aHT.put(new Integer(4+loc), obj.getAttrString(attrName)!=null?obj.getAttrString(attrName):"");
             }
           }
          }
        }
       rows[idx] = aHT;
       // vAttributeTitles only grows, so the width after the last row is the widest; for example,
       // 2 titles give 6 columns.
       if ((4+vAttributeTitles.size())>maxCol)
         maxCol=4+vAttributeTitles.size();
     }

     //build the table to be displayed
     String[][] output = new String[count][maxCol];
     for(int p=0; p<count;p++){
       for(int q=0; q< maxCol;q++){
         // Rows built before a later attribute was found have no key for its column and get ""
         // there.
         if(((Hashtable)rows[p]).get(new Integer(q))!=null)
           output[p][q]=((Hashtable)rows[p]).get(new Integer(q)).toString();
         else
           output[p][q]="";
       }
     }
     WSTraceMgr.endMethod(TraceName + "::GetPublishedEvents()");
     return output;
   }

  /**
   * Returns the compound query object for a modeler and type, taken from CQOCache when present.
   * Otherwise it asks the query model for the objects of the type's basic type and picks the first
   * whose modeler name matches. For the basic type "ENOVIA_AFLAction" it keeps searching for a
   * match whose first simple object equals the type, and if none does, the last modeler match
   * remains. A null result is not cached, so the lookup is tried again on the next call.
   */
  public CompoundQueryObject getCompoundQueryObject( String modeler,String type )
 {
   WSTrace trace = WSTraceMgr.startMethod(TraceName, TraceName + "::getCompoundQueryObject()");

   CompoundQueryObject cqoa[] = null;
   String cqoKey = modeler +"." + type;
   trace.println("\tkey: " + cqoKey);
   CompoundQueryObject cqo = (CompoundQueryObject) CQOCache.get(cqoKey);
   if (cqo != null)
     return cqo;
   else
   {
    VPMNLSQueryObjectsModel model = (new VPMNLSQueryObjectsFactory()).getQueryObjectsModel();
    // Query objects are looked up by the basic type the types manager gives for the type, not by
    // the type itself.
    String modelerKey =  (new ENOVTypesManager()).getBasicType(type);
    trace.println("\tBasic type for " + type + " ===> " + modelerKey);
    cqoa = model.getSingleObject(modelerKey);

    trace.println("\n===CQOs for " + modelerKey);

    if (cqoa != null)
    {
       for (int i= 0; i<cqoa.length; i++)
       {
         trace.println( i + "-th CQO:\n" + cqoa[i].toString() ) ;
         if (modeler.equals(cqoa[i].NameOfModeler))
         {
           cqo = cqoa[i];

           if (modelerKey.equals("ENOVIA_AFLAction"))
          {
            if (type.equals(cqoa[i].simpleObjects[0]))
            {
             break;
            }
           }
           else
          {
            break;
          }
          }
       }
   }
   // A found entry is reused by every later call with the same modeler and type; none is null.
   if (cqo != null)
     CQOCache.put(cqoKey, cqo);
    return cqo;
   }
 }

  /**
   * Flattens the readable attribute descriptions of the modeler type into one vector of
   * AttributeIDL entries.
   */
  private Vector getAttributeList(String modeler, String objectindex)
  {
    WSTrace trace=WSTraceMgr.startMethod (TraceName, TraceName + "::getAttributeList()");
     //get the virtual definition of the modeler type
     CompoundQueryObject cqo=getCompoundQueryObject(modeler,objectindex);

     //get the attributes definition of the modelertype
     DescriptionIDL [] description=VPMNLSAFMFactory.getAttributeFilterModel().getAttributeList(cqo,"read");
     Vector attributeList=new Vector();
     AttributeIDL aO=null;
     for(int i=0;i< description.length;i++)
     {
       //store the real definition of the attribute
       for(int j=0;j<description[i].description.length;j++){
         aO=description[i].description[j];
         //force the real type for a simple object
         if (cqo.simpleObjects.length == 1)
         {
           trace.println("\tForce to use real type for simple object");
           // When the query object has a single simple object, each attribute's objectindex is
           // overwritten with the type passed in.
           aO.objectindex = objectindex;
           trace.println("\tReal entity: " + aO.objectindex);
         }
         attributeList.addElement(aO);
       }
     }
     return attributeList;
  }

  //Filter for CATIA Notifications only (e.g. ones that have a filter called "notifyCATIA")
  private SubscriptionDetails[] filterCATIANotifications(SubscriptionDetails[] inNotifications)
  {
    WSTrace trace = WSTraceMgr.startMethod(TraceName, TraceName + "::filterCATIANotifications()");

    Vector goodNotifications = new Vector();
    long size = inNotifications.length;
    String userId = _token.getUserId();

    Date lastDate = (Date) _session.getProperty("LastPublishDate");
    trace.println("Last Date = "+lastDate);
    Date resultantDate = null;

    trace.println("Filter CATIA Notifications from "+size);

    for (int i=0; i < size; i++)
    {
      EventFilter[] filters = inNotifications[i].filters;
      int filtercount = 0;
      // An event with null filters counts as having none and is never kept.
      if (filters != null)
        filtercount = filters.length;
      trace.println ("PublishedEvent["+i+"] = "+inNotifications[i].toString() +" has "+filtercount+" filters.");

      for (int k=0; k < filtercount; k++)
      {
        trace.println ("\t\tFilter = "+filters[k].name);
        trace.println ("\t\tDate = "+CorbaDateToString(inNotifications[i].subscriptionDate));

        if (!filters[k].name.equals ("notifyCATIA"))
          continue;

        // Add Notification to the Good list for further parsing in caller function
        DateCorba Corbadate = inNotifications[i].subscriptionDate;
        if (ToolBox.checkCorbaDate(Corbadate))
        {
          Date actualdate = VpmUtilities.createDate(Corbadate.year,Corbadate.month,Corbadate.day,Corbadate.hour,Corbadate.min,Corbadate.sec);
          if (lastDate == null || actualdate.after(lastDate))
          {
            goodNotifications.addElement(inNotifications[i]);
            resultantDate = actualdate;
          }
        }
        // Only the first "notifyCATIA" filter of an event is considered, so each event is added at
        // most once, even when its date is rejected.
        break;
      }
    }

    // If nothing was kept, the previous "LastPublishDate" stays in the session.
    if (resultantDate != null)
      _session.setProperty("LastPublishDate", resultantDate);

    trace.println ("Last Date updated to "+resultantDate);

    SubscriptionDetails[] rc = new SubscriptionDetails[goodNotifications.size()];

    goodNotifications.copyInto(rc);

    trace.println ("Returning "+rc.length+" CATIA Notifications.");

    WSTraceMgr.endMethod(TraceName + "::filterCATIANotifications()");
    return rc;
  }

  /**
   * Formats a CORBA date with the VPM date-time format, returning null when ToolBox rejects the
   * date.
   */
  public static String CorbaDateToString(DateCorba dateTo_convert)
   {
     WSTrace trace               = WSTraceMgr.startMethod (TraceName, TraceName +"::CorbaDateToString()");
     String   dateString         = null;

     if(ToolBox.checkCorbaDate(dateTo_convert))
     {
       Date date = VpmUtilities.createDate(dateTo_convert.year,dateTo_convert.month,dateTo_convert.day,
                                            dateTo_convert.hour,dateTo_convert.min,dateTo_convert.sec);
       dateString = VpmUtilities.formatDate(date,VpmUtilities.getDateTimeFormatObject());
     }
     else
     {
       trace.println ("SubscribeCommandModel::setRaisableEvents(): problem with date");

     }
     WSTraceMgr.endMethod(TraceName + "::CorbaDateToString()");
     return dateString;
    }

   public void onClear(CATDialog dialog, CATNotification notification, Object data)
   {
     WSTraceMgr.startMethod(TraceName, TraceName + "::onClear()");

     // Removes, for this user, every notification currently shown in the table, then closes the
     // dialog.
     VPMPubSubModel.remove( new String[]    {  _token.getUserId() },
                            _notifications,
                             _token.getSessionToken() );

     CATDocumentManager.getDocumentManager (dialog).unstack ();

     WSTraceMgr.endMethod(TraceName + "::onClear()");
   }

   public void onCancel(CATDialog dialog, CATNotification notification, Object data)
   {
     WSTraceMgr.startMethod(TraceName, TraceName + "::onCancel()");

     // Closes the dialog by unstacking it; this is also how onCreate leaves when there is no token
     // or no event.
     CATDocumentManager.getDocumentManager(dialog).unstack();

     WSTraceMgr.endMethod(TraceName + "::onCancel()");
   }

 }//end class
