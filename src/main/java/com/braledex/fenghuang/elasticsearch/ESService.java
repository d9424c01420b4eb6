/*
 * Holds one ESDataBridge in a static field, so start launches a single polling thread and stop
 * shuts it down and clears it.
 */
package com.braledex.fenghuang.elasticsearch;

public class ESService {
	private static ESDataBridge service = null;
	
	public static void main(String[] args) {
		if(args.length >= 1) {
			String command = args[0];
			if(command.equalsIgnoreCase("start")) {
				start(args);
			} else if(command.equalsIgnoreCase("stop")) {
				stop(args);
			}
		}
	}
	public static void start(String[] args) {
		try {
			String basePath = System.getProperty("user.home");
			
			if(basePath != null) {
				if(!basePath.endsWith("/")) {
					basePath = basePath + "/";
				}
			} else {
				basePath = "";
			}

			if(service == null) {				
				// Watches the LogSync/ElasticSearch directory beside the home directory and posts
				// to port 9200 on the local host without SSL.
				service = new ESDataBridge("127.0.0.1", 9200, false, basePath + "../LogSync/ElasticSearch");
				service.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void stop(String[] args) {
		if(service != null) {
			try {
				service.shutdown();
			} catch(Exception ex) {
			}
			service = null;
		}
	}
}
