/*
 * Holds the ordered list of smart card library entries, bound by field to repeated Library
 * elements; the list is created lazily and both add and remove go through getLibrary, so they act
 * on the same list JAXB fills.
 */
package landelia.io.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibraries", propOrder = {
        "library"
})
public class SmartCardLibraries {
    @XmlElement(name = "Library", required = true)
    protected List<SmartCardLibrary> library;
    
    /** Create a new SmartCardLibraries object. */
    public SmartCardLibraries(){
    }

    // Returns the stored list itself, so caller changes appear when it is marshalled.
    public List<SmartCardLibrary> getLibrary() {
        if (library == null) {
            library = new ArrayList<SmartCardLibrary>();
        }
        return this.library;
    }
    
    public void add(SmartCardLibrary lib){
        getLibrary().add(lib);
    }//add()
    
    public void remove(SmartCardLibrary lib){
        // List.remove drops only the first entry equal to lib.
        getLibrary().remove(lib);
    }
}
