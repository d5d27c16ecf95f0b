/*
 * Holds an API handle and its SecPKIApi with a name and type, stamping lastUsed with the current
 * time at creation and whenever the handle or API is fetched.
 */
package seltato;


class ApiSession {
	private long handle;
	private SecPKIApi api;
	private long lastUsed;
	private String name;
	private int type;
	
	public ApiSession(long handle, SecPKIApi api, String name, int type) {
		this.handle = handle;
		this.api = api;
		this.name = name;
		this.type = type;
		lastUsed = System.currentTimeMillis();
	}

	public SecPKIApi getApi() {
		lastUsed = System.currentTimeMillis();
		return api;
	}

	public long getHandle() {
		lastUsed = System.currentTimeMillis();
		return handle;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
}
