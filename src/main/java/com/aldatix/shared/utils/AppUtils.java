/*
 * Static helpers shared across the app: typed access to preferences (app code, folder path,
 * selected customer, logged-in user, app settings), user and AppSetting objects parsed with Gson
 * from stored JSON and cached in static fields, number and price formatting, and small Realm tasks
 * such as storing sync status and checking parked baskets. The formatters and decimal separator
 * are static, but they are only set when an AppUtils instance is constructed, so formatPrice,
 * formatBalance and formatQuantity depend on that constructor having run. login stores the user
 * JSON that getUser later reads back. loadUserData stores the customer id and then
 * applyCustomerRules rewrites item visibility and prices for that customer in a background Realm
 * transaction.
 */
package com.aldatix.shared.utils;

import android.os.Build;

import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.EdafApplication;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.models.ListData;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.SyncStatues;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.models.User;
import com.aldatix.models.VisibilityGroup;
import com.google.gson.Gson;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.EventProperties;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {

	/**
	 * Column count for item grids; it starts at 2 and the constructor raises it to 3 on tablets.
	 */
	public static int gridColumns = 2;

	private static NumberFormat numberFormat;
	private static NumberFormat currencyFormat;

	/**
	 * Set by the constructor from the default-locale symbols; formatQuantity puts it in place of
	 * '.'.
	 */
	private static char decimalSeparator;
	public      static User user;
	private static AppSetting appSetting;

	public static ArrayList<DialogManager> listeners   = new ArrayList<>();
	public static String                   defaultErrorMessage = "Error Accurred,Please Try Again Later.";

	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.getDefault());

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	public static ArrayList<ListData> listData      = new ArrayList<>();
	public static ArrayList<ListData> otherListData = new ArrayList<>();

	public static String deviceName = android.os.Build.MANUFACTURER + " " + Build.MODEL;

	/**
	 * Building an instance sets up the shared static formatters with two to three fraction digits,
	 * so 1.5 gets two decimals and 1.23456 is cut to three.
	 */
	public AppUtils()
	{
		//Number Formatting
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(3);
		numberFormat.setMinimumFractionDigits(2);

		currencyFormat = NumberFormat.getCurrencyInstance();
		currencyFormat.setMaximumFractionDigits(3);
		currencyFormat.setMinimumFractionDigits(2);
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		try
		{
			// The currency symbol is the configured currency code followed by a space. If no
			// setting can be read, for example when getAppSetting returns null and this line
			// throws, the euro sign is used instead.
			decimalFormatSymbols.setCurrencySymbol(getAppSetting().getApplicationCurrency() + " ");
		}
		catch (Exception exception)
		{
			decimalFormatSymbols.setCurrencySymbol("€ ");
		}
		((DecimalFormat) currencyFormat).setDecimalFormatSymbols(decimalFormatSymbols);

		// This comes from the same symbols the currency format uses, so quantities and prices
		// share one decimal separator.
		decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

		if (isTablet()) { gridColumns = 3; }
	}

	public static void setPreference(String key, String value)
	{
		EdafApplication.getPreferences().putString(key, value);
	}

	public static void registerUserAnalytics()
	{
		// user must already be set by login or getUser, or this line throws.
		AppCenter.setUserId(user.id);
		// App Center 5 has no custom properties; the user's attributes go with an analytics event.
		EventProperties userAttributes = new EventProperties();
		userAttributes.set("userName",  user.name                          );
		userAttributes.set("email",     user.email                         );
		userAttributes.set("appCode",   getAppCode()                         );

		Analytics.trackEvent("UserAttributes", userAttributes);
	}

	public static void setAppCode(String code)
	{
		EdafApplication.getPreferences().putString("_AppCode", code);
	}

	public static void setAppSetting(AppSetting appSetting)
	{
		AppUtils.appSetting = appSetting;
	}

	public static void setSelectedCustomer(@Nullable Customer customer) {
		AppUtils.setPreference("customer", customer != null ? customer.id : null);
	}

	public static void setFolderPath(String folderPath)
	{
		EdafApplication.getPreferences().putString("_FolderPath", folderPath);
	}

	public static void checkCampaignLines(Realm realm)
	{
		BasketManager.checkCampaignLine(realm);
	}

	/**
	 * Finds the parked baskets of the current user for the selected customer. Each basket that has
	 * lines goes to BasketManager for campaign checks. Each basket whose line list is null is
	 * deleted in its own transaction.
	 */
	public static void checkParkedBaskets(Realm realm)
	{
		realm.beginTransaction();
		RealmResults<SalesHeader> headers = realm.where(SalesHeader.class)
			.equalTo("status", SalesHeader.Status.Parked.getValue())
			.equalTo("customerId", getSelectedCustomerId())
			.equalTo("userId", getUser().id)
			.findAll();
		// The query transaction is cancelled rather than committed, so nothing done inside it is
		// saved.
		realm.cancelTransaction();

		if (headers != null)
		{
			for (SalesHeader salesHeader : headers)
			{
				if (salesHeader.realmGet$lines() != null)
				{
					BasketManager.checkCampaignLineForParked(salesHeader.realmGet$lines(), realm, salesHeader);
				}
				else
				{
					realm.beginTransaction();
					salesHeader.deleteFromRealm();
					realm.commitTransaction();
				}
			}
		}
	}

	/**
	 * The reverse of registerUserAnalytics: it clears the App Center user id and sends the
	 * UserAttributes event with no properties.
	 */
	public static void clearUserAnalytics()
	{
		AppCenter.setUserId("");
		Analytics.trackEvent("UserAttributes", new EventProperties());
	}

	/**
	 * True when the two values differ by at most 0.02: 5.00 against 5.01 counts as equal, 5.00
	 * against 5.05 does not. A NaN difference also counts as equal, because the > test is false.
	 */
	public static boolean isAlmostEqual(double value, double compareTo)
	{
		return (!(Math.abs(value - compareTo) > 0.02));
	}

	public static String getAppCode()
	{
		return EdafApplication.getPreferences().getString("_AppCode", "");
	}

	/**
	 * Returns the cached setting, or else parses the JSON stored under "appSetting". An empty
	 * preference makes Gson return null, which is not cached, so the next call tries again.
	 */
	public static AppSetting getAppSetting()
	{
		if (AppUtils.appSetting != null)
			return appSetting;

		final String stringPreference = AppUtils.getStringPreference("appSetting", "");

		return appSetting = new Gson().fromJson(stringPreference, AppSetting.class);
	}

	public static String getAppType()
	{
		return EdafApplication.getInstance().getResources().getString(R.string.APPTYPE);
	}

	/**
	 * When the user may not see balances, the configured currency code followed by " --" is shown
	 * instead of the amount.
	 */
	public static String formatBalance(double balance)
	{
		return getUser().getShowBalance() ?
			currencyFormat.format(balance) : getAppSetting().applicationCurrency + " --";
	}

	/**
	 * Returns null when no Realm is available or no customer id is stored. The Realm is closed on
	 * both paths where it was opened.
	 */
	public static Customer getSelectedCustomer()
	{
		Realm realm = EdafApplication.getRealm();
		if (realm == null)
			return null;
		String customerId = getSelectedCustomerId();
		if (customerId.isEmpty())
		{
			realm.close();
			return null;
		}

		Customer customer = Customer.getCustomer(realm, customerId);
		realm.close();
		return customer;
	}

	public static String getSelectedCustomerId()
	{
		return AppUtils.getStringPreference("customer", "");
	}

	/**
	 * Whole values print without decimals, so 3.0 gives "3". Other values use Double's own text
	 * with '.' replaced by the locale separator, so 2.5 gives "2,5" where the separator is a
	 * comma, and 0.0001 keeps the exponent form "1,0E-4".
	 */
	public static String formatQuantity(double value)
	{
		long dd = (long) value;
		return value == dd
					 ? String.format(Locale.getDefault(), "%d", dd).replace(".", String.valueOf(decimalSeparator))
					 : String.format(Locale.getDefault(), "%s", value).replace(".", String.valueOf(decimalSeparator));
	}

	public static String getFolderPath()
	{
		return EdafApplication.getPreferences().getString("_FolderPath", "");
	}

	public static int getIntPreference(String preference, int defaultValue)
	{
		return EdafApplication.getPreferences().getInt(preference, defaultValue);
	}

	public static String getStringPreference(String preference, String defaultValue)
	{
		return EdafApplication.getPreferences().getString(preference, defaultValue);
	}

	public static void setIntPreference(String preference, int value)
	{
		EdafApplication.getPreferences().putInt(preference, value);
	}

	/**
	 * Runs in an asynchronous Realm transaction and does nothing if the customer id is not found.
	 * It hides the items the customer may not see and reprices the units of measure of the items
	 * left visible. It then refreshes the sold-to-customer and campaign flags and deletes basket
	 * lines whose item is now hidden.
	 */
	public void applyCustomerRules(Realm realm, String customerId, Realm.Transaction.OnSuccess onSuccess)
	{
		realm.executeTransactionAsync((Realm transactionRealm) ->
				 {
					 Customer customer = transactionRealm.where(Customer.class).equalTo("id", customerId).findFirst();
					 if (customer == null)
						 return;

					 String priceGroupId = customer.priceGroup;
					 RealmResults<Item> results = transactionRealm.where(Item.class).findAll();
					 // With a list of allowed groups, an item stays visible when any of its groups
					 // matches an allowed one, and an item with no groups is never hidden. Trace
					 // for groups [A, B] against allowed [B]: A hides the item, then B shows it
					 // again and sets allowed, so no later mismatch can hide it.
					 if (customer.allowedVisibilityGroups.size() > 0)
					 {
						 for (Item item : results)
						 {
							 item.isHidden = false;
							 boolean allowed = false;
							 for (VisibilityGroup visibilityGroup : item.visibilityGroups)
							 {
								 for (VisibilityGroup allowedGroup : customer.allowedVisibilityGroups)
								 {
									 if (visibilityGroup.visibilityGroupId.equals(allowedGroup.visibilityGroupId))
									 {
										 item.isHidden = false;
										 allowed = true;
									 }
									 else if (!allowed)
									 {
										 item.isHidden = true;
									 }
								 }
							 }
							 if (!item.isHidden)
							 {
								 for (UnitOfMeasure uom : item.itemUnitOfMeasures)
								 {
									 uom.setPricesAfterCustomerChanged(customerId, priceGroupId);
								 }
							 }
						 }
					 }
					 else if (customer.allowedVisibilityGroup != 0)
					 {
						 // With a single allowed group, an item whose group is 0 is visible to
						 // every customer; any other group must equal the customer's group.
						 for (Item item : results)
						 {
							 item.isHidden = false;
							 if (item.visibilityGroup != 0
								 && item.visibilityGroup != customer.allowedVisibilityGroup)
							 {
								 item.isHidden = true;
							 }
							 if (!item.isHidden)
							 {
								 for (UnitOfMeasure unitOfMeasure : item.itemUnitOfMeasures)
								 {
									 unitOfMeasure.setPricesAfterCustomerChanged(customerId, priceGroupId);
								 }
							 }
						 }
					 }
					 else
					 {
						 // With no visibility restriction, every item is shown and repriced.
						 for (Item item : results)
						 {
							 item.isHidden = false;
							 for (UnitOfMeasure unitOfMeasure : item.itemUnitOfMeasures)
							 {
								 unitOfMeasure.setPricesAfterCustomerChanged(customerId, priceGroupId);
							 }
						 }
					 }

					 // The sold-to-customer flag is refreshed only when the setting says offline
					 // last prices are used.
					 if (getAppSetting().hasOfflineLastPriceType())
					 {
						 KotlinUtils.controlAndSetItemSoldToCustomerFlag(transactionRealm, results, customerId);
					 }

					 KotlinUtils.controlAndSetItemIsCampaignFlags(transactionRealm, customerId);

					 // In this customer's sales headers, each line that points to a now-hidden
					 // item is deleted, along with the lines whose parentLineNo is that line's
					 // number.
					 for (SalesHeader header : transactionRealm.where(SalesHeader.class).equalTo("customerId", customer.id).findAll())
					 {
						 // A snapshot keeps the indexes stable while lines are deleted from the
						 // live list inside the loop.
						 List<SalesLine> lines = header.realmGet$lines().createSnapshot();
						 for (int i = 0; i < lines.size(); i++)
						 {
							 SalesLine l = lines.get(i);
							 if (l.isValid() && l.realmGet$item() != null && l.realmGet$item().isValid() && l.realmGet$item().isHidden)
							 {
								 header.realmGet$lines().where().equalTo("parentLineNo", l.realmGet$lineNo()).findAll().deleteAllFromRealm();
								 l.deleteFromRealm();
							 }
						 }
					 }
				 }, onSuccess);
	}

	/**
	 * Returns the path only when the file exists, and null otherwise. The folder path is joined
	 * with no separator, so it must end with one, as in "/images/" + "A100.png".
	 */
	public static String getImagePath(String itemNo)
	{
		String strFolder    = AppUtils.getFolderPath();
		String imageName    = itemNo + ".png";
		String imageAddress = strFolder + imageName;
		if (new File(imageAddress).exists())
			return imageAddress;

		return null;
	}

	/**
	 * NFD splits an accented letter into its base letter and a combining mark, and dropping
	 * non-ASCII keeps the base, so "café" becomes "cafe". Letters with no ASCII base, such as "ß",
	 * are removed entirely.
	 */
	public static String stripAccents(String s)
	{
		if (s == null || s.isEmpty()) { return ""; }
		else
		{
			s = Normalizer.normalize(s, Normalizer.Form.NFD);
			s = s.replaceAll("[^\\p{ASCII}]", "");
			return s;
		}
	}

	/**
	 * Works like formatBalance but checks the user's price-visibility flag instead.
	 */
	public static String formatPrice(double price)
	{
		return getUser().getShowPrices() ?
			currencyFormat.format(price) : getAppSetting().applicationCurrency + " --";
	}

	/**
	 * Reads the value that saveSyncStatus stored under the given id, and returns value when none
	 * is stored.
	 */
	public static String getSyncStatusValue(String status, String value)
	{
		Realm         realm         = EdafApplication.getRealm();
		// The result is read before realm.close().
		SyncStatues   statues       = realm.where(SyncStatues.class).equalTo("id", status).findFirst();
		String        statusValue   = null;
		if (statues != null)
		{
			statusValue = statues.realmGet$value();
		}
		else
		{
			statusValue = value;
		}
		realm.close();
		return statusValue;
	}

	/**
	 * Returns the cached user, or else parses the JSON that login saved under "user". A parse
	 * error is printed and leaves user null, so callers must handle a null result.
	 */
	public static User getUser()
	{
		if (AppUtils.user != null) return user;

		try
		{
			String userString = AppUtils.getStringPreference("user", "");
			AppUtils.user = new Gson().fromJson(userString, User.class);
		}
		catch (Exception exception)
		{ exception.printStackTrace(); }
		return AppUtils.user;
	}

	/**
	 * Compares the APPTYPE string resource with "1"; isSalesPerson relies on this check.
	 */
	public static Boolean isAppTypeOne()
	{
		return getAppType().contentEquals("1");
	}

	/** The customer build: the user's own customer, with its rules applied. */
	public void loadUserData(Realm realm, String customerCode, Realm.Transaction.OnSuccess onSuccess)
	{
		// Makes this customer the selected one for getSelectedCustomer and the parked-basket
		// checks.
		setPreference("customer", customerCode);
		applyCustomerRules(realm, customerCode, onSuccess);
	}

	public static boolean isSalesPerson()
	{
		return isAppTypeOne();
	}

	public static boolean isTablet()
	{
		return EdafApplication.getInstance().getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Returns "0" unless the user both has price permission and shows prices. If
	 * WHFormatter.stringFromNumber throws, WHFormatter.setDigits is used instead.
	 */
	public static String formatPriceValue(double price)
	{
		//Kullanıcıya Fiyat Yetkisi Var mı?
		if (getUser().isPriceAllowed && getUser().getShowPrice())
		{
			try
			{
				return WHFormatter.stringFromNumber(BigDecimal.valueOf(price), 2, 3);
			}
			catch (Exception ignored)
			{

			}

			return WHFormatter.setDigits(price, 2) + "";
		}
		else
		{
			return "0";
		}
	}

	/**
	 * copyToRealmOrUpdate matches on id, so saving a status that already exists overwrites its
	 * value.
	 */
	public static void saveSyncStatus(String status, String value)
	{
		Realm realm = EdafApplication.getRealm();
		realm.beginTransaction();
		SyncStatues syncStatues = new SyncStatues();
		syncStatues.realmSet$id(status);
		syncStatues.realmSet$value(value);
		realm.copyToRealmOrUpdate(syncStatues);

		realm.commitTransaction();
		realm.close();
	}

	/**
	 * user is set before registerUserAnalytics runs, because that method reads its id and fields.
	 * The raw JSON is stored so that getUser can rebuild the user whenever the static field is
	 * empty.
	 */
	public static User login(String userString)
	{
		user = new Gson().fromJson(userString, User.class);

		AppUtils.setPreference("user", String.valueOf(userString));
		AppUtils.registerUserAnalytics();

		return user;
	}
}
