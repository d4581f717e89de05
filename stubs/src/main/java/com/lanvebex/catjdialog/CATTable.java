// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTable, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import java.util.Arrays;
import java.util.List;


/** A table over a row model or a key model; the reply lists its column titles and rows as the model gives them. */
public class CATTable extends CATDialog {
    private final CATTableSelection selection = new CATTableSelection();
    private String[] selectedKeys = new String[0];
    private CATTableModel model;
    private CATKeyTableModel keyModel;

    /** Host side: a table the host binds to a controller's field. */
    public CATTable(CATDialog parent, String name) {
        super(parent, name);
    }

    public CATTableSelection getSelection() {
        return selection;
    }

    public String[] getSelectedKeys() {
        return selectedKeys;
    }

    public void setSelectedKeys(String[] keys) {
        selectedKeys = keys;
        put("selectedKeys", Arrays.toString(keys));
    }

    public void setKeyModel(CATKeyTableModel model) {
        keyModel = model;
    }

    public void setModel(CATTableModel model) {
        this.model = model;
    }

    public void setMultipleSelection(boolean multiple) {
        put("multipleSelection", multiple);
    }

    public void setSelectionMode(int mode) {
        put("selectionMode", mode);
    }

    /** The client sends the selected keys as key1,key2; key@column also selects that cell (the last one given). */
    protected void receive(String value) {
        String[] keys = value.isEmpty() ? new String[0] : value.split(",");
        for (int i = 0; i < keys.length; i++) {
            int at = keys[i].lastIndexOf('@');
            if (at >= 0) {
                selection._column = Integer.parseInt(keys[i].substring(at + 1));
                selection._key = keys[i] = keys[i].substring(0, at);
            }
        }
        setSelectedKeys(keys);
    }

    protected void content(List<String> lines) {
        int columns = model != null ? model.getColumnCount() : keyModel != null ? keyModel.getColumnCount() : 0;
        StringBuilder row = new StringBuilder("<columns>");
        for (int c = 0; c < columns; c++)
            row.append("<c>").append(model != null ? model.getColumnTitle(c) : keyModel.getColumnTitle(c)).append("</c>");
        if (columns > 0)
            lines.add(row.append("</columns>").toString());
        if (model != null)
            for (int r = 0; r < model.getRowCount(); r++) {
                row = new StringBuilder("<row key=\"" + r + "\">");
                for (int c = 0; c < columns; c++)
                    row.append(model.getType(r, c) == 2 ? "<c check=\"" + model.getCheck(r, c) + "\">" : "<c>").append(model.getCell(r, c)).append("</c>");
                lines.add(row.append("</row>").toString());
            }
        if (keyModel != null) {
            String[] keys = new String[keyModel.getKeyCount()];
            keyModel.getKeys(0, keys);
            for (String key : keys) {
                row = new StringBuilder("<row key=\"" + key + "\">");
                for (int c = 0; c < columns; c++)
                    row.append(keyModel.getType(key, c) == 2 ? "<c check=\"" + keyModel.getCheck(key, c) + "\">" : "<c>").append(keyModel.getCell(key, c)).append("</c>");
                lines.add(row.append("</row>").toString());
            }
        }
    }
}
