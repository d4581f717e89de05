/*
 * Shows a vector of strings as a read-only, single-column table. Each element is one row, the row
 * count follows the vector's size, and the column index is ignored when a cell is read.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATTableModel;
import com.lanvebex.catjdialog.CATTableModelTypeEx;

import java.util.Vector;

public class MessageTableModel extends CATTableModel implements CATTableModelTypeEx
{
    private Vector _tableData;
    private String _columnName;

    /**
     * Only the reference is stored, so later changes to the vector show up in the table.
     */
    public MessageTableModel(Vector  tableData, String columnName){
	_tableData  = tableData;
	_columnName = columnName;
    }


    public String getCell (int i, int j)
    {
	// Each element is cast to String; the column index j is unused because there is one column.
	return (String)_tableData.elementAt(i);
    }

    /**
     * Rows are never checked, and setCheck ignores its input.
     */
    public boolean getCheck(int i, int j)
    {
	return false;
    }

    public int getColumnCount()
    {
	return 1;
    }

    public String getColumnTitle(int i)
    {
	return _columnName;
    }

    public String getImage(int row, int col) {
	return null;
    }
    public String getLink(int row, int col)
    {
	return null;
    }

    public int getRowCount()
    {
	return _tableData.size();
    }

    public int getType(int row, int col) {
    	return 0;
    }

    public void setCheck(int i, int j, boolean flag)
    {
    }
    public void setColumnTitle(int col, String title) {
	_columnName = title;
    }		
}
