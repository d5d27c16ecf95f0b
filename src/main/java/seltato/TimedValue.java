/*
 * Wraps an Integer and records when it was created or last read; getValue refreshes that time.
 */
package seltato;

class TimedValue {
	private Integer value;
	private long lastUsed;

	public TimedValue(Integer value) {
		this.value = value;
		lastUsed = System.currentTimeMillis();
	}
	
	public long getLastUsed() {
		return lastUsed;
	}
	
	public Integer getValue() {
		lastUsed = System.currentTimeMillis();
		return value;
	}
}
