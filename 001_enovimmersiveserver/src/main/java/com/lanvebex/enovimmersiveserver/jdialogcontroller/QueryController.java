package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVQueryFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIQuery;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISimpleQuery;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class QueryController
{
  // dialog box
  public CATDialogBox _box;

  // list box
  public CATTable _list; 

  protected CATDialog       _dialog     = null;
  protected CATSession      _session;
  protected String          _objectType = null;
  protected String          _predicate  = null;
  protected ENOVILogonToken _token;
  protected ENOVIType       _eType;
  protected String          _error      = null;

  protected String  _strAllVersions = null;
  /**
   * null means the input had no "GetAllVersions=" part.
   */
  protected Boolean _allVersions    = null;

  // Debugging support.
  private static final String TRACE_NAME = "ImmersiveLCAServer";
  
  /**
   * Rows and cells are split by control characters 17 and 18 instead of commas and newlines. Every
   * cell, the last included, is followed by COL_SEPARATOR.
   */
  static String COL_SEPARATOR = String.valueOf((char)17);
  static String ROW_SEPARATOR = String.valueOf((char)18);

  public QueryController(String objectType, String predicate, ENOVILogonToken token)
  {
    _objectType = objectType;
    _predicate  = predicate;
    _token      = token;
    _error      = null;
  }

  public QueryController()
  { 
  } 

  // Runs the query as soon as the dialog is created, sends the results back
  // and destroys the dialog.
  public void onCreate(CATDialog dialog, CATNotification notification, Object object) 
  {
    String methodName = "QueryController::onCreate()";
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);

    try {
      trace.println("QueryController: IN onCreate(), the tracing works!");

      trace.println("IN: onCreate()");

      _predicate = CATDocumentManager.getDocument(dialog);  

      trace.println("Full Input: " + _predicate);

      //
      // Check to make sure we are not called twice!
      //
      if (_dialog == null) {

        _dialog  = dialog;
        _session = dialog.getSession();

        // If no logon token, activate the EV5Logon dialog and return no data.
        ENOVILogonToken token = EV5Logon.getLogonToken(_dialog);
        if (token == null) {

          trace.println("No logon token - returning no data.");

          (CATDocumentManager.getDocumentManager(dialog)).activate("EV5Logon", "");
          return;
        } else{

          trace.println("Token is OK, proceed with query");
        }

        _token = token;

        int    tmpEndIndex = _predicate.indexOf(';');
        int    tmpIndex    = _predicate.indexOf('=');
        
        // Parsing the string into 2 substrings
        if (tmpEndIndex > -1 && (tmpIndex == -1 || tmpEndIndex < tmpIndex)){
        
          _objectType = _predicate.substring(0, tmpEndIndex);
           
          int allVersionsIndex = _predicate.lastIndexOf("GetAllVersions=");
         
          if(allVersionsIndex != -1){
        
            // 15 is the length of "GetAllVersions=" and the last character of the input is
            // dropped, so "Part;SIMPLE=x;GetAllVersions=true;" gives "true" here and "SIMPLE=x"
            // (without the ';' before GetAllVersions) as the predicate below.
            _strAllVersions  = _predicate.substring(allVersionsIndex+15 , _predicate.length()-1);
          
            trace.println(" _strAllVersions = " + _strAllVersions);
                         
            // new Boolean(String) is true only for "true" in any letter case; any other text,
            // including an empty one, gives false.
            _allVersions = new Boolean(_strAllVersions);
            
            trace.println(" _allVersions = " + _allVersions.booleanValue());
            
            _predicate = _predicate.substring(tmpEndIndex + 1, Math.max(tmpEndIndex + 1, allVersionsIndex - 1));
            
            trace.println(" _predicate = " + _predicate);
            
          }else{
            
            _predicate = _predicate.substring(tmpEndIndex + 1, _predicate.length());
            
          }
        }
        
        trace.println("Object Type: " + _objectType);
        trace.println("Input Predicate: " + _predicate);
        
        _error = null;

        // setup a byte array to use for the query results.
        byte[] results = null;  
      
        // Perform query
        trace.println("Invoking the query call...");


        ENOVIDataObject[] queryResult = getResults();
        
        // check for query error
        if (_error == null) {

          // getResults returns null only after a failed validation, which sets _error. If it
          // returns null without an error, results stays null and is sent as is.
          if (queryResult != null) {
            // format the query result (the list of Data objects) as CSV.
            results = getCSVResults(queryResult, _objectType, _token);
          } 
        } else {
        
          // store the error message into the output buffer.
          results = ImmersiveServices.getBytes(_error);
          // _error is cleared once sent so that a later query on this instance does not report a
          // stale message.
          _error  = null;
        }
         
        // The order matters here: results are sent while the dialog is still stacked, then it is
        // unstacked, then destroyed.
        CATXMLRenderer.sendMessage(_dialog, "QueryResults", results);

        // After the data is sent this is the proper place to pop the dialog from the stack.
        CATDocumentManager.getDocumentManager(_dialog).unstack();
         
        // Correct method of destroying the dialog
        _dialog.requestDestruction();
      }  

    } catch(ENOVWebException e) {
 
      System.out.println("ENOVWebException CAUGHT!");

      // Only the first message is sent, under "LockBaseError", and only when it is not empty. This
      // path neither unstacks nor destroys the dialog.
      String lines[] = e.getMessages();
      
      if ( (lines == null) || (lines.length == 0) ) {
      
        trace.printError("No messages");
        trace.printError(e);

      } else {
        
        String s = lines[0];
      
        // don't bother sending out empty strings
        if (s.equals("") == false) {
          // If there is an error, then send it.
          byte[] result = ImmersiveServices.getBytes(s);

          // send the first error message as a failure message.
          CATXMLRenderer.sendMessage(_dialog, "LockBaseError", result);
        }
      }
    } finally {
      trace.endMethod();
    }
  }

  static public ENOVIType getType(String pObjectType, ENOVTypeMask pMask, ENOVILogonToken pToken) {
    return ENOVTypeFactory.getTypeEngine(pToken).getType(pObjectType, pMask);
  }

  // OnOK() for query dialog
  public void onOK(CATDialog dialog, CATNotification notification, Object object) 
  {
    // OK and Cancel only unstack. Unlike onCreate, they do not request destruction.
    CATDocumentManager.getDocumentManager(dialog).unstack();
  }

  // OnCancel() for query dialog
  public void onCancel(CATDialog dialog, CATNotification notification, Object object) 
  {
    CATDocumentManager.getDocumentManager(dialog).unstack();
  }

  /**
   * Requires at least one element, because the type is taken from pData[0].
   */
  public static byte[] getCSVResults(ENOVIDataObject [] pData, ENOVILogonToken pToken) {
    return getCSVResults(pData, pData[0].getObjectType(), pToken);
  }
  
  public static byte[] getCSVResults(ENOVIDataObject [] pData, String pType, ENOVILogonToken pToken) {

    final String methodName = "QueryController::getCSVResults()";
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);

    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    StringBuffer buf = new StringBuffer();
        
    int size = pData.length;
    
    trace.println("Creating csv for " + size + " objects");

    // An empty array yields an empty buffer, and the type is never looked up.
    if (size != 0) {
      buf.append(COL_SEPARATOR);
      // The output starts with a row holding one empty cell, then a row of visible attribute
      // aliases. With visible attributes A and B and one object the text is COL ROW A COL B COL
      // ROW a COL b COL uuid COL ROW.
      buf.append(ROW_SEPARATOR);

      ENOVIType type = getType(pType, ENOVTypeMask.READ_MASK,pToken);
      Enumeration attributes = type.getAttributes();

      trace.println("Checking Attributes");
        
      while (attributes.hasMoreElements()) {
      
        ENOVIAttribute attr = (ENOVIAttribute)attributes.nextElement();            
 
        if (attr.isVisible()) {
          buf.append(attr.getAlias());
          buf.append(COL_SEPARATOR);
        } 
      }
        
      buf.append(ROW_SEPARATOR);

      trace.println("The attribute list in csv: " + buf);
   
      trace.println("Here are the values");
        
      for (int i=0; i<size; i++) {
          
        // Write the values
        attributes = type.getAttributes();
        
        while (attributes.hasMoreElements()) {
           
          ENOVIAttribute attr = (ENOVIAttribute)attributes.nextElement();
           
          if (attr.isVisible()) {
           
            // A null value becomes an empty cell; the separator is still appended so the columns
            // stay aligned.
            if (!(pData[i].getAttrString(attr)==null)){
               
              buf.append(pData[i].getAttrString(attr));
               
            }
               
            trace.println(pData[i].getAttrString(attr));
             
            buf.append(COL_SEPARATOR);
          }
        }
         
        // Each data row ends with the object UUID, one column more than the header row, which has
        // no alias for it.
        buf.append(pData[i].getObjectUUID());
         
        buf.append(COL_SEPARATOR);
           
        buf.append(ROW_SEPARATOR);
      }

      if (trace.isEnabled()) {

        long delta = System.currentTimeMillis() - t1;

        trace.println("TOTAL TIME FOR CSV GEN: " + delta + " ms");
        trace.println("TOTAL STRING SIZE: " + buf.length() + " chars");
        trace.println("THE CSV STRING:" + buf);
      }
    }

    byte[] results = ImmersiveServices.getBytes(buf);  
      
    trace.endMethod();
    return results;    
  }

  
  /**
   * This method will issue the Query call to the Query Engine and return the raw
   * data that the query found.
   */
  public ENOVIDataObject[] getResults() throws ENOVWebException {
  
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::getResults");
           
    String objectType = _objectType;
    String predicate  = _predicate;
    ENOVILogonToken token = _token;
    
    trace.println("objectType=" + objectType);
    trace.println("predicate="  + predicate);
    
    ENOVIDataObject[] queryResult = new ENOVIDataObject[0];
        
    try {
      trace.println("Checking the predicate...");
    
      ENOVIType type = getType(objectType, ENOVTypeMask.READ_MASK,token);
    
      trace.println("Creating " + type.getAlias() + " : " + type.getName() + " query.");
  
      // A predicate starting with "SIMPLE" uses the simple engine; anything else is parsed as
      // attribute=value pairs.
      if (predicate.startsWith("SIMPLE")) {
        ENOVISimpleQuery squery = processSimpleQuery(objectType, predicate, token);
        if(squery == null){
          // null means an attribute failed validation and _error holds the message.
          return null;
        } else {
          queryResult = executeSimpleQuery(squery);
        }
      } else {
        ENOVIQuery query = processAdvancedQuery(objectType, predicate, token);
        if(query == null){
          return null;
        } else {
          queryResult = executeAdvancedQuery(query);
        }
      }
  
      int resultCount = queryResult.length;
  
      trace.println("The " + type.getAlias() + " query resulted in "+resultCount+" objects returned.");

      // The returned array is a new, name-sorted copy.
      queryResult = sortDataResults(queryResult);
      
    } finally {
        
      trace.endMethod();
    }    
    
    return queryResult;
  }
  
  public int getCountResults() throws ENOVWebException {
  
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::getCountResults");
           
    String objectType = _objectType;
    String predicate  = _predicate;
    ENOVILogonToken token = _token;
    
    trace.println("objectType=" + objectType);
    trace.println("predicate="  + predicate);
    
    int resultCount = 0;
        
    try {
      trace.println("Checking the predicate...");
    
      ENOVIType type = getType(objectType, ENOVTypeMask.READ_MASK,token);
    
      trace.println("Creating " + type.getAlias() + " : " + type.getName() + " query.");
  
      if (predicate.startsWith("SIMPLE")) {
        ENOVISimpleQuery squery = processSimpleQuery(objectType, predicate, token);
        if(squery == null){
          // A validation failure also returns 0, so callers must check _error to tell it apart
          // from a query with no hits.
          return 0;
        } else {
          resultCount = executeSimpleCount(squery);
        }
      } else {
        ENOVIQuery query = processAdvancedQuery(objectType, predicate, token);
        if(query == null){
          return 0;
        } else {
          resultCount = executeAdvancedCount(query);
        }
      }
  
      trace.println("The " + type.getAlias() + " query count resulted in "+resultCount+" objects returned.");

    } finally {
        
      trace.endMethod();
    }    
    
    return resultCount;
  }
  
  /**
   * This method will sort the out going results by object name.
   *
   * @param pDataObjects array
   * @return sorted array
   */
  private ENOVIDataObject[] sortDataResults(ENOVIDataObject[] pDataObjects) {

    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::sortDataResults");
    
    // Insertion sort on getObjectName with String.compareTo, so the order is case-sensitive. Only
    // a strict "less than" moves an element, so equal names keep their input order. Example: B, A,
    // C becomes [B], then [A, B], then [A, B, C].
    int count = pDataObjects.length;
     
    ENOVIDataObject[] sortedStuff = new ENOVIDataObject[count];

    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    //
    // NOTE: I start at 1, because I define(initialze) the 0 element.
    //
    
    if (count > 0) {

      int index = 0;
      boolean foundLocation = false;

      sortedStuff[index] = pDataObjects[0];
    
      index++;
      
      // for each new element
      for(int current=1; current < count; current++) {
        // check each element  again all the elements in our holding array
        // lets find it's place.
        foundLocation = false;

        // At the top of each pass index equals current, so sortedStuff[index] is always a free
        // slot for the shift below.
        for(int insert=0; insert < index && index < count; insert++) {
          // Insertion Sort  

          // this is checking the string values, if the current object
          // is either identical or greater in value the comparison will
          // be either 0 or greater than 0. if the current object is 
          // less than (alphabetically speaking) the "insertion point"
          // then lets insert it at that "insertion point"
          if(pDataObjects[current].getObjectName().compareTo(sortedStuff[insert].getObjectName()) < 0)
          {

            // lets move over all the nodes, this moves all the 
            // objects down till we arrive at the "insertion point"
            // or where the element was last,  
            for(int j=index; j > insert; j--) {
              // "pull" all the objects down
              sortedStuff[j] = sortedStuff[j-1]; 
            }        

            // okay so now I have an index where the current element
            // should go
            sortedStuff[insert] = pDataObjects[current];
            index++;

            foundLocation = true;

            // stop scanning once the element is inserted
            insert = index;
          }
        }    

        if (!foundLocation) {

          // then lets just add it where we are at
          sortedStuff[index] = pDataObjects[current];

          index++;
        }
      }
    }
    
    if (trace.isEnabled()) {
      long delta = System.currentTimeMillis() - t1;
      trace.println("TOTAL TIME FOR SORT: " + delta + " ms");
    }    
    
    trace.endMethod();
    return sortedStuff;
  }

  // preparation of the simple query
  private ENOVISimpleQuery processSimpleQuery(String pType, String pPredicate, ENOVILogonToken pToken) {

    String methodName = "QueryController::"+"processSimpleQuery";
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);
           
    trace.println("Creating simple query...");
    
    ENOVISimpleQuery        squery     = ENOVQueryFactory.getSimpleQueryEngine(pToken);

    // initialize the query for the object type
    squery.initialize(pType);

    // handle case sensitivity
    squery.setCaseSensitive(true);

    trace.println("Case Sensitive Set...");

    // The criteria is the text after the first '=' up to the next ';'. "SIMPLE=abc;" gives "abc".
    // With no '=' the whole predicate is used.
    int index = pPredicate.indexOf("=");
    String predicate = pPredicate.substring(index+1);

    // keep only the part before the first ';'
    int end = predicate.indexOf(';');

    if (end != -1) {
      predicate = predicate.substring(0, end);
    }    

    trace.println("ADDING SIMPLE CRITERIA: " + predicate);

    squery.setCriteria(predicate);
    
    trace.endMethod();
    return squery;
  }

  
  // Execution of simple query
  private ENOVIDataObject[] executeSimpleQuery(ENOVISimpleQuery pSquery) throws ENOVWebException {
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::executeSimpleQuery");
           
    // now lets execute the query   

    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    ENOVIDataObject[] queryResult = pSquery.getSimpleQueryResults(0, Integer.MAX_VALUE);
    
    if (trace.isEnabled()) {
      long delta = System.currentTimeMillis() - t1;
      trace.println("TOTAL TIME FOR SERVER QUERY: " + delta + " ms");
    }    
    
      
    trace.endMethod();
    return queryResult;
  }

  // Execution of simple query count
  private int executeSimpleCount(ENOVISimpleQuery pSquery) throws ENOVWebException {
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::executeSimpleCount");
           
    // now lets execute the query   
    trace.println("Executing Simple Query...");
    
    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    int queryCountResult = pSquery.runSimpleQuery();
    
    if (trace.isEnabled()) {
      long delta = System.currentTimeMillis() - t1;
      trace.println("TOTAL TIME FOR SERVER QUERY COUNT: " + delta + " ms");
    }    
    
      
    trace.endMethod();
    return queryCountResult;
  }
  
  
  // preparation of the advanced query
  private ENOVIQuery processAdvancedQuery(String pType, String pPredicate, ENOVILogonToken pToken) throws ENOVWebException {
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::processAdvancedQuery");

    ENOVIType type = getType(pType, ENOVTypeMask.READ_MASK,pToken);

    Vector vPredicates = new Vector();
    int tmpIndex       = 0;
    int index          = 0;
    
    // The predicate is split on ";OR;". Each piece ends before the ';' and the next piece
    // starts four characters later: "A=1;OR;B=2" gives "A=1" and "B=2". A trailing ";OR;" adds no
    // empty piece. An empty predicate gives no pieces, so no criteria rows are added.
    while(index < pPredicate.length()){

      tmpIndex = pPredicate.indexOf(";OR;", index);
      
      trace.println("index= " + index + " tmpIndex= " + tmpIndex + " predicate= " + pPredicate);

      if (tmpIndex == -1) {
        trace.println(";OR; not found in the predicate string");
        trace.println("Adding to vPredicates: " + pPredicate.substring(index));
        vPredicates.addElement(pPredicate.substring(index));
        break;
      } else {
        trace.println("Adding to vPredicates: " + pPredicate.substring(index, tmpIndex));        
        vPredicates.addElement(pPredicate.substring(index, tmpIndex));
      }
      index = tmpIndex;
      index = index + 3;
      index = index + 1;
    }

    trace.println("Creating ENOVIQuery");
    
    ENOVIQuery query            = ENOVQueryFactory.getQueryEngine(pToken);


    query.initialize(pType);

    // handle case sensitivity
    query.setCaseSensitive(true);

    // The all-versions flag is applied only to advanced queries; the simple path never reads it.
    // null means it was not given, and the engine default is left alone.
    if(_allVersions != null){
      
      query.setGetAllVersions(_allVersions);      
    }

    trace.println("Case Sensitive Set");

    int rowCount = vPredicates.size();

    // Each ";OR;" piece becomes its own criteria row, numbered by its position.
    for (int row = 0; row < rowCount; row++) {
      String rowPredicate = (String)vPredicates.elementAt(row);
      
      trace.println("Creating String tokenizer for: " + rowPredicate);
      
      // Inside a piece, attribute and value tokens alternate, split by '=' or character 22. "A=1"
      // + (char)22 + "B=2" gives the pairs (A, 1) and (B, 2).
      StringTokenizer st = new StringTokenizer(rowPredicate,"=" + (char)22);

      while (st.hasMoreTokens()) {
      
        String attr  = "";
        String value = "";

        // read the next attribute name and value; stop on a malformed predicate
        trace.println("processing token...");

        try {

          // An attribute with no value ends the row at that point. Pairs read before it are kept.
          attr = st.nextToken();
          value = st.nextToken();

        } catch (IllegalArgumentException e) {

          trace.println("IllegalArgumentException exception caught. Check input predicate.");
          break;

        } catch (NoSuchElementException e) {

          trace.println("NoSuchElementException exception caught. Check input predicate.");
          break;
        } // end-try

        trace.println("Adding the condition: " + attr + " = " + value + " Row= " + row);
        
        // One invalid pair abandons the whole query. The error is left in _error for onCreate to
        // send.
        _error = ImmersiveServices.validateAttr(type, attr, value, _session);
        
        if (_error != null) {
          return null;
        }
        
        query.addCriteria(attr, value, row);
      }

      // Boolean.getBoolean reads the system property SHOW_CLEAN. Unless it is "true", every row of
      // a Part or DocRevision query also requires V_status <> Cleaned, so each OR branch is
      // filtered.
      if (!Boolean.getBoolean("SHOW_CLEAN")) {
      
        if(pType.equals("Part") || pType.equals("DocRevision")) {
          query.addCriteria("V_status","<>Cleaned", row);
        }
      }
    }
      
    trace.endMethod();
    return query;
  }

  
  // execution of advanced query
  private ENOVIDataObject[] executeAdvancedQuery(ENOVIQuery pQuery) throws ENOVWebException {
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::executeAdvancedQuery");
           
    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    ENOVIDataObject[] queryResult = pQuery.getQueryResults(0, Integer.MAX_VALUE);
    
    if (trace.isEnabled()) {
      long delta = System.currentTimeMillis() - t1;
      trace.println("TOTAL TIME FOR SERVER QUERY: " + delta + " ms");
    }    
    
    trace.endMethod();
    return queryResult;
  }

  private int executeAdvancedCount(ENOVIQuery pQuery) throws ENOVWebException {
    final WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::executeAdvancedCount");
           
    long t1  = 0;
    
    if (trace.isEnabled()) {
      t1  = System.currentTimeMillis();
    }
    
    int queryCountResult = pQuery.runQuery();
    
    if (trace.isEnabled()) {
      long delta = System.currentTimeMillis() - t1;
      trace.println("TOTAL TIME FOR SERVER QUERY COUNT: " + delta + " ms");
    }    
    
    trace.endMethod();
    return queryCountResult;
  }
  
}
