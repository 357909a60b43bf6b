/*
 * Keeps a hosts-format file in memory as its lines, adds or removes hostname mappings, and
 * rewrites the whole file after each change.
 */
package com.elvevik.plugins.vmsee.shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostsFile {

	private final List<String> lines = new ArrayList<String>();
	private final Path hosts;

	public HostsFile(Path hosts) throws IOException {
		this.hosts = hosts;
		try (BufferedReader rdr = Files.newBufferedReader(hosts)) {
			String line;
			while((line = rdr.readLine()) != null) {
				lines.add(line);
			}
		}
	}

	public HostsFile add(String address, String hostname) throws IOException {
		for(int i = 0 ; i < lines.size(); i++) {
			var line = lines.get(i);
			var parts = new ArrayList<String>(Arrays.asList(line.split("\\s+")));
			// Only the first line whose leading token equals the address is changed; a line
			// starting with whitespace has an empty first token and never matches.
			if(parts.get(0).equals(address)) {
				// Names end where a trailing comment starts.
				var end = 1;
				while(end < parts.size() && !parts.get(end).startsWith("#"))
					end++;
				var hosts = parts.subList(1, end);
				for(var hst : hosts) {
					if(hst.trim().equals(hostname)) {
						return this;
					}
				}
				parts.add(end, hostname);
				lines.set(i, String.format("%s\t%s", parts.get(0), String.join(" ", parts.subList(1, parts.size()))));
				write();
				return this;
			}
		}
		lines.add(String.format("%s\t%s", address, hostname));
		write();
		return this;
	}

	public void remove(String hostname) throws IOException {
		boolean changed = false;
		// Lines are walked backwards so deleting one does not shift those still to visit; every
		// token after the address, comment tokens included, is compared.
		for(int i = lines.size() - 1 ; i >= 0; i--) {
			var line = lines.get(i);
			var parts = new ArrayList<String>(Arrays.asList(line.split("\\s+")));
			for(int j = parts.size() - 1 ; j > 0; j--) {
				var part = parts.get(j);
				if(part.trim().equals(hostname)) {
					parts.remove(j);
					// A line left holding only its address is dropped.
					if(parts.size() == 1) {
						lines.remove(i);
					}
					else {
						lines.set(i, String.format("%s\t%s", parts.get(0), String.join(" ", parts.subList(1, parts.size()))));
					}
					changed = true;
				}
			}
		}
		if(changed) {
			write();
		}
	}

	private void write() throws IOException {
		// The file is truncated and fully replaced by the in-memory lines.
		try(var wtr = new PrintWriter(Files.newBufferedWriter(hosts))) {
			for(var line : lines) {
				wtr.println(line);
			}
		}
	}

}
