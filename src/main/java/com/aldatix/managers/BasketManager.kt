/*
 * Keeps a sales basket in Realm: one active SalesHeader for the selected customer and user,
 * holding a RealmList of SalesLine rows plus deposit child lines linked to their parent by
 * parentLineNo. The salesHeader and salesLines getters find or create that header lazily and cache
 * it in currentSalesHeader, and most methods reach the basket only through them. Item changes
 * (increaseItem, decreaseItem, setItem, setLine) funnel into the long setItem overload or setLine:
 * check rules, find or create the line, set price and quantity, rebuild deposit lines, recalculate
 * amounts and check credit. Each change ends in updateBasketWithHeader, which recalculates and
 * broadcasts UpdateBasketIntent. Status changes park, archive, reactivate or mark a header sent
 * after ApiRequest.createOrder succeeds.
 */
package com.aldatix.managers

import android.content.Intent
import android.util.Log
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.AppUtils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.utils.contentEqualsWith
import com.aldatix.shared.utils.useInTransaction
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Process-wide singleton, so the cached header and the API client are shared by every caller.
 */
object BasketManager {

    /**
     * Broadcast after each recalculation in updateBasketWithHeader; the same Intent instance is
     * reused for every broadcast.
     */
    @JvmStatic
    val UpdateBasketIntent = Intent("BASKET_ACTION")

    /**
     * Sentinel returned by getIndexOfItem when no basket line matches.
     */
    const val IndexNotFound = -1
    /**
     * Each access calls EdafApplication.getRealm(); methods wrap the result in use or
     * useInTransaction, or close it themselves.
     */
    private val realmInstance: Realm
        get() = EdafApplication.getRealm()

    /**
     * Client used for the signature upload and the order request in the send methods.
     */
    private val apiRequest = ApiRequest()
    /**
     * Cached active header; the salesHeader getter accepts it only while it passes the validity
     * checks there, and parkOrder, moveArchiveFromBasket and invalidateCurrentHeader clear it.
     */
    private var currentSalesHeader : SalesHeader? = null

    /**
     * For each DepositReference matching the line's item and unit of measure, works out how many
     * deposit units the quantity covers, then updates, creates or removes the child deposit line
     * whose parentLineNo is this line's lineNo. setItem and setLine call it from inside their open
     * transaction, because it writes managed lines.
     */
    @JvmStatic
    fun addOrSetDepositForLine(line: SalesLine, quantity: Double)
    {
        realmInstance.use {
            val depositRefs = it.where(DepositReference::class.java).equalTo("itemId", line.item.id).equalTo("unitOfMeasureId", line.unitOfMeasure.id).findAll() ?: return@use
            for ((index,depositRef) in depositRefs.withIndex()) {

                // Called on each reference before its quantity and deposit fields are read below.
                depositRef!!.setValues()

                // The quotient keeps the scale of the quantity string and rounds half-even:
                // quantity 7.0 over a reference quantity of 6 gives 1.2, so count is 1; quantity
                // 2.0 gives 0.3, so count is 0.
                val div_value = BigDecimal(quantity.toString()).divide(depositRef.quantity.toBigDecimal(), RoundingMode.HALF_EVEN)

                val count = div_value.toInt()
                // A non-zero count means at least one deposit unit is covered, so a deposit line
                // must exist with count times depositQuantity.
                if (count != 0) {
                    var lineIndex = IndexNotFound
                    if (depositRef.deopositItem != null) {

                        // An existing deposit line is one for the deposit item that points back to
                        // this parent line; the first match is used.
                        for ((index, iLine) in salesLines.withIndex()){
                            if (iLine.item.id.contentEqualsWith(depositRef.depositItemId) && iLine.parentLineNo == line.lineNo)
                            {
                                lineIndex = index
                                break
                            }
                        }
                        if(lineIndex != IndexNotFound){
                            // The existing deposit quantity is replaced, not added to, because it
                            // is derived from the parent's full quantity.
                            salesLines[lineIndex].quantity = (count * depositRef.depositQuantity).toDouble()
                        }
                        else{
                            // New deposit lines are numbered just after the parent: a parent at
                            // 20000 gets 20001 for the first reference and 20002 for the second,
                            // which stays below the next parent number that setItem hands out in
                            // steps of 10000.
                            val salesLine = SalesLine.initWithItem(depositRef.deopositItem, depositRef.deopositItem.salesUnitOfMeasure, line.lineNo + 1 + index, count.toDouble())
                            salesLine.quantity = (count * depositRef.depositQuantity).toDouble()
                            salesLine.parentLineNo = line.lineNo

                            // The new line is saved to Realm and appended to the header's list so
                            // the next lookup for this parent finds it.
                            it.copyToRealmOrUpdate(salesLine)

                            salesLines.add(salesLine)
                        }
                    }
                } else if (depositRef.deopositItem != null) {
                    var lineIndex = IndexNotFound
                    for ((index, iLine) in salesLines.withIndex())
                    {
                        if (iLine.item.id.contentEqualsWith(depositRef.depositItemId) && iLine.parentLineNo == line.lineNo)
                        {
                            lineIndex = index
                            break
                        }
                    }
                    if(lineIndex != IndexNotFound)
                        salesLines[lineIndex]?.let {
                            it.deleteFromRealm()
                        }
                }
            }
        }
    }

