/*
 * Runs two kinds of remote session for agents that are connected through proxy callbacks.
 * appLaunch opens a DBus connection over the agent's own SSH connection, asks the agent for an
 * administrator token and a network share, and wraps them in an AppInstance. vmSeeLaunch creates
 * keys and configuration files, either on a configured host reached over SSH/SFTP or on the local
 * disk, starts the vmseed process and wraps it in a VMSeeInstance. Three concurrent maps hold the
 * live instances, and the close callback passed to each instance removes its entries before
 * running the caller's onClose. At startup a listener is registered so that deleting a callback
 * device closes its VMSeeInstance.
 */
package com.elvevik.plugins.vmsee.shared;

import com.google.gson.Gson;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.proxy.ProxyConfiguration;
import com.elvevik.plugins.proxy.SSHProxyCallbackInterfaceFactory;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.elvevik.plugins.sshd.UserSpec;
import com.logonbox.dbus.transport.ssh.SshTransport;
import com.logonbox.vmsee.agent.lib.AppInfo;
import com.logonbox.vmsee.agent.lib.NetworkShare;
import com.sshtools.client.ClientAuthenticator;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.PrivateKeyFileAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClient.SshClientBuilder;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.IOUtils;
import com.sshtools.synergy.niofs.SftpFileSystems;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnection.DBusBusType;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VMSeeServiceImpl implements VMSeeService, TenantAware, StartupAware {
	
	private static Logger LOG = LoggerFactory.getLogger(VMSeeController.class);

	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private SingletonObjectDatabase<VMSeeConfiguration> config;
	
	@Autowired
	private CallbackService callbackService;
	
	@Autowired
	private SingletonObjectDatabase<ProxyConfiguration> proxyConfig;
	
	@Autowired
	private SSHProxyCallbackInterfaceFactory sshProxyCallbackInterfaceFactory;
	
	/**
	 * Keyed by the agent UUID passed to vmSeeLaunch, so a second launch for the same UUID returns
	 * the running instance whatever the user; the entry is removed only by that instance's close
	 * callback.
	 */
	private final Map<String, VMSeeInstance> vmSeeInstances = new ConcurrentHashMap<>();
	/**
	 * Keyed by the pair of web session id and agent UUID, so a relaunch from the same session
	 * reuses the instance, while another session for the same agent gets a new one with its own
	 * token.
	 */
	private final Map<AppInstanceKey, AppInstance> appInstancesBySessionAndUuid = new ConcurrentHashMap<>();
	/**
	 * Holds the same AppInstance objects as the map above, keyed by the generated instance id, for
	 * lookups through getAppInstance.
	 */
	private final Map<String, AppInstance> appInstances = new ConcurrentHashMap<>();
	
	/**
	 * The key pair is ensured before the launch permission is registered.
	 */
	public void initializeSystem(boolean newSchema) {
		initializeTenant(tenantService.getSystemTenant(), newSchema);
		permissionService.registerCustomPermission(LAUNCH_VMSEE_PERMISSION);
	}

	/**
	 * Generates the RSA pair only while the stored private key is blank, so once it has been
	 * saved, later calls change nothing. The private key is formatted with the configuration's
	 * UUID as passphrase, which is why the SSH login below falls back to that UUID.
	 */
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		var conf = config.getObject(VMSeeConfiguration.class);
		try {
			if(StringUtils.isBlank(conf.getPrivateKey())) {
				var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 3192);
				conf.setPrivateKey(SshKeyUtils.getFormattedKey(pair, conf.getUuid()));
				conf.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
				config.saveObject(conf);
			}
		} catch (IOException | SshException e) {
			// Key generation or save failures become unchecked, so initialization stops instead of
			// running without a key.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	@Override
	public String getPublicKey() {
		return config.getObject(VMSeeConfiguration.class).getPublicKey();
	}
	
	@Override
	public List<VMSeeInstance> getVMSeeInstancesForUser(User currentUser) {
		// Scans every live instance and keeps those whose user equals the given one; an empty list
		// means the user has none.
		return getVmSeeInstances().stream().filter(i -> i.getUser().equals(currentUser)).toList();
	}

	@Override
	public AppInstance appLaunch(final String baseUri, Tenant tenant, User user, String sessionId, String requestUrl, final String uuid, Runnable onClose)
			throws Exception {

		LOG.info("Launch remote application for {} @ {} UUID {}", user.getUsername(), tenant.getName(), uuid);

		VMSeeConfiguration cfg;
		// The configuration is read inside a system tenant context, which is closed as soon as the
		// read is done.
		try(var ctx = tenantService.systemTenant()) {
			cfg = config.getObject(VMSeeConfiguration.class);
		}
		
		var key = new AppInstanceKey(sessionId, uuid);
		var instance = appInstancesBySessionAndUuid.get(key);
		// A cache miss builds a new instance; a hit returns the stored one without contacting the
		// agent again.
		if(instance == null) {
			
			/* First the device and callback. The UUID will be of the agent.  */
			var cd = callbackService.getCallbackDeviceByUUID(uuid);
			var cb = callbackService.getConnectedCallbackByDevice(cd);
			if(cb == null)
				throw new IllegalStateException("Agent is not active, launch is impossible.");
			
			LOG.info("Attaching to callback {}", cb.getUuid());
			
			/* Now the DBus instance */
			var busType = isPreferSessionBus() ? DBusBusType.SESSION : DBusBusType.SYSTEM;
			LOG.info("Obtaining {} bus", busType);
			// The SSH client is supplied lazily and built on the callback's existing connection,
			// so the DBus traffic runs over the agent's tunnel; closing the bus leaves that connection open.
			var bus = create(busType, () -> { 
				return SshClientBuilder.create(cb.getConnection()).withoutCloseOnDisconnect().build();
			});
			
			// The bus was opened for this launch alone: a failed launch closes it, and so does the instance.
			try {
				/* ... get the AppInfo information bean */
				LOG.info("Obtaining remote bus object {} @ {}", "/com/logonbox/vmsee/agent/AppInfo", "com.logonbox.vmsee.agent.AppInfo");
				var appInfo = bus.getRemoteObject("com.logonbox.vmsee.agent.AppInfo", "/com/logonbox/vmsee/agent/AppInfo", AppInfo.class);
			
				/* ... get an administrator token for the remote app */
				LOG.info("Requesting authentication token for scope 'system'");
				// The token's session is kept so that the close callback can invalidate it on the
				// agent.
				var token = appInfo.requestAdministratorToken("system", user.getEmail(), user.getMobilePhone());
			
				var shareSpecs = appInfo.getNetworkShares();
				// With no reported shares, a single default spec is parsed instead, so the DBus
				// side never passes an empty array to the parser.
				if(shareSpecs.length == 0) {
					shareSpecs = new String[] { "https://localhost" };
				}
			
				/* ... parse the network shares reported over DBus */
				var shares = NetworkShare.fromShareSpecs(shareSpecs);
			
				/* ... get agent info */
				LOG.info("Parsing device info");
				var agentInfo = getDeviceInfo(cd);
				shares.addAll(agentInfo.getNetworkShares());
			
				// Shares from DBus come first in the list, ahead of those from device info, so the
				// first one is taken as the app's share.
				var share = shares.get(0);
				LOG.info("App share {}", share.toSpec());
			
				// Outside development mode the id is a random UUID with its hyphens removed, e.g.
				// 32 hex characters.
				var appInstanceId = Boolean.getBoolean("elvevik.development") ? "00000000000000000000000000000000" : UUID.randomUUID().toString().replace("-", "");
				LOG.info("Create app instance {}", appInstanceId);
			
				// On close the remote session is invalidated, the bus is closed, both map entries
				// are removed, and only then is the caller's onClose run.
				instance = new AppInstance(share, token, baseUri, appInstanceId, cfg, cb, () -> {
				
					/* Make a last effort to kill the remote session. If this fails, the
					 * administrator user will remain until cleared by reboot.
					 */
					try {
						appInfo.invalidateSession(token.getSession());
					}
					catch(Exception e) {
						LOG.error("Failed to close remote session, administrator user will remain until cleared by reboot.");
					}
					IOUtils.closeStream(bus);

					appInstancesBySessionAndUuid.remove(key);
					appInstances.remove(appInstanceId);
					onClose.run();
				});
				// Registration comes after construction: if anything above throws, the catch
				// closes the bus and neither map holds a partial instance.
				appInstancesBySessionAndUuid.put(key, instance);
				appInstances.put(appInstanceId, instance);
			}
			catch(Exception e) {
				IOUtils.closeStream(bus);
				throw e;
			}
		}
		else {
			LOG.info("Re-using existing remote application instance {}", uuid);
		}
		return instance;
	}		

	@Override
	public DeviceInfo getDeviceInfo(CallbackDevice device) {
		var connected = callbackService.getConnectedCallbackByDevice(device);
		var deviceInfo = device.getDeviceInfo();
		if(connected != null && StringUtils.isNotBlank(connected.getMemo()))
			deviceInfo = connected.getMemo();
		try {
			return new Gson().fromJson(deviceInfo, DeviceInfo.class);
		}
		catch(Exception e) {
			throw new IllegalArgumentException(deviceInfo);
		}
	}
	
	/**
	 * Synchronized, so two concurrent launches for the same UUID cannot both miss the map and
	 * start two processes.
	 */
	@Override
	public synchronized VMSeeInstance vmSeeLaunch(Tenant tenant, User user, String requestUrl, final String uuid, Runnable onClose)
			throws IOException, SshException {
		
		LOG.info("Launch VMSee for {} @ {} UUID {}", user.getUsername(), tenant.getName(), uuid);

		ConnectedCallback cb = null;
		VMSeeConfiguration cfg;
		ProxyConfiguration proxyCfg;
		try(var ctx = tenantService.systemTenant()) {
			cfg = config.getObject(VMSeeConfiguration.class);
			proxyCfg = proxyConfig.getObject(ProxyConfiguration.class);
		}

		var instance = vmSeeInstances.get(uuid);
		if(instance == null) {
			
			/* Get the device and connnected callback. The UUID here is that reported by the agent running on the VM */
			var cd = callbackService.getCallbackDeviceByUUID(uuid);
			cb = callbackService.getConnectedCallbackByDevice(cd);
			if(cb == null)
				throw new IllegalStateException("Agent is not active, launch is impossible.");
			
			/* Get the device for the callback's agent */
			LOG.info("Attaching to callback {}", cb.getUuid());
			// This device is looked up by the callback's agent name, not by the UUID; its
			// interface port, user, name and UUID feed the settings and the log file below.
			var device = callbackService.getCallbackDeviceByName(cb.getAgentName());

			SshClient ssh;
			FileSystem fs;
			Path hostsFile;
			Path apacheConfig;
			Path vmseeHome;
			Path vmseeInstanceConfigHome;
			String thisSshServerAddress;
			String vmseeInstanceAddress;
			String publicHostname;
			
			// A configured hostname means the instance runs on that host over SSH; otherwise it
			// runs on this machine and every path is local.
			if(StringUtils.isNotBlank(cfg.getHostname())) {
				
		    	LOG.info("VMSee instance server in use @ {}", cfg.getHostname());
		    	
				var auths = new ArrayList<ClientAuthenticator>();
				var sshUsername = cfg.getUsername();
				// Editing the hosts file or the Apache configuration on the remote host needs
				// root, so any other user is rejected before connecting.
				if(cfg.isApacheIntegration() || cfg.isUpdateHostsFile()) {
					/* Todo, allow sudo to gain root */
					if(!sshUsername.equals("root"))
						throw new IOException("If using Apache integration with a remote server, 'root' user must be used for authentication.");
				}
				
				// The password is supplied lazily through the lambda, so it is read from the
				// configuration only if the server asks for it.
				if(StringUtils.isNotBlank(sshUsername))
					auths.add(PasswordAuthenticator.of(() -> { return cfg.getPassword(); }));
				if(StringUtils.isNotBlank(cfg.getPrivateKey())) {
					// The stored private key is written to a temporary file because the
					// authenticator is built from a file; the finally block deletes that file.
					var tf = Files.createTempFile("vmsee", ".priv");
					try {
						try(var out = Files.newBufferedWriter(tf)) {
							out.write(cfg.getPrivateKey());
						}
						// A blank passphrase falls back to the configuration UUID, matching how
						// initializeTenant formats the key it generates.
						auths.add(new PrivateKeyFileAuthenticator(tf, StringUtils.isBlank(cfg.getPrivateKeyPassphrase()) ? cfg.getUuid() : cfg.getPrivateKeyPassphrase()));
					}
					finally  {
						Files.delete(tf);
					}
				}
				
				var sshClientCtx = new SshClientContext();
				// An idle timeout of zero is set so that the connection carrying the instance's
				// process and file system is not closed for being idle.
				sshClientCtx.setIdleConnectionTimeoutSeconds(0);
				
				ssh = SshClientBuilder.create().
						withTarget(cfg.getHostname(), cfg.getPort()).
						withUsername(sshUsername).
						withAuthenticators(auths).
						withSshContext(sshClientCtx).
						build();
				
				// From here on, every path in this branch resolves against the remote root, so the
				// Files calls below create and write files on the remote host.
				fs = SftpFileSystems.newFileSystem(ssh);
				var root = fs.getRootDirectories().iterator().next();
				// Resolving an absolute string against the root yields /tmp/vmsee; each launch
				// then gets its own temporary directory inside it.
				var tmpdir = root.resolve("/tmp").resolve("vmsee");
				Files.createDirectories(tmpdir);
				hostsFile = root.resolve("/etc/hosts");
				apacheConfig = root.resolve("/etc/apache2");
				vmseeHome = root.resolve(cfg.getHome());
				vmseeInstanceConfigHome = Files.createTempDirectory(tmpdir, "vmsee");
				// This is the address the instance uses to reach back to this server's SSH
				// interface: the cloud hostname if set, otherwise this machine's address.
				thisSshServerAddress = StringUtils.isBlank(cfg.getCloudHostname()) ? InetAddress.getLocalHost().getHostAddress() : cfg.getCloudHostname();
				// The instance host is resolved to an IP, which becomes the web bind address when
				// Apache integration is off.
				vmseeInstanceAddress = InetAddress.getByName(cfg.getHostname()).getHostAddress();
				if(StringUtils.isBlank(cfg.getPublicHostname())) {
					publicHostname = cfg.getHostname();
				}
				else {
					publicHostname = cfg.getPublicHostname();
				}
			}
			else {
				// When running locally and with no cloud hostname, the instance reaches this
				// server over loopback.
				thisSshServerAddress = StringUtils.isBlank(cfg.getCloudHostname()) ? InetAddress.getLoopbackAddress().getHostAddress() : cfg.getCloudHostname();
				ssh = null;
				fs = null;
				vmseeInstanceConfigHome = Files.createTempDirectory("vmsee");
				vmseeHome = Paths.get(cfg.getHome());
				hostsFile = Paths.get("/etc/hosts");
				apacheConfig = Paths.get("/etc/apache2");
				vmseeInstanceAddress = InetAddress.getLocalHost().getHostAddress();
				if(StringUtils.isBlank(cfg.getPublicHostname())) {
					publicHostname = vmseeInstanceAddress;
				}
				else {
					publicHostname = cfg.getPublicHostname();
				}
			}
			
			// Holds the hostname before any Apache prefixing is added further down, so the
			// instance receives both the base name and the final one.
			var publicRoot = publicHostname;
			
			LOG.info("Writing VMSee instance configuration to {}", vmseeInstanceConfigHome);

			/* Create the port file location */
			var portFile = vmseeInstanceConfigHome.resolve("ports.properties");
			var systemConfigDir = vmseeInstanceConfigHome.resolve("system");
			Files.createDirectories(systemConfigDir);
			
			/* Each instance creates a private key so it can SSH in to the guest */
			var vmseeOperatorPair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 3192);
			cb.getAllowedKeys().add(vmseeOperatorPair.getPublicKey().getFingerprint());
			
			/* If we are the "system" tenant, also allow the guest agent's key on the callback */
			if(tenant.isSystem())
				cb.getAllowedKeys().add(SshKeyUtils.getFingerprint(cfg.getGuestAgentPublicKey()));
				
			/* Write the private key to a file */
			var prikeyFile = vmseeInstanceConfigHome.resolve("vmsee_id");
			try(var out = new PrintWriter(Files.newBufferedWriter(prikeyFile), true)) {
				out.println(SshKeyUtils.getFormattedKey(vmseeOperatorPair, ""));
			}
			
			// The bus URIs and UIDs come from the same helpers that create() uses, so the instance
			// and this service point at the same bus sockets.
			var sshProperties = new Properties();
			sshProperties.setProperty("session.uri", sessionBusUri());
			sshProperties.setProperty("session.uid", sessionBusUID());
			sshProperties.setProperty("system.uri", systemBusUri());
			sshProperties.setProperty("system.uid", systemBusUID());
			sshProperties.setProperty("hostname", thisSshServerAddress);
			sshProperties.setProperty("port", String.valueOf(device.getIfacePort()));
			// The device's assigned user takes priority; the launching user is used only when the
			// device has none.
			var username = device.getUser() == null ? user.getUsername() : device.getUser().getUsername();
			LOG.info("Username for session is {}", username);
			// Only the first character of each configured delimiter is used; an empty delimiter
			// would throw here.
			sshProperties.setProperty("username",
					new UserSpec.Builder().
						withDeviceSeparator(proxyCfg.getDeviceDelimiter().charAt(0)).
						withTenantSeparator(proxyCfg.getTenantDelimiter().charAt(0)).
						withDevice(device.getName()).
						withUsername(username).
						withTenant(tenant.getUuid()).
						build().toString());
			sshProperties.setProperty("key", prikeyFile.toAbsolutePath().toString());
			try(var out = Files.newBufferedWriter(systemConfigDir.resolve("com.logonbox.vmsee.over.ssh.OverSSH.properties"))) {
				sshProperties.store(out, "VMSee Cloud");
			}
			
			// A second pair is generated whose public half is written to id_rsa.pub and named as
			// the instance's public-key; the whole pair is also handed to VMSeeInstance.
			var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 3192);
			var pubkeyFile = vmseeInstanceConfigHome.resolve("id_rsa.pub");
			try(var out = new PrintWriter(Files.newBufferedWriter(pubkeyFile), true)) {
				out.println(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
			}
			
			try(var out = new PrintWriter(Files.newBufferedWriter(systemConfigDir.resolve("com.logonbox.vmsee.jad.JAD.ini")), true)) {
				out.println("shutdown-redirect = " + new URL(new URL(requestUrl), "/").toString());
				out.println("cloud-auth = true");
				out.println("password-auth = false");
				out.println("public-key = " + pubkeyFile.toAbsolutePath().toString());
			}
			
			try(var out = new PrintWriter(Files.newBufferedWriter(systemConfigDir.resolve("com.sshtools.jenny.web.Web.ini")), true)) {
				out.println("port-info = " + portFile.toAbsolutePath().toString());
				out.println();
				out.println("[http]");
				// With Apache integration the web server binds only to loopback, leaving external
				// access to the proxy; port 0 lets it pick a free port, reported through the
				// port-info file.
				if(cfg.isApacheIntegration()) {
					out.println("address = 127.0.0.1");
				}
				else {
					out.println("address = " + vmseeInstanceAddress);
				}
				out.println("port = 0");
			}
			
			try(var out = new PrintWriter(Files.newBufferedWriter(systemConfigDir.resolve("com.logonbox.vmsee.mongodb.MongoDB.ini")), true)) {
				out.println("uri = mongodb://localhost:27017");
				out.println();
			}
			
			var args = new ArrayList<String>();
			args.add(vmseeHome.resolve("vmseed" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "")).toAbsolutePath().toString());
			args.add("-Dvmsee.config=" + vmseeInstanceConfigHome.toAbsolutePath().toString());
			args.add("-Djenny.config=" + vmseeInstanceConfigHome.toAbsolutePath().toString());
			args.add("-Djenny.dbus.preferSessionBus=" + isPreferSessionBus());
			args.add("-L");
			args.add("INFO");
			args.add("-X");
			
			/* If run as differs from the SSH user (or, when local, from the current user), run the process via su */
			if((StringUtils.isNotBlank(cfg.getRunAs()) && ssh != null &&  ! cfg.getRunAs().equals(cfg.getUsername())) ||
					ssh == null && StringUtils.isNotBlank(cfg.getRunAs()) && ! cfg.getRunAs().equals(System.getProperty("user.name"))) {
				// Arguments containing a space or tab are double-quoted before joining, e.g.
				// /opt/my app/vmseed becomes "/opt/my app/vmseed" inside the single -c string.
				var argStr = String.join(" ", args.stream().map(s -> {
					if(s.contains(" ") || s.contains("\t"))
						s = "\"" + s + "\"";
					return s;
				}).toList());
				args.clear();
				args.addAll(Arrays.asList("su", "-", cfg.getRunAs(), "-c", argStr));
			}
			
			// The log path is always built from this JVM's working directory, named after the
			// device UUID.
			var logFile = Paths.get(System.getProperty("user.dir")).resolve("logs").resolve(device.getUuid() + "-vmsee.log");
			LOG.info("Starting VMSee instance {}, logging to {}", device.getUuid(), logFile);
			Process instanceProcess;
			// A null SSH client marks the local branch; otherwise the process is started through
			// the SSH connection.
			if(ssh == null) {
				instanceProcess = startProcess(vmseeHome, args, logFile);
			}
			else {
				instanceProcess = startSshProcess(ssh, vmseeHome, args, logFile);
			}
			LOG.info("Started  VMSee instance {}, waiting for web services", device.getUuid());
			
			
			if(cfg.isApacheIntegration()) {
				// The instance UUID without hyphens and the tenant hostname with dots turned into
				// hyphens are prefixed to the public host, e.g. UUID ab-cd, tenant t1.lan and host
				// vm.lan give abcd-t1-lan.vm.lan.
				publicHostname = uuid.replace("-", "") + "-" + tenant.getHostname().replace(".", "-") + "." + publicHostname;
			}
			
			LOG.info("Tenant hostname for {} is {}, final public hostname will be {}", tenant.getName(), tenant.getHostname(), publicHostname);
			
			// The close callback removes only this UUID's entry and then runs the caller's
			// onClose.
			instance = new VMSeeInstance(uuid, sshProxyCallbackInterfaceFactory, device, ssh, fs, pair, user, instanceProcess, 
					portFile, vmseeInstanceConfigHome, cfg, publicRoot, publicHostname, vmseeInstanceAddress, cb, hostsFile, apacheConfig, () -> {
				vmSeeInstances.remove(uuid);
				onClose.run();
			});
			vmSeeInstances.put(uuid, instance);
		}
		else {
			LOG.info("Re-using existing VMSee instance {}", uuid);
		}
		
		return instance;
	}

	/**
	 * An unmodifiable view over the live map, so it reflects later launches and closes and cannot
	 * be used to remove entries.
	 */
	public Collection<VMSeeInstance> getVmSeeInstances() {
		return Collections.unmodifiableCollection(vmSeeInstances.values());
	}
	
	public Optional<VMSeeInstance> getVmSeeInstance(String uuid) {
		return Optional.ofNullable(vmSeeInstances.get(uuid));
	}
	
	@Override
	public Optional<AppInstance> getAppInstance(String uuid) {
		return Optional.ofNullable(appInstances.get(uuid));
	}
	
	@Override
	public void onApplicationStartup() {
		// Only VMSee instances are closed here, found by the deleted device's UUID; a device with
		// no running instance is ignored.
		eventService.deleting(CallbackDevice.class, evt -> { 
			getVmSeeInstance(evt.getObject().getUuid()).ifPresent(VMSeeInstance::close);
		});
	}
	
	private Process startSshProcess(SshClient ssh, Path vmseeHome, List<String> args, Path logFile) throws IOException {
		// Standard output and error are merged into the single log file, as in the local variant.
		var pbldr = new SshProcessBuilder(ssh, args);
		pbldr.redirectOutput(logFile);
		pbldr.redirectErrorStream(true);
		return pbldr.start();
	}

	private Process startProcess(Path vmseeHome, List<String> args, Path logFile) throws IOException {
		var pbldr = new ProcessBuilder(args);
		// The local process runs with vmseeHome as its working directory and writes its merged
		// output to the log file.
		pbldr.directory(vmseeHome.toFile());
		pbldr.redirectOutput(logFile.toFile());
		pbldr.redirectErrorStream(true);
		return pbldr.start();
	}
	
	/**
	 * Picks the socket address and SASL UID for the bus type; any type other than SYSTEM or
	 * SESSION is rejected. A non-numeric UID property makes parseLong throw.
	 */
	private DBusConnection create(DBusBusType type, Supplier<SshClient> client) throws DBusException {
		String addr;
		long uid;
		switch(type) {
		case SYSTEM:
			addr = systemBusUri();
			uid = Long.parseLong(systemBusUID());
			break;
		case SESSION:
			addr = sessionBusUri();
			uid = Long.parseLong(sessionBusUID());
			break;
		default:
			throw new UnsupportedOperationException();
		}
		// Not shared: every callback's bus has the same address, but each goes over its own agent's connection.
		var bldr = DBusConnectionBuilder.forAddress(addr).withShared(false);
		// The service loader is pointed at this class's module layer so the SSH transport can be
		// found, and SASL is set to authenticate as the chosen UID.
		bldr.transportConfig().
			withServiceLoaderModuleLayer(getClass().getModule().getLayer()).
			configureSasl().
			withSaslUid(uid).
			back().back();
		// The supplier is attached to this builder's transport configuration, so the connection
		// runs over the SSH client it returns rather than a socket of its own.
		SshTransport.setClient(client, bldr.transportConfig());
		return bldr.build();
	}

	private boolean isPreferSessionBus() {
		// False unless the property is set to "true", ignoring case.
		return Boolean.getBoolean("elvevik.vmsee.preferSessionBus");
	}

	private String systemBusUID() {
		// Defaults to UID 0 when the property is unset.
		return System.getProperty("elvevik.vmsee.system.uid", "0");
	}

	private String systemBusUri() {
		return "ssh:path=/var/run/dbus/system_bus_socket";
	}

	private String sessionBusUID() {
		return System.getProperty("elvevik.vmsee.session.uid", "0");
	}

	private String sessionBusUri() {
		// Built from the session UID, e.g. UID 1000 gives ssh:path=/run/user/1000/bus, and the
		// default UID 0 gives /run/user/0/bus.
		return "ssh:path=/run/user/" + sessionBusUID() + "/bus";
	}
	
	/**
	 * Record equality compares both fields, so a key rebuilt from the same session id and UUID
	 * finds the stored instance.
	 */
	private record AppInstanceKey(String sessionId, String uuid) {}
}
