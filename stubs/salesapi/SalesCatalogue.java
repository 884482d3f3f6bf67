/*
 * Part of the stand-in for the sales-ordering app's backend (the sales REST API), used for local
 * runs and tests: the datasets the app's sync downloads into its local database (Sync/check and
 * the item, customer, category, campaign, pre-order, barcode, deposit, translation, last-price
 * and like endpoints), the customer lookup at login, the like/unlike calls and the placeholder
 * images behind relative visual URLs.
 *
 * Paging: pageNumber (0 or missing counts as 1) and pageSize, capped by the seed's
 * server.maxPageSize; answers {hasNextPage, pageCount, pageNumber, totalCount, <list>}.
 * lastSyncDate (epoch seconds) keeps records whose "modified" is later; 0 means everything.
 */
package salesapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import static salesapi.SalesApiServer.Reply;
import static salesapi.SalesApiServer.Req;
import static salesapi.SalesApiServer.arr;
import static salesapi.SalesApiServer.bool;
import static salesapi.SalesApiServer.fail;
import static salesapi.SalesApiServer.intOf;
import static salesapi.SalesApiServer.longOf;
import static salesapi.SalesApiServer.obj;
import static salesapi.SalesApiServer.ok;
import static salesapi.SalesApiServer.str;

final class SalesCatalogue {
    /** Dataset names in the order the app's sync runs them. */
    private static final String[] DATASETS = {
        "wipeSalesPrices", "items", "categories", "campaigns", "preorderCampaigns", "crossReferences", "translations",
        "depositReferences", "customers", "inventory", "deletedItems", "lastPrices", "userLikedItems",
    };

    private final SalesApiServer s;

    SalesCatalogue(SalesApiServer server) {
        this.s = server;
    }

    void register() {
        s.route("GET", "Sync/check", true, this::check);
        s.route("GET", "items", true, this::items);
        s.route("GET", "items/inventory", true, this::inventory);
        s.route("GET", "items/deleted", true, this::deletedItems);
        s.route("GET", "items/lastprices", true, this::lastPrices);
        s.route("GET", "items/likes", true, r -> ok("", likedIds(r.user)));
        // The app PUTs to like an item and POSTs to take the like back (DELETE is taken too).
        s.route("PUT", "items/{id}/likes", true, r -> like(r, true));
        s.route("POST", "items/{id}/likes", true, r -> like(r, false));
        s.route("DELETE", "items/{id}/likes", true, r -> like(r, false));
        s.route("GET", "categories", true, this::categories);
        s.route("GET", "campaigns", true, this::campaigns);
        s.route("GET", "preorders", true, this::preorders);
        s.route("GET", "crossreferences", true, this::crossReferences);
        s.route("GET", "translations", true, r -> ok("", list(s.table("translations").values(), x -> true)));
        s.route("GET", "depositreferences", true, this::depositReferences);
        s.route("GET", "customers", true, this::customers);
        s.route("GET", "customers/{code}", true, this::customer);
        s.route("GET", "visuals/{name}", false, r -> SalesApiServer.bytes("image/png", Render.png(r.param("name"))));
    }

    // ---------------------------------------------------------------- Sync/check

    private Reply check(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        JsonArray names = new JsonArray();
        for (String name : DATASETS) {
            if (changed(name, r.user, since)) {
                names.add(name);
            }
        }
        return ok("", names);
    }

    private boolean changed(String dataset, JsonObject user, long since) {
        if (dataset.equals("wipeSalesPrices")) {
            return s.salesPricesWipedAt > since;
        }
        if (since <= 0) {
            return true;
        }
        return switch (dataset) {
            case "items" -> newer(s.table("items").values(), since, "modified", i -> !deleted(i));
            case "inventory" -> newer(s.table("items").values(), since, "inventoryModified", i -> !deleted(i));
            case "deletedItems" -> newer(s.table("items").values(), since, "modified", this::deleted);
            case "categories" -> categoryChanged(s.table("categories").values(), since);
            case "campaigns" -> newer(s.table("campaigns").values(), since, "modified", c -> true);
            case "preorderCampaigns" -> newer(s.table("preorderCampaigns").values(), since, "modified", c -> true);
            case "crossReferences" -> newer(s.table("crossReferences").values(), since, "modified", c -> true);
            case "translations" -> newer(s.table("translations").values(), since, "modified", c -> true);
            case "depositReferences" -> newer(s.table("depositReferences").values(), since, "modified", c -> true);
            case "customers" -> newer(s.table("customers").values(), since, "modified", c -> visible(user, c));
            case "lastPrices" -> newer(s.table("lastPrices").values(), since, "modified", p -> visibleId(user, str(p, "customerId")));
            case "userLikedItems" -> longOf(user, "likesModified", longOf(user, "modified", 1)) > since;
            default -> false;
        };
    }

