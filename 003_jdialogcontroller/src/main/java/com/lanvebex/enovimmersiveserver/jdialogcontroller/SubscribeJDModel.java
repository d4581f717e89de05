package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATTableModelTypeEx2;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;

import java.util.Locale;
import java.util.Vector;

/**
 * Table model whose column 0 shows an alias and whose other columns are check boxes stored as "1"
 * (checked) or "0". A copy of the check values taken at construction drives getDirty and revert.
 */
public class   SubscribeJDModel extends CATKeyTableModel implements CATTableModelTypeEx2
{
    protected String[][]  _tbl;
    protected String[]    _alias;
    protected String[][]  _tblOrig;
    protected String[]    ColumnTitle;

    public SubscribeJDModel(String [][] tbl, String[] alias)
    {

        _tbl      = tbl;
        _alias    = alias;
        // _tblOrig drops column 0, so _tblOrig[i][j] mirrors _tbl[i][j+1]. At least one row is
        // required, because _tbl[0] is read here. All rows are taken to be as wide as row 0.
        _tblOrig  = new String[_tbl.length][_tbl[0].length-1];
    	// Field initializers run before this body, so the "_count=0" declared below does not undo
    	// this assignment.
    	_count    = _tbl.length;

        for (int i=0; i< _tbl.length; i++) 
        {

            for (int j=1; j<_tbl[0].length; j++)
                _tblOrig[i][j-1] = _tbl[i][j];
        }

        // Only four titles are loaded, so getColumnTitle works for columns 0 to 3 only.
        ColumnTitle = getColumnTitles("Subscribe");
    }


    /**
     * Reads "Table.Column1" to "Table.Column4" of the given group from the catalog for the JVM
     * default language code, for example "fr".
     */
    public static  String[] getColumnTitles(String groupName) {

        CATSession session = CATSession.getCurrentSession();
        String shortLanguage = Locale.getDefault().getLanguage();
        CATMessageCatalog catCat = new CATMessageCatalog(session.getEnv(), shortLanguage);

        String[] columnTitles = {
            catCat.get(groupName, "Table.Column1"), 
            catCat.get(groupName, "Table.Column2"),
            catCat.get(groupName, "Table.Column3"),
            catCat.get(groupName, "Table.Column4")
        };

        return columnTitles;
     }



    /**
    * Specifies the unique keys of some indexed items.
    * Any string could be used as key (for exemple usefull to identify nodes in a graph or a tree).
    *
    * @param index First item index.
    * @param keys  Array of keys to fill, corresponding to a set of indexed items of this model.
    *              The number of keys to fill is equal to the number of indexed items in keys.
    */
    public void getKeys(int index, String[] keys) {
        // Keys are the row numbers from index onward, in hex. For example, index 10 with three
        // slots gives "a", "b", "c".
        for(int i=0; i< keys.length; i++) {
            keys[i]= row2key(index+i);
        }
    }

    // Conversion row <-> key
    private String row2key(int row) { return Integer.toHexString(row); }
    /**
     * Inverse of row2key. A key that is not hex throws NumberFormatException.
     */
    private int    key2row(String key) { return Integer.parseInt(key,16); }


    /**
    * Returns this model count.
    *
    * @return Model count.
    */
    public int    getKeyCount()
    {
     return _count;
    }


    /**
    * Returns this model content.
    *
    * @param key Item of this model.
    * @param column Column index.
    *
    * @return Content of this model; empty for check box cells.
    */
    public String getCell(String key,int column)
    {
     int row = key2row(key);
     // 2 = check box cell
     if (getType(row, column) == 2)
	 {
       return "";
     }
     else {
       // Column 0 shows the alias, while _tbl[row][0] keeps the row identifier that getDirty
       // prints.
       if (column ==0)
       {   
           return _alias[row];
       }
       else return _tbl[row][column];
     }
    }

    public String getValue(int row, int column)
    {
     return _tbl[row][column];
    }
    

    /**
    * Returns this model content.
    *
    * @param key Item of this model.
    * @param column Column index.
    *
    * @return Check state: <b>true</b> if the cell value is "1".
    */
    public boolean getCheck(String key,int column)
    {
     return getCheck(key2row(key), column);
    }
    public boolean getCheck(int row,int column)
    {
		boolean retValue = false;
		// Only the exact string "1" counts as checked. "0", "-99" and any other value read as
		// unchecked.
		if(_tbl[row][column].equals("1"))
		{
			 retValue = true;   
		} 
		return retValue;
    }

    /**
    * Sets this model content.
    *
    * @param key Item of this model.
    * @param column Column index.
    * @param val Check state.
    */
    public void setCheck(String key,int column,boolean val)
    {
      setCheck(key2row(key), column, val);
    }


