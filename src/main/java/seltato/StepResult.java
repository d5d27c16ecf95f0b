/*
 * Holds a success flag and a message, both fixed at construction and read through getters.
 */
package seltato;

public class StepResult {
	private boolean success;
	private String message;
	
	public StepResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
}
