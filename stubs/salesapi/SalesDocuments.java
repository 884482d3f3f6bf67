/*
 * Part of the stand-in for the sales-ordering app's backend (the sales REST API), used for local
 * runs and tests: what the app sends and the documents it reads back. Orders (PUT orders) are
 * checked, numbered and kept, so they appear in the customer's orders and in the sales person's
 * orders of that day, with their lines in the order details; a direct-sales invoice order also
 * creates the invoice and a print job. Also: order pre-validation, invoices with lines, PDF and
 * mail sending, payments (which lower the invoices' remaining amounts) with their printable
 * receipt, print jobs with PDF download and the "printed" report, contact messages, the
 * signature upload (multipart) and location logs.
 */
package salesapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static salesapi.SalesApiServer.BadRequest;
import static salesapi.SalesApiServer.Reply;
import static salesapi.SalesApiServer.Req;
import static salesapi.SalesApiServer.arr;
import static salesapi.SalesApiServer.decimal;
import static salesapi.SalesApiServer.error;
import static salesapi.SalesApiServer.fail;
import static salesapi.SalesApiServer.intOf;
import static salesapi.SalesApiServer.ok;
import static salesapi.SalesApiServer.str;

final class SalesDocuments {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final SalesApiServer s;
    private final Map<String, Render.Part> uploads = new HashMap<>();

    SalesDocuments(SalesApiServer server) {
        this.s = server;
    }

    void register() {
        s.route("PUT", "orders", true, this::createOrder);
        s.route("PUT", "orders/preValidate", true, this::preValidate);
        s.route("GET", "customers/{cid}/orders", true, r -> documents(r, "orders"));
        s.route("GET", "customers/{cid}/orders/{id}", true, r -> lines(r, "orders"));
        s.route("GET", "salesperson/orders", true, this::ordersOfDay);
        s.route("GET", "customers/{cid}/invoices", true, r -> documents(r, "invoices"));
        s.route("GET", "customers/{cid}/invoices/{id}", true, r -> lines(r, "invoices"));
        s.route("GET", "customers/{cid}/invoices/{id}/sendMail", true, this::sendMail);
        s.route("GET", "customers/{cid}/invoices/{id}/pdf", true, this::invoicePdf);
        s.route("GET", "customers/{cid}/lastprices/{itemId}", true, this::lastPricesOnline);
        s.route("PUT", "customers/{cid}/payments", true, this::createPayment);
        s.route("GET", "customers/{cid}/payments", true, this::paymentsOfCustomer);
        s.route("GET", "customers/{cid}/payments/{id}", true, this::paymentDocument);
        s.route("GET", "salesperson/payments", true, this::paymentsOfDay);
        s.route("GET", "printJobs", true, this::printJobs);
        s.route("GET", "printJobs/{id}/pdf", true, this::printJobPdf);
        for (String method : new String[] {"DELETE", "PUT", "POST"}) {
            s.route(method, "printJobs/{id}/update", true, this::printJobDone);
        }
        s.route("PUT", "contact", true, this::contact);
        s.route("POST", "upload", true, this::upload);
        s.route("GET", "uploads/{name}", false, this::uploaded);
        s.route("POST", "locations", true, this::locations);
        s.route("PUT", "locations", true, this::locations);
    }

    // ---------------------------------------------------------------- orders

