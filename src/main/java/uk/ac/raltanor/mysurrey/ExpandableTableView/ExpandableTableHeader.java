package uk.ac.raltanor.mysurrey.ExpandableTableView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the base class for a header in an expandable table.
 */
public abstract class ExpandableTableHeader extends ExpandableTableObject {

    /**
     * The expanded flag starts false; children are kept in insertion order, and duplicates are
     * allowed.
     */
    public Boolean isExpanded = false;


    public List<ExpandableTableContent> children = new ArrayList<ExpandableTableContent>();

    public void addChild(ExpandableTableContent object) {
        children.add(object);
    }

    public void addChildren(List<ExpandableTableContent> objects) {
        for (ExpandableTableContent object : objects) {
            children.add(object);
        }
    }
}