    public void setCheck(int row,int column,boolean val)
    {

      // "-99" marks a row not yet set. Its columns 1 to 3 are first cleared to "0", so the nested
      // call does not recurse again. The code below then applies val once more.
      if (_tbl[row][column].equals("-99")) {
          _tbl[row][1]="0";
          _tbl[row][2]="0";
          _tbl[row][3]="0";
          setCheck(row, column, val);
      }

      if (val) {
          _tbl[row][column]="1";
          // Checking column 2 or 3 also checks column 1, and unchecking column 1 clears columns 2
          // and 3. Column 1 is therefore a prerequisite for the other two.
          if (column > 1) {
          _tbl[row][1]="1";        
          }
      }
      else {
          _tbl[row][column]="0";

          if (column == 1) {
             _tbl[row][2]=_tbl[row][3]="0";
          }
      }

      // Notify the model has changed
      refreshContent();
    }

      
    /**
    * Returns whether the cell of this model holds the value "1".
    *
    * @param key Item of this model.
    * @param column Column index.
    *
    * @return State of this model.
    */
    public boolean getState(String key,int column)
    {
     int row = key2row(key);
     if (_tbl[row][column].equals("1")){
     return true;}
     else{
     return false;}
    }


    /**
    * Returns the number of columns.
    *
    * @return Number of columns.
    */
    public int  getColumnCount()
    {
		return _tbl[0].length;
    }


    /**
    * Returns the column title.
    *
    * @param column Column index.
    *
    * @return Column title.
    */
     public String getColumnTitle(int column)
     {
		return ColumnTitle[column];
     }


     // Interface CATTableModelTypeEx
     // ***************************************
     public String getImage(int row, int column)
     { // return a gif or serb or igr

         return "File.gif";
     }


     // Interface CATTableModelTypeEx
     // ***************************************
     public String getLink(int row, int column)
     {
       return "car.cgr";
     }



    /**
    * Returns the number of rows.
    *
    * @return Number of rows.
    */
    public int getRowCount()
    {
     return _tbl.length;
    }


    /**
    * Returns this model content.
    *
    * @param key Item of this model.
    * @param column Column index.
    *
    * @return Type of this model.
    */
    public int  getType(String key,int column)
    {
     return getType(key2row(key), column);
    }

    /**
     * Column 0 is a label (type 0) and every other column is a check box (type 2). getCell relies
     * on this to return "" for check cells.
     */
    public int  getType(int row,int column)
    {
     // 2 = check box cell, 0 = label cell
     if (column > 0)
     {
       return 2;     
     }
     else
       return 0;
    }


	/**
	 * Returns this tree line indentation level.
	 */
     public int  getLevel(int row,int column)
     {
      return 0;
     }

    /**
    * Sets the number of rows. For private use.
    *
    * @param count Number of rows.
    */
     public void setRowCount(int count)
     {
        // Refreshes only on an actual change. getRowCount still reports _tbl.length, not _count.
        if(_count!=count)
        {
          _count = count;
          refreshContent();
        }
     }


    /**
    * Sets this model read-only state.
    *
    * @param row Row index.
    * @param column Column index.
    * @param readonly <b>true</b> if this model is read-only.
    */
    public void setEnable(int row,int column,boolean readonly){}

    public boolean getEnable(int row,int column)
    {
     return true;
    }

    /**
    * Indicates to the model to be initialized.
    * This method is called by <b>CATKeyTable</b> when the table is initialized.
    * 
    * @param session User's session.
    */
    public void start(CATSession session){}


    /**
    * Indicates to the model to be deleted.
    * This method is called by <b>CATKeyTable</b> when the table is deleted.
    * 
    * @param session User's session.
    */
    public void stop(CATSession session){}


    /**
    * Indicates to the model to be reset.
    * Clears all check columns to "0".
    */
      public void reset()
    {
        // Sets every check cell to "0" but leaves _tblOrig untouched, so rows that were originally
        // "1" will show up as dirty.
        for (int i=0; i< _tblOrig.length; i++) 
        {
            for (int j=0; j<_tblOrig[0].length; j++)
                _tbl[i][j+1] = "0";
        }

    refreshContent();
      }

     /**
      * Restores the values captured at construction and, unlike reset, also resets the base model.
      */
     public void revert()
    {
        for (int i=0; i< _tblOrig.length; i++) 
        {
            for (int j=0; j<_tblOrig[0].length; j++)
                _tbl[i][j+1] = _tblOrig[i][j];
        }

    super.reset();
    refreshContent();
    }

    public Vector getDirty()
    {
        Vector v = new Vector();

        for (int i=0; i<_tbl.length; i++) 
        {
            boolean dirty = false;
            // A row is dirty if any check column differs from its original. Comparison stops at
            // the first difference.
            for (int j=0; j<_tblOrig[i].length; j++)
            {
                if (!(_tbl[i][j+1].equals(_tblOrig[i][j])))
                {
                    dirty = true;
                    break;
                }
            }
            if (dirty)
            {
                // Adds the live row array, so later edits to the model show through the returned
                // vector.
                v.addElement(_tbl[i]);
                System.out.println("Dirty - [" + i + "] = " + _tbl[i][0]);
            }
        }

        return v;
    }

	// Private attribute
	// *****************
	private int _count=0;
};