    private Reply createOrder(Req r) throws BadRequest {
        JsonObject b = r.json();
        String appId = str(b, "id");
        if (appId.isBlank()) {
            return fail("The order has no id.");
        }
        JsonObject customer = s.customerFor(r.user, str(b, "customerId"));
        String refusal = customerRefusal(customer, str(b, "customerId"));
        if (refusal != null) {
            return fail(refusal);
        }
        for (JsonObject o : s.table("orders").values()) {
            if (appId.equals(str(o, "appOrderId")) && str(o, "userId").equals(str(r.user, "id"))) {
                return ok("Order " + str(o, "id") + " was already received.", orderAnswer(o));
            }
        }
        int type = intOf(b, "type", 1);
        JsonArray sent = arr(b, "salesLines");
        if (sent.size() == 0) {
            return fail("The order has no lines.");
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject l = e.getAsJsonObject();
            JsonObject item = s.table("items").get(str(l, "itemId"));
            if (item == null || SalesApiServer.bool(item, "isDeleted", false)) {
                return fail("Item " + str(l, "itemId") + " is no longer available.");
            }
            if (unit(item, str(l, "unitOfMeasureCode")) == null) {
                return fail("Item " + str(l, "itemId") + " has no unit " + str(l, "unitOfMeasureCode") + ".");
            }
            BigDecimal qty = decimal(l, "quantity", BigDecimal.ZERO);
            if (qty.signum() == 0) {
                return fail("The quantity of item " + str(l, "itemId") + " must not be 0.");
            }
            if (qty.signum() < 0 && type != 2) {
                return fail("Negative quantities are only allowed on returns.");
            }
            JsonObject line = new JsonObject();
            line.addProperty("lineNo", intOf(l, "lineNo", (lines.size() + 1) * 10000));
            line.addProperty("parentLineNo", intOf(l, "parentLineNo", 0));
            line.addProperty("itemId", str(l, "itemId"));
            line.addProperty("unitOfMeasureCode", str(l, "unitOfMeasureCode"));
            line.addProperty("quantity", qty);
            line.addProperty("unitPrice", decimal(l, "unitPrice", BigDecimal.ZERO));
            line.addProperty("note", str(l, "note"));
            line.addProperty("underCostReason", str(l, "underCostReason"));
            lines.add(line);
        }
        String shipTo = str(b, "shipToAddressCode");
        if (!shipTo.isEmpty() && shipToAddress(customer, shipTo) == null) {
            return fail("The shipment address " + shipTo + " does not belong to customer " + str(customer, "id") + ".");
        }
        String multiUserId = str(b, "multiUserId");
        JsonArray team = arr(r.user, "usersWithoutAccount");
        if (SalesApiServer.bool(r.user, "isMultiUserAccount", false) && team.size() > 0) {
            boolean known = false;
            for (JsonElement m : team) {
                known |= str(m.getAsJsonObject(), "id").equals(multiUserId);
            }
            if (!known) {
                return fail("Please choose your user account before sending the order.");
            }
        }
        String shipDate = str(b, "requestedShipmentDate");
        if (!shipDate.isEmpty()) {
            try {
                if (LocalDate.parse(shipDate.substring(0, Math.min(10, shipDate.length()))).isBefore(LocalDate.now())) {
                    return fail("The requested shipment date lies in the past.");
                }
            } catch (DateTimeParseException e) {
                return fail("The requested shipment date is not valid.");
            }
        }

        String id = "SO-" + s.next("order", "SO-", "orders");
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("appOrderId", appId);
        order.addProperty("userId", str(r.user, "id"));
        order.addProperty("customerId", str(customer, "id"));
        order.addProperty("type", type);
        order.addProperty("postingDate", s.nowStamp());
        order.addProperty("comment", str(b, "comment"));
        order.addProperty("description", (type == 2 ? "Return " : "Order ") + id);
        order.addProperty("statusDescriptionKey", "RequestSent");
        order.addProperty("shipToAddressCode", shipTo);
        order.addProperty("discount", decimal(b, "discount", BigDecimal.ZERO));
        order.addProperty("requestedShipmentDate", shipDate);
        order.addProperty("multiUserId", multiUserId);
        order.addProperty("digitalSignatureURL", str(b, "digitalSignatureURL"));
        order.add("lines", lines);
        order.addProperty("modified", s.now());
        s.table("orders").put(id, order);

        JsonObject kept = b.deepCopy();
        kept.addProperty("orderId", id);
        kept.addProperty("userId", str(r.user, "id"));
        kept.addProperty("receivedAt", s.nowStamp());
        s.keep("orders", kept);

        String message = "Your order " + id + " has been received.";
        if (type == 1 && intOf(b, "directSalesInvoice", 0) == 1) {
            JsonObject invoice = invoiceFor(order, decimal(b, "directSalesAmount", BigDecimal.ZERO));
            order.addProperty("statusDescriptionKey", "OrderInvoiced");
            order.addProperty("invoiceId", str(invoice, "id"));
            addPrintJob(r.user, str(invoice, "id"), 2);
            message = "Your order " + id + " has been received and invoiced as " + str(invoice, "id") + ".";
        } else if (type == 2) {
            addPrintJob(r.user, id, 1);
        }
        return ok(message, orderAnswer(order));
    }

    private static JsonObject orderAnswer(JsonObject order) {
        JsonObject body = new JsonObject();
        body.addProperty("orderId", str(order, "id"));
        body.addProperty("id", str(order, "appOrderId"));
        if (order.has("invoiceId")) {
            body.addProperty("invoiceId", str(order, "invoiceId"));
        }
        return body;
    }

    private String customerRefusal(JsonObject customer, String customerId) {
        if (customer == null) {
            return "Customer " + customerId + " was not found.";
        }
        if (SalesApiServer.bool(customer, "isDeleted", false)) {
            return "Customer " + customerId + " is no longer active.";
        }
        if (intOf(customer, "blockStatus", 0) == 3) {
            return "Customer " + customerId + " is blocked. Orders can't be accepted.";
        }
        return null;
    }