    /**
     * Removes active-basket lines tied to a pre-order campaign whose campaign line is gone, has no
     * order dates, or whose order window does not include today, together with their deposit child
     * lines. Afterwards it recalculates, broadcasts and re-syncs the direct-sales fields; nothing
     * happens when the basket is empty.
     */
    @JvmStatic
    fun checkCampaignLine(realm: Realm) {

        // Lines to remove are collected first and deleted after the loop, so the list is not
        // changed while forEach walks it.
        var deletedLines : RealmList<SalesLine> = RealmList()
        if (salesLines.size != 0) {
            realmInstance.useInTransaction { realm1 ->
                salesLines.forEach{
                    // Only lines with a campaign number and a non-zero campaign line number are
                    // checked; all other lines are kept.
                    if(it != null && it.preOrderCampaignNo != null && it.preOrderCampaignLineNo != 0) {
                        val camp = realm1.where(PreOrderCampaignLine::class.java).equalTo("lineNo", it.preOrderCampaignLineNo)
                            .and().equalTo("headerNo", it.preOrderCampaignNo).findFirst()
                        if (camp == null) {
                            // The deposit child is found by its parentLineNo pointing at this
                            // line's lineNo and is removed with its parent.
                            if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                            deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                            return@forEach
                        }

                        if (camp.orderDateStart == null || camp.orderDateEnd == null){
                            if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                            deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                            return@forEach
                        }

                        // Only the date part before the "T" is kept, so the time of day in the
                        // stored value is ignored.
                        val tempDateStart: Array<String> = camp.orderDateStart!!.split("T".toRegex()).toTypedArray()
                        val str_Date_Start = tempDateStart[0]

                        val tempDateEnd: Array<String> = camp.orderDateEnd!!.split("T".toRegex()).toTypedArray()
                        val str_Date_End = tempDateEnd[0]

                        // Parsed in the device's default time zone, like today's date below.
                        val formatter = SimpleDateFormat("yyyy-MM-dd")
                        try {
                            val dateStart: Date = formatter.parse(str_Date_Start)
                            val dateEnd: Date = formatter.parse(str_Date_End)

                            // Today is formatted and parsed again to drop the time, so the
                            // comparison is by day; since after and before are strict, a line is
                            // still valid on the start and end days.
                            val input= formatter.parse(formatter.format(Calendar.getInstance().time))

                            if (input.after(dateEnd) || input.before(dateStart))
                            {
                                if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                                deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                                return@forEach
                            }
                        } catch (e: Exception) {
                            return@forEach
                        }
                    }
                }

                // After each deletion the header is deleted too once its line list is empty or
                // null.
                deletedLines.forEach{
                    realm1.where(SalesLine::class.java).equalTo("id",it.id).findAll().deleteAllFromRealm()
                    val lines = salesHeader.lines
                    if(lines != null){
                        if (lines.size == 0){
                            salesHeader.deleteFromRealm()
                        }
                    }
                    else{
                        salesHeader.deleteFromRealm()
                    }
                }
            }
            updateBasketWithHeader()
            salesLineCountControl()
        }
    }

    /**
     * Applies the same campaign checks as checkCampaignLine to a given line list and header, such
     * as a parked order, but does not recalculate amounts or broadcast afterwards.
     */
    @JvmStatic
    fun checkCampaignLineForParked(salesLines: RealmList<SalesLine>, realm: Realm, salesHeader: SalesHeader) {

        var deletedLines : RealmList<SalesLine> = RealmList()
        if (salesLines.size != 0)
            realmInstance.useInTransaction { realm1 ->
                salesLines.forEach{
                    if(it != null && it.preOrderCampaignNo != null && it.preOrderCampaignLineNo != 0) {
                        val camp = realm1.where(PreOrderCampaignLine::class.java).equalTo("lineNo", it.preOrderCampaignLineNo)
                            .and().equalTo("headerNo", it.preOrderCampaignNo).findFirst()
                        if (camp == null) {
                            if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                            deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                            return@forEach
                        }

                        if (camp.orderDateStart == null || camp.orderDateEnd == null){
                            if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                            deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                            return@forEach
                        }

                        val tempDateStart: Array<String> = camp.orderDateStart!!.split("T".toRegex()).toTypedArray()
                        val str_Date_Start = tempDateStart[0]

                        val tempDateEnd: Array<String> = camp.orderDateEnd!!.split("T".toRegex()).toTypedArray()
                        val str_Date_End = tempDateEnd[0]

                        val formatter = SimpleDateFormat("yyyy-MM-dd")
                        try {
                            val dateStart: Date = formatter.parse(str_Date_Start)
                            val dateEnd: Date = formatter.parse(str_Date_End)

                            val input= formatter.parse(formatter.format(Calendar.getInstance().time))

                            if (input.after(dateEnd) || input.before(dateStart))
                            {
                                if (it.item.hasDeposit) deletedLines.add(salesLines.where().equalTo("parentLineNo", it.lineNo).findFirst())
                                deletedLines.add(salesLines.where().equalTo("id",it.id).findFirst())
                                return@forEach
                            }
                        } catch (e: Exception) {
                            return@forEach
                        }
                    }
                }

                deletedLines.forEach{
                    realm1.where(SalesLine::class.java).equalTo("id",it.id).findAll().deleteAllFromRealm()
                    if(salesHeader.lines != null){
                        if (salesHeader.lines!!.size == 0){
                            salesHeader.deleteFromRealm()
                        }
                    }
                    else{
                        salesHeader.deleteFromRealm()
                    }
                }
            }
    }

    /**
     * Returns the first broken rule as an Error, or null when the item may be added. Stock, unit
     * and sign rules apply to every app type; the price and under-cost rules apply only when
     * appType is 1. A unitPrice of -1.0 means no custom price was given.
     */
    @JvmStatic
    fun checkRulesForItem(item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, unitPrice: Double,
                          underCostReason: String?): Error? {
        if (item.isHidden){
            return Error.create(TranslationManager.translate("YouCannotAddThisItemToBasket"))
        }

        if (!AppUtils.getAppSetting().allowBuyingOutOfStockItems && item.inventoryQuantity <= 0){
            return Error.create(TranslationManager.translate("ItemIsOutOfStock"))
        }

        // Selling in the base unit is blocked only when the setting forbids it, the requested unit
        // is the base unit, and the base unit differs from the sales unit; if the base unit is
        // also the sales unit it is allowed.
        if (!AppUtils.getAppSetting().baseUnitOfMeasureSalesAllowed &&
            unitOfMeasure.code.contentEqualsWith(item.getBaseUnitOfMeasure().code) &&
            !item.getBaseUnitOfMeasure().code.contentEqualsWith(item.salesUnitOfMeasure.code)){
            return Error.create(TranslationManager.translate("CannotSellFromThisUnitOfMeasure"))
        }

        if (!AppUtils.getAppSetting().negativeQuantitiesAllowed && quantity < 0){
            return Error.create(TranslationManager.translate("PleaseEnterAmount"))
        }

        if (AppUtils.getAppSetting().appType.toInt() != 1){
            return null
        }

        // For example unitPrice 0.0 against a unit price of 5.0 fails, while -1.0 or a price equal
        // to the unit's own price passes.
        if (!AppUtils.getAppSetting().zeroUnitPriceAllowed && unitPrice <= 0 && unitPrice != unitOfMeasure.price && unitPrice != -1.0){
            return Error.create(TranslationManager.translate("PleaseEnterPrice"))
        }

        // A custom price is turned into a per-base-unit price by dividing by quantityPer at the
        // scale of the price string: 12.0 for a unit of 6 gives 2.0, and 10.0 for a unit of 3
        // gives 3.3, which is then compared with item.cost.
        if (unitPrice != -1.0 && unitPrice != unitOfMeasure.price){
            val price = BigDecimal(unitPrice.toString()).divide(BigDecimal(unitOfMeasure.quantityPer.toString()), RoundingMode.HALF_EVEN).toDouble();
            if (AppUtils.getAppSetting().underCostReasonAllowed && item.cost > 0 && price < item.cost) {

                // Spaces are removed first, so a reason made only of spaces counts as missing.
                val reason =  underCostReason?.replace(" ", "")?.trim()
                if (reason == null || reason.isEmpty() || reason.isBlank()) {
                    // The dedicated code lets callers tell this case apart from the other errors,
                    // which use UNSPECIFIED.
                    return Error.create(TranslationManager.translate("PleaseSelectUnderCostReason"), Error.ErrorCode.UNDERCOSTREASONREQUIRED)
                }
            }
        }

        return null
    }

