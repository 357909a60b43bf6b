/*
 * Tracks one running VMSee process for a user and device, from startup to teardown. The
 * constructor polls a port file until the process reports an HTTP or HTTPS port. It then
 * optionally adds hosts-file entries and an Apache reverse-proxy site, and starts a daemon thread
 * that calls close when the process exits. close is synchronized and runs once: it undoes the
 * Apache and hosts changes, deletes the instance configuration directory (over SSH when a client
 * is present), kills the process and closes the file system, SSH client and matching proxy
 * connections. launchUrl produces a signed, URL-encoded identity payload for the console.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.user.User;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.proxy.SSHProxyCallbackInterfaceFactory;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.IOUtils;

import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMSeeInstance implements HttpSessionBindingListener, Closeable {

	static Logger LOG = LoggerFactory.getLogger(VMSeeInstance.class);

	private final String instanceHostname;
	private final Path vmseeInstanceConfigHome;
	private final Path hostsFile;
	private final Path apacheConfig;
	private final SshKeyPair pair;
	private final SshClient client;
	private final Process process;
	private final int httpPort;	
	private final int httpsPort;
	private final SSHDevice device;
	private final FileSystem fs;
	private final String instance;
	private final User user;
	private final ConnectedCallback callback;
	private final VMSeeConfiguration configuration;
	private final SSHProxyCallbackInterfaceFactory sshProxyCallbackInterfaceFactory;
	private final String uuid;
	private final Runnable onClose;
	private final String instanceAddress;
	private final String publicRoot;
	/**
	 * Set by the first close call; later calls return at once, and the monitor thread checks it to
	 * avoid a second close.
	 */
	private boolean closed;
	
	VMSeeInstance(String uuid, SSHProxyCallbackInterfaceFactory sshProxyCallbackInterfaceFactory, SSHDevice device, SshClient client, FileSystem fs, SshKeyPair pair, User user, Process process, 
			Path portFile, Path vmseeInstanceConfigHome, VMSeeConfiguration configuration, String publicRoot, String instanceHostname, String instanceAddress, ConnectedCallback callback,
			Path hostsFile, Path apacheConfig, Runnable onClose) throws IOException {
		this.uuid = uuid;
		this.publicRoot = publicRoot;
		this.process = process;
		this.device = device;
		this.configuration = configuration;
		this.hostsFile = hostsFile;
		this.apacheConfig = apacheConfig;
		this.user = user;
		this.pair = pair;
		this.client = client;
		this.fs = fs;
		this.instanceHostname = instanceHostname;
		this.instanceAddress = instanceAddress;
		this.vmseeInstanceConfigHome = vmseeInstanceConfigHome;
		this.callback = callback;
		this.sshProxyCallbackInterfaceFactory = sshProxyCallbackInterfaceFactory;
		this.onClose = onClose;
		
		// Local copies are updated on each poll, so the final fields are assigned only once after
		// the loop.
		int httpPort = 0;
		int httpsPort = 0;
		
		try {

			// Wait for the VMSee instance to start
			for(int i = 0 ; i < 30 ; i++) {
				if (process.isAlive()) {
					if (Files.exists(portFile)) {
						var portInfo = new Properties();
						try(var rdr = Files.newBufferedReader(portFile)) {
							portInfo.load(rdr);
						}
						var portStr = portInfo.getProperty("http.port");
						if (portStr != null) {
							// A malformed port value throws NumberFormatException, which the outer
							// catch turns into a close and rethrow.
							httpPort = Integer.parseInt(portStr);
							LOG.info("VMSee is listening for HTTP on port {}", httpPort);
						}
						portStr = portInfo.getProperty("https.port");
						if (portStr != null) {
							httpsPort = Integer.parseInt(portStr);
							LOG.info("VMSee is listening for HTTPS on port {}", httpsPort);
						}
                        if (httpsPort != 0 || httpPort != 0) {
                        	break;
                        }
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new IllegalStateException("Interrupted.", e);
					}
				}
				else {
					// The process died before reporting a port, so its exit code is put in the
					// error and its configuration directory is removed.
					var exitCode = process.exitValue();
					IOUtils.recursiveDelete(vmseeInstanceConfigHome);
					throw new IOException("VMSee instance failed to start with exit code " + exitCode + ".");
				}
			}

			if (httpPort == 0 && httpsPort == 0) {
				process.destroy();
				IOUtils.recursiveDelete(vmseeInstanceConfigHome);
				throw new IOException("Timed-out waiting for VMSee instance to start.");
			}
			
			this.httpPort = httpPort;
			this.httpsPort = httpsPort;
			// With Apache integration, Apache listens on the public port, so only the hostname is
			// used; otherwise, for example, hostname vm1 and HTTP port 8080 give vm1:8080.
			this.instance = configuration.isApacheIntegration() ? instanceHostname : instanceHostname + ":" + this.httpPort;
			
			if(configuration.isUpdateHostsFile()) {
				doHosts();
			}
			
			if(configuration.isApacheIntegration()) {
				doApache();
			}

			// Waits for the process to end; a failed wait counts as exit code 1, and either way
			// the instance is closed unless close already ran.
			var thread = new Thread(() -> {
				try {
					var result = 1;
					try {
						result = process.waitFor();
					} catch (Exception e1) {
						result = 1;
					}
					if (result == 0) {
						LOG.info("VMSee instance {} exited successfully.", device.getUuid());
					} else {
						LOG.warn("VMSee instance {} exited with non-zero code {}.", device.getUuid(), result);
					}
				} finally {
					if (!closed) {
						try {
							LOG.info("Closing instance {}.", uuid);
							close();
						} catch (IllegalStateException ise) {
						}
					}
				}
			}, "VMSeeMonitor-" + device.getUuid());
			// Daemon so this monitor thread does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			// Rolls back whatever startup already did, then rethrows IOException and runtime
			// exceptions as-is and wraps anything else.
			close();
			if (e instanceof IOException ioe) {
				throw ioe;
			} else if (e instanceof RuntimeException re) {
				throw re;
			} else {
				throw new IllegalStateException(e);
			}
		} 
		
	}
	
	public User getUser() {
		return user;
	}

	public String uuid() {
		return uuid;
	}
	
	private void doHosts() throws IOException {
		// Maps both the instance hostname and the public root to the instance address.
		new HostsFile(hostsFile)
			.add(instanceAddress, instanceHostname)
			.add(instanceAddress, publicRoot);
	}
	
	/**
	 * The payload holds username, name, email and a random 64-bit nonce, so each URL differs. The
	 * private key signs the same bytes. Both are Base64-encoded, URL-encoded and substituted into
	 * the configured template.
	 */
	public String launchUrl() {
		try {
			var nonce = new SecureRandom().nextLong();
			var enc = new ByteArrayWriter();

			enc.writeString(user.getUsername());
			enc.writeString(user.getName());
			enc.writeString(user.getEmail());
			enc.writeUINT64(nonce);
			
			var payload = Base64.encodeBase64String(enc.toByteArray());
			var signature = Base64.encodeBase64String(pair.getPrivateKey().sign(enc.toByteArray()));

			LOG.info("Generating launch URL for {}", device.getUuid());
			
			return configuration.getConsoleLaunchURL()
	        		.replace("{instance}", instance)
	        		.replace("{payload}", URLEncoder.encode(payload, "UTF-8"))
	        		.replace("{signature}", URLEncoder.encode(signature, "UTF-8"));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}
	
	@Override
	public synchronized void close() {
		
		if(closed)
			return; 
		
		closed = true;
		// The onClose callback runs first, before any cleanup step that might fail.
		onClose.run();
		
		try {
			try {
				if(configuration.isApacheIntegration()) {
					undoApache();
				} 
			}
			finally {
				// In a finally block, so the hosts entries are removed even if Apache cleanup
				// throws.
				if(configuration.isUpdateHostsFile()) {
					undoHosts();
				}
			}
		}
		finally {
			try {

				LOG.info("Cleaning up VMSee configuration @ {}.", vmseeInstanceConfigHome);
				// Runs through runProcess, which uses the SSH client when present, so it must
				// happen before closeClient below; each later step sits in a finally block so one
				// failure does not skip the rest.
				runProcess("rm", "-fr", vmseeInstanceConfigHome.toAbsolutePath().toString());

			} catch (Exception e) {
				LOG.error("Failed to cleanup instance.", e);
			} finally {
				try {
					if(process.isAlive()) {
						LOG.info("Killing VMSee instance because session unbound.");
						process.destroy();
					}
				} finally {
					try {
						closeFs();
					}
					finally {
						try {
							closeClient();
						}
						finally {
							closeOperatorConnections();
						}
					}
				}
			}
		}

	}
	
	/**
	 * Runs locally when there is no SSH client, otherwise over SSH; stderr is merged into stdout.
	 */
	private void runProcess(String... cmd) throws IOException {
		
		Process process;
		if(client == null) {
			LOG.info("Running local command {}", String.join(" ", cmd));
			var pbldr = new ProcessBuilder(cmd);
			pbldr.redirectErrorStream(true);
			process = pbldr.start();
		}
		else {
			LOG.info("Running remote command {}", String.join(" ", cmd));
			var pbldr = new SshProcessBuilder(client, cmd);
			pbldr.redirectErrorStream(true);	
			process = pbldr.start();
		}
		
		var in = process.getInputStream();
		// Output is drained to standard out before waiting, and a non-zero exit becomes an
		// IOException.
		in.transferTo(System.out);
		
		try {
			int ext = process.waitFor();
			if(ext != 0) {
				throw new IOException("Unexpected exit stattus " + ext);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	private void doApache() throws IOException {
		try {
			var path = apacheConfig.resolve("sites-available").resolve(instanceHostname + ".conf");
			LOG.info("Writing Apache configuration to {}", path);
			
			try(var wtr = new PrintWriter(Files.newBufferedWriter(path))) {
				var template = "";					
				if(Boolean.getBoolean("elvevik.vmsee.apacheBefore2dot4dot7")) {
					template = "<VirtualHost [instanceHostname]:[apachePort]>\n" + 
						"ServerName [instanceHostname]\n" + 
						"ProxyPass / http://[instanceAddress]:[instancePort]/\n" + 
						"ProxyPassReverse / http://[instanceAddress]:[instancePort]/\n" + 
						"ProxyPass /io/io ws://[instanceAddress]:[instancePort]/io/io\n" + 
						"ProxyPassReverse /io/io ws://[instanceAddress]:[instancePort]/io/io\n" + 
					"</VirtualHost>\n";
	
				}
				else {
					template = "<VirtualHost [instanceHostname]:[apachePort]>\n" + 
						"ServerName [instanceHostname]\n" + 
						"ProxyPass / http://[instanceAddress]:[instancePort]/ upgrade=websocket\n" + 
						"ProxyPassReverse / http://[instanceAddress]:[instancePort]/ upgrade=websocket\n" + 
					"</VirtualHost>\n";
				}
	
				wtr.print(
					template.replace("[instanceHostname]", instanceHostname).replace("[instanceAddress]", "127.0.0.1")
							.replace("[apachePort]", String.valueOf(configuration.getPublicPort() == 0 ? 80 : configuration.getPublicPort())).replace("[instancePort]", String.valueOf(httpPort)));
			}
			
			LOG.info("Enabling Apache site @ {}", path);
			runProcess("/usr/sbin/a2ensite", instanceHostname);
			LOG.info("Enabled Apache site @ {}", path);
		} finally {
			// Apache is reloaded even if writing or enabling the site failed.
			reloadApacheConfiguration();
		}
	}

	/**
	 * Each failure here is only logged at debug level, so close always goes on to the hosts,
	 * directory and process cleanup.
	 */
	private void undoApache() {
		try {
			try {
				runProcess("/usr/sbin/a2dissite", instanceHostname);
	        } catch (IOException ioe) {
	        	LOG.debug("Failed to disable Apache site {}.", instanceHostname, ioe);	        
	        }
			var path = apacheConfig.resolve("sites-available").resolve(instanceHostname + ".conf");
			if(Files.exists(path)) {
				LOG.info("Found Apache site configuration file {} to remove.", path);
				try {
					Files.delete(path);
				} catch (IOException e) {
		        	LOG.debug("Failed to remove Apache configuration file {}, may be in bad state.", path, e);	        
				}			
			}
			else
				LOG.debug("No Apache site configuration file at {} to remove", path);
		} finally {
			try {
				reloadApacheConfiguration();
	        } catch (IOException ioe) {
	        	LOG.debug("Failed to refresh Apache configuration for {}.", instanceHostname, ioe);
	        }	
		}
	}

	private void reloadApacheConfiguration() throws IOException {
		LOG.info("Refreshing Apache configuration");
		runProcess("/usr/sbin/apachectl", "-k", "graceful");
		LOG.info("Refreshed Apache configuration");
	}
	
	private void undoHosts() {
		try {
			// Entries are removed by the instance hostname only; failures are logged rather than
			// thrown.
			new HostsFile(hostsFile).remove(instanceHostname);
        } catch (IOException ioe) {
        	LOG.debug("Failed to update hosts file, may be in bad state.", ioe);	        
        }
	}
	
	private void closeOperatorConnections() {
		// Matching connections are collected first and disconnected after iteration ends, so
		// disconnecting does not run while the connection collection is being traversed.
		var dc = new ArrayList<SshConnection>();
		sshProxyCallbackInterfaceFactory.
			getProxyConnections().
				getAllConnections().
					forEach(cnx -> {
						// A connection belongs to this instance when its callbackObject property
						// equals this instance's callback.
						if(callback.equals(cnx.getProperty("callbackObject"))) {
							dc.add(cnx);
						}
					});
		for(var c : dc) {
			c.disconnect("VMSee process exited.");
		}
	}

	/**
	 * Both closers accept a null resource and log close failures instead of throwing, so the
	 * remaining teardown steps in close still run.
	 */
	private void closeFs() {
		if(fs != null) {
			try {
				LOG.info("Closing file system");
				fs.close();
			} catch (IOException e) {
				LOG.warn("Failed to close filesystem.", e);
			}
		}
	}

	private void closeClient() {
		if(client != null) {
			try {
				LOG.info("Closing process client");
				client.close();
			} catch (IOException e) {
				LOG.warn("Failed to close SSH client.", e);
			}
		}
	}

}
