// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATComboBox, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import com.lanvebex.standin.host.Widget;

/** A list of items and a selection; as in a browser's select, the first item is selected while nothing is. */
public class CATComboBox extends Widget {
    private final ArrayList<String> items = new ArrayList<>();

    public CATComboBox(CATFrame parent, String name) {
        this((Widget) parent, name);
    }

    /** Host side: a combo box the host binds to a controller's field. */
    public CATComboBox(CATDialog parent, String name) {
        this((Widget) parent, name);
    }

    private CATComboBox(Widget parent, String name) {
        super(parent, name);
        put("items", items);
        put("selection", null);
    }

    public void addItem(String item) {
        items.add(item);
        selectFirst();
    }

    public int getItemCount() {
        return items.size();
    }

    public String[] getItemList() {
        return items.toArray(new String[0]);
    }

    public String getSelection() {
        return (String) value("selection");
    }

    public void removeItem(int index) {
        if (items.remove(index).equals(getSelection()))
            put("selection", null);
        selectFirst();
    }

    public void setEditable(boolean editable) {
        put("editable", editable);
    }

    public void setEnable(boolean enable) {
        put("enabled", enable);
    }

    public void setItems(String[] items) {
        this.items.clear();
        this.items.addAll(Arrays.asList(items));
        if (!this.items.contains(getSelection()))
            put("selection", null);
        selectFirst();
    }

    public void setItems(Enumeration items) {
        setItems((String[]) Collections.list(items).toArray(new String[0]));
    }

    /** An editable combo box takes any text; the host does not check it against the items. */
    public void setSelection(String item) {
        put("selection", item);
    }

    public void setSelection(int index) {
        put("selection", items.get(index));
    }

    public void setVisibility(boolean visible) {
        put("visible", visible);
    }

    protected void receive(String value) {
        setSelection(value);
    }

    private void selectFirst() {
        if (getSelection() == null && !items.isEmpty())
            put("selection", items.get(0));
    }
}
