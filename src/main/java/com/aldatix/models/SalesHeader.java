/*
 * Holds one sales document as a Realm-persisted header with its sales lines, totals, discount and
 * shipping data. calculateAmounts rebuilds the net, VAT and gross totals from the lines, and the
 * HTML and JSON builders read those stored totals, so it should run before either.
 * generateHtmlForPreOrderDocument fills a printable template from this header's lines, the
 * selected customer and the active basket header. getJson produces the upload payload.
 * getProfitMarginText and getTotalQuantity compute summary figures from the lines.
 */
package com.aldatix.models;

import android.content.Context;

import androidx.annotation.Nullable;

import com.aldatix.managers.BasketManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.WHFormatter;
import com.aldatix.shared.utils.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_SalesHeaderRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.Date;

/**
 * Field access goes through the realmGet$/realmSet$ methods below, and the constructor injects the
 * object context first when the instance is a RealmObjectProxy.
 */
public class SalesHeader extends RealmObject implements com_aldatix_models_SalesHeaderRealmProxyInterface {
    /**
     * Net total, VAT total and their sum; calculateAmounts overwrites all three from the lines.
     */
    public double amount, grossAmount, vatAmount;
    @PrimaryKey
    public String id;
    public String comment, customerId, userId, multiUserId;
    public Boolean direcShipment;
    public Date requestedShipmentDate, date;
    public int dailyPriority;
    public int type;
    public boolean directSalesInvoice;
    public String digitalSignatureURL, shipToAddressCode;
    public int status;
    @Nullable
    public RealmList<SalesLine> lines;

    @Nullable
    public double directSalesAmount;

    public double discountAmount;

    /**
     * Percentage, not a money value: the discount block divides it by 100, so 10 means ten
     * percent.
     */
    public double discount;
    @Ignore
    public int quoteType;

    @Ignore
    public boolean showroomOrder;

