/*
 * Holds a logged-in user's account fields and reads or writes the user's display and behaviour
 * switches as string preferences through AppUtils. Each getter treats an empty stored value as
 * unset, writes its default back and returns it. Any stored value other than "true" in any letter
 * case reads as false. The preference keys are fixed names not tied to this object's id, and the
 * getters never read the similarly named fields showBalance and showQuantitPanel.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class User {
    public String id;
    public String name;
    public String email;
    public String username;
    public String password;
    public String code;
    public int type;
    public Boolean isActive;
    public boolean isMultiUserAccount;
    public Boolean isPriceAllowed;
    public Boolean isFirstLogin;
    public boolean showBalance;
    /**
     * These field defaults apply whenever an instance is created through its constructor.
     */
    public Boolean showQuantitPanel = true;
    public boolean rememberUserNameAndPassword = true;
    public List<String> salesAreaCodes = new ArrayList<>();

    /**
     * Defaults to true when unset.
     */
    public boolean getShowBalance() {
        String settingValue = AppUtils.getStringPreference("showBalance", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("showBalance", "true");
            settingValue = "true";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    /**
     * Writes the literal strings "true" or "false" so the getters' comparison matches.
     */
    public void setShowBalance(boolean show) {
        if (show)
            AppUtils.setPreference("showBalance", "true");
        else
            AppUtils.setPreference("showBalance", "false");
    }

    public boolean getShowQuantitPanel() {
        String settingValue = AppUtils.getStringPreference("showQuantitPanel", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("showQuantitPanel", "true");
            settingValue = "true";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    public void setShowQuantitPanel(boolean show) {
        if (show)
            AppUtils.setPreference("showQuantitPanel", "true");
        else
            AppUtils.setPreference("showQuantitPanel", "false");
    }

    /**
     * True only when isPriceAllowed is true and the showPrice preference is on. isPriceAllowed
     * must be non-null, since unboxing a null Boolean throws NullPointerException.
     */
    public boolean getShowPrices() {
        if (isPriceAllowed) return getShowPrice();
        else return false;
    }

    public boolean getShowPrice() {
        String settingValue = AppUtils.getStringPreference("showPrice", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("showPrice", "true");
            settingValue = "true";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    public void setShowPrice(boolean show) {
        if (show)
            AppUtils.setPreference("showPrice", "true");
        else
            AppUtils.setPreference("showPrice", "false");
    }

    public void setAutoSwitchItemViews(boolean isEnabled) {
        AppUtils.setPreference("autoSwitchItemViews", isEnabled ? "true" : "false");
    }

    /**
     * Defaults to true when unset.
     */
    public boolean getAutoSwitchItemViews() {
        String settingValue = AppUtils.getStringPreference("autoSwitchItemViews", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("autoSwitchItemViews", "true");
            settingValue = "true";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    public void setAutoPrintStatus(boolean isEnabled) {
        AppUtils.setPreference("autoPrint", isEnabled ? "true" : "false");
    }

    /**
     * Unlike most switches here, auto-print defaults to false when unset, as does
     * autoAddItemToBasket.
     */
    public boolean getAutoPrintStatus() {
        String settingValue = AppUtils.getStringPreference("autoPrint", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("autoPrint", "false");
            settingValue = "false";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    public void setAutoAddItemToBasket(boolean isEnabled) {
        AppUtils.setPreference("autoAddItemToBasket", isEnabled ? "true" : "false");
    }

    public boolean getAutoAddItemToBasket() {
        String settingValue = AppUtils.getStringPreference("autoAddItemToBasket", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("autoAddItemToBasket", "false");
            settingValue = "false";
        }
        return settingValue.equalsIgnoreCase("true");
    }

    public void setShowCustomersAtSearch(boolean isEnabled) {
        AppUtils.setPreference("customerSearchPreResult", isEnabled ? "true" : "false");
    }

    /**
     * Reads the customerSearchPreResult key, defaulting to true when unset.
     */
    public boolean getShowCustomersAtSearch() {
        String settingValue = AppUtils.getStringPreference("customerSearchPreResult", "");
        if (settingValue.equalsIgnoreCase("")) {
            AppUtils.setPreference("customerSearchPreResult", "true");
            settingValue = "true";
        }
        return settingValue.equalsIgnoreCase("true");
    }


}