    private static boolean newer(Collection<JsonObject> rows, long since, String field, Predicate<JsonObject> filter) {
        for (JsonObject row : rows) {
            if (filter.test(row) && stamp(row, field) > since) {
                return true;
            }
        }
        return false;
    }

    private static long stamp(JsonObject row, String field) {
        return longOf(row, field, longOf(row, "modified", 1));
    }

    private static boolean categoryChanged(Collection<JsonObject> nodes, long since) {
        for (JsonObject node : nodes) {
            if (stamp(node, "modified") > since || categoryChanged(children(node), since)) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> children(JsonObject node) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(node, "subCategories")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    // ---------------------------------------------------------------- paged datasets

    /** One page of rows: {hasNextPage, pageCount, pageNumber, totalCount, key: [...]}. */
    private JsonObject page(Req r, List<JsonElement> rows, String key) throws SalesApiServer.BadRequest {
        int size = (int) Math.max(1, r.longQuery("pageSize", 100));
        if (s.maxPageSize > 0) {
            size = Math.min(size, s.maxPageSize);
        }
        int number = (int) Math.max(1, r.longQuery("pageNumber", 1));
        int count = Math.max(1, (rows.size() + size - 1) / size);
        JsonArray slice = new JsonArray();
        for (int i = (number - 1) * size; i < Math.min(rows.size(), number * size); i++) {
            slice.add(rows.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("hasNextPage", number < count);
        page.addProperty("pageCount", count);
        page.addProperty("pageNumber", number);
        page.addProperty("totalCount", rows.size());
        page.add(key, slice);
        return page;
    }

    private Reply items(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        boolean excludeDeleted = Boolean.parseBoolean(r.query("excludeDeletedItems", "false"));
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject item : sortedItems()) {
            if (stamp(item, "modified") > since && !(excludeDeleted && deleted(item))) {
                rows.add(itemOut(item, r.user));
            }
        }
        return ok("", page(r, rows, "items"));
    }

    private Reply inventory(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject item : sortedItems()) {
            if (!deleted(item) && stamp(item, "inventoryModified") > since) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(item, "id"));
                o.addProperty("inventoryStatus", intOf(item, "inventoryStatus", 0));
                o.addProperty("inventoryQuantity", intOf(item, "inventoryQuantity", 0));
                rows.add(o);
            }
        }
        return ok("", page(r, rows, "items"));
    }

    private Reply deletedItems(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        JsonArray ids = new JsonArray();
        for (JsonObject item : sortedItems()) {
            if (deleted(item) && stamp(item, "modified") > since) {
                ids.add(str(item, "id"));
            }
        }
        return ok("", ids);
    }

