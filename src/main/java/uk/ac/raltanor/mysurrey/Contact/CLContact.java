package uk.ac.raltanor.mysurrey.Contact;

import uk.ac.raltanor.mysurrey.ExpandableTableView.ExpandableTableHeader;

/**
 * Group row for one contact; its details are attached as children and shown under it.
 */
public class CLContact extends ExpandableTableHeader {
    /**
     * The name of the contact
     */
    public String name;

    /**
     * Description of the contact
     */
    public String desc;

    /**
     * Initialisataion of object from parameters
     * @param _name
     * @param _desc
     */
    public CLContact(String _name, String _desc){
        name = _name;
        desc = _desc;
    }

    /**
     * Initialisation of object to empty values
     */
    public CLContact(){
        // Both fields default to empty strings rather than null.
        this("","");
    }
}
