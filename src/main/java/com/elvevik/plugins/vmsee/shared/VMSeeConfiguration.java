/*
 * Holds the single persisted settings record for the VMSee integration, declared as a singleton
 * object whose annotated fields the platform renders as a system configuration item. Each field's
 * ObjectField annotation carries a defaultValue string that repeats the Java initializer, plus a
 * view name that places it in one of four groups: instance server connection, Apache integration,
 * application proxy tuning and guest agent. The class-level TableActions add two row buttons to
 * the callbackDevices table, and each one opens a URL in a new window with the row's uuid
 * substituted. Apart from getResourceKey, the methods are plain accessors that store and return
 * values unchanged.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

/**
 * SINGLETON together with SingletonUUIDEntity means one record of this class is kept. RESOURCE_KEY
 * serves as the bundle, as the item key and as the value getResourceKey returns, so renaming it
 * changes all three at once.
 */
@ObjectDefinition(
		resourceKey = VMSeeConfiguration.RESOURCE_KEY,
		type = ObjectType.SINGLETON
)
@ConfigurationItem(
		bundle = VMSeeConfiguration.RESOURCE_KEY,
		icon = "fa-display",
		resourceKey = VMSeeConfiguration.RESOURCE_KEY,
		system = true
)
@TableActions({
	// This action's URL matches the /app/vmsee-app/{uuid} mapping handled by
	// VMSeeController.launchApp. {uuid} is filled from the selected row, and that handler also
	// accepts the literal "default".
	@TableAction(
			targetKey = "callbackDevices",
			bundle = VMSeePlugin.RESOURCE_KEY,
			resourceKey = "appLauncher",
			target = TableAction.Target.ROW,
			window = TableAction.Window.BLANK, 
			url = "/app/vmsee-app/{uuid}",
			icon = "fa-cloud-binary"
	),
	@TableAction(
			targetKey = "callbackDevices",
			bundle = VMSeePlugin.RESOURCE_KEY,
			resourceKey = "launchVMSee",
			target = TableAction.Target.ROW,
			window = TableAction.Window.BLANK, 
			url = "/app/ui/launch-vmsee/{uuid}",
			icon = "fa-computer"
	)
})
public class VMSeeConfiguration extends SingletonUUIDEntity {

	// Shipped default for guestAgentPublicKey, an OpenSSH one-line public key ending in a newline.
	// It must remain a compile-time constant because the ObjectField annotation below uses it as
	// defaultValue.
	private static final String GUEST_AGENT_PUBLIC_KEY = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQCw43x8Zos8ojVh5Z0N6sZf2C9AYJ5/hUHQC/6zaiAgXY0WxcJwSRUTdYzAUVxyvw3sLjeGf/+cJA4MpbuhfmCNWMaNvkDEgDS6qxbTGsgzLGntmeQk8bFNtcpo5KYNd1hyPbM1oWkngoAzXHE3qiWzGyn4K8fYfVSUsN3sXrnfyBOs/o4VdWtdIrEwrTzHwO9FjNzU+QAlAevy8KXLuAT7IWnessnuYNi2vqfYTEFIb5MeYCeCHnASlmYibfcRv4hpz8+944aRZnhAkbBmmWW49KAEwVVMPs7u8bEI0MTzDmkLOxWDvHxN+hKxwpNnhSn9Uf0hhFv1xnsCeMTw0yXaI5KcsLhbZL0a0Wg5GEHMEP1JD17VA5p9xl8Ca4cv/aIHju3XwNOAjum6wpN0VHKDmm+j7ttmSys3UgzRTeO13BD5R0SuTdJuXlPjp6n/UUKQT7wYlxXG9IB4d5TpjSFWLzlLmMgppt84l4GvU1zQTzC9C7XJ5SnXGTO0rSEZrOs= Guest\n"; 

	// A fixed value lets serialized instances stay readable across compatible changes to the
	// class.
	private static final long serialVersionUID = -1416877092861514959L;

	public static final String RESOURCE_KEY = "vmseeConfig";
	
	// These four view names group the annotated fields, and every field below names exactly one of
	// them.
	public static final String VIEW_INSTANCE_SERVER = "vmseeInstanceServer";
	public static final String VIEW_APACHE_INTEGRATION = "vmseeApacheIntegration";
	public static final String VIEW_APPLICATION_PROXY = "vmseeApplicationProxy";
	public static final String VIEW_GUEST = "vmseeGuest";
	
	// Returns the same constant the class annotations use, so the stored record and the
	// configuration page refer to one key.
	@Override
	public String getResourceKey() { 
		return RESOURCE_KEY;
	}

	// Each defaultValue string mirrors the field initializer, so a changed default has to be
	// edited in both places to stay consistent.
	@ObjectField(type=FieldType.TEXT, defaultValue="/opt/vmsee", view = VIEW_INSTANCE_SERVER)
	private String home = "/opt/vmsee";
	
