package telrivia.suninpocket.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain serializable holder. Serializing it fails unless every element of Items is serializable
 * too.
 */
public class Settings implements Serializable{

    String ViewName;
    /**
     * Starts as an empty list rather than null. Only setItems can make it null.
     */
    List<Item> Items = new ArrayList<Item>();
    String Success;
    String Fault;
    String Hint;
    /**
     * Null until setResponseNumber is called. Its setter takes an int, so it cannot be set back to
     * null, and unboxing the getter's result before it is set throws.
     */
    Integer ResponseNumber;
    String ResponseCharacter;

    /**
     * 
     * @return
     *     The ViewName
     */
    public String getViewName() {
        return ViewName;
    }

    /**
     * 
     * @param ViewName
     *     The ViewName
     */
    public void setViewName(String ViewName) {
        this.ViewName = ViewName;
    }

    /**
     * 
     * @return
     *     The Items
     */
    public List<Item> getItems() {
        return Items;
    }

    /**
     * 
     * @param Items
     *     The Items
     */
    public void setItems(List<Item> Items) {
        // Stores the caller's list itself, so later changes to that list show through getItems.
        this.Items = Items;
    }

    /**
     * 
     * @return
     *     The Success
     */
    public String getSuccess() {
        return Success;
    }

    /**
     * 
     * @param Success
     *     The Success
     */
    public void setSuccess(String Success) {
        this.Success = Success;
    }

    /**
     * 
     * @return
     *     The Fault
     */
    public String getFault() {
        return Fault;
    }

    /**
     * 
     * @param Fault
     *     The Fault
     */
    public void setFault(String Fault) {
        this.Fault = Fault;
    }

    /**
     * 
     * @return
     *     The Hint
     */
    public String getHint() {
        return Hint;
    }

    /**
     * 
     * @param Hint
     *     The Hint
     */
    public void setHint(String Hint) {
        this.Hint = Hint;
    }

    /**
     * 
     * @return
     *     The ResponseNumber
     */
    public Integer getResponseNumber() {
        return ResponseNumber;
    }

    /**
     * 
     * @param responseNumber
     *     The ResponseNumber
     */
    public void setResponseNumber(int responseNumber) {
        this.ResponseNumber = responseNumber;
    }

    /**
     * 
     * @return
     *     The ResponseCharacter
     */
    public String getResponseCharacter() {
        return ResponseCharacter;
    }

    /**
     * 
     * @param responseCharacter
     *     The ResponseCharacter
     */
    public void setResponseCharacter(String responseCharacter) {
        this.ResponseCharacter = responseCharacter;
    }

}
