/*
 * Holds a list of ATMCommand objects queued together, with the creation time in milliseconds. The
 * raw list parameter accepts the result of ATMCommand.getCommandsFromString. Static maps keyed by
 * string hold service passwords and attempt counts shared by every instance.
 */
package service;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteSettingsATM {
	public ArrayList<ATMCommand> commands;
	public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
	public long queued;

	public RemoteSettingsATM(ArrayList commands) {
		this.commands = commands;
		queued = new Date().getTime();
	}
}