    /**
     * Starts each header with an empty line list and a blank signature URL, so callers can add
     * lines and read the list without a null check.
     */
    public SalesHeader() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$digitalSignatureURL("");
        realmSet$lines(new RealmList<>());
        quoteType = 0;
        showroomOrder = false;
        realmSet$directSalesInvoice(false);
        realmSet$discount(0);
        realmSet$discountAmount(0);
    }

    /**
     * Returns the filled HTML, or null if the template asset cannot be read. When prices is false,
     * every money column and the totals table are left out.
     */
    public String generateHtmlForPreOrderDocument(Context c, Boolean prices) {
        String itemsHtml = "";
        String discountRows = "";
        String discountTable = "";
        Customer selectedCustomer = AppUtils.getSelectedCustomer();
        try {
            // The whole asset is read into a single buffer sized by available() and decoded with
            // the platform default charset.
            InputStream inputStream = c.getAssets().open("pre-order-print-document.html");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String data = new String(buffer);

            String c_dateStr = AppUtils.dateTimeFormat.format(Calendar.getInstance().getTime());

            // Each flag records whether the template has that header cell, so each item row only
            // gets the cells its header row has. The item name cell is always written.
            boolean pos = data.contains("<td>Pos</td>");
            boolean artNr = data.contains("<td>Art. Nr.</td>");
            boolean menge = data.contains("<td>Menge</td>");
            boolean mengeBasis = data.contains("<td>Menge(Basis)</td>");
            boolean mwst = data.contains("<td>MwSt(€)</td>");
            boolean preis = data.contains("<td>Preis(€)</td>");
            boolean preisBasis = data.contains("<td>Preis(Basis)(€)</td>");
            boolean betrag = data.contains("<td>Betrag(€)</td>");

            for (int i = 0; i < realmGet$lines().size(); i++) {
                SalesLine line = (SalesLine) realmGet$lines().get(i);
                itemsHtml += "<tr class='item'>";
                if (pos) {
                    itemsHtml += "<td>";
                    itemsHtml += line.realmGet$lineNo();
                    itemsHtml += "</td>";
                }
                if (artNr) {
                    itemsHtml += "<td>";
                    itemsHtml += line.realmGet$item().id;
                    itemsHtml += "</td>";
                }
                itemsHtml += "<td>";
                itemsHtml += line.realmGet$item().name;
                itemsHtml += "</td>";
                if (menge) {
                    itemsHtml += "<td>";
                    // Quantity and its unit are put in a nested table so they appear side by side
                    // in one cell.
                    itemsHtml += "<table class=\"no-padding\">" + "<td>" + AppUtils.formatQuantity(line.realmGet$quantity()) + "</td>" + "<td>" + line.realmGet$unitOfMeasure().realmGet$name() + "</td>" + "</table>";
                    itemsHtml += "</td>";
                }
                if (mengeBasis) {
                    itemsHtml += "<td>";
                    itemsHtml += "<table class=\"no-padding\">" + "<td>" + line.realmGet$unitOfMeasure().realmGet$quantityPer() + "</td>" + "<td>" + line.realmGet$item().getBaseUnitOfMeasure().realmGet$name() + "</td>" + "</table>";
                    itemsHtml += "</td>";
                }
                if (prices) {
                    if (mwst) {
                        itemsHtml += "<td>";
                        itemsHtml += WHFormatter.moneyFormatDecimalWithoutSymbol(BigDecimal.valueOf(line.getVatAmount().doubleValue()));
                        itemsHtml += "</td>";
                    }
                    if (preis) {
                        itemsHtml += "<td>";
                        itemsHtml += WHFormatter.moneyFormatDecimalWithoutSymbol(BigDecimal.valueOf(line.getActualPrice()));
                        itemsHtml += "</td>";
                    }
                    if (preisBasis) {
                        itemsHtml += "<td>";
                        // Price per base unit: for example, a price of 12.00 with quantityPer 6
                        // gives 2.00.
                        itemsHtml += WHFormatter.moneyFormatDecimalWithoutSymbol(BigDecimal.valueOf(line.getActualPrice() / line.realmGet$unitOfMeasure().realmGet$quantityPer().doubleValue()));
                        itemsHtml += "</td>";
                    }
                    if (betrag) {
                        itemsHtml += "<td>";
                        // Line total is price times quantity: 4.50 × 3 = 13.50.
                        itemsHtml += WHFormatter.moneyFormatDecimalWithoutSymbol(BigDecimal.valueOf(line.getActualPrice() * line.realmGet$quantity()));
                        itemsHtml += "</td>";
                    }
                }

                itemsHtml += "</tr>";
            }

            if (prices) {
                // This inserts a table that contains #TOTALPRICE#, so that placeholder exists only
                // after this step and must be replaced after it.
                data = data.replace("#TOTALPRICEAREA#", "<table  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" style=\"margin-top:10px;\">#TOTALPRICE#</table>");
                String total = "<tr> <td>  " + WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(realmGet$amount()))
                        + "</td>";
                total += "<td> " + WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(realmGet$vatAmount())) + "</td>";
                total += "<td>   " + WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(realmGet$grossAmount())) + "</td></tr>";

                String totalLinePrice = "  <tr class=\"heading\"><td>Netto</td>" +
                        "<td>MwSt </td>" +
                        "<td>Brutto</td></tr>";
                String replacedTotal = totalLinePrice + total;
                data = data.replace("#TOTALPRICE#", replacedTotal);
            } else {
                // Removes the three price headers only when they appear together exactly in this
                // order; the VAT header is removed separately below.
                data = data.replace("<td>Preis(€)</td>" +
                        "<td>Preis(Basis)(€)</td>" +
                        "<td>Betrag(€)</td>", "");
                data = data.replace("#TOTALPRICEAREA#", "");
                data = data.replace("<td>MwSt(€)</td>", "");
            }

            // Discount rows are added only when the app setting allows invoice discounts, the app
            // type is "1", prices are shown and the active basket header has a positive discount.
            // The values come from BasketManager's active header, not from this object.
            if (AppUtils.getAppSetting().salesInvoiceDiscountAllowed && AppUtils.getAppType().equals("1") && prices && BasketManager.getActiveSalesHeader().realmGet$discount() > 0) {

                discountTable += "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" style = \"margin-top: 10px\">" +
                        "<tr class=\"heading\">" +
                        "<td>Rabatt</td>" +
                        "<td>Rabatt %</td>" +
                        "<td>MwSt</td>" +
                        "<td>Brutto</td>" +
                        "</tr>#DISCOUNT#</table>";

                // With a gross of 200 and a discount of 10: discountAmount = 200 − 20 = 180 (the
                // reduced gross), discountedAmount = 20 (the discount itself). With a VAT of 38,
                // discountedVATAmount = 38 − 3.8 = 34.2. The row shows 20, 10, 34.2 and 180 under
                // Rabatt, Rabatt %, MwSt and Brutto.
                double discountAmount = BasketManager.getActiveSalesHeader().realmGet$grossAmount() - (BasketManager.getActiveSalesHeader().realmGet$grossAmount() * BasketManager.getActiveSalesHeader().realmGet$discount() / 100);
                double discountedAmount = BasketManager.getActiveSalesHeader().realmGet$grossAmount() - discountAmount;
                double discountedVATAmount = BasketManager.getActiveSalesHeader().realmGet$vatAmount() - (BasketManager.getActiveSalesHeader().realmGet$vatAmount() * BasketManager.getActiveSalesHeader().realmGet$discount() / 100);
                discountRows += "<tr>";
                discountRows += "<td>";
                discountRows += WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(discountedAmount));
                discountRows += "</td>";
                discountRows += "<td>";
                discountRows += BasketManager.getActiveSalesHeader().realmGet$discount();
                discountRows += "</td>";
                discountRows += "<td>";
                discountRows += WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(discountedVATAmount));
                discountRows += "</td>";
                discountRows += "<td>";
                discountRows += WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(discountAmount));
                discountRows += "</td>";
                discountRows += "</tr>";
            }

            // The date is the time of printing, not the header's stored date. #TOTAL# combines the
            // piece count from getTotalQuantity with the number of lines.
            data = data.replace("#ITEMS#", itemsHtml);
            data = data.replace("#INVOICE_NUMBER#", realmGet$id());
            data = data.replace("#INVOICE_DATE#", c_dateStr);
            data = data.replace("#TOTAL#", String.valueOf(getTotalQuantity()) + " " + TranslationManager.translate("Piece") + "\n" + realmGet$lines().size() + " " + TranslationManager.translate("Items"));
            data = data.replace("#CUSTOMERNAME#", selectedCustomer.id + "-" + selectedCustomer.name);
            data = data.replace("#CUSTOMERADRESS#", selectedCustomer.address + " ");
            // #DISCOUNTTABLE# must be replaced before #DISCOUNT#. The table markup brings in
            // #DISCOUNT#, and #DISCOUNT# is also the start of #DISCOUNTTABLE#, so the other order
            // would break the table placeholder. When no discount applies, both become empty
            // strings.
            data = data.replace("#DISCOUNTTABLE#", discountTable);
            data = data.replace("#DISCOUNT#", discountRows);
            return data;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sales lines are nested under "salesLines" only when asked, but lineCount is always sent.
     */
    public JsonObject getJson(boolean includeSalesLines) {
        JsonObject json = new JsonObject();
        if (includeSalesLines) {
            JsonArray jsonSalesLinesArray = new JsonArray();
            for (SalesLine line : (RealmList<SalesLine>) realmGet$lines()) {
                jsonSalesLinesArray.add(line.getJson());
            }
            json.add("salesLines", jsonSalesLinesArray);
        }
        json.addProperty("id", realmGet$id());
        json.addProperty("type", realmGet$type());
        json.addProperty("customerId", realmGet$customerId());
        json.addProperty("amount", realmGet$amount());
        json.addProperty("comment", realmGet$comment());
        json.addProperty("lineCount", realmGet$lines().size());

        json.addProperty("grossAmount", realmGet$grossAmount());
        // Status is always sent as RequestSent (2), whatever the stored status is.
        json.addProperty("status", Status.RequestSent.getValue());
        json.addProperty("directShipment", realmGet$direcShipment());
        // Null dates, signature URLs and ship-to codes are sent as empty strings rather than JSON
        // nulls.
        json.addProperty("requestedShipmentDate", realmGet$requestedShipmentDate() != null ? AppUtils.dateFormat.format(realmGet$requestedShipmentDate()) : "");
        json.addProperty("dailyPriority", realmGet$dailyPriority());
        json.addProperty("digitalSignatureURL", realmGet$digitalSignatureURL() != null ? realmGet$digitalSignatureURL() : "");

        json.addProperty("quoteType", quoteType);
        json.addProperty("shipToAddressCode", realmGet$shipToAddressCode() != null ? realmGet$shipToAddressCode() : "");
        // Booleans for showroom order and direct sales invoice are sent as 1 or 0.
        json.addProperty("showRoomOrder", showroomOrder ? 1 : 0);
        json.addProperty("directSalesInvoice", realmGet$directSalesInvoice() ? 1 : 0);
        json.addProperty("directSalesAmount", realmGet$directSalesAmount());
        json.addProperty("discount", realmGet$discount());
        json.addProperty("multiUserId", realmGet$multiUserId());

        return json;
    }

    @Override
    public double realmGet$discount() {
        return discount;
    }

    /**
     * Each counted line adds quantity × price to the net total. VAT is added only when a selected
     * customer exists and is not an EU customer, so with no customer selected the VAT and gross
     * amounts both equal the net amount. Example: 3 × 10.00 at 19 % VAT gives net 30.00, VAT 5.70
     * and gross 35.70.
     */
    public void calculateAmounts() {
        BigDecimal amount = BigDecimal.ZERO, vatAmount = BigDecimal.ZERO;
        if (realmGet$lines() != null) {
            for (SalesLine line : (RealmList<SalesLine>) realmGet$lines()) {
                BigDecimal price = BigDecimal.valueOf(line.getActualPrice());
                // -99 marks a line without a valid price
                if (price.equals(BigDecimal.valueOf(-99.0d))) {
                    continue;
                }
                // A line linked to a pre-order campaign uses the campaign line's price, found by
                // item, campaign line number and campaign number. If no matching campaign line
                // exists, the line's own price is kept.
                if (line.realmGet$preOrderCampaignNo() != null && line.realmGet$preOrderCampaignLineNo() != 0 && !line.realmGet$preOrderCampaignNo().contentEquals("")) {
                    PreOrderCampaignLine preOrderLine = getRealm().where(PreOrderCampaignLine.class).equalTo("itemId", line.realmGet$item().id).and().equalTo("lineNo", line.realmGet$preOrderCampaignLineNo()).and().equalTo("headerNo", line.realmGet$preOrderCampaignNo()).findFirst();
                    if (preOrderLine != null) {
                        price = BigDecimal.valueOf(preOrderLine.getPrice());
                    }
                }
                amount = amount.add(BigDecimal.valueOf(line.realmGet$quantity()).multiply(price));
                if (AppUtils.getSelectedCustomer() != null && !AppUtils.getSelectedCustomer().isEuCustomer()) {
                    // Dividing by 100 always gives a terminating decimal, so divide needs no
                    // MathContext here.
                    vatAmount = vatAmount.add(BigDecimal.valueOf(line.realmGet$quantity()).multiply(price).multiply(BigDecimal.valueOf(line.realmGet$item().vatPercentage)).divide(BigDecimal.valueOf(100)));
                }
            }
        }
        // The totals are built in BigDecimal and converted to double only when stored.
        realmSet$amount(amount.doubleValue());
        realmSet$vatAmount(vatAmount.doubleValue());
        realmSet$grossAmount(amount.add(vatAmount).doubleValue());
    }

    /**
     * Returns the profit and the margin as two lines of text. Cost is per base unit, so it is
     * scaled by quantityPer, and items with zero or negative cost add nothing. Example: amount
     * 100, five lines' worth of an item costing 2 with quantityPer 6 gives cost 60, profit 40 and
     * margin 40 %.
     */
    public String getProfitMarginText() {
        BigDecimal totalCost = BigDecimal.ZERO;
        BigDecimal profit;
        BigDecimal profitMargin;
        for (SalesLine line : (RealmList<SalesLine>) realmGet$lines()) {
            if (line.realmGet$item().cost > 0) {
                totalCost = totalCost.add(BigDecimal.valueOf(line.realmGet$quantity()).multiply(BigDecimal.valueOf(line.realmGet$item().cost)).multiply(BigDecimal.valueOf(line.realmGet$unitOfMeasure().realmGet$quantityPer().doubleValue())));
            }
        }
        profit = BigDecimal.valueOf(realmGet$amount()).subtract(totalCost);
        // When the amount is zero the profit is divided by 1 instead, so the margin comes out as
        // profit × 100 rather than a division error.
        profitMargin = profit
                .divide(BigDecimal.valueOf(realmGet$amount() != 0 ? realmGet$amount() : 1), MathContext.DECIMAL128)
                .multiply(BigDecimal.valueOf(100));
        return AppUtils.formatPrice(profit.doubleValue()) + "\n" + " %" + AppUtils.formatPriceValue(profitMargin.doubleValue());
    }

    /**
     * this method will check the salesLine if Item is using special operation configured with qtyInKgFrom128Ean custom option
     *
     * @return total quantity
     */
    public int getTotalQuantity() {
        // Top-level lines for ordinary items add their quantity, cut to whole units by longValue.
        // Each line for a qtyInKgFrom128Ean item counts as 1, and that count does not filter on
        // parentLineNo. Example: ordinary lines of 3 and 2 plus one kg line of 1.75 give 6.
        return (int) (realmGet$lines().where()
                .equalTo("parentLineNo", 0)
                .equalTo("item.qtyInKgFrom128Ean", false)
                .findAll()
                .sum("quantity")
                .longValue() + realmGet$lines().where()
                .equalTo("item.qtyInKgFrom128Ean", true)
                .count());
    }

    @Override
    public double realmGet$amount() {
        return amount;
    }

    @Override
    public String realmGet$comment() {
        return comment;
    }

    @Override
    public String realmGet$customerId() {
        return customerId;
    }

    @Override
    public int realmGet$dailyPriority() {
        return dailyPriority;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$digitalSignatureURL() {
        return digitalSignatureURL;
    }

    @Override
    public Boolean realmGet$direcShipment() {
        return direcShipment;
    }

    @Override
    public double realmGet$directSalesAmount() {
        return directSalesAmount;
    }

    @Override
    public boolean realmGet$directSalesInvoice() {
        return directSalesInvoice;
    }

    @Override
    public double realmGet$discountAmount() {
        return discountAmount;
    }

    @Override
    public double realmGet$grossAmount() {
        return grossAmount;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    /**
     * The list is returned untyped, so callers cast it to RealmList<SalesLine>.
     */
    @Override
    public RealmList realmGet$lines() {
        return lines;
    }

    @Override
    public String realmGet$multiUserId() {
        return multiUserId;
    }

    @Override
    public Date realmGet$requestedShipmentDate() {
        return requestedShipmentDate;
    }

    @Override
    public String realmGet$shipToAddressCode() {
        return shipToAddressCode;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public double realmGet$vatAmount() {
        return vatAmount;
    }

    @Override
    public void realmSet$amount(double realmValue) {
        amount = realmValue;
    }

    @Override
    public void realmSet$comment(String realmValue) {
        comment = realmValue;
    }

    @Override
    public void realmSet$customerId(String realmValue) {
        customerId = realmValue;
    }

    @Override
    public void realmSet$dailyPriority(int realmValue) {
        dailyPriority = realmValue;
    }

    @Override
    public void realmSet$date(Date realmValue) {
        date = realmValue;
    }

    @Override
    public void realmSet$digitalSignatureURL(String realmValue) {
        digitalSignatureURL = realmValue;
    }

    @Override
    public void realmSet$direcShipment(Boolean realmValue) {
        direcShipment = realmValue;
    }

    @Override
    public void realmSet$directSalesAmount(double realmValue) {
        directSalesAmount = realmValue;
    }

    @Override
    public void realmSet$directSalesInvoice(boolean realmValue) {
        directSalesInvoice = realmValue;
    }

    @Override
    public void realmSet$discountAmount(double realmValue) {
        discountAmount = realmValue;
    }

    @Override
    public void realmSet$grossAmount(double realmValue) {
        grossAmount = realmValue;
    }

    @Override
    public void realmSet$id(String realmValue) {
        id = realmValue;
    }

    @Override
    public void realmSet$lines(RealmList realmValue) {
        lines = realmValue;
    }

    @Override
    public void realmSet$multiUserId(String realmValue) {
        multiUserId = realmValue;
    }

    @Override
    public void realmSet$requestedShipmentDate(Date realmValue) {
        requestedShipmentDate = realmValue;
    }

    @Override
    public void realmSet$shipToAddressCode(String realmValue) {
        shipToAddressCode = realmValue;
    }

    @Override
    public void realmSet$status(int realmValue) {
        status = realmValue;
    }

    @Override
    public void realmSet$type(int realmValue) {
        type = realmValue;
    }

    @Override
    public void realmSet$userId(String realmValue) {
        userId = realmValue;
    }

    @Override
    public void realmSet$vatAmount(double realmValue) {
        vatAmount = realmValue;
    }

    @Override
    public void realmSet$discount(double realmValue) {
        discount = realmValue;
    }

    /**
     * Lifecycle states for a header; getValue gives the int that the status field and the JSON
     * payload use.
     */
    public enum Status {
        Active(0),
        Parked(1),
        RequestSent(2),
        OrderCreated(3),
        OrderShipped(4),
        OrderInvoiced(5),
        OrderArchived(6);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
