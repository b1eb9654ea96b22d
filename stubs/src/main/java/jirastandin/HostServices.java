/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** The host's small services: properties, the logged-in user, its anti-forgery token, i18n, templates and SAL's user calls. */
public final class HostServices {

	private HostServices() {
	}

	/** Application properties (Jira's and SAL's) in one map; getString and getText share keys. */
	public static class AppProperties implements com.atlassian.jira.config.properties.ApplicationProperties,
			com.atlassian.sal.api.ApplicationProperties {
		private final Map<String, String> values = new ConcurrentHashMap<String, String>();

		public AppProperties(String baseUrl) {
			values.put(APKeys.JIRA_BASEURL, baseUrl);
		}

		public String getBaseUrl() {
			return values.get(APKeys.JIRA_BASEURL);
		}

		public String getString(String key) {
			return values.get(key);
		}

		public void setString(String key, String value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		public String getText(String key) {
			return getString(key);
		}

		public void setText(String key, String value) {
			setString(key, value);
		}

		public String getDefaultBackedString(String key) {
			return getString(key);
		}
	}

	/** The logged-in user is the one the current request names with os_username. */
	public static class AuthContext implements JiraAuthenticationContext {
		private final I18n i18n;

		public AuthContext(I18n i18n) {
			this.i18n = i18n;
		}

		public User getLoggedInUser() {
			return Store.currentUser();
		}

		public User getUser() {
			return Store.currentUser();
		}

		public void setLoggedInUser(User user) {
			Store.setCurrentUser(user);
		}

		public I18nHelper getI18nHelper() {
			return i18n;
		}
	}

	/**
	 * The anti-forgery token: an HMAC of the logged-in user's name (anonymous: empty) under a key
	 * made at start, so a page of another site cannot know it.
	 */
	public static class XsrfTokens implements XsrfTokenGenerator {
		private final byte[] key = new byte[32];

		public XsrfTokens() {
			new SecureRandom().nextBytes(key);
		}

		public String generateToken(HttpServletRequest request) {
			User user = Store.currentUser();
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(key, "HmacSHA256"));
				byte[] hash = mac.doFinal((user == null ? "" : user.getName()).getBytes(StandardCharsets.UTF_8));
				return new BigInteger(1, hash).toString(16);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean validateToken(HttpServletRequest request, String token) {
			return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
					generateToken(request).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Texts from the plugin's i18n resources; an unknown key is answered with the key itself. */
	public static class I18n implements I18nHelper, I18nResolver {
		private final Properties texts = new Properties();

		public void load(ClassLoader loader, String location) throws IOException {
			try (InputStream in = loader.getResourceAsStream(location.replace('.', '/') + ".properties")) {
				if (in == null) {
					throw new IOException("no i18n resource " + location);
				}
				texts.load(new java.io.InputStreamReader(in, "UTF-8"));
			}
		}

		public String getText(String key, Serializable... arguments) {
			return format(key, (Object[]) arguments);
		}

		public String getText(String key) {
			return format(key);
		}

		public String getText(String key, String value1) {
			return format(key, value1);
		}

		public String getText(String key, String value1, String value2) {
			return format(key, value1, value2);
		}

		public String getText(String key, Object parameters) {
			return parameters instanceof Object[] ? format(key, (Object[]) parameters) : format(key, parameters);
		}

		public String getText(String key, String value1, String value2, String value3) {
			return format(key, value1, value2, value3);
		}

		public String getUnescapedText(String key) {
			return format(key);
		}

		private String format(String key, Object... arguments) {
			String text = texts.getProperty(key);
			if (text == null) {
				return key;
			}
			return arguments.length == 0 ? text.replace("''", "'") : new MessageFormat(text).format(arguments);
		}
	}

	/** Velocity renders the plugin's templates from its class path. */
	public static class Templates implements TemplateRenderer {
		private final VelocityEngine engine = new VelocityEngine();
		private final I18n i18n;
		private final String baseUrl;

		public Templates(ClassLoader loader, I18n i18n, String baseUrl) {
			this.i18n = i18n;
			this.baseUrl = baseUrl;
			engine.setProperty("resource.loader", "class");
			engine.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			Thread thread = Thread.currentThread();
			ClassLoader previous = thread.getContextClassLoader();
			thread.setContextClassLoader(loader);
			try {
				engine.init();
			} finally {
				thread.setContextClassLoader(previous);
			}
		}

		public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
			VelocityContext velocity = new VelocityContext(context);
			velocity.put("i18n", i18n);
			velocity.put("baseurl", baseUrl);
			engine.mergeTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8", velocity, writer);
			writer.flush();
		}
	}

	/** SAL's user calls and the login page's address. */
	public static class SalUsers implements UserManager, LoginUriProvider {
		private final Store store;
		private final String baseUrl;

		public SalUsers(Store store, String baseUrl) {
			this.store = store;
			this.baseUrl = baseUrl;
		}

		public String getRemoteUsername() {
			User user = Store.currentUser();
			return user == null ? null : user.getName();
		}

		public boolean isAdmin(String username) {
			return store.isAdmin(username);
		}

		public boolean isSystemAdmin(String username) {
			return store.isAdmin(username);
		}

		public URI getLoginUri(URI returnUri) {
			try {
				return URI.create(baseUrl + "/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
