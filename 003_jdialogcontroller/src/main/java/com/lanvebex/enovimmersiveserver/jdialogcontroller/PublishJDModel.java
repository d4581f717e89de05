/*
 * Serves a prebuilt string grid to a dialog table. Four fixed column titles come from the
 * "Publish" message catalog and any further titles come from the vector supplied by the
 * controller. Cells, row count and column count are all read straight from the grid. Checks and
 * enable states always report true, and the image and link are constant for every cell.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATTableModel;
import com.lanvebex.catjdialog.CATTableModelTypeEx2;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;

import java.util.Vector;

public class PublishJDModel extends CATTableModel implements CATTableModelTypeEx2

{
    // Table content
    protected String[][] _tbl;
    
    
    //
    // PublishJDModel
    //
    public PublishJDModel(String[][] tbl, Vector vTitles)
    {
        // Only the caller's array reference is kept, so the grid is used exactly as the controller
        // built it.
        _tbl = tbl;
        CATMessageCatalog msg = new CATMessageCatalog(CATSession.getCurrentSession().getEnv(),java.util.Locale.getDefault().getLanguage());
        // The first four titles match the fixed columns 0 to 3 that the controller fills.
        ColumnTitle = new String[4];
        ColumnTitle[0] = msg.get("Publish","Table.Column1");
        ColumnTitle[1] = msg.get("Publish","Table.Column2");
        ColumnTitle[2] = msg.get("Publish","Table.Column3");
        ColumnTitle[3] = msg.get("Publish","Table.Column4");
        extColumnTitle = new String[vTitles.size()];
        for (int i=0;i<vTitles.size();i++)
        {
            // Concatenating with "" turns each element into its string form.
            extColumnTitle[i]=""+vTitles.elementAt(i);
        }
        
    }
    
    
    // begin CATTableModelType functions
    //
    
    //
    // getCell
    //
    public String getCell(int r, int c)
    {
        return (_tbl[r][c]);
    }
    
    //
    // getCheck
    //
    public boolean getCheck(int r, int c)
    {
        return true;
    }
    
    //
    // setCheck
    //
    public void setCheck(int r, int c, boolean newVal)
    {
    }
    
    //
    // getColumnCount
    //
    public int getColumnCount()
    {
        // All rows share one width as built by the controller, so row 0's length gives the column
        // count.
        return (_tbl[0].length);
    }
    
    //
    // getColumnTitle
    //
    protected String[] ColumnTitle ;
    private String[] extColumnTitle;
    public String getColumnTitle(int column)
    {
        // Titles past the fixed four come from the extra array: with four fixed titles, column 5
        // reads extColumnTitle[1].
        if (column < ColumnTitle.length )
        {
            return(ColumnTitle[column] );
        }
        else
        {
            return(extColumnTitle[column-ColumnTitle.length] );
        }
    }
    
    //
    // getImage
    //
    public String getImage(int r, int c)
    {
        // Every cell reports the same image name.
        return("File.gif");
    }
    
    //
    // getLink
    //
    public String getLink(int r, int c)
    {
        // Every cell reports the same link name.
        return("car.cgr");
    }
    
    //
    // getRowCount
    //
    public int getRowCount()
    {
        return(_tbl.length);
    }
    
    //
    // getType
    //
    public int getType(int r, int c)
    {
        return(0);
    }
    
    //
    // getLevel
    //
    public int getLevel(int r, int c)
    {
        return(0);
    }
    
    //
    // setRowCount
    //
    public void setRowCount(int count)
    {
        // The content is refreshed only when the count changes, but getRowCount still returns the
        // grid's length, not _count.
        if (_count != count)
        {
            _count = count;
            refreshContent();
        }
    }
    
    //
    // setEnable
    //
    public void setEnable(int r, int c, boolean value){}
    
    //
    // getEnable
    //
    public boolean getEnable(int r, int c)
    {
        return true;
    }
    
    //
    // start
    //
    public void start(CATSession session)
    {
    }
    
    //
    // stop
    //
    public void stop(CATSession session)
    {
    }
    
    //
    // setColumnTitles
    //
    public void setColumnTitles(Vector columnTitles){
        
    }
    
    /**
     * Last count passed to setRowCount; only setRowCount reads it.
     */
    private int _count = 0;
}
