package telrivia.suninpocket.android;

import java.io.Serializable;

/**
 * One choice of a setting: its title, the value the device reports for it, and the command that
 * sets it.
 */
public class Item implements Serializable {

	String Title;
	String Value;
	String Cmd;

	public String getTitle() {
		return Title;
	}

	public String getValue() {
		return Value;
	}

	public String getCmd() {
		return Cmd;
	}
}
