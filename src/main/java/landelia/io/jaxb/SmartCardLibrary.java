/*
 * One smart card library entry whose name, path and os fields are XML attributes, also reachable
 * by column index so a table-style caller can read, write and label them. The index constants and
 * the FieldNames enum order must stay in step: 0 is name, 1 is path, 2 is os.
 */
package landelia.io.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCardLibrary")
public class SmartCardLibrary {
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected String path;
    @XmlAttribute
    protected String os;
    
    private static final int NAME = 0;
    private static final int PATH = 1;
    private static final int OS = 2;

    public SmartCardLibrary() {
    }//Constructor
    
    /**
     * Counts the FieldNames constants, which gives 3.
     */
    public static int getNumFields(){
        return FieldNames.values().length;
    }//getNumFields()
    
    /**
     * An index outside 0 to 2 matches no case and returns null, e.g. getValue(3).
     */
    public String getValue(int index){
        switch(index){
            case NAME: return getName();
            case PATH: return getPath();
            case OS: return getOs();
        }//switch
        return null;
    }//getValue(int)
    
    /**
     * Each case breaks, so only one field is set; an out-of-range index changes nothing.
     */
    public void setValue(int index, String value){
        switch(index){
            case NAME: setName(value);
            break;
            case PATH: setPath(value);
            break;
            case OS: setOs(value);
            break;
        }//switch
    }//setValue(int, String)
    
    /**
     * Unlike getValue, an index outside the enum throws ArrayIndexOutOfBoundsException;
     * getColumnName(1) returns PATH.
     */
    public static String getColumnName(int index){
        return FieldNames.values()[index].toString();
    }//getColumnName
    
    private enum FieldNames{
        NAME,
        PATH,
        OS
    }//FieldNames
    
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String value) {
        this.os = value;
    }
    
}
