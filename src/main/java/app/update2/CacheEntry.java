/*
 * Holds a timestamp, a label and a serializable payload. The no-arg form starts with an empty
 * label and an empty ArrayList, and a null payload string becomes "".
 */
package app.update2;

import java.io.Serializable;
import java.util.ArrayList;

public final class CacheEntry {

	public long time;
	public String label;
	public final Serializable payload;

	public CacheEntry(){
		label = "";
		payload = new ArrayList<>();
	}

	public CacheEntry(long time, String label, String payload){
		this.time = time;
		this.label = label;
		this.payload = payload == null ? "" : payload;
	}
}
