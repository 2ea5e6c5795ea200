/*
 * Holds package-private REST path constants; the private constructor blocks instantiation.
 */
package vivid.trace.confluence.rest;

import vivid.polypara.annotation.Constant;

public class Static {
		
	@Constant
	final static String ADD_ON_REST_RESOURCE_PATH = "addon";
	
	@Constant
	final static String TRACE_REST_RESOURCE_PATH = "trace";
		
	private Static() {}
	
}