    /**
     * Parks the current active basket, or deletes it when it has no lines, then marks the header
     * with the given id Active, all in one transaction. No cache reset is needed: the salesHeader
     * getter rejects a cached header whose status is no longer Active and then finds the
     * reactivated one. A header with that id must exist.
     */
    @JvmStatic
    fun continueOrder(header: SalesHeader){
        val headerId = header.id

        realmInstance.useInTransaction { realm ->
            if (salesLines.isNotEmpty()){
                salesHeader.status = SalesHeader.Status.Parked.value;
            }
            else{
                salesHeader.deleteFromRealm()
            }

            val continuedHeader = realm.where(SalesHeader::class.java).equalTo("id", headerId).findFirst()!!
            continuedHeader.status = SalesHeader.Status.Active.value
            realm.copyToRealmOrUpdate(continuedHeader)
        }

        updateBasketWithHeader()
    }

    /**
     * Builds an unmanaged Active header with a new random id for the selected customer and current
     * user; the caller must copy it into Realm.
     */
    @JvmStatic
    fun createSalesHeader(): SalesHeader {
        val header = SalesHeader()
        header.customerId = AppUtils.getSelectedCustomerId()
        header.userId = AppUtils.getUser().id
        header.id = UUID.randomUUID().toString()
        header.status = SalesHeader.Status.Active.value
        header.date = Calendar.getInstance().time
        header.comment = ""
        header.dailyPriority = 0
        header.direcShipment = false
        header.type = 1
        return header
    }

    /**
     * Lowers an item's basket quantity. If a matching line exists, setItem is told to subtract
     * from it; otherwise a line is created with the negated quantity, which checkRulesForItem
     * rejects unless negative quantities are allowed. With newDesignEnabled the lookup also
     * matches on the sales unit price and the unit's list price is used.
     */
    @JvmStatic
    fun decreaseItem(item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0, completion: BasketManagerCallback?)
    {
        val index : Int
        if(AppUtils.getAppSetting().newDesignEnabled){
            index = getIndexOfItem(item, unitOfMeasure,preOrderCampaignNo, preOrderCampaignLineNo, item.objSalesunitOfMeasure.price)
        }
        else{
            index = getIndexOfItem(item, unitOfMeasure,preOrderCampaignNo, preOrderCampaignLineNo, -1.0)
        }

        if (index != IndexNotFound) {
            val line = salesLines[index]
            setItem(item, quantity, unitOfMeasure, if(AppUtils.getAppSetting().newDesignEnabled) unitOfMeasure.price else line.unitPrice, line.underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, true, false, completion = completion)
        } else {
            // No line exists, so the new line starts at 0 and ends at -quantity whether setItem
            // adds to it or sets it.
            setItem(item, -quantity, unitOfMeasure, unitOfMeasure.price, null, null, preOrderCampaignNo, preOrderCampaignLineNo, false, true, completion = completion)
        }
        salesLineCountControl()
    }

    /**
     * Removes the line matching the item, unit, campaign and optional price, together with its
     * deposit lines; when nothing matches, completion still gets a success with null.
     */
    @JvmStatic
    fun deleteItem(item: Item, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo : String = "", preOrderCampaignLineNo : Int = 0, completion: BasketManagerCallback?, unitPrice: Double = -1.0) {

        val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, unitPrice)

