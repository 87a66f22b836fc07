/*
 * Every HTTP request is read on a pool thread and then parsed and answered by dispatch and call
 * while holding this object's monitor, the same lock the synchronized public methods take, so the
 * in-memory records change one request at a time. dispatch picks the routine from the last path
 * segment, and call runs one branch per routine against the caller that me() finds. A Fail thrown
 * inside call becomes the ErrorMessage of a reply that still has HTTP status 200. Records are Gson
 * JsonObjects kept in lists and linked by integer ids from one counter, and keys starting with "_"
 * are server-only, so pub() strips them before a record is sent. Card changes reach the app
 * through per-customer event queues that getevents drains, and through the _dirty and _deleted
 * flags that the card sync calls read. start() must run first: it seeds the data and opens the
 * socket that url() and stop() rely on.
 */
package com.talnevex.yocard.server;

/*
 * Stands in for the app's own backend (the yoCard API server, not reachable here): a small
 * in-memory server on 127.0.0.1 that answers every call the app makes, as the
 * app makes it (old remote.BaseRequest posts to base + "/" + lower-case routine, Volley requests
 * to base + "/" + Method; paths match without regard to case). Replies are built from its own
 * state and the request: {"<Name>Result": {"ErrorMessage": {...}, ...}}, dates as
 * "/Date(ms+0000)/", raw PNG bytes for getimagebyhash/getimagestream, multipart for the uploads.
 * It starts with a few retailers, card templates, shops, offers, loyalty programs, check-in
 * places, an indoor map and an iBeacon region. Verification codes it "sends" are printed to
 * System.out and kept for lastCode().
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

    /** Seed tags (QR texts): templates, a coupon, a points tag. A tag may also be a URL ending in it. */
    public static final String TAG_COFFEE_CLUB = "cp-club";
    public static final String TAG_COFFEE_GIFT = "cp-gift";
    /**
     * cardByTag expects this value as confirmationCode when the gift-card template 102, whose
     * _confirm it is, is scanned; any other code fails with 1061.
     */
    public static final String TAG_COFFEE_GIFT_CONFIRMATION = "2468";
    public static final String TAG_BOOK_NOOK = "bn-ten";
    public static final String TAG_LIFE = "life-bonus";
    public static final String TAG_CROISSANT = "cp-croissant";
    /**
     * This is the TagHash of the one seeded points tag, worth 10 points in program 1; awardPoints
     * records it in UsedTags, so each customer can collect it once.
     */
    public static final String TAG_POINTS = "cp-points-10";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * newCustomer treats e-mails ending in this domain, compared in lower case, as anonymous: such
     * customers get no confirmed e-mail identifier, so needEmail refuses them cards until they add
     * and confirm one.
     */
    private static final String ANONYMOUS_DOMAIN = "@cardapp.example";
    /**
     * Only routines named here are answered. dispatch maps the lower-cased last path segment
     * through WRAPPERS and returns 404 for any name missing from it, even when call has a branch
     * for that name.
     */
    private static final String[] CALLS = {
            // old stack (lower-case routine) and Volley (method as written); wrapper = name + "Result"
            "AddPointsByTag", "CardByTag", "ChangeSubscribeStatus", "Checkin", "CreateCard", "DeleteCard",
            "DeleteUserCard", "GetApplicationEvents", "GetCardPreviewByTag", "GetCard", "GetCheckinList",
            "GetClientCustomerCardsByQRCode", "GetClientDefaultTemplates", "GetClientShops", "GetClients",
            "GetApplicationConfig", "GetCountries", "GetCoupon", "GetEvents", "GetImage", "GetLoyaltyProgram",
            "GetMessage", "GetMessages", "GetNearestPartnerCards", "GetApplicationPreConfig", "GetReleaseNotes",
            "GetRequestedCard", "GetShopList", "GetShop", "GetUpdatedCards", "GetUserCards", "JoinLoyaltyProgram",
            "PostUserCard", "PurchaseCoupon", "SubmitQRCode", "RedeemCoupon", "ResendConfirmMessage", "ScanTag",
            "SendCardToFriend", "SendCardUsageStatistic", "SendCustomerActions", "SendApplicationLogs",
            "SendPushIdentifier", "SocialPostLog", "ShareCard", "ShareUserCard", "SynchronizeCards", "GetBlackList",
            "UpdateMessage", "UpdateUserCard", "UploadCheckPhoto", "UploadScannedPhoto", "WithdrawPoints",
            "ConfirmIdentifier", "GetIdentifiers", "UpdateIdentifier", "Register", "GetOffers", "GetOffer",
            "CreateCardByOffer", "GetIndoorMap", "GetLocationRegions", "SendUnregisteredPushIdentifier",
            "StartPayment", "UpdateVersion"};
    private static final Map<String, String> WRAPPERS = new HashMap<String, String>();

    static {
        // Keys are lower-cased with Locale.US so the lookup does not depend on the default locale;
        // for example, GetCard is stored under the key getcard.
        for (String call : CALLS) {
            WRAPPERS.put(call.toLowerCase(Locale.US), call + "Result");
        }
    }

    /**
     * serializeNulls keeps JsonNull members such as LastCheckinDate in the output instead of
     * dropping them. disableHtmlEscaping leaves the HTML in message bodies as written, instead of
     * escaping characters like < and =.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * The generator is unseeded, so verification codes, hashes and card numbers differ from run to
     * run; tests read them back through lastCode or the record accessors rather than predicting
     * them.
     */
    private final Random random = new Random();
    /**
     * Only start() sets http, pool and base. On an instance built any other way, url() returns
     * null and stop() throws NullPointerException.
     */
    private HttpServer http;
    private ExecutorService pool;
    private String base;
    /**
     * One counter supplies customer, card, user-card, message and payment ids and LogReferenceIds.
     * Starting at 10000 keeps new ids clear of the seeded Id values, which all stay below 1000.
     */
    private int nextId = 10000;

    /**
     * Holds image bytes by hash. png() stores seeded images under their MD5 hex, and uploads are
     * stored under whatever hash the app sent, replacing any earlier entry with the same hash.
     */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /**
     * Keeps the last code sent to each identifier, keyed by norm(). A new code replaces the old
     * one, and a used code is not removed, so it stays valid until it is replaced.
     */
    private final Map<String, String> codes = new HashMap<String, String>();
    /**
     * Holds security keys replaced when an e-mail moved to another device; me() answers 1001
     * rather than 1004 for these.
     */
    private final Set<String> retiredKeys = new HashSet<String>();
    /**
     * Maps a device identifier to a push identifier for devices that have not registered; a
     * repeated device keeps the last value.
     */
    private final Map<String, String> unregisteredPushIds = new HashMap<String, String>();
    /**
     * Customer records, which customer() hands out live; newCustomer sets up their keys.
     */
    private final List<JsonObject> customers = new ArrayList<JsonObject>();
    /**
     * Seeded catalogue records. Keys beginning with _ belong to the server, and pub() drops them
     * before a record is sent.
     */
    private final List<JsonObject> clients = new ArrayList<JsonObject>();
    private final List<JsonObject> templates = new ArrayList<JsonObject>();
    private final List<JsonObject> couponTemplates = new ArrayList<JsonObject>();
    private final List<JsonObject> pointTags = new ArrayList<JsonObject>();
    private final List<JsonObject> shops = new ArrayList<JsonObject>();
    /**
     * Issued cards and coupons of all customers, each linked to its customer by _owner. Deleting a
     * card only sets _deleted, so the code shown never removes a record from this list.
     */
    private final List<JsonObject> cards = new ArrayList<JsonObject>();
    /**
     * Wallet cards that customers typed in themselves, also linked by _owner. Unlike cards,
     * deleteusercard removes these outright.
     */
    private final List<JsonObject> userCards = new ArrayList<JsonObject>();
    /**
     * Holds seeded broadcasts (_to 0) and the per-customer welcome messages that cardIssued adds
     * (_to set to the customer id).
     */
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    private final List<JsonObject> offers = new ArrayList<JsonObject>();
    private final List<JsonObject> programs = new ArrayList<JsonObject>();
    private final List<JsonObject> places = new ArrayList<JsonObject>();
    private final List<JsonObject> maps = new ArrayList<JsonObject>();
    private final List<JsonObject> regions = new ArrayList<JsonObject>();
    /**
     * Invitations that sharecard makes for someone who is not yet a customer. _used is set when
     * the card is taken by tag, so each invitation works once.
     */
    private final List<JsonObject> shares = new ArrayList<JsonObject>();
    /**
     * Web payments opened by startpayment; the payment page completes each one once.
     */
    private final List<JsonObject> payments = new ArrayList<JsonObject>();
    /**
     * Every report, receipt upload and log the app sent, in arrival order, tagged with Kind and
     * CustomerId (0 when the sender was not looked up).
     */
    private final List<JsonObject> logs = new ArrayList<JsonObject>();
    private final JsonArray countries = new JsonArray();
    private final JsonArray releaseNotes = new JsonArray();
    private final JsonArray blackList = new JsonArray();

    /**
     * An API error: call and its helpers throw it with the code the app shows, and dispatch turns
     * it into ErrorMessage. Changes made before the throw are kept, for example the code that
     * register sends just before failing with 1001.
     */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- public API for tests and the start

    public static StubServer start() {
        // Seeding happens before the socket opens, so no request can see empty catalogues.
        final StubServer server = new StubServer();
        server.seed();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A cached pool lets several requests wait for the monitor in parallel. Daemon threads
        // keep a forgotten stop() from holding the JVM open.
        server.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.http.setExecutor(server.pool);
        // A single context at / receives every path, because handle does the routing on the last
        // path segment.
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        server.http.start();
        // base is built from the port actually bound, which is known only after create.
        server.base = "http://127.0.0.1:" + server.http.getAddress().getPort();
        return server;
    }

    public String url() {
        return base;
    }

    public void stop() {
        // stop(0) closes at once without waiting for open exchanges, and shutdownNow then
        // interrupts the pool threads.
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification or confirmation code sent to an e-mail or phone, or null. */
    public synchronized String lastCode(String identifier) {
        // norm makes the lookup tolerant: an e-mail in any letter case, or a phone written with
        // spaces, brackets or a leading +, finds the same entry.
        return codes.get(norm(identifier));
    }

    /** The customer record (live) with this e-mail or confirmed identifier, or null. */
    public synchronized JsonObject customer(String identifier) {
        // The returned object is the stored record, so changing it changes what later calls see.
        return findCustomer(identifier);
    }

    public synchronized List<JsonObject> customers() {
        // The list is new, but the records in it are the stored ones.
        return new ArrayList<JsonObject>(customers);
    }

    /** Cards and coupons (live records) issued to the customer with this identifier. */
    public synchronized List<JsonObject> cards(String identifier) {
        // Empty when no customer matches. Deleted cards and coupons are included, since only
        // _owner is checked.
        List<JsonObject> result = new ArrayList<JsonObject>();
        JsonObject c = findCustomer(identifier);
        for (JsonObject card : cards) {
            if (c != null && owner(card) == id(c)) result.add(card);
        }
        return result;
    }

    /** User cards (live records) the customer with this identifier posted or was sent. */
    public synchronized List<JsonObject> userCards(String identifier) {
        // Empty when no customer matches.
        List<JsonObject> result = new ArrayList<JsonObject>();
        JsonObject c = findCustomer(identifier);
        for (JsonObject uc : userCards) {
            if (c != null && owner(uc) == id(c)) result.add(uc);
        }
        return result;
    }

    /** Bytes stored under an image hash (seeded or uploaded), or null. */
    public synchronized byte[] image(String hash) {
        return images.get(hash);
    }

    /** Reports the app sent (Kind "logs", "usage", "actions" or "social"; Data as sent), oldest first. */
    public synchronized List<JsonObject> logs(String kind) {
        // Besides the kinds named above, uploadcheckphoto records entries of Kind receipts. kind
        // must not be null.
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject log : logs) {
            if (kind.equals(s(log, "Kind"))) result.add(log);
        }
        return result;
    }

    /** What the customer's app reported of a kind ("usage", "actions", "social"), oldest first. */
    public synchronized List<JsonObject> reports(String identifier, String kind) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        // Entries from sendapplicationlogs carry CustomerId 0, so they never match a customer,
        // whose ids start at 10000.
        JsonObject c = findCustomer(identifier);
        for (JsonObject entry : logs) {
            // Only entries whose Data is a JSON array are flattened, and each element becomes one
            // result; one usage report holding three records yields three objects.
            if (c != null && kind.equals(s(entry, "Kind")) && i(entry, "CustomerId", 0) == id(c) && entry.get("Data").isJsonArray()) {
                for (JsonElement e : entry.getAsJsonArray("Data")) result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    /** Queues a server event (GetEvents TypeId/ObjectId) for the customer, as the backend would. */
    public synchronized void queueEvent(String identifier, int typeId, int objectId) {
        // An unknown identifier does nothing, because queue ignores a null customer; a
        // TypeId/ObjectId pair already waiting is not added twice.
        queue(findCustomer(identifier), typeId, objectId);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The routine is the last path segment in lower case: a request to /api/GetCard gives
            // getcard. getPath excludes the query, and a path ending in / gives an empty name,
            // which dispatch answers with 404.
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.US);
            // The body is read before taking the monitor, so a slow upload does not block other
            // requests.
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Object out;
            // All state is read and changed under this monitor, the same one the synchronized
            // public methods use, so each request sees and leaves a consistent store.
            synchronized (this) {
                out = dispatch(name, type, body, ex.getRequestURI().getQuery());
            }
            // The reply follows the Java type dispatch returned. A JsonObject is sent as JSON, a
            // byte[] as PNG and a String as the HTML payment page. null means an unknown routine
            // or image and becomes an empty 404.
            if (out instanceof JsonObject) {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson((JsonObject) out).getBytes(UTF8));
            } else if (out instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) out);
            } else if (out instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(UTF8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            // Closing in finally releases the exchange on every path, including when send itself
            // fails.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange reads -1 as "no body" and 0 as a chunked body of unknown length, so empty
        // replies pass -1 and skip the write.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            // Closing the body stream completes the response.
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads to the end of the stream, where read returns -1 and ends the loop.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private Object dispatch(String name, String type, byte[] body, String query) {
        // The payment page is a browser GET with its id in the query. It is answered before any
        // body parsing and outside the WRAPPERS table.
        if (name.equals("payment")) return completePayment(query);
        JsonObject req = new JsonObject();
        Map<String, byte[]> parts = null;
        // Multipart bodies (the photo uploads) are split into named parts and leave req empty; any
        // other non-empty body must be JSON.
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            parts = multipart(type, body);
        } else if (body.length > 0) {
            // Valid JSON that is not an object, such as an array, leaves req empty. Text that is
            // not JSON throws, and handle answers 500.
            JsonElement e = JsonParser.parseString(new String(body, UTF8));
            if (e.isJsonObject()) req = e.getAsJsonObject();
        }
        // The image routes return raw bytes, or null for a hash or object with no stored image,
        // which becomes a 404.
        if (name.equals("getimagebyhash")) return images.get(s(req, "hash"));
        if (name.equals("getimagestream")) return imageFor(i(req, "imageType", 0), i(req, "id", 0));
        // A routine outside CALLS gets no wrapper, and so a 404.
        String wrapper = WRAPPERS.get(name);
        if (wrapper == null) return null;
        JsonObject payload;
        try {
            payload = call(name, req, parts);
            // Routines with nothing to return give null, but a JsonObject is still needed to carry
            // the success ErrorMessage with Code 0.
            if (payload == null) payload = new JsonObject();
            payload.add("ErrorMessage", o("Code", 0, "Message", "", "LogReferenceId", 0));
        } catch (Fail f) {
            // A failure reply holds only ErrorMessage, with a fresh LogReferenceId taken from
            // nextId, so the data fields of a success reply are absent.
            payload = o("ErrorMessage", o("Code", f.code, "Message", f.getMessage(), "LogReferenceId", nextId++));
            // register is the one routine whose failure reply also carries an empty Data object.
            if (name.equals("register")) payload.add("Data", new JsonObject());
        }
        // For example, a successful getshop answers {"GetShopResult": {"Shop": {...},
        // "ErrorMessage": {"Code": 0, ...}}}.
        return o(wrapper, payload);
    }

    private JsonObject call(String name, JsonObject req, Map<String, byte[]> parts) {
        // The routines before the me() call below work without a registered caller. They cover
        // registration, the public lists, logs sent before registration, and the uploads, which
        // find their caller from their own multipart field.
        if (name.equals("register")) return register(req);
        if (name.equals("getapplicationpreconfig")) {
            // OfferLink points back at this server, so it depends on the port chosen in start().
            return o("Countries", countries, "OfferLink", base + "/offers", "ReleaseNotes", releaseNotes);
        }
        if (name.equals("getcountries")) return o("Countries", countries);
        if (name.equals("sendunregisteredpushidentifier")) {
            unregisteredPushIds.put(s(req, "DeviceIdentifier"), s(req, "PushIdentifier"));
            return null;
        }
        if (name.equals("sendapplicationlogs")) {
            // Stored with CustomerId 0, since the caller is not looked up.
            log("logs", null, req.get("applicationLogs"));
            return null;
        }
        if (name.equals("uploadscannedphoto") || name.equals("uploadcheckphoto")) {
            return upload(name, parts);
        }
        // Every routine after this line needs a known SecurityKey. me() throws 1004 for an unknown
        // or missing key, and 1001 for one retired by a device move.
        JsonObject c = me(req.get("clientApplicationIdentifier"));
        if (name.equals("getapplicationconfig")) return config(c);
        if (name.equals("getreleasenotes")) return o("Notes", releaseNotes);
        if (name.equals("getidentifiers")) return o("Identifiers", c.getAsJsonArray("Identifiers"));
        if (name.equals("getevents")) {
            // getevents drains the queue: the waiting events are returned and replaced by an empty
            // array, so each event is delivered once. A request with latitude also stores the
            // caller's position.
            JsonArray events = c.getAsJsonArray("Events");
            c.add("Events", new JsonArray());
            if (req.has("latitude")) {
                c.addProperty("GeoLatitude", d(req, "latitude"));
                c.addProperty("GeoLongitude", d(req, "longitude"));
            }
            return o("Data", events);
        }
        if (name.equals("getapplicationevents")) {
            JsonArray types = new JsonArray();
            // Unlike getevents, this only lists the waiting TypeIds and leaves the queue as it is.
            for (JsonElement e : c.getAsJsonArray("Events")) types.add(i(e.getAsJsonObject(), "TypeId", 0));
            return o("Events", types);
        }
        if (name.equals("getblacklist")) return o("Data", blackList);
        if (name.equals("getrequestedcard")) return requestedCard(c);
        if (name.equals("getclients")) {
            JsonArray list = new JsonArray();
            for (JsonObject cl : clients) list.add(pub(cl));
            return o("Clients", list);
        }
        if (name.equals("getclientdefaulttemplates")) {
            JsonArray list = new JsonArray();
            for (JsonObject t : templates) {
                // clientId is compared as a number; when it is missing, the default -1 matches no
                // template.
                if (i(t, "ClientId", 0) == i(req, "clientId", -1)) list.add(pub(t));
            }
            return o("Data", list);
        }
        if (name.equals("getclientshops")) {
            JsonArray list = new JsonArray();
            for (JsonObject shop : shops) {
                // Here clientId is compared as text with the shop's integer ClientId. Sending 1 or
                // "1" returns shops 11 and 12, while 1.0 returns nothing.
                if (String.valueOf(i(shop, "ClientId", 0)).equals(s(req, "clientId"))) list.add(shop);
            }
            return o("Shops", list);
        }
        // An unknown shopId fails the call with 1040 through shop().
        if (name.equals("getshop")) return o("Shop", shop(i(req, "shopId", 0)));
        if (name.equals("getshoplist")) {
            JsonArray list = new JsonArray();
            // Each element's Id is looked up in turn, so one unknown id fails the whole list with
            // 1040.
            for (JsonElement e : arr(req, "shops")) list.add(shop(i(e.getAsJsonObject(), "Id", 0)));
            return o("Data", list);
        }
        if (name.equals("getimage")) {
            byte[] png = imageFor(i(req, "imageType", 0), i(req, "id", 0));
            // Returns the same image as getimagestream, Base64-encoded inside JSON. An object
            // without an image gives an empty string rather than a failure.
            return o("Image", png == null ? "" : Base64.getEncoder().encodeToString(png));
        }
        if (name.equals("getindoormap")) return o("Data", indoorMap(i(req, "mapId", 0)));
        if (name.equals("getlocationregions")) {
            JsonArray list = new JsonArray();
            // Every region goes to every caller; the stored objects are sent as they are, since
            // they have no _ keys.
            for (JsonObject r : regions) list.add(r);
            return o("Data", list);
        }
        if (name.equals("sendpushidentifier")) {
            // The push identifier and version code overwrite any earlier values on the customer
            // record.
            c.addProperty("PushIdentifier", s(req, "identifier"));
            c.addProperty("CodeVersion", i(req, "versionCode", 0));
            return null;
        }
        if (name.equals("updateversion")) {
            c.addProperty("AppVersion", s(req, "version"));
            c.addProperty("CodeVersion", i(req, "codeVersion", 0));
            return null;
        }
        if (name.equals("updateidentifier")) return updateIdentifier(c, req.getAsJsonObject("identifier"));
        if (name.equals("confirmidentifier")) return confirmIdentifier(c, s(req, "identifier"), s(req, "code"));
        // A new code goes to each identifier still waiting for confirmation (StatusId 1). Each new
        // code replaces the one sent before, so older codes stop working.
        if (name.equals("resendconfirmmessage")) {
            for (JsonElement e : c.getAsJsonArray("Identifiers")) {
                JsonObject ident = e.getAsJsonObject();
                if (i(ident, "StatusId", 0) == 1) sendCode(s(ident, "Identifier"), "confirmation");
            }
            return null;
        }
        if (name.equals("synchronizecards")) return synchronizeCards(c, arr(req, "cards"));
        // Lists changed or deleted cards without clearing _dirty, which only getcard and getcoupon
        // clear, so the same cards keep appearing until the app reloads them. Deleted cards appear
        // in every answer.
        if (name.equals("getupdatedcards")) {
            JsonArray list = new JsonArray();
            for (JsonObject card : cards) {
                if (owner(card) == id(c) && (b(card, "_dirty") || b(card, "_deleted"))) list.add(syncView(card));
            }
            return o("Cards", list);
        }
        if (name.equals("getcard")) {
            // A card that is unknown or not the caller's gives an empty Cards list, not an error.
            JsonObject card = myCard(c, i(req, "cardId", 0));
            JsonArray list = new JsonArray();
            if (card != null) list.add(fullCard(card));
            return o("Cards", list);
        }
        if (name.equals("getcoupon")) {
            JsonObject card = myCard(c, i(req, "couponId", 0));
            // Only TypeId 3 records are coupons; asking here for a plain card's id fails with
            // 1037.
            if (card == null || i(card, "TypeId", 0) != 3) throw new Fail(1037, "Coupon not found");
            return o("Data", fullCard(card));
        }
        if (name.equals("deletecard")) {
            // Deletion only marks the caller's cards with _deleted; unknown ids and ids of other
            // customers' cards are skipped.
            for (JsonElement e : arr(req, "cardIdList")) {
                JsonObject card = myCard(c, e.getAsInt());
                if (card != null) card.addProperty("_deleted", true);
            }
            return null;
        }
        if (name.equals("createcard")) {
            // The checks run in this order: a locked or deactivated account, then a missing
            // confirmed e-mail (1004), then an unknown template (1037).
            writable(c);
            needEmail(c, 1004);
            JsonObject t = byId(templates, i(req, "templateId", 0));
            if (t == null) throw new Fail(1037, "Card template not found");
            JsonObject card = issueFromTemplate(c, t, s(req, "number"));
            return o("CardId", id(card));
        }
        if (name.equals("getclientcustomercardsbyqrcode") || name.equals("getnearestpartnercards")) {
            return o("Cards", partnerCards(c, name, req));
        }
        if (name.equals("getusercards")) {
            JsonArray list = new JsonArray();
            for (JsonObject uc : userCards) {
                // pub strips _owner and _localId from each user card.
                if (owner(uc) == id(c)) list.add(pub(uc));
            }
            return o("UsersCards", list);
        }
        if (name.equals("postusercard") || name.equals("updateusercard")) {
            return saveUserCard(c, req.getAsJsonObject("userCard"), name.equals("postusercard"));
        }
        if (name.equals("deleteusercard")) {
            // User cards are removed outright. An id that is not the caller's finds null, and
            // removing null from the list changes nothing.
            for (JsonElement e : arr(req, "cardIdList")) userCards.remove(myUserCard(c, e.getAsInt()));
            return null;
        }
        if (name.equals("shareusercard")) return shareUserCard(c, i(req, "id", 0), s(req, "identifier"));
        if (name.equals("getmessages")) return o("Messages", messagesFor(c, req));
        if (name.equals("getmessage")) {
            JsonObject m = byId(messages, i(req, "messageId", 0));
            // Unknown and hidden messages fail the same way, so a hidden message cannot be read by
            // id.
            if (m == null || !visible(c, m)) throw new Fail(1040, "Message not found");
            return o("Messages", a(messageView(c, m)));
        }
        if (name.equals("updatemessage")) {
            // Statuses are kept per customer, keyed by the message id as text; a missing status
            // defaults to 1.
            c.getAsJsonObject("MessageStatuses").addProperty(String.valueOf(i(req, "messageId", 0)), i(req, "status", 1));
            return null;
        }
        if (name.equals("changesubscribestatus")) {
            // Status 2 for a sender hides that sender's broadcast messages from this caller (see
            // visible); messages addressed to the caller still show.
            c.getAsJsonObject("Subscriptions").addProperty(String.valueOf(i(req, "clientId", 0)), i(req, "status", 1));
            return null;
        }
        if (name.equals("getoffers")) {
            JsonArray list = new JsonArray();
            // Every offer is listed with the caller's CanGet and balance. Distance stays 0,
            // because no location is passed to offerView here.
            for (JsonObject offer : offers) list.add(offerView(c, offer, null));
            return o("Data", list);
        }
        if (name.equals("getoffer")) {
            // An offer is found only when both offerId and its Type match.
            JsonObject offer = offer(i(req, "offerId", 0), i(req, "typeId", 0));
            if (offer == null) throw new Fail(4011, "Offer not found");
            return o("Data", offerView(c, offer, req));
        }
        if (name.equals("createcardbyoffer")) return createCardByOffer(c, i(req, "offerId", 0), i(req, "typeId", 0));
        if (name.equals("getloyaltyprogram")) return o("Data", programView(c, program(i(req, "id", 0))));
        if (name.equals("joinloyaltyprogram")) {
            writable(c);
            join(c, program(i(req, "programId", 0)));
            return null;
        }
        if (name.equals("purchasecoupon")) {
            writable(c);
            // The fixed payment type 1 means points, so coupons paid through the web fail here
            // with 4009 and must go through startpayment.
            purchase(c, i(req, "programId", 0), i(req, "couponId", 0), 1);
            return null;
        }
        if (name.equals("startpayment")) return startPayment(c, req);
        if (name.equals("redeemcoupon")) {
            JsonObject coupon = req.getAsJsonObject("coupon");
            JsonObject card = myCard(c, i(coupon, "CouponId", 0));
            // Redeeming marks the coupon deleted and keeps the hash and date sent. An unknown
            // coupon, or one already redeemed, is ignored, so the first redemption's data stays.
            if (card != null && !b(card, "_deleted")) {
                card.addProperty("_deleted", true);
                card.addProperty("_redeemedWith", s(coupon, "RedemptionHash"));
                card.addProperty("_redeemDate", s(coupon, "RedeemDate"));
            }
            return null;
        }
        if (name.equals("withdrawpoints")) return withdraw(c, req);
        if (name.equals("addpointsbytag")) {
            writable(c);
            JsonObject card = myCard(c, i(req, "cardId", 0));
            // The checks run in order: an unknown tag fails with 1060, then a card that is missing
            // or in another program also fails with 1060. Then awardPoints runs, and its refusal
            // (not a member, or tag already used) becomes 4010 with its SupportMessage. Scanning
            // TAG_POINTS with a card from template 101 adds 10 points to program 1.
            JsonObject tag = pointTag(s(req, "tagLink"));
            if (tag == null) throw new Fail(1060, "This tag doesn't exist");
            if (card == null || i(card, "LoyaltyProgramId", -1) != i(tag, "_program", 0)) {
                throw new Fail(1060, "This tag is not for this card");
            }
            JsonObject point = awardPoints(c, tag);
            if (!b(point, "CanGet")) throw new Fail(4010, s(point, "SupportMessage"));
            return o("NumberOfPoints", i(tag, "NumberOfPoints", 0));
        }
        if (name.equals("scantag")) return scanTag(c, s(req, "tag"));
        if (name.equals("cardbytag")) return cardByTag(c, s(req, "tag"), s(req, "confirmationCode"));
        if (name.equals("getcardpreviewbytag")) {
            // CardPreview is scanTag's DataTemplate, so an unknown tag fails with 1060 here too.
            JsonObject scanned = scanTag(c, s(req.getAsJsonObject("qrCode"), "Value"));
            return o("CardPreview", scanned.get("DataTemplate"));
        }
        if (name.equals("submitqrcode")) {
            // Without a qrCode the call succeeds and returns nothing. A points tag returns a null
            // CardId, because cardByTag answers it with DataPoint only.
            if (!req.has("qrCode")) return null;
            JsonObject result = cardByTag(c, s(req.getAsJsonObject("qrCode"), "Value"), null);
            return o("CardId", result.get("CardId"));
        }
        if (name.equals("getcheckinlist")) return o("Data", checkinList(c, d(req, "latitude"), d(req, "longitude")));
        if (name.equals("checkin")) return checkin(c, i(req, "placeId", 0), d(req, "latitude"), d(req, "longitude"));
        if (name.equals("sharecard")) {
            return shareCard(c, s(req, "identifier"), s(req, "cardHash"), b(req, "isGift"), b(req, "sendFromServer"));
        }
        if (name.equals("sendcardtofriend")) {
            writable(c);
            // An existing friend gets a new card from the template, with a new number, unless they
            // already hold one. For an unknown identifier nothing is stored, unlike sharecard; the
            // call only answers IsExistingCustomer false.
            JsonObject friend = findCustomer(s(req, "identifier"));
            JsonObject t = byId(templates, i(req, "cardTemplateId", 0));
            if (friend != null && t != null && !hasTemplateCard(friend, id(t))) issueCard(friend, t, null);
            return o("IsExistingCustomer", friend != null);
        }
        if (name.equals("sendcardusagestatistic")) {
            // Reports are stored as sent, under the caller's id, for reports() to read back.
            log("usage", c, req.get("statistic"));
            return null;
        }
        if (name.equals("sendcustomeractions")) {
            log("actions", c, req.get("actionList"));
            return null;
        }
        if (name.equals("socialpostlog")) {
            log("social", c, req.get("posts"));
            return null;
        }
        // A name added to CALLS without a branch above ends here, as error -1 inside a normal 200
        // reply.
        throw new Fail(-1, "Unknown call " + name);
    }

    // ---------------------------------------------------------------- customers and identifiers

    private JsonObject register(JsonObject req) {
        String email = s(req, "Identifier");
        String device = s(req, "DeviceIdentifier");
        String code = s(req, "VerificationCode");
        String fbId = s(req, "ProviderUserId");
        // An e-mail is required even for anonymous registrations, which use an address in
        // ANONYMOUS_DOMAIN.
        if (empty(email)) throw new Fail(2014, "An e-mail is needed to register");
        // The Identifier is looked up both as a stored e-mail and as any confirmed identifier of
        // an existing customer.
        JsonObject c = findCustomer(email);
        if (c == null) {
            c = newCustomer(email, device);
        } else if (!eq(device, s(c, "DeviceIdentifier")) && !(!empty(fbId) && fbId.equals(s(c, "ProviderUserId")))) {
            // The e-mail belongs to a customer on another device: a code sent to the e-mail proves it.
            if (empty(code)) {
                // Registering again from the same device, or with the same social ProviderUserId,
                // skips verification. Otherwise the first attempt without a code sends one to the
                // e-mail and fails with 1001, and the app repeats the call with VerificationCode.
                sendCode(email, "verification");
                throw new Fail(1001, "This e-mail is used on another device. We have sent a verification code to " + email);
            }
            // The code is compared with the last one sent to this e-mail, and it is not removed
            // after use.
            if (!code.equals(codes.get(norm(email)))) throw new Fail(1050, "Wrong verification code");
            // Retiring the old key makes the other device's next call fail with 1001 in me(). The
            // customer keeps its data, gets a new key, and event 11 is queued.
            retiredKeys.add(s(c, "SecurityKey"));
            c.addProperty("OldDeviceIdentifier", s(c, "DeviceIdentifier"));
            c.addProperty("DeviceIdentifier", device);
            c.addProperty("SecurityKey", UUID.randomUUID().toString());
            queue(c, 11, 0);
        }
        // Only keys present in the request overwrite the record, so a later registration that
        // omits one keeps the earlier value. The ProviderUserId stored here is what lets a later
        // registration skip the code.
        for (String key : new String[]{"PlatformType", "AppVersion", "CodeVersion", "OsVersion", "Culture",
                "isSupportBLE", "DeviceType", "GeoLatitude", "GeoLongitude", "ProviderUserId", "ProviderAccessToken"}) {
            if (req.has(key)) c.add(key, req.get(key));
        }
        // The SecurityKey sent here is the value me() later matches.
        JsonObject ident = o("DeviceIdentifier", s(c, "DeviceIdentifier"), "SecurityKey", s(c, "SecurityKey"),
                "Version", "1", "MobilePhoneNumber", s(c, "MobilePhoneNumber"),
                "OldDeviceIdentifier", s(c, "OldDeviceIdentifier"));
        return o("Data", o("ClientApplicationIdentifier", ident, "CustomerStatus", i(c, "CustomerStatus", 1)));
    }

    private JsonObject newCustomer(String email, String device) {
        // Whether a customer is anonymous is decided from the e-mail alone, in lower case.
        boolean anonymous = email.toLowerCase(Locale.US).endsWith(ANONYMOUS_DOMAIN);
        // Balances holds points per program id, and having a key there is what makes the customer
        // a participant. Events is the queue that getevents drains. MessageStatuses, Subscriptions
        // and Checkins are keyed by id as text, and UsedTags and Transactions guard against
        // repeats.
        JsonObject c = o("CustomerId", nextId++, "Email", email, "Anonymous", anonymous, "DeviceIdentifier", device,
                "SecurityKey", UUID.randomUUID().toString(), "OldDeviceIdentifier", "", "MobilePhoneNumber", "",
                "CustomerStatus", 1, "Identifiers", new JsonArray(), "Balances", new JsonObject(),
                "Events", new JsonArray(), "MessageStatuses", new JsonObject(), "Subscriptions", new JsonObject(),
                "UsedTags", new JsonArray(), "Transactions", new JsonArray(), "ShopsSent", new JsonArray(),
                "Checkins", new JsonObject());
        if (!anonymous) {
            // A real e-mail counts as confirmed (StatusId 2) at once, so needEmail passes, and
            // event 1 is queued. Anonymous customers start with no identifiers.
            c.getAsJsonArray("Identifiers").add(o("Identifier", email, "StatusId", 2, "TypeId", 2, "IsPrimary", true));
            queue(c, 1, 0);
        }
        customers.add(c);
        // Every new customer gets events 9, 19 and 22, then event 5 for each public program.
        queue(c, 9, 0);
        queue(c, 19, 0);
        queue(c, 22, 0);
        for (JsonObject p : programs) {
            if (b(p, "IsPublic")) queue(c, 5, id(p));
        }
        // Invitations already waiting for this e-mail queue event 18, after which requestedCard
        // offers the newest one.
        for (JsonObject share : shares) {
            if (!b(share, "_used") && eqIdent(s(share, "_to"), email)) queue(c, 18, 0);
        }
        return c;
    }

    /** The caller of an authenticated call: 1004 unknown, 1001 moved to another device. */
    private JsonObject me(JsonElement e) {
        // The key may arrive as a bare string, as a string holding a JSON object, or as an object;
        // in the last two cases its SecurityKey member is used. For example, the text
        // {"SecurityKey":"k1"} gives the key k1.
        String key = null;
        if (e != null && e.isJsonPrimitive()) {
            key = e.getAsString();
            try {
                // Text that is not JSON, or that parses to something other than an object, keeps
                // the raw string as the key.
                JsonElement parsed = JsonParser.parseString(key);
                if (parsed.isJsonObject()) e = parsed;
            } catch (Exception ignored) {
            }
        }
        if (e != null && e.isJsonObject()) key = s(e.getAsJsonObject(), "SecurityKey");
        if (key != null) {
            for (JsonObject c : customers) {
                if (key.equals(s(c, "SecurityKey"))) return c;
            }
            // A retired key fails with 1001, and any other unknown or missing key falls through to
            // 1004.
            if (retiredKeys.contains(key)) throw new Fail(1001, "Your account is now used on another device");
        }
        throw new Fail(1004, "Please register");
    }

    private void writable(JsonObject c) {
        // Status 3 fails with 1032 and status 4 with 3006; any other status, including the default
        // 1, lets the call change data.
        int status = i(c, "CustomerStatus", 1);
        if (status == 3) throw new Fail(1032, "Your account is locked");
        if (status == 4) throw new Fail(3006, "Your account is deactivated");
    }

    private void needEmail(JsonObject c, int code) {
        // Requires a confirmed e-mail identifier (TypeId 2). Code 2014 selects the message about
        // adding an e-mail; any other code selects the registration message.
        if (!hasIdentifier(c, 2)) {
            throw new Fail(code, code == 2014 ? "Add your e-mail to get this" : "Register with your e-mail to get cards");
        }
    }

    private boolean hasIdentifier(JsonObject c, int typeId) {
        for (JsonElement e : c.getAsJsonArray("Identifiers")) {
            JsonObject ident = e.getAsJsonObject();
            // Only confirmed identifiers (StatusId 2) count. updateIdentifier gives e-mails TypeId
            // 2 and phones TypeId 1, so hasIdentifier(c, 1) asks for a confirmed phone.
            if (i(ident, "TypeId", 0) == typeId && i(ident, "StatusId", 0) == 2) return true;
        }
        return false;
    }

    private JsonObject findCustomer(String identifier) {
        // An empty or null identifier matches nobody, and the first matching customer in the list
        // wins.
        if (empty(identifier)) return null;
        for (JsonObject c : customers) {
            // The stored e-mail matches without regard to case, whether confirmed or not; other
            // identifiers must be confirmed and are compared through norm.
            if (s(c, "Email").equalsIgnoreCase(identifier)) return c;
            for (JsonElement e : c.getAsJsonArray("Identifiers")) {
                JsonObject ident = e.getAsJsonObject();
                if (i(ident, "StatusId", 0) == 2 && eqIdent(s(ident, "Identifier"), identifier)) return c;
            }
        }
        return null;
    }

    private JsonObject updateIdentifier(JsonObject c, JsonObject in) {
        // A missing identifier object gives an empty value, since s() accepts null, and fails with
        // 1010.
        String value = s(in, "Identifier");
        if (empty(value)) throw new Fail(1010, "The identifier is empty");
        JsonArray list = c.getAsJsonArray("Identifiers");
        JsonObject found = null;
        // With no break, the last matching entry wins.
        for (JsonElement e : list) {
            if (eqIdent(s(e.getAsJsonObject(), "Identifier"), value)) found = e.getAsJsonObject();
        }
        // StatusId 3 in the request removes the identifier and ends the call; removing an unknown
        // one does nothing.
        if (i(in, "StatusId", 0) == 3) {
            if (found != null) list.remove(found);
            return null;
        }
        // Only another customer's confirmed identifiers or e-mail block the value with 1012; an
        // unconfirmed entry elsewhere does not.
        JsonObject other = findCustomer(value);
        if (other != null && other != c) throw new Fail(1012, value + " is used by another account");
        if (found == null) {
            // A new identifier starts unconfirmed. Without a TypeId it gets 2 when it contains @
            // and 1 otherwise, so 380441112233 becomes a phone.
            found = o("Identifier", value, "StatusId", 1, "TypeId", i(in, "TypeId", value.contains("@") ? 2 : 1));
            list.add(found);
        }
        // Making one identifier primary first clears the flag on all the others, so at most one
        // stays primary.
        if (b(in, "IsPrimary")) {
            for (JsonElement e : list) e.getAsJsonObject().addProperty("IsPrimary", false);
        }
        found.addProperty("IsPrimary", b(in, "IsPrimary"));
        // A confirmation code is sent on every update unless the identifier is already confirmed,
        // including updates that only change IsPrimary.
        if (i(found, "StatusId", 0) != 2) sendCode(value, "confirmation");
        return null;
    }

    private JsonObject confirmIdentifier(JsonObject c, String value, String code) {
        for (JsonElement e : c.getAsJsonArray("Identifiers")) {
            JsonObject ident = e.getAsJsonObject();
            if (!eqIdent(s(ident, "Identifier"), value)) continue;
            // Confirming an identifier that is already confirmed succeeds without checking the
            // code.
            if (i(ident, "StatusId", 0) == 2) return null;
            // The code must equal the last one sent to this identifier, found through norm.
            if (empty(code) || !code.equals(codes.get(norm(value)))) throw new Fail(1050, "Wrong confirmation code");
            ident.addProperty("StatusId", 2);
            // A confirmed phone (TypeId 1) also becomes MobilePhoneNumber, which register returns.
            if (i(ident, "TypeId", 0) == 1) c.addProperty("MobilePhoneNumber", value);
            queue(c, 1, 0);
            return null;
        }
        // Fails with 1050 when the caller has no such identifier.
        throw new Fail(1050, "Nothing to confirm for " + value);
    }

    private void sendCode(String identifier, String what) {
        // Produces four digits from 1000 to 9999. The code is printed so a person or test can read
        // it, and kept for lastCode().
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(norm(identifier), code);
        System.out.println("[StubServer] " + what + " code for " + identifier + ": " + code);
    }

    private JsonObject config(JsonObject c) {
        // CustomerId and CustomerStatus come from the caller's record; the CSS is fixed.
        return o("ConfigList", a(o("Name", "UserSettings:CustomerStatus", "Value", i(c, "CustomerStatus", 1)),
                o("Name", "UserSettings:CustomerId", "Value", id(c)),
                o("Name", "UserSettings:MessageCss", "Value", "body{font-family:sans-serif;color:#333;}")));
    }

    private void queue(JsonObject c, int type, int objectId) {
        if (c == null) return;
        JsonObject event = o("TypeId", type, "ObjectId", objectId);
        JsonArray events = c.getAsJsonArray("Events");
        // JsonObject equality compares members, so a pair already waiting is not queued again.
        // newCustomer and cardIssued both queue 9 with ObjectId 0, yet only one such event waits
        // until getevents drains it.
        if (!events.contains(event)) events.add(event);
    }

    // ---------------------------------------------------------------- cards

    private JsonObject synchronizeCards(JsonObject c, JsonArray sent) {
        // The first loop applies what the app sent; the second answers with the caller's cards.
        JsonArray out = new JsonArray();
        Set<Integer> sentIds = new HashSet<Integer>();
        for (JsonElement e : sent) {
            JsonObject local = e.getAsJsonObject();
            int cardId = i(local, "CardId", 0);
            sentIds.add(cardId);
            JsonObject card = myCard(c, cardId);
            if (card == null) {
                // Ids the caller does not own are answered as deleted (StatusId 4), so the app
                // drops them.
                out.add(o("CardId", cardId, "StatusId", 4, "LastSyncDate", date(now())));
                continue;
            }
            // StatusId 6 from the app deletes the card on the server, and IsFavourite is copied
            // only when sent.
            if (i(local, "StatusId", 0) == 6) card.addProperty("_deleted", true);
            if (local.has("IsFavourite")) card.addProperty("IsFavourite", b(local, "IsFavourite"));
        }
        for (JsonObject card : cards) {
            // Deleted cards are answered only when the app mentioned them in this request, so a
            // deleted card the app no longer sends stays out of later answers.
            if (owner(card) != id(c) || (b(card, "_deleted") && !sentIds.contains(id(card)))) continue;
            // no image hashes, as the app sends none: the app then reloads a changed card's images
            JsonObject v = syncView(card);
            v.remove("FrontImageHash");
            v.remove("BackImageHash");
            out.add(v);
        }
        return o("Cards", out);
    }

    private JsonObject syncView(JsonObject card) {
        JsonObject v = pub(card);
        // Statuses take precedence in this order: deleted gives 4, then changed gives 5, then the
        // card's own StatusId. _dirty is not cleared here.
        v.addProperty("StatusId", b(card, "_deleted") ? 4 : b(card, "_dirty") ? 5 : i(card, "StatusId", 1));
        v.addProperty("LastSyncDate", date(now()));
        return v;
    }

    /** getcard/getcoupon view: a changed card answers 5 once (so the app reloads it), then its own status. */
    private JsonObject fullCard(JsonObject card) {
        JsonObject v = syncView(card);
        // The flag is cleared after syncView has read it, so this answer still says 5 and the next
        // one gives the card's own status.
        card.addProperty("_dirty", false);
        int program = i(card, "LoyaltyProgramId", -1);
        // PointBalance is filled in only for points cards (TypeId 1) of a program. It comes from
        // the owner's balance truncated to an int, so 20.0 points gives 20.
        if (program > 0 && i(card, "TypeId", 0) == 1) {
            v.addProperty("PointBalance", (int) balance(customerById(owner(card)), program));
        }
        JsonArray cardShops = new JsonArray();
        // Every shop of the card's client is attached to the answer.
        for (JsonObject shop : shops) {
            if (i(shop, "ClientId", 0) == i(card, "ClientId", 0)) cardShops.add(shop);
        }
        v.add("Shops", cardShops);
        return v;
    }

    private JsonObject issueFromTemplate(JsonObject c, JsonObject t, String number) {
        // The checks run in order. Templates marked _life need a confirmed phone (2007). A second
        // card from the same template fails with 1046, unless the template takes a custom number,
        // like gift card 102.
        if (b(t, "_life") && !hasIdentifier(c, 1)) throw new Fail(2007, "Only for life:) subscribers");
        if (!b(t, "CustomNumber") && hasTemplateCard(c, id(t))) throw new Fail(1046, "You already have this card");
        int program = i(t, "_program", 0);
        // For a program template the customer has not joined, joining adds the welcome bonus and
        // issues the card from the program's _template, and that card is returned. The number
        // argument is not used on this path.
        if (program > 0 && !c.getAsJsonObject("Balances").has(String.valueOf(program))) {
            join(c, program(program));
            return templateCard(c, id(t));
        }
        return issueCard(c, t, number);
    }

    private JsonObject issueCard(JsonObject c, JsonObject t, String number) {
        // An unknown client leaves cl null; the s, i and id helpers read null as empty values
        // instead of throwing.
        JsonObject cl = byId(clients, i(t, "ClientId", 0));
        int cardId = nextId++;
        // The client's barcode type decides the format of a generated number, defaulting to 2.
        int barcode = i(cl, "BarcodeTypeId", 2);
        String num = empty(number) ? number(barcode) : number;
        // Validity in days becomes an end time in ms, as text: 365 days adds 31,536,000,000 ms,
        // and 0 leaves ValidToUnixDateString empty. The L suffix keeps the product from
        // overflowing int.
        int validDays = i(t, "_validDays", 0);
        // CardHash (20 hex digits) identifies the card in shares and scanned links; _owner, _dirty
        // and _deleted are server-only fields.
        JsonObject card = o("CardId", cardId, "StatusId", 1, "IsFavourite", false, "ClientId", id(cl),
                "TypeId", i(t, "_type", 2), "CardHash", hex(10), "CodeType", i(t, "_codeType", 2),
                "BarCodeTypeId", barcode, "ClientName", s(cl, "Name"), "ClientTypeId", i(cl, "ClientTypeId", 1),
                "Keywords", s(cl, "Keywords"), "IsAllowedToSendAFriend", b(t, "_friend"),
                "IsAllowedToGift", b(t, "_gift"), "Number", num, "FullNumber", num,
                "FrontImageHash", s(t, "FrontImageHash"), "BackImageHash", s(t, "BackImageHash"),
                "SupportContacts", a(o("Type", 1, "Contact", s(cl, "Phone")), o("Type", 2, "Contact", s(cl, "_mail"))),
                "CardTemplateName", s(t, "Name"), "Description", s(t, "Description"), "CreatedDate", date(now()),
                "ProtectionType", 1, "QRCode", "", "NewsUrl", s(t, "_news"), "CardTemplateId", id(t),
                "ValidFromUnixDateString", "",
                "ValidToUnixDateString", validDays > 0 ? String.valueOf(now() + validDays * 86400000L) : "",
                "TemplateStatus", 1, "Layout", s(t, "_layout"), "IsPointsEnabled", i(t, "_program", 0) > 0,
                "PointBalance", 0, "DiscountType", i(t, "_discount", 0), "CheckPhotoEnabled", b(t, "_photo"),
                "IndoorMapId", i(t, "_indoor", 0), "_owner", id(c), "_dirty", false, "_deleted", false);
        // LoyaltyProgramId is added only for program templates, so for other cards addpointsbytag
        // compares against its default -1.
        if (i(t, "_program", 0) > 0) card.addProperty("LoyaltyProgramId", i(t, "_program", 0));
        cards.add(card);
        cardIssued(c, card, s(t, "Name"));
        // Templates with an indoor map queue event 23 with the map id; templates 101 and 201 both
        // carry map 1.
        if (i(t, "_indoor", 0) > 0) queue(c, 23, i(t, "_indoor", 0));
        return card;
    }

    private JsonObject issueCoupon(JsonObject c, JsonObject src, int program, long validTo) {
        JsonObject cl = byId(clients, i(src, "ClientId", 0));
        int cardId = nextId++;
        // One 8-digit code serves as Number, FullNumber, RedemptionCode and the single
        // RedemptionCodeList entry.
        String code = digits(8);
        String image = s(src, "ImageHash");
        // src may be a coupon template, purchase's copy of a loyalty coupon, or a source rebuilt
        // by giveCard. Program 0 leaves LoyaltyProgramId out.
        JsonObject coupon = o("CardId", cardId, "StatusId", 1, "IsFavourite", false, "ClientId", id(cl), "TypeId", 3,
                "CardHash", hex(10), "CodeType", 1, "BarCodeTypeId", 2, "ClientName", s(cl, "Name"),
                "ClientTypeId", i(cl, "ClientTypeId", 1), "Keywords", s(cl, "Keywords"),
                "IsAllowedToSendAFriend", true, "IsAllowedToGift", true, "Number", code, "FullNumber", code,
                "FrontImageHash", image, "BackImageHash", "",
                "SupportContacts", a(o("Type", 1, "Contact", s(cl, "Phone"))),
                "Name", s(src, "Name"), "Description", s(src, "Description"), "ImageHash", image,
                "TemplateId", id(src), "TermsOfUse", s(src, "TermsOfUse"), "MessageBody", s(src, "MessageBody"),
                "RedemptionCode", code, "ValidFromDate", date(now()), "ValidToDate", date(validTo),
                "RedemptionHash", hex(16), "RedemptionCodeList", a(o("CouponId", cardId, "Code", code)),
                "RedemptionType", i(src, "RedemptionType", 1), "IsAllowedToShare", 1,
                "_owner", id(c), "_dirty", false, "_deleted", false);
        if (program > 0) coupon.addProperty("LoyaltyProgramId", program);
        cards.add(coupon);
        cardIssued(c, coupon, s(src, "Name"));
        return coupon;
    }

    /** Events that follow a new card: sync cards, its retailer's shops (once), a welcome message. */
    private void cardIssued(JsonObject c, JsonObject card, String title) {
        // Queues event 7 for coupons and event 6 for cards, carrying the new card id.
        queue(c, i(card, "TypeId", 0) == 3 ? 7 : 6, id(card));
        JsonArray sent = c.getAsJsonArray("ShopsSent");
        for (JsonObject shop : shops) {
            // ShopsSent remembers which shop ids were announced, so each shop's event 8 is queued
            // once per customer, however many of its client's cards follow.
            if (i(shop, "ClientId", 0) == i(card, "ClientId", 0) && !sent.contains(new JsonPrimitive(id(shop)))) {
                sent.add(id(shop));
                queue(c, 8, id(shop));
            }
        }
        // Adds a welcome message addressed only to this customer (_to) and valid for 30 days,
        // followed by event 9.
        messages.add(o("Id", nextId++, "Sender", s(card, "ClientName"), "SenderId", i(card, "ClientId", 0),
                "SenderType", 1, "Received", date(now()), "CardId", id(card), "Type", 2,
                "Subject", "Welcome: " + title, "Body", "<p>Your " + title + " (" + s(card, "FullNumber")
                        + ") is in your wallet.</p>", "ImageHash", s(card, "FrontImageHash"),
                "ValidFromUTCDate", date(now()), "ValidToUTCDate", date(now() + 30 * 86400000L), "_to", id(c)));
        queue(c, 9, 0);
    }

    private JsonObject myCard(JsonObject c, int cardId) {
        for (JsonObject card : cards) {
            // Deleted cards are still found here; callers that must skip them check _deleted
            // themselves.
            if (id(card) == cardId && owner(card) == id(c)) return card;
        }
        return null;
    }

    private boolean hasTemplateCard(JsonObject c, int templateId) {
        return templateCard(c, templateId) != null;
    }

    private JsonObject templateCard(JsonObject c, int templateId) {
        for (JsonObject card : cards) {
            // Only live, non-coupon cards count, so a deleted card no longer blocks issuing a new
            // one from the same template.
            if (owner(card) == id(c) && !b(card, "_deleted") && i(card, "TypeId", 0) != 3
                    && i(card, "CardTemplateId", 0) == templateId) return card;
        }
        return null;
    }

    private JsonArray partnerCards(JsonObject c, String name, JsonObject req) {
        Set<Integer> clientIds = new HashSet<Integer>();
        if (name.equals("getclientcustomercardsbyqrcode")) {
            // A QR text may name a template, a card hash or a share, and each match adds its
            // client; when nothing matches, the call fails with 1037.
            String value = s(req.getAsJsonObject("qrCode"), "Value");
            JsonObject t = template(value);
            JsonObject card = cardByHash(value);
            JsonObject share = share(value);
            if (t != null) clientIds.add(i(t, "ClientId", 0));
            if (card != null) clientIds.add(i(card, "ClientId", 0));
            if (share != null) clientIds.add(i(byId(cards, i(share, "_card", 0)), "ClientId", 0));
            if (clientIds.isEmpty()) throw new Fail(1037, "No card for this QR code");
        } else {
            // radius is in km and distances are in metres; the request key is spelled lattitude.
            // From shop 11's position, a radius of 1 takes in shops 11, 21, 31 and 41 (the
            // farthest about 614 m away), but not shop 12, about 2.55 km away.
            double radiusKm = d(req, "radius");
            for (JsonObject shop : shops) {
                double m = distance(d(req, "lattitude"), d(req, "longitude"), d(shop, "GeoLattitude"), d(shop, "GeoLongitude"));
                // clientId 0, the default, accepts the shops of every client.
                if (m <= radiusKm * 1000 && (i(req, "clientId", 0) == 0 || i(req, "clientId", 0) == i(shop, "ClientId", 0))) {
                    clientIds.add(i(shop, "ClientId", 0));
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject card : cards) {
            // Only the CardIds of the caller's live cards from those clients are returned.
            if (owner(card) == id(c) && !b(card, "_deleted") && clientIds.contains(i(card, "ClientId", 0))) {
                out.add(o("CardId", id(card)));
            }
        }
        return out;
    }

    private JsonObject cardByHash(String text) {
        for (String seg : segments(text)) {
            for (JsonObject card : cards) {
                // Only the part before the first _ is compared, and exactly, so a share-link
                // segment <cardHash>_r<shareHash> resolves to the shared card.
                if (seg.split("_")[0].equals(s(card, "CardHash"))) return card;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- user cards

    private JsonObject saveUserCard(JsonObject c, JsonObject in, boolean create) {
        JsonObject uc;
        if (create) {
            int serverId = nextId++;
            // A new user card uses one id as both CardId and ServerId; id() reads CardId, since
            // the record has no Id.
            uc = o("CardId", serverId, "ServerId", serverId, "StatusId", 1, "_owner", id(c), "_localId", i(in, "LocalID", 0));
            userCards.add(uc);
        } else {
            // Updates look up the ServerId among the caller's own cards and fail with 1037 when it
            // is not there.
            uc = myUserCard(c, i(in, "ServerId", 0));
            if (uc == null) throw new Fail(1037, "Card not found");
        }
        JsonObject cl = byId(clients, i(in, "ClientId", 0));
        uc.addProperty("Description", s(in, "Description"));
        uc.addProperty("ClientId", i(in, "ClientId", 0));
        uc.addProperty("ClientName", s(in, "ClientName"));
        uc.addProperty("CardNumber", s(in, "CardNumber"));
        uc.addProperty("IsFavourite", b(in, "IsFavourite"));
        // ClientTypeId comes from a known client, or is 3 for a client this server does not know.
        uc.addProperty("ClientTypeId", cl == null ? 3 : i(cl, "ClientTypeId", 3));
        for (String key : new String[]{"FrontImageHash", "BackImageHash"}) {
            // An image hash is written only when the request has one, except that a first save
            // sets both to empty. An update without hashes therefore keeps those uploaded before.
            if (!empty(s(in, key)) || !uc.has(key)) uc.addProperty(key, empty(s(in, key)) ? "" : s(in, key));
        }
        return o("UserCard", o("ServerId", id(uc)));
    }

    private JsonObject myUserCard(JsonObject c, int serverId) {
        for (JsonObject uc : userCards) {
            if (id(uc) == serverId && owner(uc) == id(c)) return uc;
        }
        return null;
    }

    private JsonObject shareUserCard(JsonObject c, int serverId, String identifier) {
        JsonObject uc = myUserCard(c, serverId);
        if (uc == null) throw new Fail(1037, "Card not found");
        JsonObject friend = findCustomer(identifier);
        if (friend == null) throw new Fail(1049, "No yoCard user with " + identifier);
        // The friend gets an independent deep copy with its own new id, so later edits on either
        // side do not affect the other, and event 13 tells the friend. An unknown identifier fails
        // with 1049, and nothing is kept for it.
        JsonObject copy = uc.deepCopy();
        int newId = nextId++;
        copy.addProperty("CardId", newId);
        copy.addProperty("ServerId", newId);
        copy.addProperty("_owner", id(friend));
        userCards.add(copy);
        queue(friend, 13, 0);
        return null;
    }

    private JsonObject upload(String name, Map<String, byte[]> parts) {
        if (parts == null) throw new Fail(-1, "Multipart body expected");
        // The caller is found from the applicationidentifier part, which is passed to me() as a
        // string so all its key formats work.
        String app = text(parts, "applicationidentifier");
        JsonObject c = me(app == null ? null : new JsonPrimitive(app));
        byte[] image = parts.get("image");
        // Part names are matched exactly: the receipt upload sends imagehash and the user-card
        // upload sends imageHash.
        String hash = text(parts, name.equals("uploadcheckphoto") ? "imagehash" : "imageHash");
        if (image == null || empty(hash)) throw new Fail(-1, "No image");
        // The image is stored before the card lookup below, so it stays stored even if that lookup
        // then fails with 1037.
        images.put(hash, image);
        if (name.equals("uploadcheckphoto")) {
            log("receipts", c, o("ClientId", text(parts, "clientid"), "ImageHash", hash, "Size", image.length));
        } else {
            // Wrapping the id text in a JsonObject lets i() parse it: "12" gives 12, and a missing
            // or non-numeric part gives 0, which matches no card.
            JsonObject uc = myUserCard(c, i(o("id", text(parts, "id")), "id", 0));
            if (uc == null) throw new Fail(1037, "Card not found");
            // type 1 sets the front image; any other value, or none, sets the back.
            uc.addProperty("1".equals(text(parts, "type")) ? "FrontImageHash" : "BackImageHash", hash);
        }
        return null;
    }

    // ---------------------------------------------------------------- sharing and tags

    private JsonObject shareCard(JsonObject c, String identifier, String cardHash, boolean gift, boolean fromServer) {
        writable(c);
        JsonObject card = null;
        // The card is found by exact CardHash among the caller's live cards, with the last match
        // winning. Gifting and sharing each need their own permission flag, failing with 1047 or
        // 1048.
        for (JsonObject k : cards) {
            if (owner(k) == id(c) && !b(k, "_deleted") && s(k, "CardHash").equals(cardHash)) card = k;
        }
        if (card == null) throw new Fail(1037, "Card not found");
        if (gift && !b(card, "IsAllowedToGift")) throw new Fail(1047, "This card can't be given as a gift");
        if (!gift && !b(card, "IsAllowedToSendAFriend")) throw new Fail(1048, "This card can't be shared");
        JsonObject friend = findCustomer(identifier);
        // An existing customer other than the caller receives the card at once, and no share hash
        // is made; sharing with oneself goes down the invitation path.
        if (friend != null && friend != c) {
            giveCard(friend, card, gift);
            return o("Result", true, "IsExistingCustomer", true, "ShareHash", "");
        }
        // Otherwise an invitation keyed by a 24-hex-digit hash waits in shares. The printed link
        // has the form share/<cardHash>_r<shareHash>, which both share() and cardByHash()
        // recognise.
        String hash = hex(12);
        shares.add(o("ShareHash", hash, "_card", id(card), "_from", s(c, "Email"), "_to", identifier, "_gift", gift, "_used", false));
        if (fromServer) System.out.println("[StubServer] invitation to " + identifier + ": share/" + cardHash + "_r" + hash);
        return o("Result", true, "IsExistingCustomer", false, "ShareHash", hash);
    }

    private JsonObject giveCard(JsonObject friend, JsonObject card, boolean gift) {
        JsonObject copy;
        // A coupon is reissued as a new coupon with a new code and 30 days' validity. It is
        // rebuilt from the card's own fields, since its source may not be a template.
        if (i(card, "TypeId", 0) == 3) {
            JsonObject src = o("Id", i(card, "TemplateId", 0), "ClientId", i(card, "ClientId", 0), "Name", s(card, "Name"),
                    "Description", s(card, "Description"), "ImageHash", s(card, "ImageHash"),
                    "TermsOfUse", s(card, "TermsOfUse"), "MessageBody", s(card, "MessageBody"),
                    "RedemptionType", i(card, "RedemptionType", 1));
            copy = issueCoupon(friend, src, i(card, "LoyaltyProgramId", 0), now() + 30 * 86400000L);
        } else {
            // A card is reissued from its template: a gift keeps the giver's number, and a share
            // gets a new one.
            copy = issueCard(friend, byId(templates, i(card, "CardTemplateId", 0)), gift ? s(card, "FullNumber") : null);
        }
        // A gift takes the card from the giver, who gets event 6 for it so the app syncs the
        // change.
        if (gift) {
            card.addProperty("_deleted", true);
            queue(customerById(owner(card)), 6, id(card));
        }
        return copy;
    }

    /** A card sent (or given) to this customer is offered for its tag: type 1. Type 2 asks to add an identifier. */
    private JsonObject requestedCard(JsonObject c) {
        // Walks back from the newest invitation and returns the first unused one whose _to
        // resolves, through findCustomer, to the caller. _to must therefore be the caller's e-mail
        // or a confirmed identifier.
        for (int k = shares.size() - 1; k >= 0; k--) {
            JsonObject share = shares.get(k);
            if (b(share, "_used") || findCustomer(s(share, "_to")) != c) continue;
            JsonObject card = byId(cards, i(share, "_card", 0));
            return o("Data", o("Type", 1, "TagHash", s(share, "ShareHash"),
                    "Identifier", s(share, "_from"), "TemplateName", empty(s(card, "CardTemplateName"))
                            ? s(card, "Name") : s(card, "CardTemplateName")));
        }
        // Type 0 with empty fields means nothing is waiting.
        return o("Data", o("Type", 0, "TagHash", "", "Identifier", "", "TemplateName", ""));
    }

    private JsonObject scanTag(JsonObject c, String tag) {
        // Tags are looked up in this order: a template tag (TagType 1), then a share or card hash
        // (TagType 2), then a points tag (TagType 3), and anything else fails with 1060.
        JsonObject t = template(tag);
        if (t != null) return o("TagType", 1, "DataTemplate", dataTemplate(c, t));
        JsonObject share = share(tag);
        JsonObject shared = share != null ? byId(cards, i(share, "_card", 0)) : cardByHash(tag);
        if (shared != null) {
            JsonObject data = dataTemplate(c, sourceOf(shared));
            // A card received from someone brings its own number, so this preview does not ask for
            // one.
            data.addProperty("CustomNumber", false);
            return o("TagType", 2, "DataTemplate", data);
        }
        JsonObject point = pointTag(tag);
        // Scanning a points tag awards the points at once, because awardPoints changes the balance
        // whenever it can.
        if (point != null) return o("TagType", 3, "DataPoint", awardPoints(c, point));
        throw new Fail(1060, "This tag doesn't exist");
    }

    private JsonObject cardByTag(JsonObject c, String tag, String confirmation) {
        writable(c);
        // Points tags are handled before needEmail, so collecting points needs program membership
        // but no confirmed e-mail.
        JsonObject point = pointTag(tag);
        if (point != null) return o("ResultType", 2, "DataPoint", awardPoints(c, point));
        needEmail(c, 1004);
        JsonObject t = template(tag);
        JsonObject card;
        if (t != null) {
            // A template with _confirm needs exactly that confirmation code, or the call fails
            // with 1061.
            if (!empty(s(t, "_confirm")) && !s(t, "_confirm").equals(confirmation)) {
                throw new Fail(1061, "Wrong confirmation code");
            }
            // Coupon templates issue coupons. Card templates take the segment after the tag as the
            // custom number, so cp-gift/555 with code 2468 gives a card from template 102 the
            // number 555.
            card = i(t, "_type", 2) == 3 ? issueTemplateCoupon(c, t) : issueFromTemplate(c, t, customNumber(tag, s(t, "TagHash")));
        } else {
            JsonObject share = share(tag);
            JsonObject shared = share != null ? byId(cards, i(share, "_card", 0)) : cardByHash(tag);
            if (shared == null) throw new Fail(1060, "This tag doesn't exist");
            // An invitation can be used once; a second scan fails with 1060.
            if (share != null && b(share, "_used")) throw new Fail(1060, "This card was already received");
            if (share != null) share.addProperty("_used", true);
            // Only a gift invitation whose card the giver still holds transfers the card. Anything
            // else, including a bare card hash, gives the scanner a copy.
            boolean gift = share != null && b(share, "_gift") && !b(shared, "_deleted");
            // A copy of a card whose template the scanner already holds fails with 1046; coupons
            // and gifts skip this check.
            if (i(shared, "TypeId", 0) != 3 && !gift && hasTemplateCard(c, i(shared, "CardTemplateId", 0))) {
                throw new Fail(1046, "You already have this card");
            }
            card = giveCard(c, shared, gift);
        }
        return o("ResultType", 1, "CardId", id(card));
    }

    private JsonObject issueTemplateCoupon(JsonObject c, JsonObject t) {
        // Allows one live coupon per template and customer. Validity is the template's _validDays,
        // or 30 when absent, so template 501 gives 14 days.
        for (JsonObject card : cards) {
            if (owner(card) == id(c) && !b(card, "_deleted") && i(card, "TypeId", 0) == 3 && i(card, "TemplateId", 0) == id(t)) {
                throw new Fail(1046, "You already have this coupon");
            }
        }
        return issueCoupon(c, t, 0, now() + i(t, "_validDays", 30) * 86400000L);
    }

    private JsonObject dataTemplate(JsonObject c, JsonObject t) {
        boolean coupon = i(t, "_type", 2) == 3;
        // The program is looked up without failing, so a template without one shows 0 points. For
        // template 101, NumberOfPoints is program 1's WelcomeBonus of 20.
        JsonObject p = program(i(t, "_program", 0), false);
        String why = "";
        // CanGet is true exactly when no reason was found. The reasons are tried in order: a
        // missing confirmed phone for _life templates, then an existing coupon for coupon
        // templates or an existing card for card templates without a custom number.
        if (b(t, "_life") && !hasIdentifier(c, 1)) why = "Only for life:) subscribers";
        else if (coupon ? hasCoupon(c, id(t)) : !b(t, "CustomNumber") && hasTemplateCard(c, id(t))) why = "You already have it";
        JsonObject cl = byId(clients, i(t, "ClientId", 0));
        return o("CanGet", why.isEmpty(), "CardTemplateId", id(t), "Description", s(t, "Description"), "Name", s(t, "Name"),
                "SupportMessage", why, "TypeId", i(t, "_type", 2),
                "ImageHash", coupon ? s(t, "ImageHash") : s(t, "FrontImageHash"), "CustomNumber", b(t, "CustomNumber"),
                "CustomNumberType", i(cl, "BarcodeTypeId", 2), "RequiresConfirmationCode", !empty(s(t, "_confirm")),
                "NumberOfPoints", p == null ? 0 : (int) d(p, "WelcomeBonus"));
    }

    private boolean hasCoupon(JsonObject c, int templateId) {
        // Deleted coupons do not count, so after a coupon is redeemed the same template can be
        // taken again.
        for (JsonObject card : cards) {
            if (owner(card) == id(c) && !b(card, "_deleted") && i(card, "TypeId", 0) == 3
                    && i(card, "TemplateId", 0) == templateId) return true;
        }
        return false;
    }

    /** The template (card or coupon) a card was issued from. */
    private JsonObject sourceOf(JsonObject card) {
        if (i(card, "TypeId", 0) != 3) return byId(templates, i(card, "CardTemplateId", 0));
        JsonObject t = byId(couponTemplates, i(card, "TemplateId", 0));
        // Coupons bought from a loyalty program have no coupon template, so a minimal template
        // with _type 3 is built from the coupon's own fields.
        return t != null ? t : o("Id", i(card, "TemplateId", 0), "ClientId", i(card, "ClientId", 0), "_type", 3,
                "Name", s(card, "Name"), "Description", s(card, "Description"), "ImageHash", s(card, "ImageHash"));
    }

    private JsonObject awardPoints(JsonObject c, JsonObject tag) {
        int program = i(tag, "_program", 0);
        // The tag's program must exist, or the call fails with 4007.
        JsonObject p = program(program);
        int points = i(tag, "NumberOfPoints", 0);
        String why = "";
        JsonArray used = c.getAsJsonArray("UsedTags");
        // Points need program membership and a tag not yet used by this customer. With TAG_POINTS,
        // the first scan adds 10; a second one gets the already-received message and changes
        // nothing.
        if (!c.getAsJsonObject("Balances").has(String.valueOf(program))) why = "Join " + s(p, "Name") + " to collect points";
        else if (used.contains(new JsonPrimitive(s(tag, "TagHash")))) why = "You have already received these points";
        if (why.isEmpty()) {
            used.add(s(tag, "TagHash"));
            addBalance(c, program, points);
        }
        // CardGet is the literal false; CanGet reports whether points were added.
        return o("CardGet", false, "LoyaltyProgramId", program, "NumberOfPoints", points, "SupportMessage", why,
                "CanGet", why.isEmpty());
    }

    /** Segments of a scanned text: "http://x/qr/cp-club/123" → [http:, x, qr, cp-club, 123]. */
    private static List<String> segments(String text) {
        // A null text gives an empty list, and empty segments from // or a leading / are dropped.
        List<String> list = new ArrayList<String>();
        if (text == null) return list;
        for (String seg : text.trim().split("/")) {
            if (!seg.isEmpty()) list.add(seg);
        }
        return list;
    }

    private JsonObject template(String text) {
        // The earliest matching segment wins, compared without regard to case; for each segment,
        // card templates are tried before coupon templates.
        for (String seg : segments(text)) {
            for (JsonObject t : templates) {
                if (seg.equalsIgnoreCase(s(t, "TagHash"))) return t;
            }
            for (JsonObject t : couponTemplates) {
                if (seg.equalsIgnoreCase(s(t, "TagHash"))) return t;
            }
        }
        return null;
    }

    private JsonObject pointTag(String text) {
        for (String seg : segments(text)) {
            // Matched like template(), without regard to case.
            for (JsonObject t : pointTags) {
                if (seg.equalsIgnoreCase(s(t, "TagHash"))) return t;
            }
        }
        return null;
    }

    private JsonObject share(String text) {
        for (String seg : segments(text)) {
            for (JsonObject share : shares) {
                String hash = s(share, "ShareHash");
                // Compared with case: the segment must be the share hash itself, or end in _r
                // followed by the hash, as in an invitation link.
                if (seg.equals(hash) || seg.endsWith("_r" + hash)) return share;
            }
        }
        return null;
    }

    /** The segment after the tag code, which BasePreviewFragment appends as "/<barcode>". */
    private static String customNumber(String text, String code) {
        List<String> segs = segments(text);
        // Returns null when the tag is the last segment, and issueCard then generates the number;
        // cp-gift/555 gives 555.
        for (int k = 0; k < segs.size() - 1; k++) {
            if (segs.get(k).equalsIgnoreCase(code)) return segs.get(k + 1);
        }
        return null;
    }

    // ---------------------------------------------------------------- loyalty, offers, payments

    private JsonObject program(int programId) {
        return program(programId, true);
    }

    private JsonObject program(int programId, boolean required) {
        JsonObject p = byId(programs, programId);
        // Fails with 4007 only when the program is required.
        if (p == null && required) throw new Fail(4007, "Loyalty program not found");
        return p;
    }

    private JsonObject programView(JsonObject c, JsonObject p) {
        JsonObject v = pub(p);
        // Membership means having a Balances entry, so a member with 0 points still counts;
        // CurrentBalance is the raw double.
        boolean participant = c.getAsJsonObject("Balances").has(String.valueOf(id(p)));
        v.addProperty("IsParticipant", participant);
        v.addProperty("HasBalance", participant);
        v.addProperty("CurrentBalance", balance(c, id(p)));
        return v;
    }

    private double balance(JsonObject c, int programId) {
        // A null customer, or a program not joined, reads as 0.
        JsonElement e = c == null ? null : c.getAsJsonObject("Balances").get(String.valueOf(programId));
        return e == null ? 0 : e.getAsDouble();
    }

    private void addBalance(JsonObject c, int programId, double delta) {
        // The balance is kept as a double. Negative deltas spend points, and the callers check the
        // balance first.
        c.getAsJsonObject("Balances").addProperty(String.valueOf(programId), balance(c, programId) + delta);
        // Each of the owner's points cards (TypeId 1) in that program is marked changed, so sync
        // answers give it status 5 until getcard reloads it; event 5 then tells the app.
        for (JsonObject card : cards) {
            if (owner(card) == id(c) && i(card, "TypeId", 0) == 1 && i(card, "LoyaltyProgramId", -1) == programId) {
                card.addProperty("_dirty", true);
            }
        }
        queue(c, 5, programId);
    }

    private void join(JsonObject c, JsonObject p) {
        // Only active (Status 1) public programs can be joined, otherwise 4006; _life programs
        // also need a confirmed phone (2007).
        if (i(p, "Status", 1) != 1 || !b(p, "IsPublic")) throw new Fail(4006, "Joining this program is not allowed");
        if (b(p, "_life") && !hasIdentifier(c, 1)) throw new Fail(2007, "Only for life:) subscribers");
        // The welcome bonus is added only on first joining, so joining again changes no balance.
        // Joining program 1 gives Balances {"1": 20.0} and issues template 101.
        if (!c.getAsJsonObject("Balances").has(String.valueOf(id(p)))) {
            addBalance(c, id(p), d(p, "WelcomeBonus"));
        }
        JsonObject t = byId(templates, i(p, "_template", 0));
        // The program's card is issued directly, skipping issueFromTemplate's checks, unless the
        // customer already holds one.
        if (t != null && !hasTemplateCard(c, id(t))) issueCard(c, t, null);
        queue(c, 5, id(p));
    }

    private JsonObject loyaltyCoupon(JsonObject p, int couponId) {
        // Coupons are matched by their Id, so 601 finds the first coupon of program 1, not its
        // LoyaltyCouponId 1601.
        for (JsonElement e : p.getAsJsonArray("CouponList")) {
            if (id(e.getAsJsonObject()) == couponId) return e.getAsJsonObject();
        }
        throw new Fail(4007, "Coupon not found");
    }

    private JsonObject purchase(JsonObject c, int programId, int couponId, int paymentType) {
        JsonObject p = program(programId);
        JsonObject lc = loyaltyCoupon(p, couponId);
        // The checks run in order: an unknown program or coupon gives 4007, not being a member
        // 4006, the wrong payment type 4009, and then, for points, a balance too low 4001.
        if (!c.getAsJsonObject("Balances").has(String.valueOf(programId))) throw new Fail(4006, "Join " + s(p, "Name") + " first");
        if (i(lc, "PaymentType", 1) != paymentType) throw new Fail(4009, "This coupon is paid another way");
        if (paymentType == 1) {
            // Payment type 1 spends PaymentAmount points; type 2 was paid on the web page and
            // spends none. After joining program 1 with 20 points, coupon 601 at 25 fails until a
            // 10-point tag brings the balance to 30, which the purchase leaves at 5.
            if (balance(c, programId) < d(lc, "PaymentAmount")) throw new Fail(4001, "Not enough points");
            addBalance(c, programId, -d(lc, "PaymentAmount"));
        }
        // A deep copy keeps the program's coupon entry unchanged while the program's Terms and the
        // coupon's Description are added for issueCoupon.
        JsonObject src = lc.deepCopy();
        src.addProperty("TermsOfUse", s(p, "Terms"));
        src.addProperty("MessageBody", s(lc, "Description"));
        // Purchased coupons are valid for 30 days and carry the program id.
        JsonObject coupon = issueCoupon(c, src, programId, now() + 30 * 86400000L);
        queue(c, 5, programId);
        return coupon;
    }

    private JsonObject startPayment(JsonObject c, JsonObject req) {
        writable(c);
        JsonObject p = program(i(req, "programId", 0));
        JsonObject lc = loyaltyCoupon(p, i(req, "couponId", 0));
        // Only web-paid coupons (PaymentType 2) start a payment, and a non-member is joined first.
        if (i(lc, "PaymentType", 1) != 2) throw new Fail(4009, "This coupon is paid with points");
        if (!c.getAsJsonObject("Balances").has(String.valueOf(id(p)))) join(c, p);
        int paymentId = nextId++;
        payments.add(o("Id", paymentId, "_customer", id(c), "_program", id(p), "_coupon", id(lc), "_done", false));
        // The RedirectUrl's last path segment is payment, which dispatch sends to completePayment.
        // paymentType is echoed back, defaulting to 2.
        return o("Data", o("RedirectUrl", base + "/payment?id=" + paymentId, "PaymentType", i(req, "paymentType", 2)));
    }

    /** The web payment page: opening it pays and issues the coupon. */
    private String completePayment(String query) {
        // Only a query that begins with id= is read, so id=10007 gives 10007 and any other query
        // gives 0, an unknown payment.
        int paymentId = query != null && query.startsWith("id=") ? i(o("id", query.substring(3)), "id", 0) : 0;
        JsonObject payment = byId(payments, paymentId);
        if (payment == null) return "<html><body>Unknown payment</body></html>";
        // _done is set first, so reopening the page does not issue a second coupon.
        if (!b(payment, "_done")) {
            payment.addProperty("_done", true);
            purchase(customerById(i(payment, "_customer", 0)), i(payment, "_program", 0), i(payment, "_coupon", 0), 2);
        }
        return "<html><body>Payment complete. Your coupon is in yoCard.</body></html>";
    }

    private JsonObject withdraw(JsonObject c, JsonObject req) {
        writable(c);
        int programId = i(req, "programId", 0);
        // Called only for its check: an unknown program fails with 4007.
        program(programId);
        JsonArray done = c.getAsJsonArray("Transactions");
        String transaction = s(req, "transactionCode");
        // A transactionCode already seen succeeds again without spending, so a retried request
        // costs nothing twice. Without a code, no such check is made.
        if (!empty(transaction) && done.contains(new JsonPrimitive(transaction))) return null;
        int value = i(req, "value", 0);
        // value must be positive and within the balance, otherwise 4001; the code is recorded only
        // after the points are spent.
        if (value <= 0 || balance(c, programId) < value) throw new Fail(4001, "Not enough points");
        addBalance(c, programId, -value);
        if (!empty(transaction)) done.add(transaction);
        return null;
    }

    private JsonObject offer(int offerId, int typeId) {
        for (JsonObject offer : offers) {
            if (id(offer) == offerId && i(offer, "Type", 0) == typeId) return offer;
        }
        return null;
    }

    private JsonObject offerView(JsonObject c, JsonObject offer, JsonObject where) {
        JsonObject v = pub(offer);
        int program = i(offer, "LoyaltyProgramId", 0);
        int type = i(offer, "Type", 0);
        boolean participant = c.getAsJsonObject("Balances").has(String.valueOf(program));
        boolean canGet;
        // CanGet depends on Type. Type 1 needs the caller not to be in the program yet, 2 no card
        // from _template, and 3 no coupon from _coupon. Any other type needs membership with at
        // least Price points; offer 704 needs 25.
        if (type == 1) canGet = !participant;
        else if (type == 2) canGet = !hasTemplateCard(c, i(offer, "_template", 0));
        else if (type == 3) canGet = !hasCoupon(c, i(offer, "_coupon", 0));
        else canGet = participant && balance(c, program) >= i(offer, "Price", 0);
        v.addProperty("CanGet", canGet);
        // AvailableBalance is the balance truncated to an int, or 0 for a program not joined.
        v.addProperty("AvailableBalance", (int) balance(c, program));
        int distance = 0;
        // With a location, Distance is the number of metres to the nearest shop of the offer's
        // _client, truncated. Without one, or with no such shop, it stays 0.
        if (where != null && where.has("latitude")) {
            double best = Double.MAX_VALUE;
            for (JsonObject shop : shops) {
                if (i(shop, "ClientId", 0) == i(offer, "_client", 0)) {
                    best = Math.min(best, distance(d(where, "latitude"), d(where, "longitude"),
                            d(shop, "GeoLattitude"), d(shop, "GeoLongitude")));
                }
            }
            distance = best == Double.MAX_VALUE ? 0 : (int) best;
        }
        v.addProperty("Distance", distance);
        return v;
    }

    private JsonObject createCardByOffer(JsonObject c, int offerId, int typeId) {
        writable(c);
        JsonObject offer = offer(offerId, typeId);
        if (offer == null) throw new Fail(4011, "Offer not found");
        // needEmail uses 2014 here, asking the user to add an e-mail; on success the call answers
        // nothing.
        needEmail(c, 2014);
        if (typeId == 1) {
            JsonObject p = program(i(offer, "LoyaltyProgramId", 0));
            // A Type 1 offer fails with 1046 for a member; otherwise the caller joins.
            if (c.getAsJsonObject("Balances").has(String.valueOf(id(p)))) throw new Fail(1046, "You already have this card");
            join(c, p);
        } else if (typeId == 2) {
            issueFromTemplate(c, byId(templates, i(offer, "_template", 0)), null);
        } else if (typeId == 3) {
            issueTemplateCoupon(c, byId(couponTemplates, i(offer, "_coupon", 0)));
        } else {
            // Any other type buys the loyalty coupon _lc with points, as offer 704 does.
            purchase(c, i(offer, "LoyaltyProgramId", 0), i(offer, "_lc", 0), 1);
        }
        return null;
    }

    // ---------------------------------------------------------------- messages, check-in, maps, images

    private boolean visible(JsonObject c, JsonObject m) {
        int to = i(m, "_to", 0);
        JsonElement sub = c.getAsJsonObject("Subscriptions").get(String.valueOf(i(m, "SenderId", 0)));
        // A message is visible when it is sent to everyone or to this customer. A Subscriptions
        // value of 2 for the sender hides that sender's broadcasts, but not messages addressed to
        // the customer.
        return (to == 0 || to == id(c)) && (sub == null || sub.getAsInt() != 2 || to == id(c));
    }

    private JsonObject messageView(JsonObject c, JsonObject m) {
        JsonObject v = pub(m);
        JsonElement status = c.getAsJsonObject("MessageStatuses").get(String.valueOf(id(m)));
        // A message never given a status reads as 3.
        v.addProperty("MessageStatus", status == null ? 3 : status.getAsInt());
        return v;
    }

    private JsonArray messagesFor(JsonObject c, JsonObject req) {
        JsonArray ids = arr(req, "delimitedMessageIdList");
        JsonArray statuses = arr(req, "delimitedMessageStatusIdList");
        // The paired id and status lists are applied index by index before listing; entries beyond
        // the shorter list are ignored.
        for (int k = 0; k < ids.size() && k < statuses.size(); k++) {
            c.getAsJsonObject("MessageStatuses").add(ids.get(k).getAsString(), statuses.get(k));
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : messages) {
            if (visible(c, m)) out.add(messageView(c, m));
        }
        return out;
    }

    private JsonArray checkinList(JsonObject c, double lat, double lon) {
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        for (JsonObject place : places) {
            JsonObject v = pub(place);
            v.addProperty("Distance", (int) distance(lat, lon, d(place, "Latitude"), d(place, "Longitude")));
            boolean participant = c.getAsJsonObject("Balances").has(String.valueOf(i(place, "_program", 0)));
            v.addProperty("IsParticipant", participant);
            // Points are offered only to members of the place's program who have not checked in
            // there within 24 hours. Places 21 and 41 are seeded with program 0, which no call
            // here joins.
            v.addProperty("CanReceivePoints", participant && !checkedInToday(c, id(place)));
            JsonObject log = c.getAsJsonObject("Checkins").getAsJsonObject(String.valueOf(id(place)));
            v.addProperty("CheckinCount", log == null ? 0 : i(log, "Count", 0));
            // LastCheckinDate is JSON null until the first check-in, and serializeNulls keeps it
            // in the output.
            v.add("LastCheckinDate", log == null ? JsonNull.INSTANCE : new JsonPrimitive(date(log.get("Last").getAsLong())));
            // Insertion sort by Distance: a place goes after every entry at the same or smaller
            // distance, so ties keep their seeding order.
            int k = 0;
            while (k < sorted.size() && i(sorted.get(k), "Distance", 0) <= i(v, "Distance", 0)) k++;
            sorted.add(k, v);
        }
        JsonArray out = new JsonArray();
        for (JsonObject v : sorted) out.add(v);
        return out;
    }

    private boolean checkedInToday(JsonObject c, int placeId) {
        JsonObject log = c.getAsJsonObject("Checkins").getAsJsonObject(String.valueOf(placeId));
        // Uses a rolling 24-hour window from the last check-in, not a calendar day.
        return log != null && now() - log.get("Last").getAsLong() < 86400000L;
    }

    private JsonObject checkin(JsonObject c, int placeId, double lat, double lon) {
        writable(c);
        needEmail(c, 1004);
        JsonObject place = byId(places, placeId);
        if (place == null) throw new Fail(1040, "Place not found");
        // The caller must be within 2000 m of the place, otherwise 1041.
        if (distance(lat, lon, d(place, "Latitude"), d(place, "Longitude")) > 2000) {
            throw new Fail(1041, "You are too far from " + s(place, "Name"));
        }
        int program = i(place, "_program", 0);
        // Points are decided before Last is updated. Every check-in counts and restarts the
        // 24-hour window, whether or not it earns points.
        boolean points = c.getAsJsonObject("Balances").has(String.valueOf(program)) && !checkedInToday(c, placeId);
        JsonObject log = c.getAsJsonObject("Checkins").getAsJsonObject(String.valueOf(placeId));
        if (log == null) {
            log = o("Count", 0);
            c.getAsJsonObject("Checkins").add(String.valueOf(placeId), log);
        }
        log.addProperty("Count", i(log, "Count", 0) + 1);
        log.addProperty("Last", now());
        if (points) addBalance(c, program, i(place, "PointBonus", 0));
        // Place 11 gives 5 points to a program 1 member once per window; the post text is sent
        // with %@ unreplaced.
        return o("Data", o("MessageForPost", "I'm at %@ with yoCard", "Points", points ? i(place, "PointBonus", 0) : 0));
    }

    private JsonObject shop(int shopId) {
        JsonObject shop = byId(shops, shopId);
        if (shop == null) throw new Fail(1040, "Shop not found");
        return shop;
    }

    private JsonObject indoorMap(int mapId) {
        JsonObject map = byId(maps, mapId);
        if (map == null) throw new Fail(1040, "Indoor map not found");
        // The stored map is copied, so the extra keys added below stay out of it.
        JsonObject v = map.deepCopy();
        // The app's IndoorMap class is not in the tree: the lists go under both likely key names.
        v.add("IndoorCategories", map.get("Categories"));
        v.add("IndoorLayers", map.get("Layers"));
        return v;
    }

    /** getimagestream/getimage: the image of an object by GetImageRequest.ImageType ordinal. */
    private byte[] imageFor(int imageType, int id) {
        // Types 1 and 2 give a card's front or back, or a template's when no card has that id.
        // Type 3 gives a shop image, 4 a message image, 5 a client logo, 6 and 7 a user card, and
        // 8 a card or coupon template's face. Any other type, or an unknown id, gives null.
        String hash = null;
        JsonObject card = byId(cards, id);
        JsonObject uc = byId(userCards, id);
        switch (imageType) {
            case 1:
            case 2:
                // Card ids come from nextId and start at 10000, so a card never hides a template
                // id here.
                JsonObject t = card != null ? card : byId(templates, id);
                hash = t == null ? null : s(t, imageType == 1 ? "FrontImageHash" : "BackImageHash");
                break;
            case 3:
                hash = byId(shops, id) == null ? null : s(byId(shops, id), "ImageHash");
                break;
            case 4:
                hash = byId(messages, id) == null ? null : s(byId(messages, id), "ImageHash");
                break;
            case 5:
                hash = byId(clients, id) == null ? null : s(byId(clients, id), "LogoImageHash");
                break;
            case 6:
            case 7:
                hash = uc == null ? null : s(uc, imageType == 6 ? "FrontImageHash" : "BackImageHash");
                break;
            case 8:
                JsonObject tf = byId(templates, id) != null ? byId(templates, id) : byId(couponTemplates, id);
                // Card templates have FrontImageHash, while coupon templates have only ImageHash.
                hash = tf == null ? null : s(tf, tf.has("FrontImageHash") ? "FrontImageHash" : "ImageHash");
                break;
        }
        return hash == null ? null : images.get(hash);
    }

    private void log(String kind, JsonObject c, JsonElement data) {
        // Data is stored as the element sent, which is null when the request lacks the field.
        logs.add(o("Kind", kind, "CustomerId", c == null ? 0 : id(c), "Date", date(now()), "Data", data));
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        // Country 1, the one marked IsCurrent, is also the CountryId of every seeded shop.
        for (String[] country : new String[][]{{"1", "Ukraine", "UA", "380"}, {"2", "United States", "US", "1"},
                {"3", "United Kingdom", "GB", "44"}}) {
            countries.add(o("Id", Integer.parseInt(country[0]), "ISOName", country[1], "ISOCode", country[2],
                    "PhoneCode", country[3], "TranslatedName", country[1], "IsCurrent", country[2].equals("UA")));
        }
        releaseNotes.add(o("Version", "2.1", "Note", "Indoor maps and loyalty coupons."));
        releaseNotes.add(o("Version", "2.0", "Note", "Offers, check-ins and card sharing."));
        blackList.add("Fake Discounts");
        blackList.add("Spam Club");

        // png() stores each logo in images and returns its hash, so these hashes resolve in
        // getimagebyhash.
        clients.add(o("Id", 1, "Name", "Coffee Point", "LogoImageHash", png(48, 48, 0x6F4E37, 0xFFFFFF), "HasPlaces", true,
                "BarcodeTypeId", 1, "Phone", "+380441110001", "ClientTypeId", 1, "Keywords", "coffee, cafe, bakery",
                "_mail", "club@coffeepoint.example"));
        clients.add(o("Id", 2, "Name", "Book Nook", "LogoImageHash", png(48, 48, 0x1F5F8B, 0xFFFFFF), "HasPlaces", true,
                "BarcodeTypeId", 2, "Phone", "+380441110002", "ClientTypeId", 1, "Keywords", "books, stationery",
                "_mail", "hello@booknook.example"));
        clients.add(o("Id", 3, "Name", "life:)", "LogoImageHash", png(48, 48, 0xFFD200, 0x000000), "HasPlaces", true,
                "BarcodeTypeId", 2, "Phone", "5433", "ClientTypeId", 1, "Keywords", "mobile, life",
                "_mail", "bonus@life.example"));
        clients.add(o("Id", 4, "Name", "Corner Market", "LogoImageHash", png(48, 48, 0x2E8B57, 0xFFFFFF), "HasPlaces", true,
                "BarcodeTypeId", 1, "Phone", "+380441110004", "ClientTypeId", 2, "Keywords", "groceries, market",
                "_mail", "info@cornermarket.example"));
        // Client 5 has no logo and no shops, and its Name also appears in blackList.
        clients.add(o("Id", 5, "Name", "Spam Club", "LogoImageHash", "", "HasPlaces", false,
                "BarcodeTypeId", 2, "Phone", "", "ClientTypeId", 4, "Keywords", "", "_mail", ""));

        // The layout is stored as JSON text, not as an object, and reaches cards as their Layout
        // string.
        String layout = gson.toJson(o("CardLayout", o("FrontLayout", a(
                o("Property", "BarCodeValue", "Type", "Text", "FontFamily", "halter", "TextSize", 22, "TextColor", "#FFFFFF",
                        "PositionX", 0.08, "PositionY", 0.75, "ShadowColor", "#000000", "ShadowDx", 1, "ShadowDy", 1, "ShadowRadius", 1),
                o("Property", "CardTemplateName", "Type", "Text", "FontFamily", "halter", "TextSize", 26, "TextColor", "#FFFFFF",
                        "PositionX", 0.08, "PositionY", 0.1, "ShadowColor", "#000000", "ShadowDx", 1, "ShadowDy", 1, "ShadowRadius", 1)))));
        // Template 101 is program 1's points card (_type 1), with indoor map 1. Template 102 is a
        // gift card with a custom number, a confirmation code and 365-day validity. Template 201
        // is a plain card that allows receipt photos, gifts and map 1. Template 301 is program 2's
        // card and needs a confirmed phone.
        templates.add(o("Id", 101, "ClientId", 1, "Name", "Coffee Point Club", "Description", "Collect points for every cup.",
                "TagHash", TAG_COFFEE_CLUB, "FrontImageHash", png(160, 100, 0x6F4E37, 0xD2B48C),
                "BackImageHash", png(160, 100, 0xD2B48C, 0x6F4E37), "CustomNumber", false, "_type", 1, "_program", 1,
                "_codeType", 2, "_friend", true, "_gift", false, "_discount", 1, "_layout", layout, "_indoor", 1,
                "_news", "coffeepoint.example/news"));
        templates.add(o("Id", 102, "ClientId", 1, "Name", "Coffee Point Gift Card", "Description", "Enter the number printed on your gift card.",
                "TagHash", TAG_COFFEE_GIFT, "FrontImageHash", png(160, 100, 0x8B0000, 0xFFD700),
                "BackImageHash", png(160, 100, 0xFFD700, 0x8B0000), "CustomNumber", true, "_type", 2,
                "_codeType", 2, "_friend", false, "_gift", true, "_discount", 2, "_confirm", TAG_COFFEE_GIFT_CONFIRMATION,
                "_validDays", 365, "_layout", ""));
        templates.add(o("Id", 201, "ClientId", 2, "Name", "Book Nook 10%", "Description", "10% off every book.",
                "TagHash", TAG_BOOK_NOOK, "FrontImageHash", png(160, 100, 0x1F5F8B, 0xF5F5DC),
                "BackImageHash", png(160, 100, 0xF5F5DC, 0x1F5F8B), "CustomNumber", false, "_type", 2,
                "_codeType", 1, "_friend", true, "_gift", true, "_discount", 1, "_photo", true, "_indoor", 1, "_layout", layout));
        templates.add(o("Id", 301, "ClientId", 3, "Name", "life:) bonus", "Description", "Bonus minutes for life:) subscribers.",
                "TagHash", TAG_LIFE, "FrontImageHash", png(160, 100, 0xFFD200, 0x222222),
                "BackImageHash", png(160, 100, 0x222222, 0xFFD200), "CustomNumber", false, "_type", 1, "_program", 2,
                "_codeType", 2, "_life", true, "_layout", ""));
        // TAG_CROISSANT takes coupon template 501, whose coupons last 14 days.
        couponTemplates.add(o("Id", 501, "ClientId", 1, "Name", "Free croissant", "Description", "A free croissant with any coffee.",
                "ImageHash", png(120, 80, 0xF4A460, 0xFFFFFF), "TagHash", TAG_CROISSANT, "TermsOfUse", "One per visit.",
                "MessageBody", "<p>Show this coupon at the counter.</p>", "RedemptionType", 1, "_type", 3, "_validDays", 14));
        // A tag worth 10 points in program 1.
        pointTags.add(o("TagHash", TAG_POINTS, "NumberOfPoints", 10, "_program", 1));

        // Thirty days in ms, 2,592,000,000.
        long month = 30 * 86400000L;
        // Program 1 starts members at 20 points and issues template 101 on joining. Coupon 601
        // costs 25 points (PaymentType 1), and coupon 602 is paid through the web payment
        // (PaymentType 2).
        programs.add(o("Id", 1, "Name", "Coffee Point Club", "ClientId", 1, "IsPublic", true, "Status", 1,
                "Description", "Points for every cup, coupons for points.", "ImageHash", png(120, 80, 0x6F4E37, 0xF5DEB3),
                "Terms", "Points expire after a year.", "WelcomeBonus", 20.0, "RefferalBonus", 10.0,
                "CouponList", a(
                        o("Id", 601, "ClientId", 1, "Description", "Any size cappuccino.", "Discount", 100.0, "DiscountPrice", 0.0,
                                "OldPrice", 45.0, "ImageHash", png(120, 80, 0xC19A6B, 0xFFFFFF), "LoyaltyProgramId", 1,
                                "Name", "Free cappuccino", "PaymentAmount", 25.0, "PaymentType", 1, "LoyaltyCouponId", 1601,
                                "ValidFromDate", date(now()), "ValidToDate", date(now() + 3 * month), "Categories", a(1)),
                        o("Id", 602, "ClientId", 1, "Description", "250 g of house beans at half price.", "Discount", 50.0,
                                "DiscountPrice", 90.0, "OldPrice", 180.0, "ImageHash", png(120, 80, 0x3B2F2F, 0xFFFFFF),
                                "LoyaltyProgramId", 1, "Name", "Coffee beans -50%", "PaymentAmount", 90.0, "PaymentType", 2,
                                "LoyaltyCouponId", 1602, "ValidFromDate", date(now()), "ValidToDate", date(now() + 3 * month),
                                "Categories", a(2))),
                "CategoryList", a(o("Id", 1, "LoyaltyProgramId", 1, "Name", "Drinks"), o("Id", 2, "LoyaltyProgramId", 1, "Name", "Beans")),
                "_template", 101));
        // Program 2 gives 50 points on joining and, being marked _life, needs a confirmed phone.
        programs.add(o("Id", 2, "Name", "life:) bonus", "ClientId", 3, "IsPublic", true, "Status", 1,
                "Description", "Minutes for points, for life:) subscribers.", "ImageHash", png(120, 80, 0xFFD200, 0x000000),
                "Terms", "For life:) numbers only.", "WelcomeBonus", 50.0, "RefferalBonus", 0.0,
                "CouponList", a(o("Id", 603, "ClientId", 3, "Description", "10 free minutes to any network.", "Discount", 100.0,
                        "DiscountPrice", 0.0, "OldPrice", 5.0, "ImageHash", png(120, 80, 0xFFD200, 0x555555), "LoyaltyProgramId", 2,
                        "Name", "10 free minutes", "PaymentAmount", 30.0, "PaymentType", 1, "LoyaltyCouponId", 1603,
                        "ValidFromDate", date(now()), "ValidToDate", date(now() + month), "Categories", a(3))),
                "CategoryList", a(o("Id", 3, "LoyaltyProgramId", 2, "Name", "Minutes")), "_template", 301, "_life", true));

        addShop(11, 1, "Coffee Point Khreshchatyk", "Khreshchatyk St 22, Kyiv", 50.4474, 30.5227, new int[]{0});
        addShop(12, 1, "Coffee Point Station", "Vokzalna Sq 1, Kyiv", 50.4406, 30.4883, new int[]{0});
        addShop(21, 2, "Book Nook Riverside", "Riverside Mall, Kyiv", 50.4465, 30.5190, new int[]{1});
        addShop(31, 3, "life:) store", "Bessarabska Sq 2, Kyiv", 50.4419, 30.5219, new int[]{2});
        addShop(41, 4, "Corner Market", "Riverside Mall, Kyiv", 50.4467, 30.5193, new int[]{3});
        // Each row holds a shop id, a program and the points per check-in; places reuse the shop's
        // id and position. Only shops 11 and 12 give points, 5 each, to program 1 members.
        for (int[] place : new int[][]{{11, 1, 5}, {12, 1, 5}, {21, 0, 0}, {41, 0, 0}}) {
            JsonObject shop = byId(shops, place[0]);
            places.add(o("Id", place[0], "PlaceId", place[0], "Name", s(shop, "Name"), "Location", s(shop, "Location"),
                    "Latitude", d(shop, "GeoLattitude"), "Longitude", d(shop, "GeoLongitude"), "ImageHash", s(shop, "ImageHash"),
                    "Description", s(shop, "Notes"), "PointBonus", place[2], "_program", place[1]));
        }

        // There is one offer of each Type: 701 joins program 1, 702 issues template 201, 703
        // issues coupon template 501, and 704 buys coupon 601 for 25 points.
        offers.add(o("Id", 701, "Name", "Coffee Point Club card", "CategoryIds", "1", "ClientName", "Coffee Point",
                "CreationDate", date(now()), "ImageHash", s(templates.get(0), "FrontImageHash"), "Keywords", "coffee",
                "LoyaltyProgramId", 1, "Price", 0, "Type", 1, "ValidToDate", date(now() + 6 * month),
                "Description", "Join the club and get 20 points.", "LoyaltyCardOfferId", 0, "Priority", 1, "_client", 1));
        offers.add(o("Id", 702, "Name", "Book Nook 10% card", "CategoryIds", "2", "ClientName", "Book Nook",
                "CreationDate", date(now()), "ImageHash", s(templates.get(2), "FrontImageHash"), "Keywords", "books",
                "LoyaltyProgramId", 0, "Price", 0, "Type", 2, "ValidToDate", date(now() + 6 * month),
                "Description", "10% off every book.", "LoyaltyCardOfferId", 0, "Priority", 2, "_client", 2, "_template", 201));
        offers.add(o("Id", 703, "Name", "Free croissant", "CategoryIds", "1", "ClientName", "Coffee Point",
                "CreationDate", date(now()), "ImageHash", s(couponTemplates.get(0), "ImageHash"), "Keywords", "coffee, bakery",
                "LoyaltyProgramId", 0, "Price", 0, "Type", 3, "ValidToDate", date(now() + month),
                "Description", "A free croissant with any coffee.", "LoyaltyCardOfferId", 0, "Priority", 3, "_client", 1, "_coupon", 501));
        offers.add(o("Id", 704, "Name", "Free cappuccino for 25 points", "CategoryIds", "1", "ClientName", "Coffee Point",
                "CreationDate", date(now()), "ImageHash", "", "Keywords", "coffee",
                "LoyaltyProgramId", 1, "Price", 25, "Type", 4, "ValidToDate", date(now() + 3 * month),
                "Description", "Any size cappuccino.", "LoyaltyCardOfferId", 701, "Priority", 4, "_client", 1, "_lc", 601));
        // Offer 704's image is set afterwards from coupon 601 in program 1's CouponList.
        offers.get(3).addProperty("ImageHash", s(programs.get(0).getAsJsonArray("CouponList").get(0).getAsJsonObject(), "ImageHash"));

        String welcomeImage = png(200, 90, 0x6F4E37, 0xFFD700);
        // Two broadcasts (_to 0), visible to every customer unless they unsubscribe from the
        // sender.
        messages.add(o("Id", 801, "Sender", "Coffee Point", "SenderId", 1, "SenderType", 1, "Received", date(now() - 3600000L),
                "CardId", 0, "Type", 1, "Subject", "Welcome to Coffee Point",
                "Body", "<h3>Hello!</h3><p>Scan " + TAG_POINTS + " at the counter for 10 points.</p><img src=\"/image/hash/"
                        + welcomeImage + "\"/>", "ImageHash", welcomeImage,
                "ValidFromUTCDate", date(now() - 3600000L), "ValidToUTCDate", date(now() + month), "_to", 0));
        messages.add(o("Id", 802, "Sender", "Book Nook", "SenderId", 2, "SenderType", 1, "Received", date(now() - 7200000L),
                "CardId", 0, "Type", 4, "Subject", "New arrivals", "Body", "<p>Twenty new titles this week.</p>",
                "ImageHash", "", "ValidFromUTCDate", date(now() - 7200000L), "ValidToUTCDate", date(now() + month), "_to", 0));

        // One proximity UUID is shared by the three beacons and the region, which differ by Minor.
        String uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        // Map 1 has two floors: floor 1 holds beacons with Minor 1 and 2 and shops 11 and 21, and
        // floor 2 holds Minor 3 and shop 41.
        maps.add(o("Id", 1, "Name", "Riverside Mall", "StatusId", 1,
                "Categories", a(o("Id", 1, "Name", "Coffee"), o("Id", 2, "Name", "Books"), o("Id", 3, "Name", "Groceries")),
                "Layers", a(
                        o("Id", 1, "FloorNumber", 1, "ImageHash", png(400, 300, 0xEEEEEE, 0xCCCCCC), "LengthX", 400, "LengthY", 300,
                                "Beacons", a(o("Id", 1, "ProximityUUID", uuid, "Major", 100, "Minor", 1, "PositionX", 80, "PositionY", 80),
                                        o("Id", 2, "ProximityUUID", uuid, "Major", 100, "Minor", 2, "PositionX", 320, "PositionY", 220)),
                                "Shops", a(o("Id", 1, "ShopId", 11, "ClientId", 1, "CategoryIds", "1", "LogoImageHash",
                                                s(clients.get(0), "LogoImageHash"), "Name", "Coffee Point", "PositionX", 100, "PositionY", 100),
                                        o("Id", 2, "ShopId", 21, "ClientId", 2, "CategoryIds", "2", "LogoImageHash",
                                                s(clients.get(1), "LogoImageHash"), "Name", "Book Nook", "PositionX", 300, "PositionY", 200))),
                        o("Id", 2, "FloorNumber", 2, "ImageHash", png(400, 300, 0xDDEEFF, 0xBBCCDD), "LengthX", 400, "LengthY", 300,
                                "Beacons", a(o("Id", 3, "ProximityUUID", uuid, "Major", 100, "Minor", 3, "PositionX", 200, "PositionY", 150)),
                                "Shops", a(o("Id", 3, "ShopId", 41, "ClientId", 4, "CategoryIds", "3", "LogoImageHash",
                                        s(clients.get(3), "LogoImageHash"), "Name", "Corner Market", "PositionX", 200, "PositionY", 120))))));
        // The region's Major 100 and Minor 1 match the first floor-1 beacon; here Major and Minor
        // are strings, unlike in the beacon records. EntityId equals offer 703's Id.
        regions.add(o("Id", 1, "ActionType", 11, "EntityId", 703, "MessageText", "A free croissant is waiting at Coffee Point",
                "MinIntervalOccurrenceMinutes", 60, "ProximityUUID", uuid, "Major", "100", "Minor", "1"));
    }

    private void addShop(int id, int clientId, String name, String location, double lat, double lon, int[] categories) {
        JsonArray cats = new JsonArray();
        for (int cat : categories) cats.add(cat);
        // The image colour is derived from the id: for id 11 the base is 0x888888 + 11 × 0x010203
        // = 0x939EA9.
        shops.add(o("Id", id, "StatusId", 1, "ClientId", clientId, "ImageHash", png(120, 80, 0x888888 + id * 0x010203, 0xFFFFFF),
                "HasImage", true, "IsActive", true, "IsTest", false, "Name", name, "Location", location,
                "Phone", "+38044" + (1000000 + id), "Email", "shop" + id + "@yocard.example", "FacebookUrl", "",
                "VkontakteUrl", "", "TwitterUrl", "", "CreatedDate", date(now() - 400 * 86400000L),
                "GeoLattitude", lat, "GeoLongitude", lon, "CountryId", 1, "Notes", "Open daily 8:00-22:00",
                "TopDiscount", "15%", "RegularDiscount", "5%", "WebSiteURL", "http://shop" + id + ".example",
                "Categories", cats, "Comments", ""));
    }

    /** A small PNG (top quarter in the second colour), stored under its MD5; returns the hash. */
    private String png(int w, int h, int rgb, int band) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter byte 0 (none), as PNG requires.
                raw.write(0);
                // Rows above h/4 use band, so a 160×100 image has rows 0 to 24 in the band colour.
                int color = y < h / 4 ? band : rgb;
                for (int x = 0; x < w; x++) {
                    // Each pixel is 3 bytes, red, green and blue, taken from the 0xRRGGBB int.
                    raw.write(color >> 16 & 0xFF);
                    raw.write(color >> 8 & 0xFF);
                    raw.write(color & 0xFF);
                }
            }
            // Deflater's default output is zlib-wrapped, the format that IDAT data must have.
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            // After finish(), deflate keeps filling buf until finished() turns true, and each
            // filled part is appended.
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            // IHDR holds bit depth 8 and colour type 2 (truecolour RGB), followed by compression,
            // filter and interlace methods 0.
            hd.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The fixed 8-byte PNG signature.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            byte[] bytes = out.toByteArray();
            // Because images are keyed by MD5, identical images share one entry, so seeding the
            // same size and colours twice yields the same hash.
            String hash = md5(bytes);
            images.put(hash, bytes);
            return hash;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        // A chunk is its length, type and data, then a CRC-32 over type and data; casting to int
        // keeps the 32 CRC bits for writeInt.
        d.writeInt(data.length);
        byte[] name = type.getBytes(LATIN1);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int at = contentType.indexOf("boundary=");
        // Without a boundary parameter there are no parts, so an upload then fails with 1004 for
        // lack of its identifier part.
        if (at < 0) return parts;
        // Quotes and any parameters after the boundary are removed, and -- is added as it appears
        // in the body: boundary="abc"; x=1 gives --abc.
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // Latin-1 maps each byte to one char and back, so binary image data survives the string
        // split unchanged.
        String text = new String(body, LATIN1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            // Pieces with no blank line after their headers, such as the preamble and the closing
            // --, are skipped, as are parts with no name.
            if (split < 0) continue;
            String headers = part.substring(0, split);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) continue;
            String content = part.substring(split + 4);
            // The CRLF before the next boundary belongs to the delimiter, not to the content.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(m.group(1), content.getBytes(LATIN1));
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        // Text parts are decoded as UTF-8 from the bytes kept by multipart.
        return value == null ? null : new String(value, UTF8);
    }

    /** Builds a JsonObject from key/value pairs (String, Number, Boolean, JsonElement or null). */
    private static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        // Arguments alternate key and value. A repeated key keeps the later value, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < kv.length; k += 2) obj.add((String) kv[k], el(kv[k + 1]));
        return obj;
    }

    private static JsonArray a(Object... values) {
        JsonArray arr = new JsonArray();
        for (Object v : values) arr.add(el(v));
        return arr;
    }

    private static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        // Any other object becomes a string through toString.
        return new JsonPrimitive(v.toString());
    }

    /** Copy without the server's own keys (those starting with "_"). */
    private static JsonObject pub(JsonObject obj) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            // Only top-level _ keys are dropped. Values are deep copies, so changes to the view
            // never reach the record.
            if (!e.getKey().startsWith("_")) v.add(e.getKey(), e.getValue().deepCopy());
        }
        return v;
    }

    private static String s(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        // A missing member, a JSON null or a null object gives an empty string; arrays and objects
        // come back as JSON text.
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int i(JsonObject obj, String key, int def) {
        JsonElement e = obj == null ? null : obj.get(key);
        try {
            // Numbers and numeric text are read as double and truncated: 2.9 gives 2 and "12"
            // gives 12. Anything else gives def.
            return e == null || e.isJsonNull() ? def : (int) e.getAsDouble();
        } catch (Exception ex) {
            return def;
        }
    }

    private static double d(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        try {
            // Follows the same rules as i, without truncation, with 0 as the default.
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (Exception ex) {
            return 0;
        }
    }

    private static boolean b(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        // True for JSON true, for text reading true in any case, and for a value whose text is
        // exactly 1; so 1 is true and 1.0 is false.
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "true".equalsIgnoreCase(e.getAsString()) || "1".equals(e.getAsString()));
    }

    private static JsonArray arr(JsonObject obj, String key) {
        // Unlike the other readers, this needs a non-null obj; a missing or non-array member gives
        // a new empty array.
        JsonElement e = obj.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int id(JsonObject obj) {
        // Tries Id, then CardId, then CustomerId, with MIN_VALUE marking absence. Catalogue
        // records have Id, cards and user cards have CardId, and customers have CustomerId; a
        // record with none of them gives 0.
        int v = i(obj, "Id", Integer.MIN_VALUE);
        if (v == Integer.MIN_VALUE) v = i(obj, "CardId", Integer.MIN_VALUE);
        return v == Integer.MIN_VALUE ? i(obj, "CustomerId", 0) : v;
    }

    private static int owner(JsonObject obj) {
        // Returns 0 for records without an owner, and since customer ids start at 10000, that
        // matches nobody.
        return i(obj, "_owner", 0);
    }

    private static JsonObject byId(List<JsonObject> list, int id) {
        // A linear scan that returns the first match in list order.
        for (JsonObject obj : list) {
            if (id(obj) == id) return obj;
        }
        return null;
    }

    private JsonObject customerById(int customerId) {
        for (JsonObject c : customers) {
            if (i(c, "CustomerId", 0) == customerId) return c;
        }
        return null;
    }

    private static boolean empty(String v) {
        return v == null || v.isEmpty();
    }

    private static boolean eq(String x, String y) {
        return x == null ? y == null : x.equals(y);
    }

    /** E-mails compare without case, phones by their digits. */
    private static String norm(String identifier) {
        if (identifier == null) return null;
        // A phone such as (12) 34-5 becomes 12345, and an e-mail is compared in lower case.
        return identifier.contains("@") ? identifier.toLowerCase(Locale.US) : identifier.replaceAll("[^0-9]", "");
    }

    private static boolean eqIdent(String x, String y) {
        // Two values that normalise to empty never match, so text with neither digits nor @ is
        // never treated as an identifier.
        return x != null && y != null && norm(x).equals(norm(y)) && !norm(x).isEmpty();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String date(long ms) {
        // 0 ms gives /Date(0+0000)/.
        return "/Date(" + ms + "+0000)/";
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per random byte, so hex(10) is 20 characters.
        for (int k = 0; k < bytes; k++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < count; k++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** A new card number: a valid EAN-13 for barcode type 1, a Code 39 text otherwise. */
    private String number(int barcodeType) {
        if (barcodeType != 1) return "YC" + digits(8);
        String body = "48" + digits(10);
        int sum = 0;
        // Weights alternate 1 and 3 from the left. For the body 480000000000 the sum is 4 + 8×3 =
        // 28, so the check digit is (10 − 8) % 10 = 2; the outer % 10 turns a would-be 10 into 0.
        for (int k = 0; k < 12; k++) sum += (body.charAt(k) - '0') * (k % 2 == 0 ? 1 : 3);
        return body + (10 - sum % 10) % 10;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine on a sphere of radius 6,371,000 m, giving metres; 0.0055° of latitude is about
        // 612 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // Gives 32 lowercase hex digits, the hash form that png() returns.
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
