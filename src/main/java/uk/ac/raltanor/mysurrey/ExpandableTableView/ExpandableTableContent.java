package uk.ac.raltanor.mysurrey.ExpandableTableView;

/**
 * This class represents cells of an expandable table.
 */
public class ExpandableTableContent extends ExpandableTableObject {

}
