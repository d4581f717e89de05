/*
 * Serves a fixed grid of strings as a dialog table, with four localized titles from the "Publish"
 * catalog followed by one title per attribute alias. getColumnTitle maps indexes 0 to 3 to the
 * fixed titles and higher indexes to the alias titles. Column count is the width of the first row,
 * so the grid must have at least one row. Every cell reports the same image and link, type and
 * level 0, and is always checked and enabled.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATTableModel;
import com.lanvebex.catjdialog.CATTableModelTypeEx2;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;

import java.util.Locale;
import java.util.Vector;

public class  PublishJDModel
	extends		CATTableModel
	implements	CATTableModelTypeEx2
{
  private int 		_count = 0;
  protected String 	_tbl[][];
  protected String 	ColumnTitle[];
  private String extColumnTitle[];

	public PublishJDModel( String _tbl[][],Vector vAttributeTitles )
   {
     this._tbl = _tbl;
     // Titles use the current session's environment and the language of the JVM default locale.
     CATMessageCatalog _msgCatalog = new CATMessageCatalog(CATSession.getCurrentSession().getEnv(),Locale.getDefault().getLanguage());
     ColumnTitle = new String[4];
     ColumnTitle[0]=_msgCatalog.get("Publish", "Table.Column1");
     ColumnTitle[1]=_msgCatalog.get("Publish", "Table.Column2");
     ColumnTitle[2]=_msgCatalog.get("Publish", "Table.Column3");
     ColumnTitle[3]=_msgCatalog.get("Publish", "Table.Column4");

     // Alias titles are copied as strings, so later changes to the vector do not change the
     // titles.
     extColumnTitle = new String[vAttributeTitles.size()];
     for (int jdx=0;jdx< vAttributeTitles.size();jdx++)
       extColumnTitle[jdx]=""+vAttributeTitles.elementAt(jdx);

   }

	public String	getCell(int rowIndex,int columnIndex)
	{
    return _tbl[rowIndex][columnIndex];
	}

	public int		getColumnCount()
	{
     return _tbl[0].length;

  }
	public String	getColumnTitle(int columnIndex)
	{
     if (columnIndex<ColumnTitle.length)
       return ColumnTitle[columnIndex];
     else
       return extColumnTitle[columnIndex-ColumnTitle.length];

  }
	public String 	getImage(int rowIndex,int columnIndex)
	{
     return "File.gif";
  }
	public String 	getLink(int rowIndex,int columnIndex)
	{
     return "car.cgr";
  }
	public int		getRowCount()
	{
    return _tbl.length;
  }
	public int	getType(int rowIndex,int columnIndex)
	{
    return 0;
  }

	public int	getLevel(int rowIndex,int columnIndex)
	{
		return 0;
	}
	/**
	 * Refreshes the content only when the number differs from the last one set.
	 */
	public void	setRowCount(int rows)
	{
	  if (_count != rows)
	  {
		  _count = rows;
		  refreshContent();
	  }
	}

  public void setColumnTitles(Vector vAttributeTitles)
  {
   
  }
  
  public boolean getCheck(int rowIndex,int columnIndex)
  {
    return true;
  }
  
  public void setCheck(int rowIndex,int columnIndex,boolean value)
  {
  }
  public void setEnable(int rowIndex,int columnIndex,boolean value)
  {
  }

  public boolean getEnable(int rowIndex,int columnIndex)
  {
    return true;
  }
  
  public void start( CATSession session)
  {
  }
  
  public void stop( CATSession session)
  {
  }
  
}
