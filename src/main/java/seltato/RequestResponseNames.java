package seltato;

/**
 * Holds the request and response names belonging to a service request.
 */
class RequestResponseNames {

	private String service;
	private String request;
	private String requestName;
	private String responseName;
	private Class<?> requestClass;
	private Class<?> responseClass;

	
	/**
	 * Derives the request and response names from the given request.
	 *
	 * @param service
	 * @param request
	 */
	public RequestResponseNames(String service, String request) {
		
		super();
		this.service = service;
		this.request = request;
		
		String witoutReq;
		// A leading "req" in any case is stripped only when the fourth character is upper case, so
		// "reqFoo" and "REQFoo" give "Foo", while "request" gives "Request". An empty request
		// throws at charAt(0).
		if(request.toLowerCase().startsWith("req") && request.length() >= 4
			&& Character.isUpperCase(request.charAt(3))) {

			witoutReq = request.substring(3);

		} else {
			witoutReq = Character.toUpperCase(request.charAt(0)) + request.substring(1);
		}

		// Both names share the same stem, e.g. "getData" gives "ReqGetData" and "ResGetData".
		this.requestName = "Req" + witoutReq;
		this.responseName = "Res" + witoutReq;

	}

	
	/**
	 * @return service
	 */
	public String getService() {
		
		return this.service;
		
	}

	
	/**
	 * @return request
	 */
	public String getRequest() {
		
		return this.request;
		
	}

	
	/**
	 * @return requestName
	 */
	public String getRequestName() {
		
		return this.requestName;
		
	}

	
	/**
	 * @return responseName
	 */
	public String getResponseName() {
		
		return this.responseName;
		
	}


	/**
	 * @param requestClass
	 */
	public void setRequestClass(Class<?> requestClass) {
		
		this.requestClass = requestClass;
		
	}
	
	
	/**
	 * @return requestClass
	 */
	public Class<?> getRequestClass() {
		
		return this.requestClass;
	}

	
	/**
	 * @param responseClass
	 */
	public void setResponseClass(Class<?> responseClass) {
		
		this.responseClass = responseClass;
		
	}
	
	
	/**
	 * @return responseClass
	 */
	public Class<?> getResponseClass() {
		
		return this.responseClass;
	}


}
