/*
 * Backs a check-box table where each row of _tbl holds a leading text entry followed by flag
 * strings, with "1" read as checked and anything else as unchecked. The constructor snapshots
 * every column after the first into _tblOrig, so that revert can restore the flags and getDirty
 * can report rows whose flags have changed since. Rows are addressed by keys that are their
 * indices written in hexadecimal. Each edit or restore ends with refreshContent. Column titles
 * come from four entries of the message catalog named "Subscribe".
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATTableModelTypeEx2;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;

import java.util.Locale;
import java.util.Vector;

public class SubscribeJDModel extends CATKeyTableModel implements CATTableModelTypeEx2
{

	protected String[] _alias;
	protected String[] ColumnTitle;
	/**
	 * Live rows. Column 0 is a name that getDirty logs, and the flag columns are changed in place
	 * by setCheck, reset and revert.
	 */
	protected String[][] _tbl;
	/**
	 * Values of columns 1 onward as they were at construction, shifted one place left, so
	 * _tblOrig[r][c-1] matches _tbl[r][c].
	 */
	protected String[][] _tblOrig;

	public SubscribeJDModel( String[][] tbl, String[] alias)
	{
		_tbl = tbl;
		_alias = alias;
		// Reads _tbl[0], so the table needs at least one row, and every row is assumed to be as
		// wide as the first.
		_tblOrig = new String[_tbl.length][_tbl[0].length-1];
		_count= _tbl.length;
		for(int ii = 0; ii < _tbl.length; ii++) 
		{
			for(int jj = 1; jj < _tbl[0].length; jj++) 
			{
				_tblOrig[ii][jj-1] = _tbl[ii][jj];
			}
		}
		ColumnTitle = getColumnTitles("Subscribe");
	}

	/**
	 * Looks up Table.Column1 to Table.Column4 in the given catalog, using the session's
	 * environment and the default locale's language. It returns exactly four titles whatever the
	 * table width.
	 */
	public static String[] getColumnTitles(String catalogname)
	{
		CATMessageCatalog mcat = new CATMessageCatalog(CATSession.getCurrentSession().getEnv(),(Locale.getDefault()).getLanguage());
		String[] column_title =  new String[4];
		column_title[0] = mcat.get(catalogname, "Table.Column1");
		column_title[1] = mcat.get(catalogname, "Table.Column2");
		column_title[2] = mcat.get(catalogname, "Table.Column3");
		column_title[3] = mcat.get(catalogname, "Table.Column4");
		return column_title;
	}

	/**
	 * Fills keys with consecutive row keys from start, so start 10 with three slots gives "a", "b"
	 * and "c".
	 */
	public void getKeys(int start, String[] keys) 
	{
		for (int ii = 0; ii < keys.length; ++ii) 
			keys[ii] = row2key(start + ii);
	}

	private String row2key(int ii) 
	{
		return Integer.toHexString(ii);
	}

	/**
	 * Inverse of row2key. A key that isn't hexadecimal throws NumberFormatException.
	 */
	private int key2row(String key) 
	{
		return Integer.parseInt(key, 16);
	}

	public int getKeyCount() 
	{
		return _count;
	}

	/**
	 * Because getType reports 2 for every column after the first, only column 0 returns text, and
	 * that text comes from _alias rather than _tbl.
	 */
	public String getCell(String key, int col) 
	{
		int row = key2row(key);
		// check cells carry no text
		if(getType(row, col) == 2) 
			return "";
		else 
			if (col == 0) 
				return _alias[row];
			else
				return _tbl[row][col];
	}

	public String getValue(int row, int col) 
	{
		return _tbl[row][col];
	}

	public boolean getCheck(String key, int col) 
	{
		return getCheck(key2row(key), col);
	}

	public boolean getCheck(int row, int col) 
	{
		boolean b_check = false;
		if(_tbl[row][col].equals("1")) 
			b_check= true;
		return b_check;
	} 

	public void setCheck(String key, int col, boolean check) 
	{
		setCheck(key2row(key), col, check);
	}

	/**
	 * Column 1 acts as parent of columns 2 and 3. Checking a later column also checks column 1,
	 * and clearing column 1 clears columns 2 and 3. For flags 0,0,0, checking column 3 gives
	 * 1,0,1.
	 */
	public void setCheck(int row, int col, boolean check) 
	{
		// A "-99" cell first turns columns 1 to 3 into "0" and applies the change once through the
		// recursive call. The steps below then apply the same change again.
		if(_tbl[row][col].equals("-99")) 
		{
			_tbl[row][1] = "0";
			_tbl[row][2] = "0";
			_tbl[row][3] = "0";
			setCheck(row, col, check);
		}
		if (check) 
		{		
			_tbl[row][col] = "1";
			if(col > 1)
				_tbl[row][1] = "1";
		} 
		else 
		{
			_tbl[row][col] = "0";
			if(col ==1)
			{
				_tbl[row][2] = _tbl[row][3] =  "0";
			}
		}
		refreshContent();
	}

	public boolean getState(String key, int col) 
	{
		int row = key2row(key);
		boolean state = false;
		if(_tbl[row][col].equals("1")) 
			state= true;
		return state;	
	}

	public int getColumnCount() 
	{
		return _tbl[0].length;
	}

	public String getColumnTitle(int col) 
	{
		return ColumnTitle[col];
	}

	public int getType(String key, int col) 
	{
		return getType(key2row(key), col);
	}

	public String getImage(int row, int col) { return "File.gif";}

	public String getLink(int row, int col) { return "car.cgr";}

	public int getRowCount() 
	{
		return _tbl.length;
	}

	// every column after the first is a check cell
	public int getType(int row, int col) 
	{
		if ( col > 0 ) 
			return 2;
		else
			return 0;
	}

	public int getLevel(int row, int col) {	return 0; }

	public void setRowCount(int count) 
	{
		if (_count!=count) 
		{
			_count = count;
			refreshContent();
		}
	}

	public void setEnable(int row, int col, boolean check) 

	{
	}
	public boolean getEnable(int row, int col)
	{
		return true;
	}

	public void start(CATSession session) 
	{
	}
	public void stop(CATSession session) 
	{
	}

	/**
	 * Sets every flag to "0" without touching _tblOrig, so getDirty afterwards reports each row
	 * whose original flags were not all "0". Unlike revert, it does not call super.reset.
	 */
	public void reset()
	{
		for(int ii = 0; ii < _tblOrig.length; ii++) 
		{
			for(int jj = 0; jj < _tblOrig[0].length; jj++) 
			{
				_tbl[ii][jj+1] = "0";
			}
		}
		refreshContent();
		return;
	}

	public void revert()
	{
		for(int ii = 0; ii < _tblOrig.length; ii++) 
		{
			for(int jj = 0; jj < _tblOrig[0].length; jj++) 
			{
				_tbl[ii][jj+1] = _tblOrig[ii][jj];
			}
		}
		super.reset();
		refreshContent();
		return;
	}

	/**
	 * For each row where any flag differs from its snapshot, adds the live row array itself,
	 * column 0 included. An unchanged table gives an empty Vector.
	 */
	public Vector getDirty() 
	{
		Vector dirty = new Vector();

		for(int ii = 0; ii < _tbl.length; ii++) 
		{
			boolean changed = false;
			for(int jj = 0; jj < _tblOrig[ii].length; jj++) 
			{
				if(!_tbl[ii][jj+1].equals(_tblOrig[ii][jj])) 
				{
					changed = true;
					break;
				}
			}
			if(changed) 
			{
				dirty.addElement(_tbl[ii]);
				System.out.println("Dirty - ["+ii+"] = " + _tbl[ii][0]);
			}
		}
		return dirty;
	}

	/**
	 * Row count reported by getKeyCount. It starts at the table length and can be changed by
	 * setRowCount without resizing _tbl.
	 */
	private int _count=0;
}
