/*
 * Serves a string matrix to a keyed table widget: each row's key is its index as text, and cells
 * are read back by parsing that key. Column titles come from a message catalog for the current
 * session and default locale language.
 */
package com.lanvebex.enovimmersiveserver.model;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;

import java.util.Locale;

public class GenericTableModel extends CATKeyTableModel {
  private String[][] _tableData;
  private String[] _aColName;
  static final private String TraceName = "PubSub";

  public GenericTableModel(String[][] tableData, String[] title) {
    _tableData = tableData;
    _aColName = getColumnTitles("Subscribe");
    if (_aColName == null) {
      _aColName = title;
      System.out
	  .println("Warning! NO Conversion taking place for Attributes table");
    }
  }

  private static String[] getColumnTitles(String messageKey) {
    CATMessageCatalog catalog = new CATMessageCatalog(CATSession
	    .getCurrentSession().getEnv(), Locale.getDefault().getLanguage());
    // Only one title is looked up, so the table shows one column when catalog titles are used.
    String[] titles = new String[1];
    titles[0] = catalog.get(messageKey, "AttributeList.Columns");
    return titles;
  }

  // OVERRIDES:

  public int getColumnCount() {
    return _aColName.length;
  }

  public String getColumnTitle(int aColumnIndex) {
	  return _aColName[aColumnIndex];
  }

	@Override
	public int getType(String rowKey, int column) {
		return 0;
	}

	// Row keys are the row indices, as strings, starting at startRow.
	@Override
	public void getKeys(int startRow, String[] keys) {
		// Caps at the caller's buffer and the remaining rows; with 5 rows, startRow 3 and 4 slots,
		// max is 2, so keys become "3" and "4" and later slots are left untouched.
		int max = Math.min(keys.length, _tableData.length - startRow);
		for (int i = 0; i < max; i++) {
			keys[i] = String.valueOf(startRow + i);
		}
		
	}

	@Override
	public int getKeyCount() {
		return _tableData.length;
	}

	@Override
	public boolean getEnable(String rowKey, int column) {
		return true;
	}

	@Override
	public String getCell(String rowKey, int columnIndex) {
		// A key that is not a number throws NumberFormatException.
		int rowIndex = Integer.parseInt(rowKey);
	    return _tableData[rowIndex][columnIndex];
	}

}
