package uk.ac.raltanor.mysurrey.ExpandableTableView;

/**
 * This is the base class for an item that is to be shown in an expandable table
 */
public abstract class ExpandableTableObject {

}
