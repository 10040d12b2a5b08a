/*
 * Keeps the device tokens in memory. They are loaded from the tokens file in the settings folder
 * when the list is built, and saveToFile rewrites that file. Lookups go through getByToken, and
 * change applies add, remove, enable and disable commands and then saves the whole list. Tokens
 * are at most 32 characters of letters, digits, underscore and minus.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class RXYDeviceList {

	ArrayList<RXYDevice> list = null;
	
	RXYDeviceList() {
		list = new ArrayList<RXYDevice>();
		loadFromFile();
	}
	
	public void add(RXYDevice device) {
		list.add(device);
	}
	
	/**
	 * Connected clients are only flagged with needClose, so their server threads close them later;
	 * the device leaves the list at once.
	 */
	public void remove(RXYDevice device) {
		if (device != null) {
			if (device.deviceClient != null) { 
				if (device.deviceClient.appClient != null) {
					device.deviceClient.appClient.needClose = true;
				}
				device.deviceClient.needClose = true;
			} 
			list.remove(device);
		}
	}
	
	void loadFromFile() {
		
		File file = new File(RXYSettings.Folder + RXYSettings.Tokens_FileName);
		if (file.exists() && file.isFile()) {

			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty()) continue;
					if (line.charAt(0) == '#') continue;

					String token;
					boolean disabled;
					// A line is a token, optionally followed by a space and a flag: "abc 1" is
					// disabled, while "abc" and "abc 0" are enabled. The rest must equal "1"
					// exactly, so "abc  1" with two spaces is enabled.
					int pos = line.indexOf(" ");
					
					if (pos <= 0) {
						token = line;
						disabled = false;
					} else {
						token = line.substring(0, pos).trim();
						disabled = line.substring(pos+1).equals("1");
					}
					
					// Invalid tokens are skipped, and a repeated token keeps its first entry.
					if (checkToken(token)) {
						if (getByToken(token) == null) {
							RXYDevice device = new RXYDevice(token);
							device.disabled = disabled;
							list.add(device);
						}
					}
				}

				System.out.println(" Device tokens file is loaded: " + RXYSettings.Folder + RXYSettings.Tokens_FileName);

			} catch (FileNotFoundException e) {
				System.out.println(" Device tokens file is not open: " + RXYSettings.Folder + RXYSettings.Tokens_FileName);
			} catch (IOException e) {
				System.out.println(" Device tokens file read error: " + RXYSettings.Folder + RXYSettings.Tokens_FileName);
			}
		} else {
			System.out.println(" Device tokens file is missing: "+ RXYSettings.Folder + RXYSettings.Tokens_FileName);
		}
	}

	/**
	 * Overwrites the file with every device, one per line with CRLF endings, adding " 1" for
	 * disabled ones; answers false on any write error.
	 */
	boolean saveToFile() {
		
		File file = new File(RXYSettings.Folder + RXYSettings.Tokens_FileName);

		try (OutputStream stream = new FileOutputStream(file); OutputStreamWriter writer = new OutputStreamWriter(stream)) {
			
			Iterator<RXYDevice> it = list.iterator();
			while (it.hasNext()) {
				RXYDevice device = it.next();
				String line = device.token + (device.disabled ? " 1" : "") + "\r\n";
				writer.write(line);
			}
			return true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	} 
	
	/**
	 * Linear search with an exact, case-sensitive match; answers null when the token is not
	 * listed.
	 */
	synchronized RXYDevice getByToken(String token) {
		Iterator<RXYDevice> it = list.iterator();
		while (it.hasNext()) {
			RXYDevice device = it.next();
			if (device.token.equals(token)) {
				return device;
			}
		}
		return null;
	}
	
	// add, remove, enable or disable a token for the admin page and the API; answers null or the error (the change stays when the file is not saved)
	synchronized String change(String command, String token) {
		boolean add = command.equals("add");
		if (!add && !command.equals("remove") && !command.equals("enable") && !command.equals("disable")) return "unknown command";
		// checkToken accepts the empty string, so that case is rejected separately.
		if (token.isEmpty() || !checkToken(token)) return "bad token";
		RXYDevice device = getByToken(token);
		if (add) {
			if (device != null) return "token is listed already";
			add(new RXYDevice(token));
		} else {
			if (device == null) return "token is not listed";
			if (command.equals("remove")) {
				remove(device);
			} else {
				device.disabled = command.equals("disable");
			}
		}
		if (!saveToFile()) return "tokens file is not saved";
		return null;
	}
	
	/**
	 * Example: "dev_01-A" passes, "dev 01" fails on the space, and any 33-character token fails on
	 * length.
	 */
	static boolean checkToken(String token) {
		if (token.length()>32) return false;
		for (int i=0; i < token.length(); i++) {
			char c = token.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-')) return false;
		}
		return true;
	}
}
