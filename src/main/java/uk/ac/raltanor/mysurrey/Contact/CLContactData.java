package uk.ac.raltanor.mysurrey.Contact;

import uk.ac.raltanor.mysurrey.APIHander.APIContactDetails;
import uk.ac.raltanor.mysurrey.ExpandableTableView.ExpandableTableContent;

/**
 * Child row for one contact detail. The adapter also uses it with type HEADER as a section title
 * row.
 */
public class CLContactData extends ExpandableTableContent {
    /**
     * Type of the detail. See type enumeration.
     */
    public APIContactDetails.CLContactDetail type;
    /**
     * Value of the contact detail - eg "01234567" or "user@mail.example"
     */
    public String value;

    /**
     * Sets new details
     * @param _type The type (see CLContactDetail)
     * @param _value The value (see above)
     */
    public CLContactData(APIContactDetails.CLContactDetail _type, String _value){
        type = _type;
        value = _value;
    }
}
