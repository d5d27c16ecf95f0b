/*
 * Keeps a count that increment and decrement change under the object's lock.
 */
package seltato;

public class ActiveCounter {
	private int activeCount;

	ActiveCounter() {
		this.activeCount = 0;
	}

	final synchronized void increment() {
		this.activeCount++;
	}

	final synchronized void decrement() {
		this.activeCount--;
	}

}
