/*
 * Holds the settings for generating a password as a mutable bean: each field has a getter and
 * setter that read or assign it directly, with no validation or cross-checks between fields.
 */
package landelia.util;

import java.util.ArrayList;

/**
 * This is a basic data model that holds the settings the user will have for generating
 * a password.
 */
public class PasswordGenSettings {

    /**
     * Every count starts at -1 until its setter is called; setters accept any int, so negative
     * values or minimums summing above numChars are stored as given.
     */
    private int numChars = -1;
    private int minLower = -1;
    private int minUpper = -1;
    private int minSpecial = -1;
    private int minNum = -1;
    private ArrayList<Character> exclusionList = null;
    private boolean startWithSpecial = true;

    public int getNumChars() {
        return numChars;
    }

    public void setNumChars(int numChars) {
        this.numChars = numChars;
    }

    public int getMinLower() {
        return minLower;
    }

    public void setMinLower(int minLower) {
        this.minLower = minLower;
    }

    public int getMinUpper() {
        return minUpper;
    }

    public void setMinUpper(int minUpper) {
        this.minUpper = minUpper;
    }

    public int getMinSpecial() {
        return minSpecial;
    }

    public void setMinSpecial(int minSpecial) {
        this.minSpecial = minSpecial;
    }

    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public ArrayList<Character> getExclusionList() {
        return exclusionList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getExclusionList; null is accepted.
     */
    public void setExclusionList(ArrayList<Character> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public boolean isStartWithSpecial() {
        return startWithSpecial;
    }

    public void setStartWithSpecial(boolean startWithSpecial) {
        this.startWithSpecial = startWithSpecial;
    }
}