    /** The invoice of a direct sale: the order's lines, paid with what was collected on delivery. */
    private JsonObject invoiceFor(JsonObject order, BigDecimal collected) {
        String id = "INV-" + s.next("invoice", "INV-", "invoices");
        JsonObject invoice = new JsonObject();
        invoice.addProperty("id", id);
        invoice.addProperty("customerId", str(order, "customerId"));
        invoice.addProperty("userId", str(order, "userId"));
        invoice.addProperty("type", 2);
        invoice.addProperty("postingDate", str(order, "postingDate"));
        invoice.addProperty("comment", str(order, "comment"));
        invoice.addProperty("description", "Invoice for order " + str(order, "id"));
        invoice.addProperty("statusDescriptionKey", "OrderInvoiced");
        invoice.addProperty("shipToAddressCode", str(order, "shipToAddressCode"));
        invoice.addProperty("discount", decimal(order, "discount", BigDecimal.ZERO));
        invoice.addProperty("orderId", str(order, "id"));
        invoice.add("lines", arr(order, "lines").deepCopy());
        invoice.addProperty("paidAmount", BigDecimal.ZERO);
        BigDecimal gross = totals(invoice).gross;
        BigDecimal paid = collected.signum() < 0 ? gross : collected.min(gross).max(BigDecimal.ZERO);
        invoice.addProperty("paidAmount", paid);
        invoice.addProperty("modified", s.now());
        s.table("invoices").put(id, invoice);
        return invoice;
    }

    private void addPrintJob(JsonObject user, String documentId, int type) {
        String id = "PJ-" + s.next("printJob", "PJ-", "printJobs");
        JsonObject job = new JsonObject();
        job.addProperty("id", id);
        job.addProperty("isPrinted", false);
        job.addProperty("userId", str(user, "id"));
        job.addProperty("path", documentId);
        job.addProperty("type", type);
        job.addProperty("modified", s.now());
        s.table("printJobs").put(id, job);
    }

    /** The earliest shipment date is the next working day; an earlier or missing date is challenged. */
    private Reply preValidate(Req r) throws BadRequest {
        JsonObject b = r.json();
        JsonObject customer = s.customerFor(r.user, str(b, "customerId"));
        String refusal = customerRefusal(customer, str(b, "customerId"));
        if (refusal != null) {
            return fail(refusal);
        }
        LocalDate earliest = LocalDate.now().plusDays(1);
        while (earliest.getDayOfWeek() == DayOfWeek.SATURDAY || earliest.getDayOfWeek() == DayOfWeek.SUNDAY) {
            earliest = earliest.plusDays(1);
        }
        String date = str(b, "requestedShipmentDate");
        LocalDate requested = null;
        try {
            requested = date.isEmpty() ? null : LocalDate.parse(date.substring(0, Math.min(10, date.length())));
        } catch (DateTimeParseException ignored) {
            // an unreadable date is challenged like a missing one
        }
        JsonArray challenges = new JsonArray();
        if (requested == null || requested.isBefore(earliest)) {
            String threshold = String.format(Locale.ROOT, "%02d-%02d-%04d",
                earliest.getDayOfMonth(), earliest.getMonthValue(), earliest.getYear());
            JsonObject c = new JsonObject();
            c.addProperty("name", "RequestedShipmentDate");
            c.addProperty("note", "The earliest possible shipment date is " + threshold + ".");
            c.addProperty("threshold", threshold);
            challenges.add(c);
        }
        JsonObject kept = b.deepCopy();
        kept.addProperty("userId", str(r.user, "id"));
        kept.addProperty("receivedAt", s.nowStamp());
        kept.add("challenges", challenges.deepCopy());
        s.keep("preValidations", kept);
        return ok(challenges.size() == 0 ? "The order can be sent." : "Please check the order.", challenges);
    }

    private Reply ordersOfDay(Req r) {
        String day = r.query("sendDate", "");
        if (day.isEmpty()) {
            return fail("Please choose a date.");
        }
        JsonArray out = new JsonArray();
        for (JsonObject o : sortedByDate(s.table("orders").values())) {
            if (str(o, "userId").equals(str(r.user, "id")) && str(o, "postingDate").startsWith(day)) {
                out.add(header(o));
            }
        }
        return ok("", out);
    }

    // ---------------------------------------------------------------- orders and invoices as read back