    private Reply lastPrices(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject p : s.table("lastPrices").values()) {
            if (visibleId(r.user, str(p, "customerId")) && stamp(p, "modified") > since) {
                rows.add(clean(p));
            }
        }
        return ok("", page(r, rows, "prices"));
    }

    private Reply customers(Req r) throws SalesApiServer.BadRequest {
        long since = r.longQuery("lastSyncDate", 0);
        List<JsonElement> rows = new ArrayList<>();
        List<JsonObject> all = new ArrayList<>(s.table("customers").values());
        all.sort(Comparator.comparing(c -> str(c, "id")));
        for (JsonObject c : all) {
            if (visible(r.user, c) && stamp(c, "modified") > since) {
                rows.add(customerOut(c));
            }
        }
        return ok("", page(r, rows, "customers"));
    }

    private Reply preorders(Req r) throws SalesApiServer.BadRequest {
        List<JsonObject> headers = new ArrayList<>(s.table("preorderCampaigns").values());
        headers.removeIf(h -> !bool(h, "active", true));
        headers.sort(Comparator.comparingInt(h -> intOf(h, "sortOrder", 0)));
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject h : headers) {
            JsonObject o = clean(h);
            JsonArray lines = new JsonArray();
            for (JsonElement e : arr(h, "preOrderCampaignLines")) {
                JsonObject line = clean(e.getAsJsonObject());
                line.addProperty("headerNo", str(h, "no"));
                if (!line.has("updatedAt")) {
                    line.addProperty("updatedAt", s.nowStamp());
                }
                lines.add(line);
            }
            o.add("preOrderCampaignLines", lines);
            rows.add(o);
        }
        return ok("", page(r, rows, "preOrderCampaignHeaders"));
    }

    // ---------------------------------------------------------------- whole datasets

    private Reply categories(Req r) {
        String language = r.query("language", r.language == null ? "DEU" : r.language).toUpperCase(Locale.ROOT);
        List<JsonObject> roots = new ArrayList<>(s.table("categories").values());
        roots.sort(Comparator.comparingInt(c -> intOf(c, "sortOrder", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject root : roots) {
            out.add(categoryOut(root, language));
        }
        return ok("", out);
    }

    private JsonObject categoryOut(JsonObject node, String language) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(node, "id"));
        String name = str(obj(node, "names"), language);
        o.addProperty("name", name.isEmpty() ? str(node, "name") : name);
        o.addProperty("visualUrl", s.absolute(str(node, "visualUrl")));
        o.addProperty("sortOrder", intOf(node, "sortOrder", 0));
        Set<String> ids = new HashSet<>();
        collectIds(node, ids);
        int count = 0;
        for (JsonObject item : s.table("items").values()) {
            if (!deleted(item) && ids.contains(str(item, "subCategoryId"))) {
                count++;
            }
        }
        o.addProperty("itemCount", count);
        JsonArray subs = new JsonArray();
        List<JsonObject> kids = children(node);
        kids.sort(Comparator.comparingInt(c -> intOf(c, "sortOrder", 0)));
        for (JsonObject child : kids) {
            subs.add(categoryOut(child, language));
        }
        o.add("subCategories", subs);
        return o;
    }

    private static void collectIds(JsonObject node, Set<String> ids) {
        ids.add(str(node, "id"));
        for (JsonObject child : children(node)) {
            collectIds(child, ids);
        }
    }

    /** Campaigns still running, for the customers this user may see. */
    private Reply campaigns(Req r) {
        String today = LocalDate.now().toString();
        JsonObject own = SalesApiServer.isSalesPerson(r.user) ? null : s.table("customers").get(str(r.user, "code"));
        JsonArray out = new JsonArray();
        for (JsonObject c : s.table("campaigns").values()) {
            String end = str(c, "endingDate");
            if (!end.isEmpty() && end.substring(0, Math.min(10, end.length())).compareTo(today) < 0) {
                continue;
            }
            if (own != null) {
                int type = intOf(c, "type", 3);
                String code = str(c, "code");
                if ((type == 1 && !code.equals(str(own, "id"))) || (type == 2 && !code.equals(str(own, "priceGroup")))) {
                    continue;
                }
            }
            out.add(clean(c));
        }
        return ok("", out);
    }

    private Reply crossReferences(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject x : s.table("crossReferences").values()) {
            JsonObject item = s.table("items").get(str(x, "itemId"));
            if (item != null && !deleted(item)) {
                out.add(clean(x));
            }
        }
        return ok("", out);
    }

    private Reply depositReferences(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject d : s.table("depositReferences").values()) {
            out.add(clean(d));
        }
        return ok("", out);
    }

    private Reply customer(Req r) {
        JsonObject c = s.customerFor(r.user, r.param("code"));
        if (c == null) {
            return fail("Customer " + r.param("code") + " was not found.");
        }
        return ok("", customerOut(c));
    }

    // ---------------------------------------------------------------- likes

    private JsonArray likedIds(JsonObject user) {
        return arr(user, "likedItems").deepCopy();
    }

    private Reply like(Req r, boolean liked) {
        String itemId = r.param("id");
        JsonObject item = s.table("items").get(itemId);
        if (item == null || deleted(item)) {
            return fail("Item " + itemId + " was not found.");
        }
        JsonArray likes = arr(r.user, "likedItems");
        JsonArray updated = new JsonArray();
        for (JsonElement e : likes) {
            if (!e.getAsString().equals(itemId)) {
                updated.add(e);
            }
        }
        if (liked) {
            updated.add(itemId);
        }
        r.user.add("likedItems", updated);
        r.user.addProperty("likesModified", s.now());
        JsonObject what = new JsonObject();
        what.addProperty("userId", str(r.user, "id"));
        what.addProperty("itemId", itemId);
        what.addProperty("isLiked", liked);
        what.addProperty("at", s.nowStamp());
        s.keep("likes", what);
        JsonObject body = new JsonObject();
        body.addProperty("itemId", itemId);
        body.addProperty("isLiked", liked);
        return ok(liked ? "The item was added to your favourites." : "The item was removed from your favourites.", body);
    }

    // ---------------------------------------------------------------- record shapes

    private List<JsonObject> sortedItems() {
        List<JsonObject> items = new ArrayList<>(s.table("items").values());
        items.sort(Comparator.<JsonObject>comparingInt(i -> intOf(i, "sortOrder", 0)).thenComparing(i -> str(i, "id")));
        return items;
    }

    boolean deleted(JsonObject item) {
        return bool(item, "isDeleted", false);
    }

    private boolean visible(JsonObject user, JsonObject customer) {
        return visibleId(user, str(customer, "id"));
    }

    private boolean visibleId(JsonObject user, String customerId) {
        return SalesApiServer.isSalesPerson(user) || customerId.equals(str(user, "code"));
    }

    /** A copy without the server's bookkeeping fields. */
    static JsonObject clean(JsonObject row) {
        JsonObject o = row.deepCopy();
        o.remove("modified");
        o.remove("inventoryModified");
        return o;
    }

    private JsonObject customerOut(JsonObject c) {
        JsonObject o = clean(c);
        if (!o.has("isDeleted")) {
            o.addProperty("isDeleted", false);
        }
        if (!o.has("shipToAdresses")) {
            o.add("shipToAdresses", new JsonArray());
        }
        return o;
    }

    /** An item as the app's Item model reads it: brand embedded, visuals absolute, like flag per user. */
    JsonObject itemOut(JsonObject item, JsonObject user) {
        JsonObject o = clean(item);
        o.remove("brandCode");
        JsonObject brand = s.table("brands").get(str(item, "brandCode"));
        if (brand != null) {
            JsonObject b = clean(brand);
            b.addProperty("visualUrl", s.absolute(str(brand, "visualUrl")));
            o.add("brand", b);
        }
        for (String flag : new String[] {"isDeleted", "isNew", "isDeposit", "hasDeposit", "qtyInKgFrom128Ean"}) {
            if (!o.has(flag)) {
                o.addProperty(flag, false);
            }
        }
        if (!o.has("searchDescription")) {
            // As the app searches it: accents stripped, as Item.search and the typed text are.
            String text = Normalizer.normalize((str(item, "name") + " " + str(item, "description")).trim(), Normalizer.Form.NFD);
            o.addProperty("searchDescription", text.replaceAll("[^\\p{ASCII}]", ""));
        }
        if (!o.has("visibilityGroups")) {
            o.add("visibilityGroups", new JsonArray());
        }
        for (JsonElement v : arr(o, "itemVisuals")) {
            JsonObject visual = v.getAsJsonObject();
            visual.addProperty("url", s.absolute(str(visual, "url")));
        }
        o.addProperty("isLiked", likedIds(user).contains(new JsonPrimitive(str(item, "id"))));
        return o;
    }

    private static JsonArray list(Collection<JsonObject> rows, Predicate<JsonObject> filter) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            if (filter.test(row)) {
                out.add(clean(row));
            }
        }
        return out;
    }
}
