package com.elvevik.plugins.vmsee.shared;

import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.elvevik.plugins.vmsee.shared.tunneling.RemoteAppConnectionSocketFactory;
import com.logonbox.vmsee.agent.lib.NetworkShare;
import com.logonbox.vmsee.agent.lib.Token;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInstance implements Closeable {

	private static Logger LOG = LoggerFactory.getLogger(VMSeeController.class);
	private final String launchUrl;
	private final String appInstanceId;
	private String targetUri;
	private URI targetUriObj;
	private HttpHost targetHost;
	private final HttpClient proxyClient;
	private final VMSeeConfiguration configuration;
	private final NetworkShare share;
	private final ConnectedCallback callback;
	private final Runnable onClose;
	private PoolingHttpClientConnectionManager connectionPool;

	/**
	 * Throws IOException when baseUri is not a valid URL, since MalformedURLException is an
	 * IOException.
	 */
	AppInstance(NetworkShare share, Token token, String baseUri, String appInstanceId, VMSeeConfiguration configuration,
			ConnectedCallback callback, Runnable onClose) throws IOException {
		
		this.onClose = onClose;
		this.appInstanceId = appInstanceId;
		this.configuration = configuration;
		this.share = share;
		this.callback = callback;
		
		
		URL url = new URL(baseUri);
		// The instance id becomes a prefix label on the host, while protocol, port and path are
		// kept and any query is dropped; for example, host h with id abc becomes abc-h.
		url  = new URL(url.getProtocol(), appInstanceId + "-" + url.getHost(), url.getPort(), url.getPath());
		
		// The token id is appended as the only query parameter, tknId.
		this.launchUrl = url.toString() + "?tknId=" + token.getId();

		this.targetUri = "https://localhost";
		
		try {
			this.targetUriObj = new URI(targetUri);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		this.targetHost = URIUtils.extractHost(targetUriObj);


		// Built last because createHttpClient reads configuration and hands this instance to the
		// socket factory, so the fields above must already be set.
		proxyClient = createHttpClient();

	}

	public String appInstanceId() {
		return appInstanceId;
	}
	

	public ConnectedCallback callback() {
		return callback;
	}
	
	@Override
	public void close() {
		onClose.run();
		// The onClose hook runs before the client is released, and a failure to close the client
		// is only logged, not rethrown.
		if (proxyClient instanceof Closeable closeable) {
			try {
				closeable.close();
			} catch (IOException e) {
				LOG.error("While destroying servlet, shutting down HttpClient: " + e, e);
			}
		} else {
			// connectionPool is assigned by createHttpClient, so this branch shuts the pool down
			// for clients that are not Closeable.
			if (connectionPool != null)
				connectionPool.shutdown();
		}
	}

	public VMSeeConfiguration configuration() {
		return configuration;
	}
	
	public String launchUrl() {
		return launchUrl;
	}

	public HttpClient proxyClient() {
		return proxyClient;
	}

	public NetworkShare share() {
		return share;
	}

	public HttpHost targetHost() {
		return targetHost;
	}

	public String targetUri() {
		return targetUri;
	}

	private RequestConfig buildRequestConfig() {
		// Redirects are followed and cookies are ignored; the three timeouts come straight from
		// the configuration.
		return RequestConfig.custom().setRedirectsEnabled(true).setCookieSpec(CookieSpecs.IGNORE_COOKIES)
				.setConnectTimeout(configuration.getConnectTimeout()).setSocketTimeout(configuration.getReadTimeout())
				.setConnectionRequestTimeout(configuration.getConnectionRequestTimeout()).build();
	}

	/**
	 * Creates the {@link SocketConfig} for the client, or returns null when no
	 * read timeout is configured.
	 */
	private SocketConfig buildSocketConfig() {
        if (configuration.getReadTimeout() < 1) {
            return null;
        }
        return SocketConfig.custom().setSoTimeout(configuration.getReadTimeout()).build();
    }

    /**
     * Create a new {@link HttpClient} to be used for proxying HTTP requests.
     *
     * @return The new {@link HttpClient}.
     */
	private HttpClient createHttpClient() {
		
		HttpClientBuilder clientBuilder = 
				HttpClientBuilder.create()
					.setDefaultRequestConfig(buildRequestConfig())
                    .setDefaultSocketConfig(buildSocketConfig());
        // A positive maxConnections caps both the total and the per-route count at the same value;
        // zero or a negative value leaves the library defaults.
        if (configuration.getMaxConnections() > 0) {
            clientBuilder.setMaxConnTotal(configuration.getMaxConnections());
            clientBuilder.setMaxConnPerRoute(configuration.getMaxConnections());
        }
        
        if (configuration.isDisableCompression()) {
        	clientBuilder.disableContentCompression();
        }

        // Both schemes map to the same factory, so every connection, http or https, is opened
        // through this instance's factory.
        var socketFactory = new RemoteAppConnectionSocketFactory(this); 
		Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
		    .register("http", socketFactory)
		    .register("https", socketFactory)
		    .build();
		// Kept in a field so close() can shut the pool down.
		clientBuilder.setConnectionManager(connectionPool = new PoolingHttpClientConnectionManager(r));
		// The builder applies its socket config and limits only to a pool it makes itself.
		connectionPool.setDefaultSocketConfig(buildSocketConfig());
		// Repeated on the pool for the same reason as the socket config above.
		if (configuration.getMaxConnections() > 0) {
			connectionPool.setMaxTotal(configuration.getMaxConnections());
			connectionPool.setDefaultMaxPerRoute(configuration.getMaxConnections());
		}
        return clientBuilder.build();
	}
}
