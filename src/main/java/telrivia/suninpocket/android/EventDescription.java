package telrivia.suninpocket.android;

import java.util.ArrayList;

/**
 * One event description from the server, read with Gson. Positions are the QPIWS bits that make
 * the event; Status 0 is a warning, any other a fault.
 */
public class EventDescription {

	String Code;
	String Title;
	String Description;
	int Status;
	ArrayList<Integer> Positions = new ArrayList<>();
	boolean Dependency;

	public String getCode() {
		return Code;
	}

	public String getTitle() {
		return Title;
	}

	public String getDescription() {
		return Description;
	}

	public int getStatus() {
		return Status;
	}

	public ArrayList<Integer> getPositions() {
		return Positions;
	}

	public boolean getDependency() {
		return Dependency;
	}
}
