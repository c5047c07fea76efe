package com.briremex.connector.internal.util;

public class PluginUtils {
	
	/**
	 * The value of this option may carry PLUGIN_ID_PREFIX, a legacy class name, or an "@" suffix.
	 */
	public static final String WORKER_ID_OPTION = "classname";
	public static final String PLUGIN_ID_PREFIX = "plugin:";
	public static final String CLASS_ID_PREFIX = "class:";
	
	
	/**
	 * Provides methods for some common utility methods related to locating 
	 * and"upgrading" connectors.  There is no reason to instantiate this class; 
	 * it only exists to hold the static utility methods.
	 */
	private PluginUtils() {
		//don't allow outside creation
	}
	
	/**
	 * Maps a legacy connector class name to its plugin ID; returns an empty string for unknown names.
	 */
	public static String translateIfLegacy(String workerId) {
		// Matching is exact and case-sensitive, and workerId must not be null.
		if(workerId.equals("com.briremex.connector.DatabaseConnector")) {
			return "database.plugin@database";
		} else if(workerId.equals("com.briremex.connector.DocumentumConnector")) {
			return "documentum.plugin@documentum";
		} else if(workerId.equals("com.briremex.connector.EroomConnector")) {
			return "eroom.plugin@eroom";
		} else if(workerId.equals("com.briremex.connector.ExchangeConnector")) {
			return "exchange.plugin@exchange";
		} else if(workerId.equals("com.briremex.connector.HTTPConnector")) {
			return "http.plugin@http";
		} else if(workerId.equals("com.briremex.connector.IMAPConnector")) {
			return "imap.plugin@imap";
		} else if(workerId.equals("com.briremex.connector.LotusConnector")) {
			return "lotus.plugin@lotus";
		} else if(workerId.equals("com.briremex.connector.SharepointConnector")) {
			return "sharepoint.plugin@sharepoint";
		} else if(workerId.equals("com.briremex.connector.SMBConnector")) {
			return "samba.plugin@samba";
		}
		
		return "";
	}

	/**
	 * The plugin bridge name defines the scope of plugin code. For example, all code 
	 * associated with the "CrawlIntegrate" search collection and the "HTTP" protocol is assigned 
	 * the plugin bridge name "CrawlIntegrate-HTTP". If neither is given, "CONNECTOR" is used.
	 * @param collection the name of the crawl collection
	 * @param protocol the name of the protocol
	 * @return The plugin bridge name that should be used for a connector working on the provided
	 * collection and protocol.
	 */
	public static String buildPluginBridgeName(String collection, String protocol) {
		String bridgeName = "";
		if (collection != null)
			bridgeName += collection;
		if (protocol != null) {
			// The dash appears only when both parts are non-empty. ("Coll", "HTTP") gives
			// "Coll-HTTP", (null, "HTTP") gives "HTTP", and ("Coll", null) gives "Coll".
			if (!bridgeName.equals("") && !protocol.equals(""))
				bridgeName += "-";
			bridgeName += protocol;
		}
		// Any combination that produced no text, such as both null or both empty, falls back to
		// "CONNECTOR".
		if (bridgeName.equals(""))
			bridgeName = "CONNECTOR";
		return bridgeName;
	}

	
}
