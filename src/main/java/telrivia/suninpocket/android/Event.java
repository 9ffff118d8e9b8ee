package telrivia.suninpocket.android;

/**
 * One EVENTS row: its ID, its date as shown, and the event code.
 */
public class Event {

	private final long id;
	private final String date;
	private final String code;

	public Event(long id, String date, String code) {
		this.id = id;
		this.date = date;
		this.code = code;
	}

	public String getDate() {
		return date;
	}

	public String getCode() {
		return code;
	}
}