        if (index != IndexNotFound) {
            val line = salesLines[index]
            deleteLine(line, completion)
        } else {
            completion?.onSuccess(null)
        }
        salesLineCountControl()
    }

    /**
     * Deletes a line and its deposit children, recalculates the header and deletes the header once
     * the basket is empty. The children are removed first because that query reads line.lineNo,
     * which must be read while the line still exists.
     */
    @JvmStatic
    fun deleteLine(line: SalesLine, completion: BasketManagerCallback?){
        realmInstance.useInTransaction {
            if (line.item.hasDeposit) salesLines.where().equalTo("parentLineNo", line.lineNo).findAll().deleteAllFromRealm()
            salesLines.where().equalTo("id",line.id).findAll().deleteAllFromRealm()

            salesHeader.calculateAmounts()

            if (salesLines.isEmpty()){
                salesHeader.deleteFromRealm()
            }
        }
        updateBasketWithHeader()
        completion?.onSuccess(null)
        salesLineCountControl()
    }

    /**
     * Deletes a line and its deposit children from a parked header's list only; the header is not
     * recalculated or deleted and no broadcast is sent.
     */
    @JvmStatic
    fun deleteLineFromParked(line: SalesLine, parkedHeader: SalesHeader, completion: BasketManagerCallback?){
        realmInstance.useInTransaction {
            if(parkedHeader.lines != null) {
                if (line.item.hasDeposit) parkedHeader.lines!!.where().equalTo("parentLineNo", line.lineNo)
                    .findAll().deleteAllFromRealm()
                parkedHeader.lines!!.where().equalTo("id", line.id).findAll()
                    .deleteAllFromRealm()
            }
        }
        completion?.onSuccess(null)
    }

    /**
     * Looks up the Active header for the selected customer and current user; returns null when
     * there is none.
     */
    @JvmStatic
    fun getActiveSalesHeader(): SalesHeader? {
        val realm = realmInstance

        val salesHeader = realm.where(SalesHeader::class.java)
            .equalTo("status", SalesHeader.Status.Active.value)
            .equalTo("customerId", AppUtils.getSelectedCustomerId())
            .equalTo("userId", AppUtils.getUser().id)
            .findFirst()

        realm.close();

        return salesHeader
    }

    /**
     * Uses the default campaign values and no price, so only a line without campaign data can
     * match.
     */
    @JvmStatic
    fun getBasketLineOfItem(item: Item, unitOfMeasure: UnitOfMeasure) : SalesLine? {
        val index = getIndexOfItem(item, unitOfMeasure)
        val line: SalesLine?
        if (index != IndexNotFound){
            line = salesLines[index]
        } else {
            line = null
        }
        return line
    }

    /**
     * Returns the quantity of the matching top-level line, or 0.0 when none matches.
     */
    @JvmStatic
    fun getBasketQuantityOfItem(item: Item, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0, customUnitPrice: Double = -1.0) : Double{
        val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, customUnitPrice)
        val quan: Double
        if (index != IndexNotFound){
            val line = salesLines[index]
            if (line != null){
                quan = line.quantity.toDouble()
            }
            else{
                quan = 0.0
            }
        }
        else{
            quan = 0.0
        }
        return quan
    }

    /**
     * Returns the index of the first top-level line (parentLineNo 0, so deposit lines never match)
     * with the same item id, unit id, campaign number and campaign line number. When
     * customUnitPrice is not -1.0, the line's actualPrice must also equal it after
     * WHFormatter.setDigits to 3 digits on both sides. The return inside forEachIndexed leaves the
     * whole function, since that lambda is inlined.
     */
    @JvmStatic
    fun getIndexOfItem(item: Item, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0, customUnitPrice: Double = -1.0): Int {
        // With split lines enabled nothing ever matches, so each add creates a new line instead of
        // growing an existing one.
        if (AppUtils.getAppSetting().splitSalesLinesEnabled) {
            return IndexNotFound
        }

        salesLines.forEachIndexed { index, line ->

            val predicate: Boolean =
                if (customUnitPrice != -1.0) {
                    line.item.id!!.contentEquals(item.id) &&
                            line.unitOfMeasure.id!!.contentEquals(unitOfMeasure.id) &&
                            line.parentLineNo == 0 &&
                            (line.preOrderCampaignLineNo == preOrderCampaignLineNo &&
                                line.preOrderCampaignNo!!.contentEquals(preOrderCampaignNo )&&
                                WHFormatter.setDigits(line.actualPrice, 3) == WHFormatter.setDigits(customUnitPrice, 3))
                } else {
                    line.item.id!!.contentEquals(item.id) &&
                            line.unitOfMeasure.id!!.contentEquals(unitOfMeasure.id) &&
                            line.parentLineNo == 0 &&
                            (line.preOrderCampaignLineNo == preOrderCampaignLineNo &&
                                line.preOrderCampaignNo!!.contentEquals(preOrderCampaignNo))
                }

            if (predicate) {
                return index
            }
        }

        return IndexNotFound
    }

    /**
     * Counts every line, deposit child lines included.
     */
    @JvmStatic
    fun getItemCountInBasket(): Int {
        return salesLines.size
    }

    /**
     * Counts only top-level lines, those with parentLineNo 0.
     */
    @JvmStatic
    fun getParentLinesSize() : Int
    {
        val parentLines = salesLines.where().equalTo("parentLineNo", 0).findAll()
        return parentLines?.size ?: 0
    }

    /**
     * Returns null for an empty basket instead of the header's margin text.
     */
    @JvmStatic
    fun getProfitMarginTextOfBasket(): String? {
        if (salesLines.isEmpty()){
            return null
        }
        return salesHeader.profitMarginText
    }

    /**
     * Never returns null: it returns the cached header if valid, else the Active header from
     * Realm, else creates, saves and caches a new one. Reading it can therefore write to Realm;
     * inside an open transaction it reuses that transaction, because starting a second one on the
     * same Realm would throw.
     */
    @JvmStatic
    val salesHeader: SalesHeader
        get() {

            val cacheHeader = currentSalesHeader

            // The cached header is reused only while it is still active and belongs to the selected customer
            if (cacheHeader != null && AppUtils.getSelectedCustomer() != null &&
                cacheHeader.isValid && cacheHeader.isManaged &&
                cacheHeader.status == SalesHeader.Status.Active.value &&
                cacheHeader.customerId.contentEqualsWith(AppUtils.getSelectedCustomer().id)) {
                return cacheHeader
            }

            var salesHeader = getActiveSalesHeader()

            if (salesHeader != null) {
                currentSalesHeader = salesHeader
                return salesHeader
            }

            realmInstance.let {
                if(it.isInTransaction)
                {
                    salesHeader = createSalesHeader()
                    salesHeader = it.copyToRealmOrUpdate(salesHeader);
                    currentSalesHeader = salesHeader
                    return salesHeader!!
                }
                else{
                    it.beginTransaction()

                    salesHeader = createSalesHeader()
                    salesHeader = it.copyToRealmOrUpdate(salesHeader);
                    it.commitTransaction()
                    it.close()

                    currentSalesHeader = salesHeader
                    return salesHeader!!
                }
            }
        }

    /**
     * Returns the header's line list when it is managed, valid and non-empty; otherwise assigns a
     * new empty RealmList and saves the header, reusing an open transaction the same way the
     * salesHeader getter does. An empty basket is therefore written again on each access.
     */
    @JvmStatic
    val salesLines: RealmList<SalesLine>
        get() {
            val salesLines = salesHeader.lines

            if(salesLines != null && salesLines.isManaged && salesLines.isValid && salesLines.isNotEmpty())
            {
                return salesLines
            }

            realmInstance.let { r ->
                if(r.isInTransaction)
                {
                    salesHeader.lines = RealmList()
                    r.copyToRealmOrUpdate(salesHeader)
                    return salesHeader.lines!!
                }
                else{
                    r.beginTransaction()
                    salesHeader.lines = RealmList()
                    r.copyToRealmOrUpdate(salesHeader)
                    r.commitTransaction()
                    r.close()
                    return salesHeader.lines!!
                }
            }
        }

    @JvmStatic
    fun getTotalQuantityOfBasket() : Int {
        return salesHeader.totalQuantity;
    }

    /**
     * Returns false when credit checks apply (credit limit above 0) and the header's gross amount
     * exceeds the limit minus the customer's balance: limit 1000 and balance 700 leave 300, so a
     * gross of 350 fails. Header amounts must be recalculated first, as setItem and setLine do.
     */
    @JvmStatic
    fun hasEnoughCreditForLine(line: SalesLine) : Boolean {
        if (AppUtils.getSelectedCustomer().creditLimitLCY > 0) {
            val grossAmount = BigDecimal(salesHeader.grossAmount.toString());
            val creditLimitLCY = BigDecimal(AppUtils.getSelectedCustomer().creditLimitLCY.toString());
            val balance = BigDecimal(AppUtils.getSelectedCustomer().balance.toString())

            val subTotal = creditLimitLCY.subtract(balance)

            if (grossAmount.compareTo(subTotal) > 0) {
                return false
            }
        }

        return true
    }

    /**
     * Adds quantity of an item in a unit. A price of -99.0 from getActualPrice stops with a toast
     * unless the item comes from a campaign line. On an existing line the old design sums the
     * quantities here, while the new design lets setItem add them.
     */
    @JvmStatic
    fun increaseItem(item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, underCostReason: String?, preOrderCampaignNo : String = "", preOrderCampaignLineNo : Int = 0, completion: BasketManagerCallback?) {

        val price = item.getActualPrice(unitOfMeasure, quantity, AppUtils.getSelectedCustomer().priceGroup)

        if (price == -99.0 && preOrderCampaignLineNo == 0) {
            DialogManager.showToast(TranslationManager.translate("UnitOfMeasureUnavailable"))
            return
        }

        var index : Int
        if(AppUtils.getAppSetting().newDesignEnabled){
            index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, item.objSalesunitOfMeasure.price)
        }
        else
            index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, -1.0)

        Log.d("my_test","1 increaseItem: $index")

        var localQty = quantity

        if (index != IndexNotFound) {
            val line = salesLines[index]
            Log.d("my_test","1 line: $line")

            if(!AppUtils.getAppSetting().newDesignEnabled){
                // Summed through BigDecimal strings so that, for example, 0.1 plus 0.2 gives
                // exactly 0.3.
                localQty = BigDecimal(quantity.toString()).add(BigDecimal(line.quantity.toString())).toDouble();
            }

            setItem(item, localQty, unitOfMeasure, if(AppUtils.getAppSetting().newDesignEnabled) unitOfMeasure.price else line.unitPrice, line.underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, false, true, completion = completion)
        } else {
            // A new line starts at the unit's list price with the given under-cost reason, and its
            // quantity is set directly.
            setItem(item, localQty, unitOfMeasure, unitOfMeasure.price, underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, completion = completion)

            Log.d("my_test","1 index not found, created new line unitPrice : ${unitOfMeasure.price}")
        }

        salesLineCountControl()
    }

    /**
     * Forces the next salesHeader access to query Realm again.
     */
    @JvmStatic
    fun invalidateCurrentHeader(){
        currentSalesHeader = null
    }

    /**
     * For each line, folds every later line that shouldMerge accepts into it by adding quantities,
     * then deletes the absorbed lines and any line whose total is zero. Line numbers go into a
     * LinkedHashSet and are deleted after the loops, so indexes stay stable and duplicates are
     * ignored.
     */
    @JvmStatic
    fun mergeLinesWithSameItems() {

        val linesToDelete = LinkedHashSet<Int>()
        realmInstance.useInTransaction {

            val size = salesLines.size
            for (indexMain in 0 until size) {
                val mainLine = salesLines[indexMain]!!
                for (indexTemp in indexMain + 1 until salesLines.size) {
                    val tempLine = salesLines[indexTemp]!!
                    if(shouldMerge(tempLine, mainLine)) {
                        // Deposit lines are merged only when their parent lines can be merged as well
                        if(mainLine.item.isDeposit && tempLine.item.isDeposit) {
                            // A deposit line's parentLineNo holds its parent's lineNo, so this
                            // query finds the parent line.
                            val depositLines = salesLines.where().equalTo("lineNo",mainLine.parentLineNo).findAll()
                            val tempDepositLines = salesLines.where().equalTo("lineNo",tempLine.parentLineNo).findAll()

                            // A deposit pair with a missing parent is left unmerged.
                            if(depositLines.isEmpty() || tempDepositLines.isEmpty()) continue

                            val depositLine = depositLines.first()!!
                            val tempDepositLine = tempDepositLines.first()!!

                            if(shouldMerge(tempDepositLine, depositLine)) {
                                linesToDelete.add(tempLine.lineNo)
                                mainLine.quantity += tempLine.quantity
                            }
                        }
                        else {
                            linesToDelete.add(tempLine.lineNo)
                            mainLine.quantity += tempLine.quantity
                        }
                    }
                }
                // Checked after absorbing later lines: for example +3 and -3 sum to 0 and the line
                // is removed.
                if(mainLine.quantity == 0.0)
                    linesToDelete.add(mainLine.lineNo)
            }
            // When every line would be deleted, nothing is deleted.
            if(salesLines.size != linesToDelete.size) {
                salesLines.where().`in`("lineNo", linesToDelete.toTypedArray()).findAll().deleteAllFromRealm()
            }
        }
        updateBasketWithHeader()
    }

    /**
     * Marks the active header OrderArchived and clears the cache, so the next access finds or
     * creates another Active header.
     */
    @JvmStatic
    fun moveArchiveFromBasket() {
        realmInstance.useInTransaction { r ->
            salesHeader.status = SalesHeader.Status.OrderArchived.value
            r.copyToRealmOrUpdate(salesHeader)
        }
        currentSalesHeader = null
        updateBasketWithHeader()
    }

    /**
     * Marks the active header Parked and clears the cache, so the next access finds or creates
     * another Active header.
     */
    @JvmStatic
    fun parkOrder() {
        realmInstance.useInTransaction { r ->
            salesHeader.status = SalesHeader.Status.Parked.value
            r.copyToRealmOrUpdate(salesHeader)
        }
        currentSalesHeader = null
        updateBasketWithHeader()
    }

    /**
     * Deletes all lines and the header; the updateBasketWithHeader call that follows then creates
     * a new empty Active header through the salesHeader getter, and its direct-sales fields are
     * reset.
     */
    @JvmStatic
    fun removeAllItemsFromBasket(){
        realmInstance.useInTransaction { r ->
            salesLines.deleteAllFromRealm()
            salesHeader.deleteFromRealm()
        }
        updateBasketWithHeader()
        updateDirectSalesData(realmInstance, false, 0.0)
    }

    /**
     * With no lines, direct-sales invoicing is switched off and its amount set to 0.0; if the
     * stored direct-sales amount exceeds the gross amount, for example 150 against 120, the amount
     * is reset to 0.0 and the flag set to true.
     */
    private fun salesLineCountControl(){
        if(salesLines.size == 0) {
            updateDirectSalesData(realmInstance, false, 0.0)
        }
        else if(salesHeader.directSalesAmount > salesHeader.grossAmount){
            updateDirectSalesData(realmInstance, true, 0.0)
        }
    }

    /**
     * Starts the print scheduler when the user has auto print and either the header is a
     * direct-sales invoice with that setting on, or its type is 2. It then sends the header JSON
     * plus the validated properties to createOrder and marks the header RequestSent on success.
     */
    @JvmStatic
    fun sendHeaderToServer(header: SalesHeader, validatedProperties: Map<String, String>?, completion: BasketManagerCallback?, conErrorListener: Response.ErrorListener) {

        if (AppUtils.getUser().autoPrintStatus && (salesHeader.directSalesInvoice && AppUtils.getAppSetting().directSalesInvoiceEnabled || salesHeader.type == 2)) {
            PrintListScheduler.start()
        }

        // -1.0 marks an amount not yet set; it is filled with the discounted gross, so a gross of
        // 200 with 10 percent discount gives 180.
        if (header.directSalesAmount == -1.0) {
            val totalWithDiscount =
                salesHeader.grossAmount - salesHeader.grossAmount * salesHeader.discount / 100
            realmInstance.useInTransaction {
                salesHeader.directSalesAmount = totalWithDiscount
            }
        }

        val headerJSONObject = header.getJson(true)
        if (validatedProperties != null) {
            for (key in validatedProperties.keys) {
                headerJSONObject.addProperty(key, validatedProperties[key])
            }
        }

        // The header JSON is rebuilt as an org.json object from its string form, the type
        // createOrder takes.
        val jsonObject =JSONObject( headerJSONObject.toString())

        apiRequest.createOrder(jsonObject) { orderNumber, errorMessage, ex ->
            if(ex != null) conErrorListener.onErrorResponse(ex)

            if(errorMessage != null && completion != null) {
                completion.onError(Error.create(errorMessage))
                return@createOrder
            }
            if(ex != null) return@createOrder

            // The header is looked up again by id inside the transaction before its status is
            // changed.
            realmInstance.useInTransaction {
                it.where(SalesHeader::class.java).equalTo("id", header.id).findFirst()?.status = SalesHeader.Status.RequestSent.value
            }
            updateBasketWithHeader()

            completion?.onSuccess(orderNumber)
        }
    }

    /**
     * Refuses to send when the header's customer is missing or marked deleted. If a signature
     * image path exists, the image is uploaded first and its URL is saved on the header; then
     * sendHeaderToServer runs.
     */
    @JvmStatic
    fun sendSalesHeaderToServer(header: SalesHeader, validatedProperties: Map<String, String>?, completion: BasketManagerCallback?, conErrorListener: Response.ErrorListener) {

        realmInstance.let {
            val directSalesAmount = salesHeader.grossAmount
            if (directSalesAmount == -1.0) {
                updateDirectSalesData(it, true, salesHeader.grossAmount)
            }

            val salesHeaderCustomer = it.where(Customer::class.java).equalTo("id", header.customerId).findFirst()
            if (salesHeaderCustomer == null || salesHeaderCustomer.isDeleted) {
                completion?.onError(Error.create(TranslationManager.translate("CustomerInactive")))
                it.close()
                return
            }

            it.close()
        }

        val path = AppUtils.getImagePath(header.id)
        if (path != null && !path.isEmpty()) {
            apiRequest.uploadSignature(path) { url, errMsg ->
                if (errMsg != null) {
                    completion?.onError(Error.create(errMsg))
                    return@uploadSignature
                }

                // The URL is saved before sendHeaderToServer runs, so the header is only sent
                // after the upload succeeds.
                realmInstance.useInTransaction { header.digitalSignatureURL = url }

                sendHeaderToServer(header, validatedProperties, completion, conErrorListener)
            }

        } else {
            sendHeaderToServer(header, validatedProperties, completion, conErrorListener)
        }
    }

    /**
     * Like the other setters for the active header, writes inside its own transaction; reading
     * salesHeader here may create the header first.
     */
    @JvmStatic
    fun setCommentOfActiveSalesHeader(comment: String?){
        realmInstance.useInTransaction {
            salesHeader.comment = comment
        }
    }

    @JvmStatic
    fun setDailyPriorityOfActiveSalesHeader(dailyPriority: Int) {
        realmInstance.useInTransaction {
            salesHeader.dailyPriority = dailyPriority
        }
    }

    @JvmStatic
    fun setDirectShipmentOfActiveSalesHeader(directShipment: Boolean){
        realmInstance.useInTransaction{
            salesHeader.direcShipment = directShipment
        }
    }

    /**
     * Sets an absolute quantity, keeping an existing line's price and under-cost reason; a new
     * line takes the unit's list price and the given reason.
     */
    @JvmStatic
    fun setItem(item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, underCostReason: String?, preOrderCampaignNo : String = "", preOrderCampaignLineNo : Int = 0, completion: BasketManagerCallback?) {
        val index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo)
        if (index != IndexNotFound) {
            val line = salesLines[index]
            setItem(item, quantity, unitOfMeasure, line.unitPrice, line.underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, completion = completion)
        } else {
            setItem(item, quantity, unitOfMeasure, unitOfMeasure.price, underCostReason, null, preOrderCampaignNo, preOrderCampaignLineNo, completion = completion)
        }
        salesLineCountControl()
    }

    /**
     * Updates a line already in hand; quantity 0.0 deletes it instead. Rule or credit failures
     * cancel the transaction, report through completion, and skip the broadcast and success
     * callback.
     */
    @JvmStatic
    fun setLine(line: SalesLine, quantity: Double, unitOfMeasure: UnitOfMeasure, unitPrice: Double, underCostReason: String?, completion: BasketManagerCallback?) {

        if (quantity != 0.0) {
            var hasRulesForItemError = false
            realmInstance.useInTransaction { r ->
                val item = line.item

                val errorMessage = checkRulesForItem(item, quantity, unitOfMeasure, unitPrice, underCostReason)
                if (errorMessage != null) {
                    completion?.onError(errorMessage)
                    r.cancelTransaction()
                    hasRulesForItemError = true
                    return@useInTransaction
                }

                // appType 0 always stores -1.0, meaning the computed price is used; otherwise -1.0
                // is stored when the given price nearly equals the computed actual price or the
                // unit's list price. With list 5.0, entering 5.0 stores -1.0 and entering 4.5
                // stores 4.5.
                if (AppUtils.getAppSetting().appType.toInt() == 0) {

                    line.unitPrice = -1.0

                } else {
                    if (AppUtils.isAlmostEqual(line.item.getActualPrice(unitOfMeasure, quantity, AppUtils.getSelectedCustomer().priceGroup), unitPrice) || AppUtils.isAlmostEqual(unitPrice, unitOfMeasure.price)) {
                        line.unitPrice = -1.0
                    } else {
                        line.unitPrice = unitPrice
                    }
                }

                line.underCostReason = underCostReason
                line.quantity = quantity

                if(line.item.hasDeposit) {
                    addOrSetDepositForLine(line, quantity)
                }
                salesHeader.calculateAmounts()

                // The credit check runs after amounts are recalculated, and cancelling here also
                // rolls back the quantity and deposit changes above.
                if (AppUtils.getAppSetting().creditLimitCheckonSalesLine && !hasEnoughCreditForLine(line)) {
                    r.cancelTransaction()
                    completion?.onError(Error.create(TranslationManager.translate("InsufficientBalance")))
                    hasRulesForItemError = true
                    return@useInTransaction
                }

                r.copyToRealmOrUpdate(line)
            }

            if(!hasRulesForItemError) {
                updateBasketWithHeader()
                completion?.onSuccess(null)
            }
        } else {
            deleteLine(line,completion)
        }
    }

    @JvmStatic
    fun setMultiUserId(userId: String) {
        realmInstance.useInTransaction {
            salesHeader.multiUserId = userId
        }
    }

    /**
     * A null note is stored as an empty string.
     */
    @JvmStatic
    fun setNote(note: String?, line: SalesLine) {
        realmInstance.useInTransaction {
            line.note = note ?: ""
        }
        updateBasketWithHeader()
    }

    @JvmStatic
    fun setRequestedShipmentDateOfActiveSalesHeader(date: Date){
        realmInstance.useInTransaction {
            salesHeader.requestedShipmentDate = date
        }
    }

    @JvmStatic
    fun setShipmentAddressCode(code : String?){
        realmInstance.useInTransaction {
            salesHeader.shipToAddressCode = code
        }
    }

    @JvmStatic
    fun setSignatureOfActiveSalesHeader(url: String?){
        realmInstance.useInTransaction {
            salesHeader.digitalSignatureURL = url;
        }
    }

    @JvmStatic
    fun setTypeOfActiveSalesHeader(type: Int){
        realmInstance.useInTransaction {
            salesHeader.type = type;
        }
    }

    /**
     * Two lines merge only if the item is not weighed through a 128 EAN code and item id,
     * unitPrice and unit code match. Note, under-cost reason and campaign number with line number
     * are compared only when at least one of the two lines has a value.
     */
    @JvmStatic
    fun shouldMerge(tempLine: SalesLine, toMainLine: SalesLine): Boolean {
        var predicate = !toMainLine.item.qtyInKgFrom128Ean &&
                toMainLine.item.id.contentEqualsWith(tempLine.item.id) &&
                toMainLine.unitPrice == tempLine.unitPrice &&
                toMainLine.unitOfMeasure.code.contentEqualsWith(tempLine.unitOfMeasure.code)

        if(toMainLine.note != null || tempLine.note != null)
            predicate = predicate && toMainLine.note.contentEqualsWith(tempLine.note)

        if(toMainLine.underCostReason != null || tempLine.underCostReason != null)
            predicate = predicate && toMainLine.underCostReason.contentEqualsWith(tempLine.underCostReason)
        if(toMainLine.preOrderCampaignNo != null || tempLine.preOrderCampaignNo != null)
            predicate = predicate && (toMainLine.preOrderCampaignNo.contentEqualsWith(tempLine.preOrderCampaignNo) && toMainLine.preOrderCampaignLineNo == tempLine.preOrderCampaignLineNo)

        return predicate
    }

    /**
     * Recalculates the header's amounts in a transaction on a Realm closed by use, then broadcasts
     * UpdateBasketIntent.
     */
    @JvmStatic
    fun updateBasketWithHeader(){
        EdafApplication.getRealm().use { it.executeTransaction { salesHeader.calculateAmounts() } }
        EdafApplication.getInstance().sendBroadcast(UpdateBasketIntent);
    }

    /**
     * Opens its own transaction on the given Realm, so callers must not already have one open
     * there, since a nested beginTransaction throws.
     */
    @JvmStatic
    fun updateDirectSalesData(realm: Realm, directSalesInvoice: Boolean, directSalesAmount: Double){
        realm.beginTransaction()
        salesHeader.directSalesInvoice = directSalesInvoice
        salesHeader.directSalesAmount = directSalesAmount
        realm.commitTransaction()
    }

    /**
     * Opens its own transaction like updateDirectSalesData, so it must not run inside another one
     * on the same Realm.
     */
    @JvmStatic
    fun updateDiscountPercentage(realm: Realm, discountPercentage: Double) {
        realm.beginTransaction();
        salesHeader.discount = discountPercentage;
        realm.commitTransaction();
    }

    /**
     * Returns a translated message when the header amount is zero or less, or below the customer's
     * minimum order amount when that check is on and the minimum is above 0; otherwise null. With
     * a minimum of 100 and an amount of 80, the message ends with the formatted 100.
     */
    @JvmStatic
    fun validateSalesHeader(): String? {
        val amount = salesHeader.amount
        if (amount <= 0)
            return TranslationManager.translate("OrderCannotHaveNegativeAmount")

        if (AppUtils.getAppSetting().minimumOrderAmountEnabled && AppUtils.getSelectedCustomer().minimumOrderAmount.compareTo(0.0) > 0) {
            if (salesHeader.amount < AppUtils.getSelectedCustomer().minimumOrderAmount) {
                return TranslationManager.translate("OrderCannotHasLessThanMinimumAmount") + " " + AppUtils.formatPrice(AppUtils.getSelectedCustomer().minimumOrderAmount)
            }
        }

        return null
    }

    /**
     * Main write path for an item: checks rules, finds the matching line or creates one, sets its
     * price and quantity, rebuilds deposit lines, recalculates and checks credit, all in one
     * transaction. decreaseEnabled subtracts quantity, increaseEnabled adds it under the new
     * design, and otherwise the quantity is set; quantity 0.0 deletes the matching line instead.
     */
    @JvmStatic
    fun setItem(item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure, unitPrice: Double, underCostReason: String?, note: String?, preOrderCampaignNo : String = "", preOrderCampaignLineNo : Int = 0, decreaseEnabled: Boolean = false , increaseEnabled: Boolean = false, completion: BasketManagerCallback?)
    {
        if (quantity != 0.0) {
            var hasRulesForItemError = false
            realmInstance.useInTransaction { r ->
                val errorRules = checkRulesForItem(item, quantity, unitOfMeasure, unitPrice, underCostReason)
                if (errorRules != null) {
                    completion?.onError(errorRules)
                    r.cancelTransaction()
                    hasRulesForItemError = true
                    return@useInTransaction
                }

                val index : Int
                if(AppUtils.getAppSetting().newDesignEnabled){
                    // Under the new design the lookup also matches on price, so the same item at
                    // different prices stays on separate lines.
                    index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, unitPrice)
                }
                else {
                    index = getIndexOfItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo)
                }

                Log.d("my_test","2 setItem index: $index")
                Log.d("my_test","2 setItem : ${item.id}- preOrderCampaignNo:$preOrderCampaignNo- preOrderCampaignLineNo:$preOrderCampaignLineNo- unitPrice:$unitPrice")

                val line = if (index != IndexNotFound) {
                    salesLines[index]!!
                } else {
                    // New lines are numbered after the highest existing line number
                    val lastLineNo = salesLines
                        .sort("lineNo", Sort.ASCENDING)
                        .lastOrNull()?.lineNo ?: 0

                    r.copyToRealmOrUpdate(SalesLine.initWithItem(item, unitOfMeasure, lastLineNo + 10000, 0.0, preOrderCampaignNo, preOrderCampaignLineNo)).also { salesLines.add(it) }

                }

                if (AppUtils.getAppSetting().appType.toInt() == 0) {
                    line.unitPrice = -1.0
                } else {
                    if (AppUtils.isAlmostEqual(item.getActualPrice(unitOfMeasure, quantity, AppUtils.getSelectedCustomer().priceGroup), unitPrice) || AppUtils.isAlmostEqual(unitPrice, unitOfMeasure.price)) {
                        line.unitPrice = -1.0
                    } else {
                        line.unitPrice = unitPrice
                    }
                }

                line.underCostReason = underCostReason

                // The note is overwritten only when a non-empty one is passed, so an existing note
                // is kept otherwise.
                if (note != null && !note.isNullOrEmpty()) {
                    line.note = note
                }

                if(decreaseEnabled){
                    line.quantity -= quantity;
                }
                else if(AppUtils.getAppSetting().newDesignEnabled && increaseEnabled){
                    line.quantity += quantity
                }
                else {
                    line.quantity = quantity;
                }

                // Deposit lines are derived from the line's resulting quantity, not from the
                // amount just added or removed.
                if(item.hasDeposit) {
                    if(AppUtils.getAppSetting().newDesignEnabled){
                        addOrSetDepositForLine(line, line.quantity);
                    }
                    else{
                        addOrSetDepositForLine(line, line.quantity);
                    }
                }

                salesHeader.calculateAmounts();

                if (AppUtils.getAppSetting().creditLimitCheckonSalesLine && !hasEnoughCreditForLine(line)) {
                    r.cancelTransaction();
                    completion?.onError(Error.create(TranslationManager.translate("InsufficientBalance")));
                    hasRulesForItemError = true
                    return@useInTransaction
                }

                r.copyToRealmOrUpdate(line);

                // A line that ends at zero is committed and then removed by deleteItem, which runs
                // in its own transaction through deleteLine.
                if(line.quantity == 0.0){
                    r.commitTransaction()

                    deleteItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, null, unitPrice);
                }
            }
            if(!hasRulesForItemError) {
                updateBasketWithHeader();
                completion?.onSuccess(null);
            }
        } else {
            deleteItem(item, unitOfMeasure, preOrderCampaignNo, preOrderCampaignLineNo, completion);
        }
        // Runs on every path, including errors, to re-sync the direct-sales fields with the
        // basket.
        salesLineCountControl()
    }

    /**
     * Error values are made only through ErrorFactory.create, which uses UNSPECIFIED when no code
     * is given.
     */
    class Error private constructor(val message: String, var code: ErrorCode) {

        enum class ErrorCode {
            UNSPECIFIED,
            UNDERCOSTREASONREQUIRED
        }

        companion object ErrorFactory {
            @JvmStatic
            fun create(message: String, code: ErrorCode = ErrorCode.UNSPECIFIED): Error {
                return Error(message, code)
            }
        }
    }
}
