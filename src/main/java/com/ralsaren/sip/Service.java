/*
 * Service constants sent with registrations, plus conversions between arrays of them and either
 * integer ids or comma-separated names.
 */
package com.ralsaren.sip;

public enum Service {Voice, Text, Location, Job;
	
	/**
	 * The ids are ordinals: Voice is 0, Text 1, Location 2 and Job 3, so reordering the constants
	 * changes every id.
	 */
	public static int[] toIds(Service[] services) {
		int[] ids = new int[services.length];
		
		for(int i = 0; i < services.length; i++)
			ids[i] = services[i].ordinal();
		
		return ids;
	}
	
	public static Service[] fromIds(int[] ids) {
		Service[] services = new Service[ids.length];
		Service[] values = Service.values();
		
		// An out-of-range id leaves null in its place and keeps the length, so [1, 7] gives [Text,
		// null].
		for(int i = 0; i < ids.length; i++)
			if(ids[i] >= 0 && ids[i] < values.length)
				services[i] = values[ids[i]];
		
		return services;
	}
	
	public static String arrayToString(Service[] services) {
		StringBuilder sb = new StringBuilder();
		
		if(services != null && services.length > 0) {
			for(Service s : services) {
				// For [Voice, Job] this builds "Voice,Job"; a null or empty array gives an empty
				// string.
				sb.append(s.name() + ",");
			}
			// drop the trailing comma
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();		
	}
	
	public static Service[] stringToArray(String src) {
		String[] serviceNames = src.split(",");
		
		Service[] services = new Service[serviceNames.length];
		
		// Names must match exactly, case included. An unknown name leaves null, and an empty src
		// yields one null element rather than an empty array.
		for(int i = 0; i < serviceNames.length; i++) {
			for(Service s : Service.values()) {
				if(s.name().equals(serviceNames[i]))
					services[i] = s;
			}			
		}
		
		return services;
	}
}
