/*
 * Stand-in for the app's API server, for tests and the start: the real one can't be reached here.
 * It listens on 127.0.0.1 only and answers the /Service/<Name>.php GET requests of the app's request classes
 * with the XML elements their parsers read, from data.xml (loaded fresh on every start, then changed in memory
 * only: accounts, favourites lists, listen later, banned shows, used promo codes, unlocked shows, opened alerts).
 * It also serves silent episode audio (/audio/<id>.mp3), placeholder images (/img/...), ad pages (/ads/...) and a
 * delete-account form (/delete-account).
 * Start: java -cp target/classes server.ApiServer 8080 [data.xml]   Tests: ApiServer.start(0), port(), stop().
 */
package server;

import com.pelvarel.utils.TokenEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every HTTP request on one synchronized handler, which resets the shared out buffer and
 * the base URL taken from the Host header, then routes by path: service() writes each named
 * service's XML into out through el, a, attrs and feed, and a RuntimeException anywhere becomes a
 * 500 error body. The parsed document is the only store; the constructor indexes each top-level
 * element and each show's episodes under "tag:id", and newChild, publish and the delete form keep
 * that index in step. Id lists live as "_"-joined attributes, read by ids and rewritten by add,
 * where a zero id is dropped.
 */
public final class ApiServer {
	/** Data attributes that are the server's own bookkeeping, never sent. */
	private static final Set<String> HIDDEN = Set.of("password", "feeds", "later", "banned", "used", "auth", "shareKey", "opened");
	/** Two seconds of silence: 56 MPEG-1 Layer III frames, 32 kbit/s, 32 kHz, mono, all-zero side info. */
	private static final byte[] MP3 = new byte[56 * 144];

