/*
 * Holds a settings file queued for delivery along with its creation time in milliseconds. Static
 * maps keyed by string hold service passwords and attempt counts shared by every instance.
 */
package service;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteSettings {
	public byte[] file;
	public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
	public long queued;

	public RemoteSettings(byte[] file) {
		this.file = file;
		queued = new Date().getTime();
	}
}
