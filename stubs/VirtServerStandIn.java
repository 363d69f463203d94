// VirtServerStandIn: a plain stand-in for VirtServer and its OIDC sign-in provider, for trying the
// virtservercli CLI by hand here. It keeps all its state in memory, runs no virtual API (starting a
// deployment only flips a flag) and never activates a licence (no licence server is reachable).
// The API is served under /api, /api/v1.1, /api/v1.2 and /api/v3; with "oidc" also an OIDC provider under /oidc.
//
//   java -cp target/virtservercli.jar stubs/VirtServerStandIn.java PORT USER PASSWORD [oidc]

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.ssl.OpenSSL;

import javax.xml.stream.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VirtServerStandIn
{
	static final String[] BASES = {"/api/v1.1", "/api/v1.2", "/api/v3", "/api"};
	static final Set<String> VIRT_ELEMENTS = Set.of("mockservice", "restmockservice", "custommockservice");
	static final String NO_LICENSE = "No license is active on this VirtServer";
	static final String UNDECRYPTABLE = "Unable to decrypt the project with the given password";
	static final Pattern YAML_TITLE = Pattern.compile("(?m)^[ \\t]+title:[ \\t]*(.*?)[ \\t]*$");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final SecureRandom RANDOM = new SecureRandom();
	static final XMLInputFactory XML = XMLInputFactory.newInstance();
	static {
		XML.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);   // prefixes in decrypted fragments may be unbound
		XML.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XML.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}

	static class User { String password, role; User(String p, String r) { password = p; role = r; } }

	static class Deployment
	{
		String id, virtId, title, path;
		int port;
		boolean running, autoStart;
		final List<String> tags = new ArrayList<>();
	}

	static void setVirt(Deployment d, String virtId, String title, String path, int port)
	{
		d.virtId = virtId;
		d.title = title;
		d.path = path;
		d.port = port;
	}

	static class Fail extends RuntimeException
	{
		final int status;
		final Object body;
		Fail(int status, Object body) { this.status = status; this.body = body; }
	}

	/** One request: the path segments after the base path (URL-decoded), query parameters, body and caller. */
	static class Req
	{
		final HttpExchange ex;
		final String method;
		final List<String> seg = new ArrayList<>();
		final Map<String, String> query;
		final byte[] body;
		String user;

		Req(HttpExchange ex, String rest) throws Exception
		{
			this.ex = ex;
			method = ex.getRequestMethod();
			for (String s : rest.split("/"))
				if (!s.isEmpty())
					seg.add(decode(s.replace("+", "%2B")));
			query = form(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
		}

		boolean is(String m, String... pattern)
		{
			if (!m.equals(method) || pattern.length != seg.size())
				return false;
			for (int i = 0; i < pattern.length; i++)
				if (!pattern[i].equals("*") && !pattern[i].equals(seg.get(i)))
					return false;
			return true;
		}

		String seg(int i) { return seg.get(i); }
		boolean under(String first) { return !seg.isEmpty() && seg.get(0).equals(first); }
		String header(String name) { return ex.getRequestHeaders().getFirst(name); }

		JsonObject json()
		{
			String text = new String(body, UTF_8);
			if (text.isBlank())
				return new JsonObject();
			try {
				return JsonParser.parseString(text).getAsJsonObject();
			} catch (RuntimeException e) {
				throw fail(400, "The request body must be a JSON object");
			}
		}
	}

	final int port;
	final String adminName, adminPassword;
	final boolean oidc;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> tickets = new HashMap<>();         // login ticket -> user name
	final Map<String, Long> accessTokens = new HashMap<>();      // OIDC access token -> expiry (millis)
	final Set<String> refreshTokens = new HashSet<>();
	final Map<String, String[]> codes = new HashMap<>();         // OIDC code -> {code_challenge, redirect_uri}
	final Map<String, Deployment> deployments = new LinkedHashMap<>();
	final List<String> tags = new ArrayList<>();
	final List<Map<String, Object>> auditLog = new ArrayList<>();
	String serverName = "VirtServer";

	VirtServerStandIn(int port, String adminName, String adminPassword, boolean oidc)
	{
		this.port = port;
		this.adminName = adminName;
		this.adminPassword = adminPassword;
		this.oidc = oidc;
		users.put(adminName, new User(adminPassword, "admin"));
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3 || args.length > 4 || args.length == 4 && !args[3].equals("oidc")) {
			System.err.println("Usage: VirtServerStandIn PORT USER PASSWORD [oidc]");
			System.exit(2);
		}
		VirtServerStandIn standIn = new VirtServerStandIn(Integer.parseInt(args[0]), args[1], args[2], args.length == 4);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), standIn.port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("VirtServer stand-in on http://localhost:" + standIn.port + "/api (user " + args[1]
				+ (standIn.oidc ? ", OIDC provider at http://localhost:" + standIn.port + "/oidc)" : ")"));
	}

	synchronized void handle(HttpExchange ex)
	{
		try {
			String path = ex.getRequestURI().getRawPath();
			Object answer = null;
			if (oidc && (path.equals("/oidc") || path.startsWith("/oidc/")))
				answer = provider(new Req(ex, path.substring(5)));
			else
				for (String base : BASES)
					if (path.equals(base) || path.startsWith(base + "/")) {
						answer = api(new Req(ex, path.substring(base.length())));
						break;
					}
			if (answer == null && ex.getResponseCode() == -1)
				throw fail(404, "Not found");
			if (answer != null)
				send(ex, 200, answer);
		} catch (Fail f) {
			send(ex, f.status, f.body);
		} catch (IllegalArgumentException e) {
			send(ex, 400, map("message", "Bad request: " + e.getMessage()));
		} catch (Exception e) {
			send(ex, 500, map("message", "Internal error: " + e));
		} finally {
			ex.close();
		}
	}

	// ---- VirtServer REST API ----

	Object api(Req r) throws Exception
	{
		if (r.is("POST", "users", "login")) {
			JsonObject b = r.json();
			User u = users.get(str(b, "username"));
			if (u == null || !u.password.equals(str(b, "password")))
				throw fail(401, "Incorrect username or password");
			String ticket = random();
			tickets.put(ticket, str(b, "username"));
			return map("loginTicket", ticket);
		}
		if (r.is("GET", "iam"))
			return oidc ? map("connectionType", "oidc", "providerUrl", "http://localhost:" + port + "/oidc", "clientId", "virtservercli")
					: map("connectionType", "basic");
		authenticate(r);
		if (r.is("POST", "users", "logout")) {
			tickets.remove(r.header("Authorization"));
			return map();
		}
		if (r.under("users"))
			return userRoute(r);
		if (r.is("GET", "info", "servername"))
			return map("serverName", serverName);
		if (r.is("PUT", "info", "servername")) {
			serverName = required(r.json(), "serverName");
			audit(r, serverName, "set server name");
			return map("serverName", serverName);
		}
		if (r.is("GET", "info", "audit-log"))
			return auditLog;
		if (r.under("deployments"))
			return deploymentRoute(r);
		if (r.under("tags"))
			return tagRoute(r);
		if (r.is("GET", "license"))
			return map("licenseActive", false, "message", NO_LICENSE);
		if (r.is("POST", "license"))
			throw fail(400, "License activation failed: the SmartBear License Management server cannot be reached");
		if (r.is("DELETE", "license"))
			throw fail(400, NO_LICENSE);
		return null;
	}

	void authenticate(Req r)
	{
		String h = r.header("Authorization");
		if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) {
			Long expiry = accessTokens.get(h.substring(7).trim());
			r.user = expiry != null && expiry > System.currentTimeMillis() ? adminName : null;
		} else if (h != null)
			r.user = tickets.get(h);
		if (r.user == null || !users.containsKey(r.user))
			throw fail(401, "Unauthorized");
	}

	Object userRoute(Req r)
	{
		if (r.is("GET", "users", "current"))
			return userJson(r.user);
		if (r.is("GET", "users"))
			return users.keySet().stream().map(this::userJson).toList();
		if (!r.method.equals("GET") && !users.get(r.user).role.equals("admin"))
			throw fail(403, "Only administrators can change users");
		if (r.is("POST", "users", "add")) {
			JsonObject b = r.json();
			String name = required(b, "userName"), password = required(b, "password");
			if (users.containsKey(name))
				throw fail(409, "User " + name + " already exists");
			users.put(name, new User(password, "user"));
			audit(r, name, "add user");
			return userJson(name);
		}
		if (r.is("PUT", "users", "*") || r.is("DELETE", "users", "*")) {
			String name = r.seg(1);
			User u = users.get(name);
			if (u == null)
				throw fail(404, "User " + name + " not found");
			if (r.method.equals("DELETE")) {
				users.remove(name);
				tickets.values().removeIf(name::equals);
				audit(r, name, "delete user");
				return map();
			}
			JsonObject b = r.json();
			String password = str(b, "password"), role = str(b, "role");
			if (role != null && !role.equals("admin") && !role.equals("user"))
				throw fail(400, "Unknown role " + role + " (use admin or user)");
			u.password = password != null ? password : u.password;
			u.role = role != null ? role : u.role;
			audit(r, name, "update user");
			return userJson(name);
		}
		return null;
	}

	Map<String, Object> userJson(String name) { return map("name", name, "role", users.get(name).role); }

	Object deploymentRoute(Req r) throws Exception
	{
		if (r.is("GET", "deployments"))
			return map("deploymentSummaryList", deployments.values().stream().map(VirtServerStandIn::summary).toList());
		if (r.is("POST", "deployments")) {
			Deployment d = new Deployment();
			d.id = UUID.randomUUID().toString().substring(0, 13);   // fits the CLI's listing column
			load(r, d, r.query.get("virtID"));
			deployments.put(d.id, d);
			return audited(r, d, "deploy");
		}
		if (r.is("PUT", "deployments", "*")) {
			Deployment d = deployment(r);
			load(r, d, d.virtId);
			return audited(r, d, "update");
		}
		if (r.is("DELETE", "deployments", "*")) {
			Deployment d = deployment(r);
			deployments.remove(d.id);
			audited(r, d, "delete");
			return map();
		}
		if (r.is("POST", "deployments", "*", "start")) {
			Deployment d = deployment(r);
			checkPortFree(d, d.port);
			d.running = true;
			return audited(r, d, "start");
		}
		if (r.is("POST", "deployments", "*", "stop")) {
			Deployment d = deployment(r);
			d.running = false;
			return audited(r, d, "stop");
		}
		if (r.is("PUT", "deployments", "*", "metadata")) {
			Deployment d = deployment(r);
			JsonObject b = r.json();
			String port = str(b, "port"), autoStart = str(b, "autoStart");
			int p = port == null ? d.port : port.matches("\\d{1,5}") ? Integer.parseInt(port) : 0;
			if (p < 1 || p > 65535 || autoStart != null && !autoStart.matches("true|false"))
				throw fail(400, "Invalid metadata " + b);
			if (d.running)
				checkPortFree(d, p);
			d.port = p;
			d.autoStart = autoStart != null ? Boolean.parseBoolean(autoStart) : d.autoStart;
			return audited(r, d, "update metadata");
		}
		if (r.is("POST", "deployments", "*", "tags")) {
			Deployment d = deployment(r);
			String tag = knownTag(required(r.json(), "name"));
			if (!d.tags.contains(tag))
				d.tags.add(tag);
			return audited(r, d, "assign tag " + tag);
		}
		if (r.is("DELETE", "deployments", "*", "tags", "*")) {
			Deployment d = deployment(r);
			if (!d.tags.remove(r.seg(3)))
				throw fail(404, "Tag " + r.seg(3) + " is not assigned to deployment " + d.id);
			return audited(r, d, "unassign tag " + r.seg(3));
		}
		return null;
	}

	Deployment deployment(Req r)
	{
		Deployment d = deployments.get(r.seg(1));
		if (d == null)
			throw fail(404, "Deployment " + r.seg(1) + " not found");
		return d;
	}

	void checkPortFree(Deployment d, int port)
	{
		for (Deployment other : deployments.values())
			if (other != d && other.running && other.port == port)
				throw fail(409, "Port " + port + " is already used by the running virt " + other.title + " (deployment " + other.id + ")");
	}

	Map<String, Object> audited(Req r, Deployment d, String action)
	{
		audit(r, d.title, action);
		return summary(d);
	}

	static Map<String, Object> summary(Deployment d)
	{
		return map("deploymentID", d.id, "virtItem", map("virtID", d.virtId, "title", d.title, "running", d.running,
				"tags", d.tags.stream().map(t -> map("name", t)).toList(),
				"virtItemProperties", map("Path", d.path, "Port", d.port, "autoStart", d.autoStart)));
	}

	Object tagRoute(Req r)
	{
		if (r.is("GET", "tags")) {
			boolean usage = "true".equalsIgnoreCase(r.query.get("showUsage"));
			return tags.stream().map(t -> usage ? map("name", t, "usage", deployments.values().stream().filter(d -> d.tags.contains(t)).count())
					: map("name", t)).toList();
		}
		if (r.is("POST", "tags")) {
			String name = required(r.json(), "name");
			if (tags.contains(name))
				throw fail(409, "Tag " + name + " already exists");
			tags.add(name);
			audit(r, name, "create tag");
			return map("name", name);
		}
		if (r.is("PUT", "tags", "*")) {
			String old = knownTag(r.seg(1)), name = required(r.json(), "name");
			if (!name.equals(old) && tags.contains(name))
				throw fail(409, "Tag " + name + " already exists");
			tags.set(tags.indexOf(old), name);
			deployments.values().forEach(d -> d.tags.replaceAll(t -> t.equals(old) ? name : t));
			audit(r, old + " -> " + name, "rename tag");
			return map("name", name);
		}
		if (r.is("DELETE", "tags", "*")) {
			String name = knownTag(r.seg(1));
			tags.remove(name);
			deployments.values().forEach(d -> d.tags.remove(name));
			audit(r, name, "delete tag");
			return map();
		}
		return null;
	}

	String knownTag(String name)
	{
		if (!tags.contains(name))
			throw fail(404, "Tag " + name + " not found");
		return name;
	}

	void audit(Req r, String name, String action)
	{
		auditLog.add(map("name", name, "action", action, "date", OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS).toString(), "user", r.user,
				"clientHost", r.ex.getRemoteAddress().getAddress().getHostAddress(), "result", "success"));
	}

	// ---- uploaded projects and API specifications ----

	/** Reads the uploaded body and, only if it is fine, sets the deployment's virt id, title, path and port. */
	void load(Req r, Deployment d, String virtId) throws Exception
	{
		String type = Objects.requireNonNullElse(r.header("Content-Type"), "").split(";")[0].trim().toLowerCase();
		if (type.equals("application/swagger+json") || type.equals("application/swagger+yaml")) {
			String text = new String(r.body, UTF_8), title = null;
			if (type.endsWith("json")) {
				try {
					title = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("info").get("title").getAsString();
				} catch (RuntimeException e) { /* no title */ }
			} else {
				Matcher m = YAML_TITLE.matcher(text);
				title = m.find() ? m.group(1).replaceAll("^([\"'])(.*)\\1$", "$2") : null;
			}
			if (title == null || title.isBlank())
				throw fail(400, "Invalid API specification: no info.title found");
			setVirt(d, virtId == null || virtId.isBlank() ? title : virtId, title, "/", 8080);
			return;
		}
		if (!type.equals("application/ready-api-project-zip"))
			throw fail(415, "Unsupported content type '" + type + "'");
		if (virtId == null || virtId.isBlank())
			throw fail(400, "The virtID query parameter is needed");
		Map<String, String[]> virts = new HashMap<>();     // virt id -> {name, port, path}
		List<String> encrypted = new ArrayList<>();
		int xmlFiles = 0;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".xml")) {
					xmlFiles++;
					try {
						scan(XML.createXMLStreamReader(new ByteArrayInputStream(zip.readAllBytes())), virts, encrypted);
					} catch (XMLStreamException x) {
						throw fail(400, "Could not parse " + e.getName() + ": " + x.getMessage());
					}
				}
		} catch (ZipException e) {
			throw fail(400, "The project is not a valid zip: " + e.getMessage());
		}
		if (xmlFiles == 0)
			throw fail(400, "The project zip holds no XML file");
		if (!encrypted.isEmpty()) {
			String password = r.header("projectPassword");
			if (password == null || password.isEmpty())
				throw fail(400, "The project is encrypted, a project password is needed");
			for (String content : encrypted)
				try {
					String xml = decrypt(URLDecoder.decode(password, UTF_8), content).replaceFirst("^<\\?xml[^>]*\\?>", "");
					scan(XML.createXMLStreamReader(new StringReader("<decrypted>" + xml + "</decrypted>")), virts, new ArrayList<>());
				} catch (XMLStreamException | IllegalArgumentException e) {
					throw fail(400, UNDECRYPTABLE);
				}
		}
		String[] virt = virts.get(virtId);
		if (virt == null)
			throw fail(404, "Virt " + virtId + " not found in the project");
		setVirt(d, virtId, virt[0], virt[2], virt[1] != null && virt[1].matches("\\d{1,5}") ? Integer.parseInt(virt[1]) : 8080);
	}

	/** Collects the virt elements (any prefix) and the texts of encryptedContent elements. */
	static void scan(XMLStreamReader x, Map<String, String[]> virts, List<String> encrypted) throws XMLStreamException
	{
		while (x.hasNext())
			if (x.next() == XMLStreamConstants.START_ELEMENT) {
				String name = x.getLocalName().substring(x.getLocalName().indexOf(':') + 1).toLowerCase();
				String id = x.getAttributeValue(null, "id");
				if (name.equals("encryptedcontent"))
					encrypted.add(x.getElementText());
				else if (VIRT_ELEMENTS.contains(name) && id != null)
					virts.put(id, new String[]{Objects.requireNonNullElse(x.getAttributeValue(null, "name"), id),
							x.getAttributeValue(null, "port"), Objects.requireNonNullElse(x.getAttributeValue(null, "path"), "/")});
			}
	}

	/** Decrypts base64 of `openssl enc -aes-256-cbc -md md5 -salt` output (or des3); the result must look like XML. */
	static String decrypt(String password, String base64)
	{
		byte[] data = Base64.getMimeDecoder().decode(base64.trim());   // IllegalArgumentException: undecryptable
		// OpenSSL takes each char as one byte; the second form matches `openssl enc` with a non-ASCII (UTF-8) password
		for (String pw : new String[]{password, new String(password.getBytes(UTF_8), ISO_8859_1)})
			for (String cipher : new String[]{"aes256", "des3"})
				try {
					String text = new String(OpenSSL.decrypt(cipher, pw.toCharArray(), data), UTF_8).trim();
					if (text.startsWith("<"))
						return text;
				} catch (Exception e) { /* try the next one */ }
		throw fail(400, UNDECRYPTABLE);
	}

	// ---- OIDC provider ----

	Object provider(Req r) throws Exception
	{
		String issuer = "http://localhost:" + port + "/oidc";
		// The discovery document holds only the issuer and the two endpoints, whereas OpenID
		// Connect Discovery also requires jwks_uri, response_types_supported,
		// subject_types_supported and id_token_signing_alg_values_supported.
		if (r.is("GET", ".well-known", "openid-configuration"))
			return map("issuer", issuer, "authorization_endpoint", issuer + "/authorize", "token_endpoint", issuer + "/token");
		if (r.is("GET", "authorize")) {
			String redirect = r.query.get("redirect_uri"), challenge = r.query.get("code_challenge"), state = r.query.get("state");
			if (!"code".equals(r.query.get("response_type")) || redirect == null || redirect.isBlank() || r.query.get("client_id") == null
					|| (challenge != null && !"S256".equals(r.query.get("code_challenge_method"))))
				throw oauth("invalid_request");
			String code = random();   // the user is signed in at once
			codes.put(code, new String[]{challenge, redirect});
			r.ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
					+ (state != null ? "&state=" + encode(state) : ""));
			r.ex.sendResponseHeaders(302, -1);
			return null;
		}
		if (r.is("POST", "token"))
			return token(r, form(new String(r.body, UTF_8)));
		return null;
	}

	Object token(Req r, Map<String, String> form) throws Exception
	{
		String clientId = form.get("client_id"), secret = form.get("client_secret"), basic = r.header("Authorization");
		if (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), UTF_8).split(":", 2);
				clientId = decode(pair[0]);
				secret = pair.length > 1 ? decode(pair[1]) : null;
			} catch (IllegalArgumentException e) {
				// This is sent with status 400, like every oauth() error, whereas OAuth 2.0
				// requires 401 for invalid_client when the client tried Basic authentication in
				// the Authorization header.
				throw oauth("invalid_client");
			}
		}
		switch (String.valueOf(form.get("grant_type"))) {
			case "authorization_code" -> {
				String[] code = codes.remove(String.valueOf(form.get("code")));
				String verifier = form.get("code_verifier");
				// Only the redirect URI and the PKCE verifier are checked; the client_id the code
				// was issued to is not compared, which an OAuth 2.0 token endpoint must do.
				if (code == null || !code[1].equals(form.get("redirect_uri"))
						|| (code[0] != null && (verifier == null || !code[0].equals(s256(verifier)))))
					throw oauth("invalid_grant");
			}
			case "client_credentials" -> {
				if (!adminName.equals(clientId) || !adminPassword.equals(secret))
					throw oauth("invalid_client");
			}
			case "refresh_token" -> {
				if (!refreshTokens.remove(String.valueOf(form.get("refresh_token"))))
					throw oauth("invalid_grant");
			}
			default -> throw oauth("unsupported_grant_type");
		}
		String access = random(), refresh = random();
		accessTokens.put(access, System.currentTimeMillis() + 300_000);
		refreshTokens.add(refresh);
		// No id_token is returned, whereas an OpenID Connect provider includes one for a code
		// exchange with the openid scope; the access token is an opaque random string.
		return map("access_token", access, "token_type", "Bearer", "expires_in", 300, "refresh_token", refresh);
	}

	static String s256(String verifier) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
	}

	// ---- small helpers ----

	static Fail fail(int status, String message) { return new Fail(status, map("message", message)); }
	static Fail oauth(String error) { return new Fail(400, map("error", error)); }

	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			return null;
		if (!e.isJsonPrimitive())
			throw fail(400, "Invalid " + key + ": " + e);
		return e.getAsString();
	}

	static String required(JsonObject o, String key)
	{
		String value = str(o, key);
		if (value == null || value.isBlank())
			throw fail(400, "The field " + key + " is needed");
		return value;
	}

	static Map<String, String> form(String raw)
	{
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
		return m;
	}

	static String decode(String s) { return URLDecoder.decode(s, UTF_8); }
	static String encode(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

	static String random()
	{
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	static void send(HttpExchange ex, int status, Object body)
	{
		try {
			byte[] bytes = GSON.toJson(body).getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		} catch (Exception e) {
			System.err.println("Could not answer " + ex.getRequestURI() + ": " + e);
		}
	}
}
