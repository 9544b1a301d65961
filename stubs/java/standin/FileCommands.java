package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the STAND-IN HSM: the file commands: the device's file storage, held in
 * memory per Device (a map made in register, held by its handlers) with each file's password.
 * ZS create, ZT read a chunk, ZU write a chunk at an offset, ZV delete, ZW change the password, ZX
 * list the names. A file holds at most 0xFFFF bytes (the size goes back as 4 hex digits). A wrong
 * password is refused with 01, a missing file with 45, a file that exists or too much data with 15.
 */
public class FileCommands {

	static class File {
		String password;
		byte[] data = new byte[0];
	}

	static void register(Device device) {
		Map<String, File> files = new LinkedHashMap<String, File>();
		device.commands.put("ZS", r -> {
			String name = r.text(r.dec(4));
			File file = new File();
			file.password = r.text(r.dec(4));
			synchronized (files) {
				if (files.containsKey(name)) {
					throw new Device.Refused("15");
				}
				files.put(name, file);
			}
		});
		device.commands.put("ZT", r -> {
			File file = open(files, r);
			int offset = r.hex(4);
			int length = r.dec(4);
			synchronized (file) {
				int start = Math.min(offset, file.data.length);
				byte[] chunk = Arrays.copyOfRange(file.data, start, Math.min(start + length, file.data.length));
				r.put(String.format("%04X%04d", file.data.length, chunk.length)).put(chunk);
			}
		});
		device.commands.put("ZU", r -> {
			File file = open(files, r);
			int offset = r.hex(4);
			byte[] data = r.bytes(r.dec(4));
			synchronized (file) {
				if (offset + data.length > 0xFFFF) {
					throw new Device.Refused("15");
				}
				if (offset + data.length > file.data.length) {
					file.data = Arrays.copyOf(file.data, offset + data.length);
				}
				System.arraycopy(data, 0, file.data, offset, data.length);
				r.put(String.format("%04X%04d", file.data.length, data.length));
			}
		});
		device.commands.put("ZV", r -> {
			open(files, r);
			r.pos = 2;
			synchronized (files) {
				files.remove(r.text(r.dec(4)));
			}
		});
		device.commands.put("ZW", r -> open(files, r).password = r.text(r.dec(4)));
		device.commands.put("ZX", r -> {
			synchronized (files) {
				r.put(String.format("%04d", files.size()));
				for (String name : files.keySet()) {
					r.put(String.format("%04d", name.length())).put(name);
				}
			}
		});
	}

	/** The file named at the start of the request, after its password is checked. */
	private static File open(Map<String, File> files, Request r) throws Device.Refused {
		String name = r.text(r.dec(4));
		File file;
		synchronized (files) {
			file = files.get(name);
		}
		if (file == null) {
			throw new Device.Refused("45");
		}
		if (!file.password.equals(r.text(r.dec(4)))) {
			throw new Device.Refused("01");
		}
		return file;
	}
}
