/*
 * Turns a text of commands into ATMCommand objects, each pairing a command to send with the answer
 * expected when it succeeds. Entries are split on "^^^", and each entry is split on "%%%" into
 * exactly two parts.
 */
package service;

import java.io.IOException;
import java.util.ArrayList;

public class ATMCommand {
	public String command;
	public String okAnswer;
	public static final String comSeparator = "\\^\\^\\^",
			ansSeparator = "%%%";

	public ATMCommand(String command, String okAnswer) {
		this.command = command;
		this.okAnswer = okAnswer;
	}

	public ATMCommand(String s) throws IOException {
		String ss[] = s.split(ansSeparator);
		if (ss.length != 2)
			throw new IOException("ATMCommand: wrong format");
		// The carriage return is added here, so commands built through this constructor always end
		// in "\r", unlike those from the two-argument one.
		command = ss[0] + "\r";
		okAnswer = ss[1];
	}

	public static ArrayList getCommandsFromString(String s) throws IOException {
		// This only checks that "%%%" appears somewhere; each entry is still checked by the
		// constructor, so one bad entry fails the whole text.
		if (!s.contains(ansSeparator))
			throw new IOException("ATMCommand: wrong format");
		String coms[] = s.split(comSeparator);
		ArrayList result = new ArrayList(coms.length);
		for (int i = 0; i < coms.length; i++)
			result.add(new ATMCommand(coms[i]));
		return result;
	}
}