	static {
		for (int i = 0; i < MP3.length; i += 144) {
			MP3[i] = (byte)0xFF; MP3[i + 1] = (byte)0xFB; MP3[i + 2] = 0x18; MP3[i + 3] = (byte)0xC0;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Element root;
	private final Map<String, Element> index = new HashMap<>();
	private long nextId = 1000;
	private StringBuilder out;
	private String base;

	private ApiServer(int port, InputStream data) throws IOException {
		try (data) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		for (Element e : kids(root, null)) {
			index.put(e.getTagName() + ':' + e.getAttribute("id"), e);
			for (Element ep : kids(e, "episode")) {
				index.put("episode:" + ep.getAttribute("id"), ep);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ApiServer"); t.setDaemon(true); return t; }));
		http.start();
	}

	/** Starts on the given loopback port (0 = any free one) with a fresh copy of data.xml. */
	public static ApiServer start(int port) throws IOException {
		InputStream data = ApiServer.class.getResourceAsStream("data.xml");
		return new ApiServer(port, data != null ? data : new FileInputStream("stubs/server/data.xml"));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer s = args.length > 1 ? new ApiServer(port, new FileInputStream(args[1])) : start(port);
		System.out.println("API server stand-in on http://127.0.0.1:" + s.port());
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), type = "text/xml; charset=utf-8";
		Map<String, String> q = params(x.getRequestURI().getRawQuery());
		if ("POST".equals(x.getRequestMethod())) {
			q.putAll(params(new String(x.getRequestBody().readAllBytes(), UTF_8)));
		}
		String host = x.getRequestHeaders().getFirst("Host");
		base = "http://" + (host != null ? host : "127.0.0.1:" + port());
		out = new StringBuilder();
		int status = 200;
		byte[] body = null;
		try {
			if (path.startsWith("/Service/") && path.endsWith(".php")) {
				out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
				if (!service(path.substring(9, path.length() - 4), q)) {
					status = 404;
					error("Unknown service", 3);
				}
				out.append("</response>");
			} else if (path.startsWith("/audio/")) {
				type = "audio/mpeg";
				body = MP3;
			} else if (path.startsWith("/img/")) {
				BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
				for (int i = 0; i < 32 * 32; i++) {
					img.setRGB(i % 32, i / 32, path.hashCode() & 0xFFFFFF);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				type = "image/png";
				body = png.toByteArray();
			} else if (path.equals("/delete-account") || path.startsWith("/ads/")) {
				type = "text/html; charset=utf-8";
				out.append("<html><body>");
				if (path.startsWith("/ads/")) {
					out.append("<p>A word from our sponsor.</p>");
				} else if (q.containsKey("email") && matches(byEmail(q.get("email")), q.get("password"))) {
					Element acct = byEmail(q.get("email"));
					index.remove("account:" + acct.getAttribute("id"));
					root.removeChild(acct);
					out.append("<p id=\"done\">Your account has been deleted.</p>");
				} else {
					out.append(q.containsKey("email") ? "<p id=\"failed\">Wrong email or password.</p>" : "").append("<form method=\"post\" action=\"/delete-account\">"
							+ "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\"><button type=\"submit\">Delete my account</button></form>");
				}
				out.append("</body></html>");
			} else {
				status = 404;
			}
		} catch (RuntimeException e) {
			status = 500;
			out.setLength(0);
			out.append("<response><error error=\"").append(esc(String.valueOf(e))).append("\" error_code=\"3\"/></response>");
		}
		body = body != null ? body : out.toString().getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(x.getRequestMethod());
		x.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(head ? new byte[0] : body);
		}
	}

	/** Writes the answer of one service into out; false for an unknown service. */
	private boolean service(String name, Map<String, String> q) {
		Element u = find("account", q.get("uid")), f, acct;
		String udid = q.get("udid"), epx = q.get("epx"), email = q.getOrDefault("email", "").trim();
		int c = (int)Math.min(Integer.MAX_VALUE, num(q.getOrDefault("c", "" + Integer.MAX_VALUE)));
		List<Element> list = new ArrayList<>();
		if (u == null && List.of("GetFavoritesLists", "AddFavoritesList", "EditFavoriteStations", "AddLiveFavorite", "RemoveLiveFavorite", "RenameCustomList",
				"AddListenLater", "RemoveListenLater", "BanFeed", "UnbanFeed", "GetBannedList", "PostFavoritesWizard", "AudioPreLoader",
				"GetSubscriptionStatus", "PostHowlUser", "PostPurchaseReceipt", "Logout", "AlertOpened").contains(name)) {
			error("User not found", 8);
			return true;
		}
		switch (name) {
			// ---- start, stations, shows
			case "StartupChecks":
				out.append("<result");
				attrs(kids(root, "startup").get(0));
				a("favorites_wizard", u != null && favourites(u).isEmpty() ? "1" : "0", "userCreated", u != null ? u.getAttribute("userCreated") : null);
				out.append("/>");
				return true;
			case "GetStationList":
				kids(root, "group").forEach(this::copy);
				kids(root, "station").forEach(this::copy);
				return true;
			case "GetUserFrontPage":
				// one news item per show: its newest episode, the user's favourites first, then newest first;
				// with newsOnly=1 (the front page's news tab) only the shows of the News category
				Set<Long> fav = favourites(u);
				for (Element s : kids(root, "feed")) {
					if (!kids(s, "episode").isEmpty() && !locked(s, u) && !ids(u, "banned").contains(id(s))
							&& (!"1".equals(q.get("newsOnly")) || "News".equals(index.get("category:" + s.getAttribute("genre.id")).getAttribute("name")))) {
						list.add(kids(s, "episode").get(0));
					}
				}
				list.sort(Comparator.comparing((Element e) -> !fav.contains(id(parent(e)))).thenComparing(e -> e.getAttribute("published"), Comparator.reverseOrder()));
				out.append("<playlist id=\"1\">");
				for (Element e : page(list, q.get("s"), c)) {
					el("news_item", false, "id", e.getAttribute("id"), "pubDate", e.getAttribute("published"), "imgURL", parent(e).getAttribute("thumbnailURL"));
					out.append("<title>").append(esc(e.getAttribute("title"))).append("</title><description>").append(esc(e.getAttribute("description"))).append("</description>");
					feed("feed", parent(e), u, List.of(e), fav.contains(id(parent(e))) ? "From your favourites" : "New episode");
					out.append("</news_item>");
				}
				out.append("</playlist>");
				return true;
			case "GetFeedDetailsWithEpisodes":
			case "FeedAuthenticate":
			case "GetFeedFromShareLink":
				f = find("feed", q.get("fid"));
				if (name.equals("FeedAuthenticate")) {
					if (f == null || !check(acct = byEmail(email), udid, epx)) {
						error("Wrong email or password", 8);
						return true;
					}
					add(acct, "auth", id(f), true);
					u = acct;
				}
				String key = q.getOrDefault("key", "");
				for (Element s : name.equals("GetFeedFromShareLink") && !key.isEmpty() ? kids(root, "feed") : List.<Element>of()) {
					f = key.equals(s.getAttribute("shareKey")) ? s : f;
					for (Element e : kids(s, "episode")) {
						if (key.equals(e.getAttribute("shareKey"))) {
							f = s;
							list.add(e);
						}
					}
				}
				if (f == null) {
					error("Show not found", 3);
					return true;
				}
				if (list.isEmpty()) {
					for (Element e : kids(f, "episode")) {
						if (!q.containsKey("id_Season") || q.get("id_Season").equals(e.getAttribute("id_Season"))) {
							list.add(e);
						}
					}
					list = page(list, q.get("s"), (int)Math.min(Integer.MAX_VALUE, num(q.getOrDefault("max_epi", "" + Integer.MAX_VALUE))));
				}
				el("feed_details", true, "show_description", f.getAttribute("description"));
				feed("feed", f, u, list, null);
				return true;
			case "GetStationPlayList":
				long sid = num(q.get("sid"));
				if (q.containsKey("eid")) {
					// an episode's show, with that episode (FeedDetailsRequest)
					Element e = find("episode", q.get("eid"));
					if (e != null) {
						feed("feed", parent(e), u, List.of(e), null);
					} else {
						error("Episode not found", 3);
					}
					return true;
				}
				if (q.containsKey("aid")) {
					// StationPlaylistParser reads no more than the error part
					el("result", true);
					return true;
				}
				if (sid == 13 || sid == 1 || sid == 3) {
					if (u == null) {
						error("User not found", 8);
						return true;
					}
					Element l = sid == 13 ? null : byId(kids(u, "list"), q.get("lid"));
					if (sid != 13 && l == null) {
						error("List not found", 3);
						return true;
					}
					out.append("<playlist androidPlaylistRefreshRate=\"60\"");
					if (l != null) {
						attrs(l);
						out.append('>');
						feeds(ids(l, "feeds"), u, c);
					} else {
						// listen later: an episode list, one show element per episode
						a("id", 13, "episodeList", 1, "editable", 1, "no_delete", 1);
						out.append('>');
						episodes(ids(u, "later"), u, c);
					}
				} else {
					Element s = find("station", q.get("sid"));
					if (s == null) {
						error("Station not found", 3);
						return true;
					}
					el("playlist", false, "id", sid, "androidPlaylistRefreshRate", 60);
					feeds(ids(s, "feeds"), u, c);
				}
				out.append("</playlist>");
				return true;
			case "GetEpisodeList":
				out.append("<playlist episodeList=\"1\">");
				episodes(ids(q.get("elist")), u, c);
				out.append("</playlist>");
				return true;
			case "GetBannedList":
				el("playlist", false, "id", 7, "editable", 1);
				for (long id : ids(u, "banned")) {
					feed("feed", find("feed", "" + id), u, List.of(), null);
				}
				out.append("</playlist>");
				return true;
			case "GetRecommendedFeedList":
				// other shows, those of the same genre (the wizard: of the user's favourite genres) first
				f = find("feed", q.get("fid"));
				Set<String> genres = new HashSet<>();
				for (long id : "1".equals(q.get("wizard")) ? favourites(u) : Set.of(id(f))) {
					genres.add(find("feed", "" + id) != null ? find("feed", "" + id).getAttribute("genre.id") : "");
				}
				for (Element s : kids(root, "feed")) {
					if (s != f && !kids(s, "episode").isEmpty() && !locked(s, u) && !ids(u, "banned").contains(id(s)) && !favourites(u).contains(id(s))) {
						list.add(s);
					}
				}
				list.sort(Comparator.comparing(s -> !genres.contains(s.getAttribute("genre.id"))));
				el("reco_feed_list", false, "fid", q.get("fid"));
				for (Element s : page(list, null, 5)) {
					feed("feed", s, u, kids(s, "episode").subList(0, 1), null);
				}
				out.append("</reco_feed_list>");
				return true;
			case "Search":
				String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
				for (Element s : kids(root, "feed")) {
					if (!term.isEmpty() && (s.getAttribute("name") + "\n" + s.getAttribute("description")).toLowerCase(Locale.ROOT).contains(term)) {
						list.add(s);
					}
				}
				el("results", false, "total", list.size());
				for (Element s : page(list, q.get("s"), c)) {
					feed("feed", s, u, List.of(), null);
				}
				out.append("</results>");
				return true;
			case "GetPage":
			case "GetCarousel":
				for (Node n = root.getElementsByTagName(name.substring(3).toLowerCase(Locale.ROOT)).item(0); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && ((Element)n).getAttribute("id").equals(q.getOrDefault(name.equals("GetPage") ? "id" : "cid", ""))) {
						copy((Element)n);
						return true;
					}
				}
				error("Not found", 3);
				return true;

			// ---- favourites lists, listen later, banned shows (the Edit..., Add..., Remove..., Ban... and Rename... services are
			// this stand-in's own names for what the app's PostService actions post)
			case "GetFavoritesLists":
				for (Element l : kids(u, "list")) {
					if (!"3".equals(l.getAttribute("Station.id")) || q.containsKey("liveList")) {
						out.append("<list");
						attrs(l);
						a("unheard_favorites", unheard(ids(l, "feeds")), "smallThumbnailURL", "/img/list" + l.getAttribute("id") + ".png");
						out.append('>');
						el("thumbnail", true, "url", "/img/list" + l.getAttribute("id") + ".png");
						for (long id : ids(l, "feeds")) {
							feed("feed", find("feed", "" + id), u, List.of(), null);
						}
						out.append("</list>");
					}
				}
				return true;
			case "AddFavoritesList":
				Element l = newChild(u, "list", "name", q.getOrDefault("name", ""), "Station.id", "1", "editable", "1");
				if (find("feed", q.get("fid")) != null) {
					add(l, "feeds", num(q.get("fid")), true);
				}
				el("result", true, "favoritesListAdded", l.getAttribute("id"), "unheard_favorites", unheard(ids(l, "feeds")), "smallThumbnailURL", "/img/list" + l.getAttribute("id") + ".png");
				return true;
			case "EditFavoriteStations":
			case "AddLiveFavorite":
			case "RemoveLiveFavorite":
				// slids: every list that the show is to be in from now on; a list that holds it already keeps its place in it
				for (Element m : kids(u, "list")) {
					boolean in = find("feed", q.get("fid")) != null && ids(q.get("slids")).contains(id(m));
					if (!in || !ids(m, "feeds").contains(num(q.get("fid")))) {
						add(m, "feeds", num(q.get("fid")), in);
					}
				}
				el("result", true);
				return true;
			case "RenameCustomList":
				Element m = byId(kids(u, "list"), q.get("lid"));
				if (m == null || !"1".equals(m.getAttribute("editable"))) {
					error("List not found", 3);
					return true;
				}
				m.setAttribute("name", q.getOrDefault("name", ""));
				el("result", true);
				return true;
			case "AddListenLater":
			case "RemoveListenLater":
				add(u, "later", num(q.get("eid")), name.startsWith("Add") && find("episode", q.get("eid")) != null);
				el("result", true);
				return true;
			case "BanFeed":
			case "UnbanFeed":
				add(u, "banned", num(q.get("fid")), name.startsWith("Ban") && find("feed", q.get("fid")) != null);
				el("result", true);
				return true;
			case "PostFavoritesWizard":
				// clist: t<episode>, s<station>, f<show> (PostFavoritesWizardRequest) or bare category ids (SaveFavoritesWizardRequest)
				for (String t : q.getOrDefault("clist", "").split("_")) {
					for (Element s : kids(root, "feed")) {
						String id = s.getAttribute("id");
						Element e = t.startsWith("t") ? find("episode", t.substring(1)) : null;
						if (t.equals("f" + id) || e != null && parent(e) == s || t.startsWith("s") && ids(find("station", t.substring(1)), "feeds").contains(id(s))
								|| !t.isEmpty() && Character.isDigit(t.charAt(0)) && t.equals(s.getAttribute("genre.id"))) {
							add(mainList(u, !s.getAttribute("streamURL").isEmpty()), "feeds", id(s), true);
						}
					}
				}
				el("result", true, "unheard_favorites", unheard(favourites(u)));
				return true;
			case "Logout":
				el("result", true);
				return true;
			case "AlertOpened":
				// an alert that the user opened (PostService's ACTION_NOTIFICATION), kept with the account
				add(u, "opened", num(q.get("aid")), num(q.get("aid")) != 0);
				el("result", true);
				return true;
			case "AudioPreLoader":
				for (long id : ids(u, "later")) {
					el("item", true, "url", "/audio/" + id + ".mp3", "size", MP3.length, "id", id);
				}
				return true;

			// ---- account
			case "LoadUserFromID":
				if (u == null && num(q.get("uid")) == 0) {
					user(newAccount(), true);
				} else {
					user(u, false);
				}
				return true;
			case "RegisterUser":
				if (email.isEmpty() || epx == null || udid == null || udid.isEmpty()) {
					el("user", true, "error", "missingEmailOrPassword");
				} else if (byEmail(email) != null) {
					el("user", true, "error", "userExists");
				} else {
					// a guest with no email yet becomes the account and keeps its lists
					acct = u != null && u.getAttribute("email").isEmpty() ? u : newAccount();
					acct.setAttribute("email", email);
					setPassword(acct, udid, epx);
					if (byCode(q.get("promoCode")) != null) {
						add(acct, "used", id(byCode(q.get("promoCode"))), true);
					}
					user(acct, true);
				}
				return true;
			case "CheckAuthentication":
				// a wrong password reads like an unknown email
				acct = byEmail(email);
				user(check(acct, udid, epx) ? acct : null, false);
				return true;
			case "SubmitSettings":
				u = find("account", q.get("currentId"));
				acct = byEmail(email);
				if (u == null || email.isEmpty() || epx == null || udid == null || udid.isEmpty()) {
					error("User not found", 8);
				} else if (acct != null && acct != u) {
					el("user", true, "resultType", check(acct, udid, epx) ? "newUser" : "newEmailWrongPassword");
				} else {
					u.setAttribute("email", email);
					setPassword(u, udid, epx);
					el("user", true, "resultType", "updatedUser");
				}
				return true;
			case "SendResetPasswordEmail":
				el("result", true, "emailFound", byEmail(email) != null ? 1 : 0);
				return true;
			case "CheckPromoCode":
				// each code is accepted once per user; before a registration (no user) any existing code is
				Element p = byCode(q.get("promoCode"));
				boolean valid = p != null && !ids(u, "used").contains(id(p));
				if (valid && u != null) {
					add(u, "used", id(p), true);
				}
				el("result", true, "valid", valid ? 1 : 0);
				return true;
			case "GetSubscriptionStatus":
				out.append("<subscriptionStatus");
				a("uid", u.getAttribute("id"));
				for (String k : List.of("subscriptionState", "subscriptionExpiration", "subscriptionPlatform", "subscriptionSource")) {
					a(k, u.hasAttribute(k) ? u.getAttribute(k) : null);
				}
				out.append("/>");
				return true;
			case "PostHowlUser":
				// only a subscription that the data knows (sbid and guid) moves over to the user
				for (Element s : kids(root, "migration")) {
					if (s.getAttribute("sbid").equals(q.get("sbid")) && s.getAttribute("guid").equals(q.get("guid"))) {
						for (String k : List.of("subscriptionState", "subscriptionPlatform", "subscriptionSource")) {
							u.setAttribute(k, s.getAttribute(k));
						}
						u.setAttribute("subscriptionExpiration", q.getOrDefault("expiration", ""));
						user(u, false);
						return true;
					}
				}
				el("user", true, "error", "subscriptionNotFound");
				return true;

			case "PostPurchaseReceipt":
				// the store's receipt (JSON) of one of the app's subscriptions, in the purchased state (0), makes the user
				// a paying subscriber (state 2) for a month or a year
				String receipt = q.getOrDefault("receipt", ""), sku = receipt.replaceAll("(?s).*\"productId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
				if (List.of("com.pelvarel.android.month", "com.pelvarel.android.annual", "com.pelvarel.android.year.3499").contains(sku)
						&& receipt.matches("(?s).*\"purchaseState\"\\s*:\\s*0\\b.*")) {
					u.setAttribute("subscriptionState", "2");
					u.setAttribute("subscriptionPlatform", "android");
					u.setAttribute("subscriptionSource", sku);
					u.setAttribute("subscriptionExpiration", (sku.endsWith("month") ? LocalDate.now().plusMonths(1) : LocalDate.now().plusYears(1)).toString());
					el("result", true);
				} else {
					error("Invalid receipt", 3);
				}
				return true;

			// ---- wizard, invites, car, ads
			case "GetFavoritesWizardCategories":
				kids(root, "category").forEach(this::copy);
				return true;
			case "GetFavoritesWizard":
				for (Element card : kids(root, "card")) {
					el("card", false, "type", card.getAttribute("type"), "title", card.getAttribute("title"), "subtitle", card.getAttribute("subtitle"));
					for (Element g : "category".equals(card.getAttribute("type")) ? kids(root, "category") : List.<Element>of()) {
						el("item", true, "id", g.getAttribute("id"), "title", g.getAttribute("name"), "imageURL", "/img/c" + g.getAttribute("id") + ".png");
					}
					kids(card, null).forEach(this::copy);
					out.append("</card>");
				}
				return true;
			case "GetInviteFlow":
				f = find("invite_flow", q.get("id"));
				if (f != null) {
					copy(f);
				} else {
					error("Invite flow not found", 3);
				}
				return true;
			case "ProtocolConnection":
				for (Element s : kids(root, "protocol_connection")) {
					if (s.getAttribute("protocol").equalsIgnoreCase(q.getOrDefault("protocol", ""))) {
						copy(s);
						return true;
					}
				}
				el("protocol_connection", true, "play_station", "false");
				return true;
			case "GetQuestion":
				copy(kids(root, "roadblock").get(0));
				return true;
			case "GetRoadblock":
				feed("ad", kids(root, "ad").get(0), u, null, null);
				return true;
			case "GetAdCart":
				// the ads that the player plays in station sid between two episodes: every ad of the data, in order
				el("adcart", false, "sid", q.get("sid"));
				for (Element ad : kids(root, "ad")) {
					feed("ad", ad, u, null, null);
				}
				out.append("</adcart>");
				return true;
			default:
				return false;
		}
	}

	// ---- output

	/** A show element with its seasons and the given episodes (null: all); a locked show has no episodes. */
	private void feed(String tag, Element f, Element u, List<Element> eps, String reason) {
		Element g = find("category", f.getAttribute("genre.id"));
		out.append('<').append(tag);
		attrs(f);
		a("smallThumbnailURL", f.hasAttribute("smallThumbnailURL") ? null : f.getAttribute("thumbnailURL"), "isFavorite", favourites(u).contains(id(f)) ? "1" : null, "reason", reason, "genre.name", g != null ? g.getAttribute("name") : null, "genre.color", g != null ? g.getAttribute("genre.color") : null);
		out.append('>');
		kids(f, "season").forEach(this::copy);
		for (Element e : locked(f, u) ? List.<Element>of() : eps != null ? eps : kids(f, "episode")) {
			out.append("<episode");
			attrs(e);
			a("url", "/audio/" + e.getAttribute("id") + ".mp3", "duration", 2, "bitrate", 32);
			out.append("/>");
		}
		out.append("</").append(tag).append('>');
	}

	/** Shows with all their episodes, leaving out banned ones, at most c. */
	private void feeds(List<Long> ids, Element u, int c) {
		for (long id : ids) {
			if (c > 0 && find("feed", "" + id) != null && !ids(u, "banned").contains(id)) {
				c--;
				feed("feed", find("feed", "" + id), u, null, null);
			}
		}
	}

	/** One show element per episode, at most c. */
	private void episodes(List<Long> ids, Element u, int c) {
		for (long id : ids) {
			Element e = find("episode", "" + id);
			if (c > 0 && e != null) {
				c--;
				feed("feed", parent(e), u, List.of(e), null);
			}
		}
	}

	private void user(Element acct, boolean isNew) {
		if (acct == null) {
			el("user", true, "error", "userNotFound");
			return;
		}
		out.append("<user");
		attrs(acct);
		a("newUser", isNew ? "1" : null);
		out.append("/>");
		Element s = kids(root, "startup").get(0);
		el("userInfo", true, "listeningTime", acct.getAttribute("totalListeningSeconds"), "userCreated", acct.getAttribute("userCreated"),
				"stations_updated", s.getAttribute("stations_updated"), "content_stations_updated", s.getAttribute("content_stations_updated"));
	}

	/** A data element with its children; a bare {@code <feed id>}, {@code <station id>} or {@code <group id>} stands for that one. */
	private void copy(Element e) {
		Element r = e.getAttributes().getLength() == 1 ? find(e.getTagName(), e.getAttribute("id")) : null;
		if (r != null && e.getTagName().equals("feed")) {
			feed("feed", r, null, List.of(), null);
			return;
		}
		r = r != null && !r.getTagName().equals("feed") ? r : e;
		out.append('<').append(r.getTagName());
		attrs(r);
		out.append('>');
		kids(e, null).forEach(this::copy);
		out.append("</").append(r.getTagName()).append('>');
	}

	private void el(String tag, boolean close, Object... kv) {
		out.append('<').append(tag);
		a(kv);
		out.append(close ? "/>" : ">");
	}

	private void error(String message, int code) {
		el("error", true, "error", message, "error_code", code);
	}

	/** Name/value pairs as attributes; null values are left out, values starting with "/" point at this server. */
	private void a(Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				String v = String.valueOf(kv[i + 1]);
				out.append(' ').append(kv[i]).append("=\"").append(esc(v.startsWith("/") ? base + v : v)).append('"');
			}
		}
	}

	private void attrs(Element e) {
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++) {
			if (!HIDDEN.contains(m.item(i).getNodeName())) {
				a(m.item(i).getNodeName(), m.item(i).getNodeValue());
			}
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- data

	private Element find(String tag, String id) {
		return id == null ? null : index.get(tag + ':' + id);
	}

	private Element byEmail(String email) {
		for (Element e : kids(root, "account")) {
			if (!e.getAttribute("email").isEmpty() && e.getAttribute("email").equalsIgnoreCase(String.valueOf(email).trim())) {
				return e;
			}
		}
		return null;
	}

	private Element byCode(String code) {
		for (Element e : kids(root, "promo")) {
			if (e.getAttribute("code").equalsIgnoreCase(String.valueOf(code).trim())) {
				return e;
			}
		}
		return null;
	}

	private static Element byId(List<Element> list, String id) {
		for (Element e : list) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** A new child with a new id, indexed when it is a top-level one; an account gets its two default lists. */
	private Element newChild(Element parent, String tag, String... kv) {
		Element e = parent.getOwnerDocument().createElement(tag);
		e.setAttribute("id", "" + nextId++);
		for (int i = 0; i < kv.length; i += 2) {
			e.setAttribute(kv[i], kv[i + 1]);
		}
		parent.appendChild(e);
		if (parent == root) {
			index.put(tag + ':' + e.getAttribute("id"), e);
			newChild(e, "list", "name", "My Favorites", "Station.id", "1", "editable", "1", "no_delete", "1");
			newChild(e, "list", "name", "Live Favorites", "Station.id", "3", "no_delete", "1");
		}
		return e;
	}

	private Element newAccount() {
		return newChild(root, "account", "subscriptionState", "0", "userCreated", LocalDate.now().toString(), "totalListeningSeconds", "0", "inviteFlowID", "1", "regInviteFlowID", "1");
	}

	private Element mainList(Element u, boolean live) {
		for (Element l : kids(u, "list")) {
			if (l.getAttribute("Station.id").equals(live ? "3" : "1")) {
				return l;
			}
		}
		return newChild(u, "list", "name", live ? "Live Favorites" : "My Favorites", "Station.id", live ? "3" : "1", "no_delete", "1");
	}

	private Set<Long> favourites(Element u) {
		Set<Long> ids = new LinkedHashSet<>();
		for (Element l : u == null ? List.<Element>of() : kids(u, "list")) {
			ids.addAll(ids(l, "feeds"));
		}
		return ids;
	}

	private boolean locked(Element f, Element u) {
		return "1".equals(f.getAttribute("authRequired")) && !ids(u, "auth").contains(id(f));
	}

	/** Episodes of the given shows (the stand-in keeps no listening history, so all count as unheard). */
	private int unheard(Collection<Long> feedIds) {
		int n = 0;
		for (long id : feedIds) {
			n += find("feed", "" + id) != null ? kids(find("feed", "" + id), "episode").size() : 0;
		}
		return n;
	}

	/** Adds id to (or removes it from) the "_" list in e's attribute. */
	private static void add(Element e, String attr, long id, boolean in) {
		List<Long> ids = ids(e, attr);
		ids.remove(id);
		if (in) {
			ids.add(id);
		}
		StringJoiner j = new StringJoiner("_");
		ids.forEach(i -> j.add("" + i));
		e.setAttribute(attr, j.toString());
	}

	private static List<Long> ids(Element e, String attr) {
		return ids(e == null ? null : e.getAttribute(attr));
	}

	private static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<>();
		for (String s : String.valueOf(list).split("_")) {
			if (num(s) != 0) {
				ids.add(num(s));
			}
		}
		return ids;
	}

	private static long id(Element e) {
		return e == null ? 0 : num(e.getAttribute("id"));
	}

	private static long num(String s) {
		try {
			return Long.parseLong(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Element parent(Element e) {
		return (Element)e.getParentNode();
	}

	private static List<Element> kids(Element e, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				list.add((Element)n);
			}
		}
		return list;
	}

	private static <T> List<T> page(List<T> list, String start, int count) {
		int s = (int)Math.max(0, Math.min(list.size(), num(start)));
		return new ArrayList<>(list.subList(s, (int)Math.min(list.size(), (long)s + Math.max(0, count))));
	}

	private static Map<String, String> params(String query) {
		Map<String, String> q = new HashMap<>();
		for (String p : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			int i = p.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		return q;
	}

	// ---- passwords: the app sends epx, its TokenEncoder's encoding of the password keyed by the device id (udid)

	private static String encode(String password, String udid) {
		TokenEncoder encoder = new TokenEncoder();
		encoder.setKey(udid);
		encoder.encode(password);
		return encoder.getEncoded();
	}

	/** The data's accounts hold a password; accounts made or changed through the API hold the epx of each device. */
	private static boolean check(Element acct, String udid, String epx) {
		if (acct == null || udid == null || udid.isEmpty() || epx == null) {
			return false;
		}
		if (acct.hasAttribute("password")) {
			return encode(acct.getAttribute("password"), udid).equals(epx);
		}
		Element k = byId(kids(acct, "key"), udid);
		return k != null && k.getAttribute("epx").equals(epx);
	}

	/** For the delete-account form, which sends the password itself. */
	private static boolean matches(Element acct, String password) {
		if (acct == null || password == null) {
			return false;
		}
		if (acct.hasAttribute("password")) {
			return acct.getAttribute("password").equals(password);
		}
		for (Element k : kids(acct, "key")) {
			if (encode(password, k.getAttribute("id")).equals(k.getAttribute("epx"))) {
				return true;
			}
		}
		return false;
	}

	private static void setPassword(Element acct, String udid, String epx) {
		acct.removeAttribute("password");
		kids(acct, "key").forEach(acct::removeChild);
		Element k = acct.getOwnerDocument().createElement("key");
		k.setAttribute("id", udid);
		k.setAttribute("epx", epx);
		acct.appendChild(k);
	}

	/** Publishes a new episode of a show, as its newest (for tests of refreshing). */
	public synchronized void publish(long feedId, long episodeId, String title, String published) {
		Element feed = index.get("feed:" + feedId);
		Element e = feed.getOwnerDocument().createElement("episode");
		e.setAttribute("id", String.valueOf(episodeId));
		e.setAttribute("title", title);
		e.setAttribute("description", title);
		e.setAttribute("published", published);
		feed.insertBefore(e, kids(feed, "episode").isEmpty() ? null : kids(feed, "episode").get(0));
		index.put("episode:" + episodeId, e);
	}
}
