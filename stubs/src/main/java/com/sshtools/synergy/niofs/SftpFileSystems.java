/* Stand-in for the outside SFTP file system (never released on Maven Central). */
package com.sshtools.synergy.niofs;

import com.sshtools.client.SshClient;

import java.io.IOException;
import java.nio.file.FileSystem;

public class SftpFileSystems {
	public static FileSystem newFileSystem(SshClient client) throws IOException {
		throw new UnsupportedOperationException("Not yet.");
	}
}
