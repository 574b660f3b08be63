/*
 * Factory registered with JAXB that creates SmartCardLibraries and SmartCardLibrary objects and
 * wraps a library list as the root element SmartCards, in the empty namespace, so that element
 * binds to SmartCardLibraries.
 */
package landelia.io.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    
    /**
     * Create a new JAXB object factory.
     */
    public ObjectFactory() {
    }
    
    /** 
     * Necessary JAXB stuff
     */
    private static final QName _SmartCards_QNAME = new QName("", "SmartCards");
    
    public SmartCardLibraries createSmartCardLibraries(){
        return new SmartCardLibraries();
    }
  
    /**
     * Create a new SmartCardLibrary object.
     */
    public SmartCardLibrary createSmartCardLibrary(){
        return new SmartCardLibrary();
    }
    
    @XmlElementDecl(namespace = "", name = "SmartCards")
    public JAXBElement<SmartCardLibraries> createSmartCards(SmartCardLibraries value) {
        // A null scope makes this a global element, not one local to an enclosing type.
        return new JAXBElement<SmartCardLibraries>(_SmartCards_QNAME, SmartCardLibraries.class, null, value);
    }
    
}