    private Reply documents(Req r, String table) {
        String customerId = r.param("cid");
        if (s.customerFor(r.user, customerId) == null) {
            return fail("Customer " + customerId + " was not found.");
        }
        String status = r.query("status", "");
        JsonArray out = new JsonArray();
        for (JsonObject doc : sortedByDate(s.table(table).values())) {
            if (!str(doc, "customerId").equals(customerId)) {
                continue;
            }
            boolean open = totals(doc).remaining.signum() != 0;
            if ((status.equals("1") && !open) || (status.equals("2") && open)) {
                continue;
            }
            out.add(header(doc));
        }
        return ok("", out);
    }

    private Reply lines(Req r, String table) {
        JsonObject doc = document(r, table);
        if (doc == null) {
            return fail((table.equals("orders") ? "Order " : "Invoice ") + r.param("id") + " was not found.");
        }
        return ok("", postedLines(doc));
    }

    /** The document if it exists and belongs to the customer in the path, which the user may see. */
    private JsonObject document(Req r, String table) {
        JsonObject doc = s.table(table).get(r.param("id"));
        if (doc == null || !str(doc, "customerId").equals(r.param("cid")) || s.customerFor(r.user, r.param("cid")) == null) {
            return null;
        }
        return doc;
    }

    private Reply sendMail(Req r) {
        JsonObject doc = document(r, "invoices");
        if (doc == null) {
            return fail("Invoice " + r.param("id") + " was not found.");
        }
        JsonObject customer = s.table("customers").get(str(doc, "customerId"));
        String email = str(customer, "email");
        if (!EMAIL.matcher(email).matches()) {
            return fail("Customer " + str(customer, "id") + " has no e-mail address.");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("invoiceId", str(doc, "id"));
        mail.addProperty("to", email);
        mail.addProperty("userId", str(r.user, "id"));
        mail.addProperty("at", s.nowStamp());
        s.keep("mails", mail);
        JsonObject body = new JsonObject();
        body.addProperty("sentTo", email);
        return ok("Invoice " + str(doc, "id") + " was sent to " + email + ".", body);
    }

    private Reply invoicePdf(Req r) {
        JsonObject doc = document(r, "invoices");
        if (doc == null) {
            return error(404, "Invoice " + r.param("id") + " was not found.", "No such invoice for this customer");
        }
        return SalesApiServer.bytes("application/pdf", pdf(doc));
    }

    private Reply lastPricesOnline(Req r) {
        String customerId = r.param("cid"), itemId = r.param("itemId");
        if (s.customerFor(r.user, customerId) == null) {
            return fail("Customer " + customerId + " was not found.");
        }
        List<JsonObject> prices = new ArrayList<>();
        for (JsonObject p : s.table("lastPrices").values()) {
            if (str(p, "customerId").equals(customerId) && str(p, "itemId").equals(itemId)) {
                prices.add(p);
            }
        }
        prices.sort(Comparator.comparing((JsonObject p) -> str(p, "date")).reversed());
        JsonArray out = new JsonArray();
        prices.forEach(p -> out.add(SalesCatalogue.clean(p)));
        return ok("", out);
    }

    private static final class Totals {
        BigDecimal net = BigDecimal.ZERO;
        BigDecimal discountAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;
        BigDecimal gross = BigDecimal.ZERO;
        BigDecimal remaining = BigDecimal.ZERO;
    }

    private Totals totals(JsonObject doc) {
        Totals t = new Totals();
        BigDecimal discount = decimal(doc, "discount", BigDecimal.ZERO);
        BigDecimal keep = BigDecimal.ONE.subtract(discount.divide(HUNDRED, 6, RoundingMode.HALF_UP));
        BigDecimal vat = BigDecimal.ZERO;
        for (JsonElement e : arr(doc, "lines")) {
            JsonObject l = e.getAsJsonObject();
            BigDecimal lineAmount = lineAmount(l);
            t.net = t.net.add(lineAmount);
            vat = vat.add(lineAmount.multiply(keep).multiply(vatOf(l)).divide(HUNDRED, 6, RoundingMode.HALF_UP));
        }
        t.discountAmount = money(t.net.subtract(t.net.multiply(keep)));
        t.amount = money(t.net.subtract(t.discountAmount));
        t.vat = money(vat);
        t.gross = t.amount.add(t.vat);
        boolean invoice = doc.has("paidAmount");
        t.remaining = invoice ? t.gross.subtract(money(decimal(doc, "paidAmount", BigDecimal.ZERO))) : BigDecimal.ZERO.setScale(2);
        return t;
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal lineAmount(JsonObject line) {
        return money(decimal(line, "quantity", BigDecimal.ZERO).multiply(decimal(line, "unitPrice", BigDecimal.ZERO)));
    }

    private BigDecimal vatOf(JsonObject line) {
        JsonObject item = s.table("items").get(str(line, "itemId"));
        return decimal(line, "vatPercentage", decimal(item, "vatPercentage", BigDecimal.ZERO));
    }

    /** A posted order or invoice as the app's PostedHeader reads it. */
    private JsonObject header(JsonObject doc) {
        Totals t = totals(doc);
        JsonObject customer = s.table("customers").get(str(doc, "customerId"));
        JsonObject h = new JsonObject();
        h.addProperty("id", str(doc, "id"));
        h.addProperty("type", intOf(doc, "type", 1));
        h.addProperty("postingDate", str(doc, "postingDate"));
        h.addProperty("amount", t.amount);
        h.addProperty("vatAmount", t.vat);
        h.addProperty("grossAmount", t.gross);
        h.addProperty("discount", decimal(doc, "discount", BigDecimal.ZERO));
        h.addProperty("discountAmount", t.discountAmount);
        h.addProperty("remainingAmount", t.remaining);
        h.addProperty("customerId", str(doc, "customerId"));
        h.addProperty("comment", str(doc, "comment"));
        h.addProperty("statusDescriptionKey", str(doc, "statusDescriptionKey"));
        h.add("salesLines", postedLines(doc));
        h.addProperty("description", str(doc, "description"));
        h.addProperty("address", addressText(customer));
        JsonObject shipTo = shipToAddress(customer, str(doc, "shipToAddressCode"));
        h.addProperty("shipToAddress", shipTo == null ? "" : str(shipTo, "name") + ", " + addressText(shipTo));
        return h;
    }

    /** The lines as the app's PostedLine reads them. */
    private JsonArray postedLines(JsonObject doc) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(doc, "lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject item = s.table("items").get(str(l, "itemId"));
            JsonObject unit = unit(item, str(l, "unitOfMeasureCode"));
            BigDecimal price = decimal(l, "unitPrice", BigDecimal.ZERO);
            BigDecimal per = decimal(unit, "quantityPer", BigDecimal.ONE);
            JsonObject p = new JsonObject();
            p.addProperty("id", str(doc, "id") + "-" + intOf(l, "lineNo", 0));
            p.addProperty("lineNo", intOf(l, "lineNo", 0));
            p.addProperty("parentLineNo", intOf(l, "parentLineNo", 0));
            p.addProperty("itemId", str(l, "itemId"));
            p.addProperty("itemName", str(item, "name"));
            p.add("itemVisual", mainVisual(item));
            p.addProperty("unitOfMeasureCode", str(l, "unitOfMeasureCode"));
            p.addProperty("unitPrice", price);
            p.addProperty("quantity", decimal(l, "quantity", BigDecimal.ZERO));
            p.addProperty("amount", lineAmount(l));
            p.addProperty("vatPercentage", vatOf(l));
            p.addProperty("unitPriceBase", per.signum() == 0 ? price.doubleValue()
                : price.divide(per, 4, RoundingMode.HALF_UP).doubleValue());
            p.addProperty("note", str(l, "note"));
            out.add(p);
        }
        return out;
    }

    private JsonElement mainVisual(JsonObject item) {
        for (JsonElement v : arr(item, "itemVisuals")) {
            JsonObject visual = v.getAsJsonObject();
            if (SalesApiServer.bool(visual, "isMain", false)) {
                JsonObject copy = visual.deepCopy();
                copy.addProperty("url", s.absolute(str(visual, "url")));
                return copy;
            }
        }
        return JsonNull.INSTANCE;
    }

    private static JsonObject unit(JsonObject item, String code) {
        for (JsonElement u : arr(item, "itemUnitOfMeasures")) {
            if (str(u.getAsJsonObject(), "code").equalsIgnoreCase(code)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject shipToAddress(JsonObject customer, String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        for (JsonElement a : arr(customer, "shipToAdresses")) {
            if (str(a.getAsJsonObject(), "code").equals(code)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private static String addressText(JsonObject o) {
        return o == null ? "" : (str(o, "address") + ", " + str(o, "postCode") + " " + str(o, "city")).trim();
    }

    private static List<JsonObject> sortedByDate(java.util.Collection<JsonObject> docs) {
        List<JsonObject> list = new ArrayList<>(docs);
        list.sort(Comparator.comparing((JsonObject d) -> str(d, "postingDate")).thenComparing(d -> str(d, "id")).reversed());
        return list;
    }

    private byte[] pdf(JsonObject doc) {
        Totals t = totals(doc);
        JsonObject customer = s.table("customers").get(str(doc, "customerId"));
        String currency = currency();
        List<String> lines = new ArrayList<>();
        lines.add(str(s.company, "companyName") + ", " + str(s.company, "address") + ", " + str(s.company, "postCode")
            + " " + str(s.company, "city") + ", VAT " + str(s.company, "vatRegNo"));
        lines.add("");
        lines.add("Customer: " + str(customer, "id") + " " + str(customer, "name"));
        lines.add(addressText(customer));
        lines.add("Date: " + str(doc, "postingDate").replace('T', ' '));
        lines.add("");
        for (JsonElement e : postedLines(doc)) {
            JsonObject l = e.getAsJsonObject();
            lines.add(str(l, "quantity") + " " + str(l, "unitOfMeasureCode") + "  " + str(l, "itemId") + " "
                + str(l, "itemName") + "  x " + str(l, "unitPrice") + " = " + str(l, "amount") + " " + currency);
        }
        lines.add("");
        if (t.discountAmount.signum() != 0) {
            lines.add("Discount: " + t.discountAmount + " " + currency);
        }
        lines.add("Net: " + t.amount + " " + currency + "   VAT: " + t.vat + " " + currency + "   Gross: " + t.gross + " " + currency);
        if (doc.has("paidAmount")) {
            lines.add("Remaining: " + t.remaining + " " + currency);
        }
        String kind = intOf(doc, "type", 1) == 3 ? "Credit memo " : doc.has("paidAmount") ? "Invoice " : "Order ";
        return Render.pdf(kind + str(doc, "id"), lines);
    }

    private String currency() {
        String c = str(s.appSettings, "applicationCurrency");
        return c.isEmpty() || c.equals("\u20ac") ? "EUR" : c;
    }

    // ---------------------------------------------------------------- payments

    private Reply createPayment(Req r) throws BadRequest {
        String customerId = r.param("cid");
        JsonObject customer = s.customerFor(r.user, customerId);
        if (customer == null) {
            return fail("Customer " + customerId + " was not found.");
        }
        int printType = (int) r.longQuery("printType", 0);
        if (printType != 0 && printType != 1) {
            return fail("Unknown print type " + printType + ".");
        }
        JsonObject b = r.json();
        JsonArray paymentLines = arr(b, "paymentLines");
        if (paymentLines.size() == 0) {
            return fail("The payment has no lines.");
        }
        List<JsonObject> invoices = new ArrayList<>();
        List<BigDecimal> amounts = new ArrayList<>();
        for (JsonElement e : paymentLines) {
            JsonObject line = e.getAsJsonObject();
            String documentNo = str(line, "documentNo");
            JsonObject invoice = s.table("invoices").get(documentNo);
            if (invoice == null || !str(invoice, "customerId").equals(customerId) || invoices.contains(invoice)) {
                return fail("Invoice " + documentNo + " is not an open invoice of customer " + customerId + ".");
            }
            BigDecimal remaining = totals(invoice).remaining;
            BigDecimal amount = money(decimal(line, "amount", BigDecimal.ZERO));
            if (remaining.signum() == 0) {
                return fail("Invoice " + documentNo + " is already paid.");
            }
            if (amount.signum() != remaining.signum() || amount.abs().compareTo(remaining.abs()) > 0) {
                return fail("The amount for " + documentNo + " must lie between 0 and " + remaining + ".");
            }
            invoices.add(invoice);
            amounts.add(amount);
        }
        for (int i = 0; i < invoices.size(); i++) {
            JsonObject invoice = invoices.get(i);
            invoice.addProperty("paidAmount", money(decimal(invoice, "paidAmount", BigDecimal.ZERO)).add(amounts.get(i)));
            invoice.addProperty("modified", s.now());
        }
        int id = s.next("payment", "", "payments");
        JsonObject payment = new JsonObject();
        payment.addProperty("id", id);
        payment.addProperty("customerId", customerId);
        payment.addProperty("userId", str(r.user, "id"));
        String postingDate = str(b, "postingDate");
        payment.addProperty("postingDate", postingDate.isEmpty() ? s.nowStamp() : postingDate);
        payment.add("paymentLines", paymentLines.deepCopy());
        payment.addProperty("modified", s.now());
        s.table("payments").put(String.valueOf(id), payment);

        JsonObject kept = b.deepCopy();
        kept.addProperty("paymentId", id);
        kept.addProperty("customerId", customerId);
        kept.addProperty("printType", printType);
        kept.addProperty("userId", str(r.user, "id"));
        s.keep("payments", kept);
        return ok("Payment " + id + " has been saved.", new JsonPrimitive(receipt(payment, printType)));
    }

    private Reply paymentsOfCustomer(Req r) {
        String customerId = r.param("cid");
        if (s.customerFor(r.user, customerId) == null) {
            return fail("Customer " + customerId + " was not found.");
        }
        return ok("", paymentList(p -> str(p, "customerId").equals(customerId)));
    }

    private Reply paymentsOfDay(Req r) {
        String day = r.query("postingDate", "");
        if (day.isEmpty()) {
            return fail("Please choose a date.");
        }
        return ok("", paymentList(p -> str(p, "userId").equals(str(r.user, "id")) && str(p, "postingDate").startsWith(day)));
    }

    private JsonArray paymentList(java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>(s.table("payments").values());
        list.sort(Comparator.comparingInt((JsonObject p) -> intOf(p, "id", 0)).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : list) {
            if (filter.test(p)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", intOf(p, "id", 0));
                o.add("paymentCompanyInfo", s.company.deepCopy());
                o.addProperty("customerId", str(p, "customerId"));
                o.addProperty("postingDate", str(p, "postingDate"));
                o.add("paymentLines", arr(p, "paymentLines").deepCopy());
                out.add(o);
            }
        }
        return out;
    }

    private Reply paymentDocument(Req r) throws BadRequest {
        JsonObject payment = s.table("payments").get(r.param("id"));
        if (payment == null || !str(payment, "customerId").equals(r.param("cid")) || s.customerFor(r.user, r.param("cid")) == null) {
            return fail("Payment " + r.param("id") + " was not found.");
        }
        int printType = (int) r.longQuery("printType", 0);
        return ok("", new JsonPrimitive(receipt(payment, printType)));
    }

    /** The printable receipt: HTML for print type 0, ZPL for a Zebra printer (1). */
    private String receipt(JsonObject payment, int printType) {
        JsonObject customer = s.table("customers").get(str(payment, "customerId"));
        JsonObject collector = s.table("users").get(str(payment, "userId"));
        String currency = currency();
        List<String[]> header = List.of(
            new String[] {"Company", str(s.company, "companyName") + ", " + str(s.company, "postCode") + " " + str(s.company, "city")},
            new String[] {"Customer", str(customer, "id") + " " + str(customer, "name")},
            new String[] {"Date", str(payment, "postingDate").replace('T', ' ')},
            new String[] {"Collected by", str(collector, "name")});
        List<String[]> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : arr(payment, "paymentLines")) {
            JsonObject l = e.getAsJsonObject();
            BigDecimal amount = money(decimal(l, "amount", BigDecimal.ZERO));
            total = total.add(amount);
            rows.add(new String[] {str(l, "documentNo"), intOf(l, "documentType", 2) == 3 ? "Credit memo" : "Invoice",
                amount + " " + currency});
        }
        String title = "Payment receipt " + str(payment, "id");
        return printType == 1 ? Render.receiptZpl(title, header, rows, total + " " + currency)
            : Render.receiptHtml(title, header, rows, total + " " + currency);
    }

    // ---------------------------------------------------------------- print jobs

    private Reply printJobs(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject job : s.table("printJobs").values()) {
            if (str(job, "userId").equals(str(r.user, "id")) && !SalesApiServer.bool(job, "isPrinted", false)) {
                out.add(SalesCatalogue.clean(job));
            }
        }
        return ok("", out);
    }

    /** The user's job by id, or by the document it prints (the app asks for the PDF by document). */
    private JsonObject job(Req r) {
        String key = r.param("id");
        JsonObject job = s.table("printJobs").get(key);
        if (job == null) {
            for (JsonObject j : s.table("printJobs").values()) {
                if (str(j, "path").equals(key) && str(j, "userId").equals(str(r.user, "id"))) {
                    job = j;
                }
            }
        }
        return job != null && str(job, "userId").equals(str(r.user, "id")) ? job : null;
    }

    private Reply printJobPdf(Req r) {
        JsonObject job = job(r);
        String documentId = job == null ? r.param("id") : str(job, "path");
        JsonObject doc = s.table("invoices").get(documentId);
        if (doc == null) {
            doc = s.table("orders").get(documentId);
        }
        if (doc == null || s.customerFor(r.user, str(doc, "customerId")) == null) {
            return error(404, "Document " + documentId + " was not found.", "No print job or document " + r.param("id"));
        }
        return SalesApiServer.bytes("application/pdf", pdf(doc));
    }

    private Reply printJobDone(Req r) {
        JsonObject job = job(r);
        if (job == null) {
            return fail("Print job " + r.param("id") + " was not found.");
        }
        job.addProperty("isPrinted", true);
        job.addProperty("printedAt", s.nowStamp());
        job.addProperty("modified", s.now());
        JsonObject kept = new JsonObject();
        kept.addProperty("id", str(job, "id"));
        kept.addProperty("path", str(job, "path"));
        kept.addProperty("method", r.method);
        kept.addProperty("userId", str(r.user, "id"));
        kept.addProperty("at", s.nowStamp());
        s.keep("printJobUpdates", kept);
        JsonObject body = new JsonObject();
        body.addProperty("id", str(job, "id"));
        return ok("Print job " + str(job, "id") + " is marked as printed.", body);
    }

    // ---------------------------------------------------------------- contact, upload, locations

    private Reply contact(Req r) throws BadRequest {
        JsonObject b = r.json();
        String problem = null;
        if (str(b, "name").isBlank()) {
            problem = "Please enter your name.";
        } else if (!EMAIL.matcher(str(b, "email").trim()).matches()) {
            problem = "Please enter a valid e-mail address.";
        } else if (str(b, "subject").isBlank()) {
            problem = "Please enter a subject.";
        } else if (str(b, "message").isBlank()) {
            problem = "Please enter a message.";
        }
        if (problem != null) {
            // The app reads "Message" from the error body of this call.
            JsonObject o = SalesApiServer.envelope(false, problem, problem, null);
            o.addProperty("Message", problem);
            return SalesApiServer.json(400, o);
        }
        JsonObject kept = b.deepCopy();
        kept.addProperty("id", "CT-" + s.next("contact", "CT-", null));
        kept.addProperty("userId", str(r.user, "id"));
        kept.addProperty("receivedAt", s.nowStamp());
        s.keep("contacts", kept);
        JsonObject body = new JsonObject();
        body.addProperty("id", str(kept, "id"));
        return ok("Thank you for your message. We will get back to you soon.", body);
    }

    private Reply upload(Req r) {
        String contentType = r.headers.getFirst("Content-Type");
        Render.Part file = null;
        String optype = "";
        for (Render.Part part : Render.multipart(r.body, contentType)) {
            if (part.isFile() && (file == null || "File".equalsIgnoreCase(part.name))) {
                file = part;
            } else if ("optype".equalsIgnoreCase(part.name)) {
                optype = part.text().trim();
            }
        }
        if (file == null || file.data.length == 0) {
            return error(400, "No file was uploaded.", "Expected a multipart/form-data part named File");
        }
        String extension = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : "";
        String name = "upload-" + s.next("upload", "upload-", null) + extension.toLowerCase(Locale.ROOT).replaceAll("[^.a-z0-9]", "");
        if (file.contentType == null) {
            file.contentType = "application/octet-stream";
        }
        uploads.put(name, file);
        JsonObject kept = new JsonObject();
        kept.addProperty("name", name);
        kept.addProperty("fileName", file.fileName);
        kept.addProperty("contentType", file.contentType);
        kept.addProperty("size", file.data.length);
        kept.addProperty("optype", optype);
        kept.addProperty("userId", str(r.user, "id"));
        kept.addProperty("url", s.baseUrl() + "uploads/" + name);
        s.keep("uploads", kept);
        JsonObject body = new JsonObject();
        body.addProperty("url", s.baseUrl() + "uploads/" + name);
        return ok("The file was uploaded.", body);
    }

    private Reply uploaded(Req r) {
        Render.Part file = uploads.get(r.param("name"));
        if (file == null) {
            return error(404, "File " + r.param("name") + " was not found.", "No such upload");
        }
        return SalesApiServer.bytes(file.contentType, file.data);
    }

    private Reply locations(Req r) throws BadRequest {
        JsonArray logs = arr(r.json(), "logs");
        if (logs.size() == 0) {
            return fail("No locations were sent.");
        }
        List<JsonObject> accepted = new ArrayList<>();
        for (JsonElement e : logs) {
            JsonObject log = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            BigDecimal lat = decimal(log, "lat", null), lon = decimal(log, "lon", null);
            if (lat == null || lon == null || lat.abs().doubleValue() > 90 || lon.abs().doubleValue() > 180) {
                return fail("A location has no valid latitude and longitude.");
            }
            JsonObject kept = log.deepCopy();
            kept.addProperty("userId", str(r.user, "id"));
            kept.addProperty("receivedAt", s.nowStamp());
            accepted.add(kept);
        }
        accepted.forEach(k -> s.keep("locations", k));
        JsonObject body = new JsonObject();
        body.addProperty("count", accepted.size());
        return ok(accepted.size() + " locations were saved.", body);
    }
}
