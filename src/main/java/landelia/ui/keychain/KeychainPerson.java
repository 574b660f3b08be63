/*
 * Holds contact details for a person as a tree node that may contain certificates and passphrases;
 * only the name is used as the label, but search looks at all four fields.
 */
package landelia.ui.keychain;

public class KeychainPerson implements KeychainNodeObject {
	private static final long serialVersionUID = -3843865318052502915L;
	private String personName = null;
	private String organization = null;
	private String phoneNumber = null;
	private String emailAddress = null;
	
	/**
	 * Leaves organization, phone number and email null; search skips null fields.
	 */
	public KeychainPerson(String name) {
		personName = name;
	}
	
	public KeychainPerson(String name, String organ, String number, String email) {
		personName = name;
		organization = organ;
		phoneNumber = number;
		emailAddress = email;
	}
	
	@Override
	public String toString() {
		return personName;
	}

	@Override
	public Boolean allowsChildren() {
		return true;
	}

	@Override
	public Boolean allowsNodeType(NodeType type) {
		// Only CERT and PASSPHRASE are accepted; USERNAME, GROUP and every other type are refused.
		switch (type) {
			case CERT :
				return true;
			case PASSPHRASE :
				return true;
			default :
				return false;
		}
	}

	@Override
	public NodeType getNodeType() {
		return KeychainNodeObject.NodeType.PERSON;
	}

	//GETTERS AND SETTERS

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public Boolean search(String search) {
        // Fields are tried in the order name, organization, phone, email, and the first hit
        // returns true; searching 555 matches a phone number of 555-0100 on the third test even
        // when no other field contains it.
        if (search == null)
        	return false;
        if (this.personName != null && personName.toUpperCase().contains(search.toUpperCase()))
             return true;
        if (this.organization != null && organization.toUpperCase().contains(search.toUpperCase()))
            return true;
        if (this.phoneNumber != null && phoneNumber.toUpperCase().contains(search.toUpperCase()))
            return true;
        if (this.emailAddress != null && emailAddress.toUpperCase().contains(search.toUpperCase()))
            return true;
        //if we got here, we can't find anything matching in this node
        return false;
	}
}
