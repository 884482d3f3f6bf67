/*
 * Maps text keys to display strings for the app's selected language code: "TR", "ENG", "DEU",
 * "FRA" or "I". One static HashMap holds the texts. The private constructor, run once through
 * getInstance, fills it with the hard-coded texts from loadDefaults, and loadTranslations then
 * overlays rows read from the Realm Translation table. translate returns the mapped text or the
 * key itself, and applyTranslation uses a button's tag as the key. reload clears the map and
 * repeats defaults then stored rows, so stored rows override defaults. getInstance must run before
 * any static method, because the map is created only by the constructor.
 */
package com.aldatix.managers;

import android.widget.Button;

import com.aldatix.EdafApplication;
import com.aldatix.models.Translation;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public class TranslationManager {
    /**
     * Static and shared by every caller; keys are text keys and values the display text for the
     * current language. It stays null until the first getInstance call.
     */
    private static Map<String, String> translations;

    /**
     * Lazily created in getInstance with a double-checked lock.
     */
    private static TranslationManager instance;

    /**
     * Reads no Realm data, so stored translations appear only after a later loadTranslations or
     * reload call.
     */
    private TranslationManager() {
        translations = new HashMap<>();

        loadDefaults();
    }


    /**
     * A null realm leaves the map unchanged. Otherwise every Translation row is written into the
     * map using the column for the selected language. A null column keeps whatever the map already
     * holds, or the key itself. Example with "DEU": a row "Logout" whose deu column is null keeps
     * "Abmelden" from the defaults. A row "LineNote" with a null deu column and no default stores
     * "LineNote". Duplicate key names overwrite each other in result order, so the last row wins.
     */
    public static void loadTranslations(Realm realm) {

        if (realm == null) {
            return;
        }
        // Values are read into the map as plain Strings during the loop, so they stay usable after
        // the caller closes the realm.
        RealmResults<Translation> translationObjects = realm.where(Translation.class).findAll();

        // Read once per call, so every row in this pass uses the same language column.
        String selectedLanguage = EdafApplication.getSelectedLanguage();

        for (Translation translationObject : translationObjects) {
            // String switch with exact, case-sensitive matching: "eng" or "De" falls to the
            // default branch.
            switch (selectedLanguage) {
                case "TR":
                    // If the column for the chosen language is null, the current text for that
                    // key is kept.
                    translations.put(translationObject.keyName, translationObject.tr != null ? translationObject.tr : translate(translationObject.keyName));
                    break;
                case "ENG":
                    translations.put(translationObject.keyName, translationObject.eng != null ? translationObject.eng : translate(translationObject.keyName));
                    break;
                case "DEU":
                    translations.put(translationObject.keyName, translationObject.deu != null ? translationObject.deu : translate(translationObject.keyName));
                    break;
                case "FRA":
                    translations.put(translationObject.keyName, translationObject.fra != null ? translationObject.fra : translate(translationObject.keyName));
                    break;
                case "I":
                    translations.put(translationObject.keyName, translationObject.i != null ? translationObject.i : translate(translationObject.keyName));
                    break;
                // For a language code outside the five cases, each stored key maps to itself, so
                // translate shows the raw key.
                default:
                    translations.put(translationObject.keyName, translationObject.keyName);

            }
        }
    }

    /**
     * Null becomes an empty string. A known key returns its mapped text, and any other text is
     * returned unchanged. Example: with "TR", translate("Error") gives "Hata" while
     * translate("Unknown") gives "Unknown". This lets callers pass either keys or literal text.
     */
    public static String translate(String text) {
        if (text == null) {
            return "";
        }

        // containsKey is checked first so a missing key yields the input rather than null.
        if (translations.containsKey(text)) {
            return translations.get(text);
        } else {
            return text;
        }
    }

    /**
     * The first call creates the map and loads the defaults; later calls return the same instance
     * without reloading.
     */
    public static TranslationManager getInstance() {
        if (instance == null) {
            synchronized (TranslationManager.class) {
                if (instance == null) {
                    instance = new TranslationManager();
                }
            }
        }

        return instance;
    }


    /**
     * Rebuilds the texts for the language selected now: its defaults, then the stored translations.
     */
    public void reload() {
        // Clearing first removes texts left from the previous language. Without it, switching from
        // "DEU" to a code with no defaults would keep showing German strings.
        translations.clear();
        loadDefaults();
        // The realm is obtained here and closed once loading finishes; a null realm still leaves
        // the freshly loaded defaults in place.
        Realm realm = EdafApplication.getRealm();
        loadTranslations(realm);
        if (realm != null) realm.close();
    }

    /**
     * The button's tag is the lookup key: String.valueOf turns it into a string, and the
     * translated text, or the tag itself when unknown, replaces the button text.
     */
    public static void applyTranslation(Button view) {
        Button button = view;
        String tag = String.valueOf(button.getTag());
        String translation = translate(tag);
        button.setText(translation);
    }

    /**
     * Shows the button's (translated) text as written instead of in capitals.
     */
    public static void applyButtonStyle(Button button) {
        button.setAllCaps(false);
    }

    /**
     * Only puts entries and never removes any, so on a non-empty map it overwrites these keys and
     * keeps all others. An unknown language code adds nothing. The five cases put the same set of
     * keys, so each key here resolves under every listed language.
     */
    public void loadDefaults() {
        String selectedLanguage = EdafApplication.getSelectedLanguage();
        switch (selectedLanguage) {
            // Turkish texts for code "TR".
            case "TR":
                translations.put("EmailAddress", "E-posta Adresi");
                translations.put("Password", "Şifre");
                translations.put("Username", "Kullanıcı Adı");
                translations.put("Login", "Giriş Yap");
                translations.put("ForgotPassword", "Şifremi unuttum?");
                translations.put("UserNameCannotBeEmpty", "Kullanıcı adı bos olamaz");
                translations.put("PasswordCannotBeEmpty", "Şifre boş olamaz");
                translations.put("RememberUserNameAndPass", "Kullanıcı adı ve şifremi hatırla");
                translations.put("NewPasswordsDoesNotMatch", "Yeni şifreler birbiriyle eşleşmiyor.");
                translations.put("PasswordOld", "Şifre (Su anki)");
                translations.put("PasswordNew", "Şifre (Yeni)");
                translations.put("PasswordAgain", "Şifre (Tekrar)");
                translations.put("Cancel", "Vazgeç");
                translations.put("OK", "Tamam");
                translations.put("Error", "Hata");
                translations.put("GeneralError", "Bir hata oluştu lütfen daha sonra tekrar deneyiniz");
                translations.put("GettingItems", "Ürün bilgileri alınıyor");
                translations.put("GettingCampaigns", "Kampanya bilgileri alınıyor");
                translations.put("NotConnectedToInternetError", "İnternet baglantısı yok");
                translations.put("GettingItemCrossReferences", "Barkodlar alınıyor");
                translations.put("GettingOpenInvoices", "Açık hesap bilgileri alınıyor");
                translations.put("OrderSent", "Şiparişiniz gönderildi");
                translations.put("GettingCategories", "Kategoriler alınıyor");
                translations.put("CheckingForUpdates", "Güncellemeler kontrol ediliyor.");
                translations.put("GettingTranslations", "Çeviriler alınıyor");
                translations.put("SessionEndedPleaseLogin", "Oturumunuz sona ermistir, lütfen tekrar giriş yapınız.");
                translations.put("Logout", "Çıkış");
                translations.put("GettingInventory", "Stoklar alınıyor");
                translations.put("Location", "Lokasyon");
                translations.put("GettingCustomers", "Müşteriler alınıyor");
                translations.put("GettingItemDepositReferences", "Depositolar alınıyor");
                translations.put("GettingLastPrices", "Son Fiyatlar alınıyor");
                translations.put("ChangePasswordInfo", "Şifrenizin degiştirilmesi gerekiyor. Lütfen yeni şifrenizi aşagıdaki iki alana girin.");
                translations.put("ShowCustomersListWhenSearch", "Müşteri Aramazken Listeyi Göster");
                translations.put("DescriptionCustomersListWhenSearch", "text");
                translations.put("VerifyYourAccount", "Hesabınızı Doğrulayın");
                translations.put("PleaseEnterVerificationCode", "Lütfen doğrulama kodunu giriniz");
                translations.put("Verify", "Doğrula");
                translations.put("Resend", "Tekrar Gönder");
                break;
            // English texts for code "ENG"; here many keys map to text close to the key itself.
            case "ENG":
                translations.put("EmailAddress", "Email Address");
                translations.put("Username", "User Name");
                translations.put("Password", "Password");
                translations.put("Login", "Login");
                translations.put("ForgotPassword", "Forgot your Password?");
                translations.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translations.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translations.put("RememberUserNameAndPass", "Remember Username and Pasword");
                translations.put("NewPasswordsDoesNotMatch", "New passwords does not match");
                translations.put("PasswordOld", "Password (Current)");
                translations.put("PasswordNew", "Password (New)");
                translations.put("PasswordAgain", "Password (Again)");
                translations.put("Cancel", "Cancel");
                translations.put("OK", "OK");
                translations.put("Error", "Error");
                translations.put("GeneralError", "An Error Occurred Please Try Again Later");
                translations.put("GettingItems", "Getting items");
                translations.put("GettingCampaigns", "Getting Campaigns");
                translations.put("NotConnectedToInternetError", "Not Connected to internet");
                translations.put("GettingItemCrossReferences", "Getting item Cross References");
                translations.put("GettingOpenInvoices", "Getting open Invoices");
                translations.put("OrderSent", "Your order has been sent");
                translations.put("GettingCategories", "Getting Categories");
                translations.put("CheckingForUpdates", "Checking For Updates");
                translations.put("GettingTranslations", "Getting Translations");
                translations.put("SessionEndedPleaseLogin", "Your session has expired, please login again");
                translations.put("Logout", "Logout");
                translations.put("GettingInventory", "Getting Inventory");
                translations.put("Location", "Location");
                translations.put("GettingCustomers", "Customers loading");
                translations.put("GettingItemDepositReferences", "Getting ItemDeposit References");
                translations.put("GettingLastPrices", "Getting Last Prices");
                translations.put("ChangePasswordInfo", "You password needs to be changed. Please enter your new password to two fields below.");
                translations.put("ShowCustomersListWhenSearch", "Show Customer List Before Type");
                translations.put("DescriptionCustomersListWhenSearch", "text");
                translations.put("VerifyYourAccount", "Verify your Account");
                translations.put("PleaseEnterVerificationCode", "Please Enter Verification Code");
                translations.put("Verify", "Verify");
                translations.put("Resend", "Resend");

                break;

            // German texts for code "DEU"; some entries keep English text or the key name, and
            // translate returns those as stored.
            case "DEU":
                translations.put("EmailAddress", "E-Mail-Adresse");
                translations.put("Username", "Benutzername");
                translations.put("Password", "Passwort");
                translations.put("Login", "Anmeldung");
                translations.put("ForgotPassword", "Passwort vergessen?");
                translations.put("UserNameCannotBeEmpty", "Bitte geben Sie Benutzername ein");
                translations.put("PasswordCannotBeEmpty", "Bitte geben Sie Passwort ein");
                translations.put("RememberUserNameAndPass", "Benutzername und Passwort speichern");
                translations.put("NewPasswordsDoesNotMatch", "Neue Passwörter müssen übereinstimmen");
                translations.put("PasswordOld", "Passwort (aktuell)");
                translations.put("PasswordNew", "Passwort (Neu)");
                translations.put("PasswordAgain", "Passwort (Wiederholen)");
                translations.put("Cancel", "Abbrechen");
                translations.put("OK", "OK");
                translations.put("Error", "Fehler");
                translations.put("GeneralError", "Ein Fehler ist \u00a0aufgetreten, bitte versuchen Sie es später noch mal");
                translations.put("GettingItems", "Artikel informationen werden geladen");
                translations.put("GettingCampaigns", "Kampagnen werden geladen");
                translations.put("NotConnectedToInternetError", "Kein Internetverbindung");
                translations.put("GettingItemCrossReferences", "Barcodes werden geladen");
                translations.put("GettingOpenInvoices", "Offene Postendaten werden geladen");
                translations.put("OrderSent", "Ihr Auftrag wurder erfolgreich gesendet");
                translations.put("GettingCategories", "Kategorien werden geladen");
                translations.put("CheckingForUpdates", "Nach Updates suchen");
                translations.put("GettingTranslations", "Übersetzungen werden geladen");
                translations.put("SessionEndedPleaseLogin", "Ihre Sitzung ist abgelaufen, bitte melden Sie sich erneut an.");
                translations.put("Logout", "Abmelden");
                translations.put("GettingInventory", "Getting Inventory");
                translations.put("Location", "Ort.");
                translations.put("GettingCustomers", "Kundendaten werden geladen");
                translations.put("GettingItemDepositReferences", "Einzahlungen erhalten");
                translations.put("GettingLastPrices", "Getting Last Prices");
                translations.put("ChangePasswordInfo", "Ihr Passwort muss geändert werden. Bitte geben Sie Ihr neues Passwort in zwei Felder ein.");
                translations.put("ShowCustomersListWhenSearch", "ShowCustomersListWhenSearch");
                translations.put("DescriptionCustomersListWhenSearch", "DescriptionCustomersListWhenSearch");
                translations.put("VerifyYourAccount", "Bestätigen Sie Ihr Konto");
                translations.put("PleaseEnterVerificationCode", "Bitte geben Sie den Bestätigungscode ein");
                translations.put("Verify", "bestätigen");
                translations.put("Resend", "erneut senden");

                break;

            // French texts for code "FRA"; several entries are English text, shown unchanged by
            // translate.
            case "FRA":
                translations.put("EmailAddress", "Adresse eMail");
                translations.put("Username", "Nom d'utilisateur");
                translations.put("Password", "Mot de passe");
                translations.put("Login", "Login");
                translations.put("ForgotPassword", "Mot de passe oublié??");
                translations.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translations.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translations.put("RememberUserNameAndPass", "Se souvenir du nom d'utilisateur et du mot de passe");
                translations.put("NewPasswordsDoesNotMatch", "New passwords does not match");
                translations.put("PasswordOld", "Mot de passe (Courant)");
                translations.put("PasswordNew", "Mot de passe (Nouveau)");
                translations.put("PasswordAgain", "Mot de passe (Encore)");
                translations.put("Cancel", "Annuler");
                translations.put("OK", "Bien");
                translations.put("Error", "Erreur");
                translations.put("GeneralError", "An Error Occurred Please Try Again Later");
                translations.put("GettingItems", "Getting items");
                translations.put("GettingCampaigns", "Getting Campaigns");
                translations.put("NotConnectedToInternetError", "Not Connected to internet");
                translations.put("GettingItemCrossReferences", "Getting item Cross References");
                translations.put("GettingOpenInvoices", "Getting open Invoices");
                translations.put("OrderSent", "Your order has been sent");
                translations.put("GettingCategories", "Catégories de chargement");
                translations.put("CheckingForUpdates", "Vérification des mises à jour");
                translations.put("GettingTranslations", "Chargement des traductions");
                translations.put("SessionEndedPleaseLogin", "Votre session a expiré, connectez-vous à nouveau.");
                translations.put("Logout", "Déconnexion");
                translations.put("GettingInventory", "Getting Inventory");
                translations.put("Location", "Location");
                translations.put("GettingCustomers", "Customers loading");
                translations.put("GettingItemDepositReferences", "Obtenir des dépôts d objets");
                translations.put("GettingLastPrices", "Getting Last Prices");
                translations.put("ChangePasswordInfo", "Votre mot de passe doit être changé. Veuillez saisir votre nouveau mot de passe dans les deux champs ci-dessous.");
                translations.put("ShowCustomersListWhenSearch", "Afficher la liste des clients avant la saisie");
                translations.put("DescriptionCustomersListWhenSearch", "text");
                translations.put("VerifyYourAccount", "Vérifiez votre compte");
                translations.put("PleaseEnterVerificationCode", "Veuillez saisir le code de vérification");
                translations.put("Verify", "Vérifier");
                translations.put("Resend", "renvoyer");

                break;

            // Italian texts for code "I"; as in the other cases, a stored Realm row for the same
            // key replaces these after loadTranslations.
            case "I":
                translations.put("EmailAddress", "Indirizzo email");
                translations.put("Username", "Nome utente");
                translations.put("Password", "Password");
                translations.put("Login", "Login");
                translations.put("ForgotPassword", "Password dimenticata?");
                translations.put("UserNameCannotBeEmpty", "Nome utente obbligatorio");
                translations.put("PasswordCannotBeEmpty", "Password obbligatoria");
                translations.put("RememberUserNameAndPass", "Ricorda nome utente e password");
                translations.put("NewPasswordsDoesNotMatch", "La nuova password non corrisponde");
                translations.put("PasswordOld", "Password corrente");
                translations.put("PasswordNew", "Nuova password");
                translations.put("PasswordAgain", "Conferma nuova password");
                translations.put("Cancel", "Cancella");
                translations.put("OK", "OK");
                translations.put("Error", "Errore");
                translations.put("GeneralError", "Si è verificato un errore, riprova più tardi");
                translations.put("GettingItems", "Ottenere i prodotti");
                translations.put("GettingCampaigns", "Ottenere campagne");
                translations.put("NotConnectedToInternetError", "Nessuna connessione ad internet");
                translations.put("GettingItemCrossReferences", "Ottenere informazioni sul prodotto");
                translations.put("GettingOpenInvoices", "Ottenere fatture aperte");
                translations.put("OrderSent", "Il tuo ordine è stato inviato");
                translations.put("GettingCategories", "Categorie di caricamento.");
                translations.put("CheckingForUpdates", "Verifica aggiornamenti.");
                translations.put("GettingTranslations", "Caricamento di traduzioni.");
                translations.put("SessionEndedPleaseLogin", "La tua sessione è scaduta, ti preghiamo di accedere nuovamente.");
                translations.put("Logout", "Esci");
                translations.put("GettingInventory", "Getting Inventory");
                translations.put("Location", "Posizione");
                translations.put("GettingCustomers", "I clienti di carico");
                translations.put("GettingItemDepositReferences", "Ottenere depositi di oggetti");
                translations.put("GettingLastPrices", "Getting Last Prices");
                translations.put("ChangePasswordInfo", "You password needs to be changed. Please enter your new password to two fields below.");
                translations.put("ShowCustomersListWhenSearch", "Mostra l'elenco clienti prima della digitazione");
                translations.put("DescriptionCustomersListWhenSearch", "text");
                translations.put("VerifyYourAccount", "Verifica il tuo account");
                translations.put("PleaseEnterVerificationCode", "Inserisci il codice di verifica");
                translations.put("Verify", "Verificare");
                translations.put("Resend", "inviare di nuovo");
                break;
        }
    }
}
