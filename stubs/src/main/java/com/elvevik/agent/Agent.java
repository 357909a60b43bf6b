/* Stand-in for the agent on a VM (not to be had): registers, signs its requests, serves its app. */
package com.elvevik.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Commands, with the host's URL first:
 * register URL TOKEN NAME [force] | guest URL EXPIRY_MS | rename URL NAME NEW_NAME |
 * expiry URL NAME EXPIRY_MS | deauthorize URL NAME; and run SHARE_PORT, which stays
 * connected, serving its app. Keys live in stubs/run/agent; a registered device's key goes in the SSH endpoint's
 * stubs/run/authorized_keys, so that the host's callback can log in.
 */
public class Agent {

	static final Path HOME = Path.of(System.getProperty("agent.home", "stubs/run/agent"));
	static final Path AUTHORIZED = Path.of(System.getProperty("agent.authorizedKeys", "stubs/run/authorized_keys"));

	public static void main(String[] args) throws Exception {
		Files.createDirectories(HOME);
		switch(args[0]) {
		case "register" -> register(args[1], args[3], Map.of("name", args[3], "force", String.valueOf(args.length > 4)), args[2]);
		case "guest" -> register(args[1], null, Map.of("expiry", args[2]), null);
		case "rename" -> {
			if(signed(args[1], "rename", args[2], Map.of("newName", args[3]))) {
				for(var ext : new String[] { ".key", ".payload" })
					Files.move(HOME.resolve(args[2] + ext), HOME.resolve(args[3] + ext));
			}
		}
		case "expiry" -> signed(args[1], "expiry", args[2], Map.of("expiry", args[3]));
		case "deauthorize" -> {
			var payload = HOME.resolve(args[2] + ".payload");
			if(signed(args[1], "deauthorize", args[2], Map.of()) && Files.exists(payload)) {
				var key = Files.readString(payload).trim();
				Files.write(AUTHORIZED, Files.readAllLines(AUTHORIZED).stream().filter(l -> !l.trim().equals(key)).toList());
			}
		}
		case "run" -> {
			AgentApp.start(HOME.resolve("share.p12"), Integer.parseInt(args[1]), "unix:path=/run/user/0/bus");
			Thread.currentThread().join();
		}
		default -> throw new IllegalArgumentException(args[0]);
		}
	}

	/** What this agent reports about its VM. */
	static String deviceInfo() {
		var info = new JsonObject();
		info.addProperty("product", "VMSee Agent stand-in");
		info.addProperty("version", "1.0");
		info.addProperty("fullName", System.getProperty("user.name"));
		var addresses = new com.google.gson.JsonArray();
		var lo = new JsonObject();
		lo.addProperty("address", "127.0.0.1");
		lo.addProperty("name", "localhost");
		addresses.add(lo);
		info.add("addresses", addresses);
		return info.toString();
	}

	static SshKeyPair key(String name) throws Exception {
		var file = HOME.resolve(name + ".key");
		if(!Files.exists(file)) {
			var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
			Files.writeString(file, SshKeyUtils.getFormattedKey(pair, ""));
			return pair;
		}
		return SshKeyUtils.getPrivateKey(Files.readString(file), "");
	}

	/** Registers (with a token) or as a guest, then authorises the device's key on the endpoint. */
	static void register(String url, String name, Map<String, String> params, String token) throws Exception {
		var key = key(name == null ? "guest" : name);
		var form = new LinkedHashMap<>(params);
		form.put("pubkey", SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()));
		form.put("deviceInfo", deviceInfo());
		var payload = new Gson().fromJson(post(url + (token == null ? "/vmsee/guest" : "/vmsee/exchange-keys"), form, token).body(), JsonObject.class);
		if(payload.has("pubkey")) {
			var agentName = payload.get("agentName").getAsString();
			if(name == null)
				Files.move(HOME.resolve("guest.key"), HOME.resolve(agentName + ".key"));
			var pubkey = payload.get("pubkey").getAsString();
			Files.writeString(HOME.resolve(agentName + ".payload"), pubkey);
			Files.writeString(AUTHORIZED, pubkey + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	/** A request the host acts on only when sig is this agent's signature of payload. */
	static boolean signed(String url, String op, String name, Map<String, String> params) throws Exception {
		var data = (op + " " + name + " " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
		var form = new LinkedHashMap<>(params);
		form.put("name", name);
		form.put("payload", Base64.getEncoder().encodeToString(data));
		form.put("sig", Base64.getEncoder().encodeToString(key(name).getPrivateKey().sign(data)));
		return post(url + "/vmsee/" + op, form, null).statusCode() == 200;
	}

	static HttpResponse<String> post(String url, Map<String, String> form, String token) throws Exception {
		var body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		var req = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded");
		if(token != null)
			req.header("Authorization", "Bearer " + token);
		var res = HttpClient.newHttpClient().send(req.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		System.out.println(res.statusCode() + " " + res.body());
		return res;
	}
}