	@ObjectField(type=FieldType.TEXT, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String hostname = "";
	
	@ObjectField(type=FieldType.TEXT, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String cloudHostname = "";
	
	@ObjectField(type=FieldType.TEXT, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String publicHostname = "";
	
	@ObjectField(type=FieldType.TEXT, defaultValue="vmsee-instance", view = VIEW_INSTANCE_SERVER)
	private String username = "vmsee-instance";
	
	@ObjectField(type=FieldType.TEXT, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String runAs = "";
	
	// Defaults to 22, the standard SSH port, alongside the username, password and key fields of
	// the same group.
	@ObjectField(type=FieldType.INTEGER, defaultValue="22", view = VIEW_INSTANCE_SERVER)
	private int port = 22;
	
	@ObjectField(type=FieldType.PASSWORD, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String password = "";
	
	@ObjectField(type=FieldType.TEXT_AREA, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String privateKey = "";
	
	@ObjectField(type=FieldType.PASSWORD, defaultValue="", view = VIEW_INSTANCE_SERVER)
	private String privateKeyPassphrase = "";
	
	// Marked readOnly, so the page shows this value but offers no way to edit it. Only
	// setPublicKey changes it.
	@ObjectField(type=FieldType.TEXT_AREA, defaultValue="", readOnly = true, view = VIEW_INSTANCE_SERVER)
	private String publicKey = "";
	
	// A template with {instance}, {payload} and {signature} placeholders. The REQUIRED validator
	// makes the form reject a blank value.
	@ObjectField(type=FieldType.TEXT, defaultValue="http://{instance}/authenticate.html?payload={payload}&signature={signature}", view = VIEW_INSTANCE_SERVER)
	@Validator(type = ValidationType.REQUIRED)
	private String consoleLaunchURL = "http://{instance}/authenticate.html?payload={payload}&signature={signature}";
	
	// Left uninitialised on purpose: Java gives booleans false, which matches the declared
	// defaultValue "false".
	@ObjectField(type=FieldType.BOOL, defaultValue="false", view = VIEW_APACHE_INTEGRATION)
	private boolean apacheIntegration;
	
	@ObjectField(type=FieldType.BOOL, defaultValue="false", view = VIEW_APACHE_INTEGRATION)
	private boolean updateHostsFile;
	
	// An int field cannot be null, so an unset publicPort reads as 0, the declared default.
	@ObjectField(type=FieldType.INTEGER, defaultValue="0", view = VIEW_APACHE_INTEGRATION)
	private int publicPort;
	
	@ObjectField(type=FieldType.TEXT_AREA, defaultValue=GUEST_AGENT_PUBLIC_KEY, view = VIEW_GUEST)
	private String guestAgentPublicKey = GUEST_AGENT_PUBLIC_KEY;

	@ObjectField(type=FieldType.BOOL, defaultValue = "false", view = VIEW_APPLICATION_PROXY)
	private boolean disableCompression;

	// Like the other three proxy numbers, this defaults to 0 and is stored as given, with no range
	// check here.
	@ObjectField(type=FieldType.INTEGER, defaultValue = "0", view = VIEW_APPLICATION_PROXY)
	private int readTimeout;

	@ObjectField(type=FieldType.INTEGER, defaultValue = "0", view = VIEW_APPLICATION_PROXY)
	private int connectTimeout;
	
	@ObjectField(type=FieldType.INTEGER, defaultValue = "0", view = VIEW_APPLICATION_PROXY)
	private int connectionRequestTimeout;
	
	@ObjectField(type=FieldType.INTEGER, defaultValue = "0", view = VIEW_APPLICATION_PROXY)
	private int maxConnections;

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getGuestAgentPublicKey() {
		return guestAgentPublicKey;
	}

	public void setGuestAgentPublicKey(String guestAgentPublicKey) {
		this.guestAgentPublicKey = guestAgentPublicKey;
	}

	public boolean isDisableCompression() {
		return disableCompression;
	}

	public void setDisableCompression(boolean disableCompression) {
		this.disableCompression = disableCompression;
	}

	public String getCloudHostname() {
		return cloudHostname;
	}

	public void setCloudHostname(String cloudHostname) {
		this.cloudHostname = cloudHostname;
	}

	public String getRunAs() {
		return runAs;
	}

	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}

	public int getPublicPort() {
		return publicPort;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public boolean isUpdateHostsFile() {
		return updateHostsFile;
	}

	public void setUpdateHostsFile(boolean updateHostsFile) {
		this.updateHostsFile = updateHostsFile;
	}

	public boolean isApacheIntegration() {
		return apacheIntegration;
	}

	public void setApacheIntegration(boolean apacheIntegration) {
		this.apacheIntegration = apacheIntegration;
	}

	public String getPublicHostname() {
		return publicHostname;
	}

	public void setPublicHostname(String publicHostname) {
		this.publicHostname = publicHostname;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public String getConsoleLaunchURL() {
		return consoleLaunchURL;
	}

	// No validation happens in this setter, so the REQUIRED rule on consoleLaunchURL applies only
	// to form input, and a null or blank value set in code is stored as-is.
	public void setConsoleLaunchURL(String consoleLaunchURL) {
		this.consoleLaunchURL = consoleLaunchURL;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}
}
