/*
 * Splits a firmware image into pages ready to send. The caller holds the resulting list with the
 * time it was queued. Static maps keyed by string hold service passwords and attempt counts shared
 * by every instance.
 */
package service;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FirmUpdate {
	public ArrayList<byte[]> firmPages;
	public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
	public long queued;
	private static final int pageSize = 1024, sum = 4;
	private static final String prefix = "", postfix = "\r";
	public static final String bootend = "0011at$boot end\r";

	public FirmUpdate(ArrayList<byte[]> firmPages) {
		this.firmPages = firmPages;
		// Creation time in milliseconds since the epoch.
		queued = new Date().getTime();
	}

	/**
	 * An image of at most 1024 bytes is returned as one raw page, with no length field, terminator
	 * or boot-end record. A larger image becomes framed pages: the prefix, a four-digit data
	 * length, the data, then "\r". The boot-end command follows as the final element. Example:
	 * 2500 bytes gives pages = 3, so there are two pages of 1024 bytes headed "1024". The last
	 * page holds 2500 - 2048 = 452 bytes headed "0452".
	 */
	public static ArrayList<byte[]> cutToPages(byte[] b) {
		ArrayList<byte[]> result = new ArrayList<byte[]>(100);
		if (b.length <= pageSize) {
			result.add(b);
		} else {
			String wholePageSum = makeControlSum(pageSize);
			int pages = (int) Math.ceil(b.length / (double) pageSize);
			for (int i = 0; i < pages - 1; i++) {
				byte p[] = new byte[pageSize + sum + prefix.length() + postfix.length()];
				System.arraycopy(prefix.getBytes(), 0, p, 0, prefix.length());
				System.arraycopy(wholePageSum.getBytes(), 0, p, prefix.length(), sum);
				System.arraycopy(b, i * pageSize, p, prefix.length() + sum, pageSize);
				System.arraycopy(postfix.getBytes(), 0, p, prefix.length() + sum + pageSize, postfix.length());
				result.add(p);
			}

			// Always between 1 and 1024, because the page count is rounded up.
			int left = b.length - (pages - 1) * pageSize;
			String leftPageSum = makeControlSum(left);
			byte p[] = new byte[left + sum + postfix.length() + prefix.length()];
			System.arraycopy(prefix.getBytes(), 0, p, 0, prefix.length());
			System.arraycopy(leftPageSum.getBytes(), 0, p, prefix.length(), sum);
			System.arraycopy(b, (pages - 1) * pageSize, p, prefix.length() + sum, left);
			System.arraycopy(postfix.getBytes(), 0, p, prefix.length() + sum + left, postfix.length());
			result.add(p);

			// boot end
			result.add(FirmUpdate.bootend.getBytes());
		}
		return result;
	}

	/**
	 * Left-pads the decimal size with zeros to four digits, for example 7 becomes "0007". Sizes
	 * passed here never exceed 1024, so the result is always four characters.
	 */
	private static String makeControlSum(int size) {
		String result = size + "";
		switch (result.length()) {
		case 1:
			result = "000" + result;
			break;
		case 2:
			result = "00" + result;
			break;
		case 3:
			result = "0" + result;
			break;
		case 4:
			break;
		}
		return result;
	}
}
