/*
 * Turns a scanned barcode string into an action. The text is parsed, and cross references are
 * looked up by its code, or by its note when the code finds nothing. No match shows a toast. One
 * match either adds the item to the basket or opens its detail screen. Several matches open a
 * selection dialog. The result is false when a screen or dialog was opened, and true otherwise.
 */
package com.aldatix.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.activity.NewItemDetailActivity;
import com.aldatix.libraries.core.barcode.parser.BarcodeParser;
import com.aldatix.libraries.core.barcode.parser.common.BarcodeData;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Item;
import com.aldatix.models.ListItem;
import com.aldatix.models.UnitOfMeasure;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BarcodeHandler {

	public static void handleBarcode(Context context, String result) {
		// The return value is ignored and forResult is false, so a detail screen is started as a
		// new task.
		processBarcode(context, result, false);
	}

	public static boolean processBarcode(Context context, String result, boolean forResult) {

		// With the scanner setting off the scan is dropped and true is returned.
		if (!AppUtils.getAppSetting().opticonBarcodeReaderAllowed) return true;

		Realm realm = EdafApplication.getRealm();

		BarcodeData parserResult = BarcodeParser.INSTANCE.getResultOf(result);

		RealmResults<CrossReference> crossReferences = null;

		if (parserResult.getCode() != null) {
			crossReferences = CrossReference.getReferencesFromBarcode(realm, parserResult.getCode());
		}

		// The note is tried only when the code was null or matched nothing.
		if (crossReferences == null || crossReferences.size() == 0) {

			if(parserResult.getNote() != null) {
				crossReferences = CrossReference.getReferencesFromBarcode(realm, parserResult.getNote());
			}
		}

		// The quantity's string form, or "" when the barcode carries none.
		String count = parserResult.getQuantity() != null ? parserResult.getQuantity() + "" : "";

		if (crossReferences != null && crossReferences.size() != 0) {

			if (crossReferences.size() == 1) {
				if (AppUtils.getUser().getAutoAddItemToBasket()) {

					// Uses the item's sales unit when the setting is on, otherwise the unit stored
					// on the cross reference.
					UnitOfMeasure unitOfMeasure = AppUtils.getAppSetting().openItemDetailCardWithSalesUnitOfMeasure ? crossReferences.get(0)
							.item
							.objSalesunitOfMeasure : crossReferences.get(0).UnitOfMeasure;

					String itemName = crossReferences.get(0).item.name;

					BasketManager
							.increaseItem(crossReferences.get(0).item, count.isEmpty() ? 1.0 : Double.valueOf(count), unitOfMeasure, null, "", 0, new BasketManagerCallback() {
								@Override
								public void onSuccess(@Nullable String extra) {

									DialogManager.showToast(itemName + " " + TranslationManager.translate("AddedToBasketMessage"));
								}

								@Override
								public void onError(@NotNull BasketManager.Error error) {

								}
							});

					// Returns as soon as the basket request is made, before its callback runs.
					return true;
				}

				Intent intent;

				if (AppUtils.getAppSetting().newDesignEnabled) {
					intent = new Intent(context, NewItemDetailActivity.class);
				} else  {
					intent = new Intent(context, ItemDetailsActivity.class);
				}

				intent.putExtra("selectedItemId", crossReferences.get(0).itemId);
				intent.putExtra("unitOfMeasureCode", crossReferences.get(0).unitOfMeasureCode);
				intent.putExtra("count", count);

				// startActivityForResult needs an Activity. In any other case the intent starts
				// from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
				if (context instanceof Activity && forResult) {
					((Activity) context).startActivityForResult(intent, 11);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					EdafApplication.getInstance().startActivity(intent);
				}

				return false;
			}

			ArrayList<ListItem> list = new ArrayList<>();

			for (CrossReference crossReference : crossReferences) {

				Item item = crossReference.item;

				ListItem listItem = new ListItem();
				listItem.item = item;
				// Each match becomes a ListItem of type 1 for the multi-item dialog.
				listItem.type = 1;

				list.add(listItem);
			}

			MainActivity.showMultiItemDialog(context, list);

			return false;

		} else {
			// The toast includes the raw scanned text, not the parsed code.
			DialogManager.showToast(TranslationManager.translate("CouldNotFindItemWithBarcode") + ": " + result);
		}

		return true;
	}
}
