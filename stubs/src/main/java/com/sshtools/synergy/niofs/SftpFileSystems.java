/*
 * Stand-in for the outside SFTP file system (never released on Maven Central): a small java.nio
 * FileSystem over Maverick's SftpClient, with only what the plug-in's instance server path uses.
 */
package com.sshtools.synergy.niofs;

import com.sshtools.client.SshClient;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.sftp.SftpStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps an SFTP session from a Maverick SshClient as a java.nio FileSystem. newFileSystem builds
 * the SftpClient; SftpFileSystem holds it; SftpPath keeps the remote path as a plain string;
 * Provider reaches the client through the path's file system for each stream, listing, mkdir,
 * delete and stat call. Client errors pass through error, which turns a no-such-file status into
 * NoSuchFileException and wraps any other exception that is not an IOException in one. Many
 * operations throw UnsupportedOperationException.
 */
public class SftpFileSystems {

	public static FileSystem newFileSystem(SshClient client) throws IOException {
		try {
			return new SftpFileSystem(SftpClient.SftpClientBuilder.create().withClient(client).build());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static IOException error(Path path, Exception e) {
		if(e instanceof SftpStatusException sse && sse.getStatus() == SftpStatusException.SSH_FX_NO_SUCH_FILE)
			return new NoSuchFileException(path.toString());
		return e instanceof IOException ioe ? ioe : new IOException(path + ": " + e.getMessage(), e);
	}

	static final class SftpFileSystem extends FileSystem {
		final SftpClient sftp;
		final Provider provider = new Provider();

		SftpFileSystem(SftpClient sftp) {
			this.sftp = sftp;
		}

		@Override
		public FileSystemProvider provider() {
			return provider;
		}

		@Override
		public void close() throws IOException {
			sftp.close();
		}

		@Override
		public boolean isOpen() {
			return !sftp.isClosed();
		}

		@Override
		public boolean isReadOnly() {
			return false;
		}

		@Override
		public String getSeparator() {
			return "/";
		}

		@Override
		public Iterable<Path> getRootDirectories() {
			return List.of(new SftpPath(this, "/"));
		}

		@Override
		public Iterable<FileStore> getFileStores() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<String> supportedFileAttributeViews() {
			return Set.of("basic");
		}

		@Override
		public Path getPath(String first, String... more) {
			return new SftpPath(this, more.length == 0 ? first : first + "/" + String.join("/", more));
		}

		@Override
		public PathMatcher getPathMatcher(String syntaxAndPattern) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UserPrincipalLookupService getUserPrincipalLookupService() {
			throw new UnsupportedOperationException();
		}

		@Override
		public WatchService newWatchService() {
			throw new UnsupportedOperationException();
		}
	}

	/** A path as the remote side names it; paths are joined and split at "/". */
	record SftpPath(SftpFileSystem fs, String path) implements Path {

		SftpPath {
			path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		}

		@Override
		public FileSystem getFileSystem() {
			return fs;
		}

		@Override
		public boolean isAbsolute() {
			return path.startsWith("/");
		}

		@Override
		public Path getRoot() {
			return isAbsolute() ? new SftpPath(fs, "/") : null;
		}

		@Override
		public Path getFileName() {
			return path.equals("/") ? null : new SftpPath(fs, path.substring(path.lastIndexOf('/') + 1));
		}

		@Override
		public Path getParent() {
			var idx = path.lastIndexOf('/');
			return path.equals("/") || idx == -1 ? null : new SftpPath(fs, idx == 0 ? "/" : path.substring(0, idx));
		}

		private String[] names() {
			return path.equals("/") ? new String[0] : (isAbsolute() ? path.substring(1) : path).split("/");
		}

		@Override
		public int getNameCount() {
			return names().length;
		}

		@Override
		public Path getName(int index) {
			return new SftpPath(fs, names()[index]);
		}

		@Override
		public Path subpath(int beginIndex, int endIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean startsWith(Path other) {
			// This compares raw strings, unlike Path.startsWith in java.nio, which matches whole
			// name elements, so here "/ab" starts with "/a".
			return path.startsWith(other.toString());
		}

		@Override
		public boolean endsWith(Path other) {
			return path.endsWith(other.toString());
		}

		@Override
		public Path normalize() {
			// The path comes back unchanged with its "." and ".." elements kept, unlike the
			// java.nio Path contract, which removes redundant elements.
			return this;
		}

		@Override
		public Path resolve(Path other) {
			if(other.isAbsolute())
				return other;
			return other.toString().isEmpty() ? this : new SftpPath(fs, (path.endsWith("/") ? path : path + "/") + other);
		}

		@Override
		public Path relativize(Path other) {
			throw new UnsupportedOperationException();
		}

		@Override
		public URI toUri() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Path toAbsolutePath() {
			try {
				return isAbsolute() ? this : new SftpPath(fs, fs.sftp.pwd()).resolve(this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Path toRealPath(LinkOption... options) {
			return toAbsolutePath();
		}

		@Override
		public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo(Path other) {
			return path.compareTo(other.toString());
		}

		@Override
		public String toString() {
			return path;
		}
	}

	static final class Provider extends FileSystemProvider {

		private static SftpClient sftp(Path path) {
			return ((SftpPath) path).fs().sftp;
		}

		@Override
		public String getScheme() {
			return "sftp";
		}

		@Override
		public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
			try {
				return sftp(path).getInputStream(path.toString());
			} catch (Exception e) {
				throw error(path, e);
			}
		}

		@Override
		public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
			try {
				return sftp(path).getOutputStream(path.toString());
			} catch (Exception e) {
				throw error(path, e);
			}
		}

		@Override
		public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
			try {
				var paths = new ArrayList<Path>();
				for(var file : sftp(dir).ls(dir.toString())) {
					var child = dir.resolve(file.getFilename());
					if(!file.getFilename().equals(".") && !file.getFilename().equals("..") && filter.accept(child))
						paths.add(child);
				}
				return new DirectoryStream<>() {
					@Override
					public java.util.Iterator<Path> iterator() {
						return paths.iterator();
					}

					@Override
					public void close() {
					}
				};
			} catch (Exception e) {
				throw error(dir, e);
			}
		}

		/** Makes the missing parents too; an existing path is a FileAlreadyExistsException. */
		@Override
		public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
			try {
				if(sftp(dir).exists(dir.toString()))
					throw new FileAlreadyExistsException(dir.toString());
				sftp(dir).mkdirs(dir.toString());
			} catch (Exception e) {
				throw error(dir, e);
			}
		}

		@Override
		public void delete(Path path) throws IOException {
			try {
				sftp(path).rm(path.toString());
			} catch (Exception e) {
				throw error(path, e);
			}
		}

		@Override
		public void checkAccess(Path path, AccessMode... modes) throws IOException {
			readAttributes(path, BasicFileAttributes.class);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
			try {
				var attrs = sftp(path).stat(path.toString());
				return (A) new BasicFileAttributes() {
					@Override
					public FileTime lastModifiedTime() {
						return FileTime.fromMillis(attrs.lastModifiedTime().toMillis());
					}

					@Override
					public FileTime lastAccessTime() {
						// Access and creation times both report the modification time.
						return lastModifiedTime();
					}

					@Override
					public FileTime creationTime() {
						return lastModifiedTime();
					}

					@Override
					public boolean isRegularFile() {
						return attrs.isFile();
					}

					@Override
					public boolean isDirectory() {
						return attrs.isDirectory();
					}

					@Override
					public boolean isSymbolicLink() {
						return attrs.isLink();
					}

					@Override
					public boolean isOther() {
						return false;
					}

					@Override
					public long size() {
						return attrs.size().longValue();
					}

					@Override
					public Object fileKey() {
						return null;
					}
				};
			} catch (Exception e) {
				throw error(path, e);
			}
		}

		@Override
		public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
			throw new UnsupportedOperationException();
		}

		@Override
		public FileSystem getFileSystem(URI uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Path getPath(URI uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void copy(Path source, Path target, CopyOption... options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void move(Path source, Path target, CopyOption... options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isSameFile(Path path, Path path2) {
			return path.equals(path2);
		}

		@Override
		public boolean isHidden(Path path) {
			return false;
		}

		@Override
		public FileStore getFileStore(Path path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
			return null;
		}

		@Override
		public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
			throw new UnsupportedOperationException();
		}
	}
}
