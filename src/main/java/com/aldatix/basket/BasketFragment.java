/*
 * Shows the active basket's sales lines and a collapsible bottom panel of header options, and
 * drives the order actions built on them: merge, clear, park, print and send. Every figure shown
 * or edited is read from or written to BasketManager's current sales header, so the list and
 * panels are redrawn on resume and after each basket update. Sending is a chain of steps:
 * confirmation, header validation, optional user-code selection, order-type choice, optional
 * shipment address and optional online validation, with the activity-based steps resuming in
 * onInterceptActivityResult. The invoice discount and the direct-sale amount are kept in step,
 * because a stored direct amount may not exceed the discounted gross total.
 */
package com.aldatix.basket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.basket.activity.NewSalesLineDetailActivity;
import com.aldatix.basket.activity.OrderOnlineValidationActivity;
import com.aldatix.basket.activity.SalesLineDetailActivity;
import com.aldatix.basket.activity.ShipmentAddressSelectionActivity;
import com.aldatix.basket.activity.SignatureActivity;
import com.aldatix.basket.activity.UserCodeSelectionActivity;
import com.aldatix.libraries.core.permissions.PermissionsHelper;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.utils.AppAnalyticsTracker;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCallback;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.ListData;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UserWithoutAccount;
import com.aldatix.shared.adapters.ListDataAdapter;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.SessionState;
import com.aldatix.shared.utils.WHFormatter;
import com.aldatix.shared.views.EdafEditText;
import com.aldatix.shared.views.TextEntryView;
import com.shawnlin.numberpicker.NumberPicker;
import com.transitionseverywhere.Rotate;
import com.transitionseverywhere.TransitionManager;

import io.realm.RealmResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import print.pdf.PdfPrintJob;

/**
 * Acts as its SalesLinesAdapter's delegate, so row taps, delete requests and confirmation prompts
 * from the list come back to this fragment.
 */
public class BasketFragment extends BaseFragment implements SalesLinesAdapter.Delegate {

    /**
     * Inflated in onCreateView; initViews, setViewVisible and onActivityCreated all find views
     * through it, so none of them may run before inflation.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private SalesLinesAdapter salesLinesAdapter;

    private TextView basketTitleView;

    /**
     * Section toggled by openBasketBottomButton; updateBottomPanel only refreshes it while it is
     * visible, or when it is opened.
     */
    private View basketBottomPanel;
    private View openBasketBottomButton;

    /**
     * Container for the totals and order options; hidden entirely while the basket has no lines.
     */
    private View bottomPanel;

    private TextView noTaxView;
    private TextView taxView;
    private TextView totalView;
    private Button sendButton;

    private CheckBox directShipmentCheck;
    private Button shipmentDateButton;

    private EditText commentEdit;

    private CheckBox returnCheck;

    private NumberPicker priorityPicker;

    private CheckBox directSaleCheck;
    private Button directSalesAmountButton;
    /**
     * Belongs to directPaymentDialog, not to the fragment layout, so it keeps its text between
     * showings of that dialog.
     */
    private EdafEditText directAmountInput;
    private Button discountPercentageButton;
    /**
     * Dialog content views are inflated once in initViews and reused, so each is detached from its
     * old parent before it is shown again.
     */
    private View discountDialog;
    private EdafEditText discountInput;
    private View directPaymentDialog;
    private TextView discountedTotalView;
    private TextView discountAmountView;
    private TextView netAmountView;
    private TextView applyDiscountView;

    /**
     * The title is translated once, in the language active when the fragment is created, and
     * passed in the arguments under kFragmentTitle.
     */
    public static BasketFragment newInstance() {
        BasketFragment fragment = new BasketFragment();
        Bundle bundle = new Bundle();

        bundle.putString("kFragmentTitle", TranslationManager.translate("Basket"));

        fragment.setArguments(bundle);

        return fragment;
    }

    @NotNull
    @Override
    public String getFragmentTag() {
        return "BasketFragment";
    }

    @Override
    public void onViewCreated(@NotNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Action buttons are bound on the view passed in here, which is the layout onCreateView
        // returned.
        bindActionButtons(v);

        AppCompatImageView mergeImageView = v.findViewById(R.id.btnMergeLines);

        mergeImageView.setOnClickListener((v2) -> {
            AppAnalyticsTracker.trackAction("mergeButtonPressed", getPageName());

            // With zero or one parent line there is nothing to merge, so the tap only records the
            // analytics event and shows no dialog.
            if (BasketManager.getParentLinesSize() <= 1) {
                return;
            }


            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogbox_merge_lines, null);
            Button btnOk = dialogView.findViewById(R.id.btnOk);
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);

            TranslationManager.applyTranslation(btnOk);
            TranslationManager.applyTranslation(btnCancel);

            // Only OK gets a handler; it closes the dialog first and then asks BasketManager to
            // merge lines that share an item.
            btnOk.setOnClickListener((v3) -> {
                dialogManager.dismissDialog();
                BasketManager.mergeLinesWithSameItems();
            });

            dialogManager.showView(dialogView);
        });
    }

    /**
     * Attaches the remove-all, park, send and signature handlers; each destructive action goes
     * through a confirmation dialog shown by dialogManager.
     */
    private void bindActionButtons(View v) {
        Button removeAllButton = v.findViewById(R.id.btnRemoveAllItems);
        Button parkOrderButton = v.findViewById(R.id.btnParkOrder);
        Button sendOrderButton = v.findViewById(R.id.btnSend);
        ImageView signatureImage = v.findViewById(R.id.imgSignature);

        removeAllButton.setOnClickListener((v2) -> {
            AppAnalyticsTracker.trackAction("removeAllItemsButtonPressed", getPageName());

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogbox_basket_deleteall_confirm, null);
            Button btnOk = dialogView.findViewById(R.id.btnOk);
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);
            TranslationManager.applyTranslation(btnOk);
            TranslationManager.applyTranslation(btnCancel);
            // Confirming hands the whole basket to BasketManager.moveArchiveFromBasket in one
            // call, then closes the dialog.
            btnOk.setOnClickListener((v3) -> {
                BasketManager.moveArchiveFromBasket();
                dialogManager.dismissDialog();
            });

            dialogManager.showView(dialogView);
        });

        parkOrderButton.setOnClickListener((v2) -> {
            AppAnalyticsTracker.trackAction("parkOrderButtonPressed", getPageName());

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogbox_park_order_confirm, null);
            Button btnOk = dialogView.findViewById(R.id.btnOk);
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);
            TranslationManager.applyTranslation(btnOk);
            TranslationManager.applyTranslation(btnCancel);
            btnOk.setOnClickListener((v3) -> {
                FragmentActivity activity = getActivity();
                // Without a MainActivity host the confirmation does nothing and the dialog stays
                // open.
                if (!(activity instanceof MainActivity)) {
                    return;
                }

                dialogManager.dismissDialog();

                // 1 = park order
                if (AppUtils.getAppSetting().appType == 1 && Objects.requireNonNull(AppUtils.getSelectedCustomer()).shipToAdresses.size() > 0) {
                    // Address selection takes over; requireNonNull above throws
                    // NullPointerException if no customer is selected. In
                    // onInterceptActivityResult, a result whose which extra is ForParkingOrder
                    // stores the address code and then parks the order.
                    ShipmentAddressSelectionActivity.startFor(ShipmentAddressSelectionActivity.ForParkingOrder, activity);
                } else {
                    // Other app types, or a customer without ship-to addresses, park at once with
                    // no address chosen.
                    BasketManager.parkOrder();
                }

            });

            dialogManager.showView(dialogView);
        });

        // Sending starts with confirmSendOrder, the first step of the send chain.
        sendOrderButton.setOnClickListener((v2) -> confirmSendOrder(v2));

        signatureImage.setOnClickListener((v2) -> {
            AppAnalyticsTracker.trackAction("signatureButtonPressed", getPageName());

            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            // The result for request code 3 is handled in onInterceptActivityResult, which reloads
            // the signature image unless the activity was cancelled.
            getActivity().startActivityForResult(intent, 3);
        });

    }

    /**
     * Looks up the panel views and inflates the two reusable dialogs; it only reads views, so
     * listeners are attached later in onCreateView.
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        basketTitleView = rootView.findViewById(R.id.txtBasketTitle);

        basketBottomPanel = rootView.findViewById(R.id.basketBottomPanel);
        openBasketBottomButton = rootView.findViewById(R.id.btnOpenBasketBottom);

        bottomPanel = rootView.findViewById(R.id.bottomPanel);
        noTaxView = bottomPanel.findViewById(R.id.txtBottomNoTax);
        taxView = bottomPanel.findViewById(R.id.txtBottomTax);
        totalView = bottomPanel.findViewById(R.id.txtBottomTotal);
        sendButton = bottomPanel.findViewById(R.id.btnSend);

        shipmentDateButton = bottomPanel.findViewById(R.id.btnShipmentDate);

        directShipmentCheck = bottomPanel.findViewById(R.id.chkDirectShipment);

        commentEdit = bottomPanel.findViewById(R.id.editComment);

        returnCheck = bottomPanel.findViewById(R.id.chkReturn);

        priorityPicker = bottomPanel.findViewById(R.id.numOrderPriority);

        View mergeButton = rootView.findViewById(R.id.btnMergeLines);

        directSaleCheck = bottomPanel.findViewById(R.id.chDirectSale);
        directSalesAmountButton = bottomPanel.findViewById(R.id.btnDirectSalesAmount);
        // Inflated without a parent and kept in a field, so the same input and buttons are reused
        // on every showing.
        directPaymentDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialogbox_direct_payment_amount, null);
        // Stays disabled until directSaleCheck is checked; the check listener toggles it.
        directSalesAmountButton.setEnabled(false);
        directAmountInput = directPaymentDialog.findViewById(R.id.edtAmount);
        LinearLayout layoutDirectSales = bottomPanel.findViewById(R.id.layoutDirectSales);


        discountPercentageButton = bottomPanel.findViewById(R.id.btnDiscountPercentage);
        discountDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialogbox_discount_percentage, null);
        discountInput = discountDialog.findViewById(R.id.edtDiscountPercentage);
        discountedTotalView = bottomPanel.findViewById(R.id.tvDiscounted);
        discountAmountView = bottomPanel.findViewById(R.id.tvDiscountAmount);
        netAmountView = bottomPanel.findViewById(R.id.tvNetAmount);
        applyDiscountView = bottomPanel.findViewById(R.id.tvApplyDiscount);

        // Shows the header discount as a raw double, so a stored 10 appears as "10.0".
        discountPercentageButton.setText(BasketManager.getSalesHeader().realmGet$discount() + "");

        applyDiscountView.setText(TranslationManager.translate("ApplyDiscount") + " (%)");


        // When header comments are off, the field is hidden and also made non-editable and
        // unfocusable, so it takes no input.
        if (!AppUtils.getAppSetting().salesHeaderCommentEnabled) {
            bottomPanel.findViewById(R.id.tvCommentTitle).setVisibility(View.GONE);
            commentEdit.setVisibility(View.GONE);
            commentEdit.setInputType(InputType.TYPE_NULL);
            commentEdit.setFocusable(false);
            commentEdit.setEnabled(false);
        }
    }

    /**
     * Inflates and binds the layout, applies the per-setting visibility, and attaches the panel,
     * direct-sale and discount listeners; print buttons, the comment watcher and the adapter are
     * set up later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_basket, container, false);

        initViews();

        Button btnSend = bottomPanel.findViewById(R.id.btnSend);
        Button btnRemoveAll = bottomPanel.findViewById(R.id.btnRemoveAllItems);
        Button btnPrint = bottomPanel.findViewById(R.id.btnPrint);
        Button btnParkOrder = bottomPanel.findViewById(R.id.btnParkOrder);

        TranslationManager.applyTranslation(btnSend);
        TranslationManager.applyTranslation(btnRemoveAll);
        TranslationManager.applyTranslation(btnPrint);
        TranslationManager.applyTranslation(btnParkOrder);

        setViewVisible(AppUtils.getAppSetting().directShipmentAllowed, R.id.panelDirectShipment);

        setViewVisible(AppUtils.getAppSetting().orderDailyPriorityAllowed, R.id.numOrderPriority);
        setViewVisible(AppUtils.getAppSetting().orderDailyPriorityAllowed, R.id.txtOrderPriority);

        setViewVisible(AppUtils.getAppSetting().salesCreditMemoAllowed, R.id.layoutReturn);

        setViewVisible(AppUtils.getAppSetting().requestedShipmentDateAllowed, R.id.panelShipmentDate);

        setViewVisible(AppUtils.getAppSetting().orderDigitalSignatureEnabled, R.id.panelSignature);

        setViewVisible(AppUtils.getAppSetting().splitSalesLinesEnabled, R.id.btnMergeLines);

        setViewVisible(AppUtils.getAppSetting().directSalesInvoiceEnabled, R.id.layoutDirectSales);

        // The invoice discount row needs both the setting and an app type string equal to "1".
        setViewVisible(AppUtils.getAppSetting().salesInvoiceDiscountAllowed && AppUtils.getAppType().equals("1"),
                R.id.layoutDiscountPercentage);

        // Initial state only; updateDiscountViews shows or hides this row again whenever the
        // discount changes.
        setViewVisible(BasketManager.getSalesHeader().realmGet$discount() > 0, R.id.layoutDiscountAmount);


        setViewVisible(AppUtils.getAppSetting().commisionDocumentPrintAllowed, R.id.layoutPrintButton);

        openBasketBottomButton.setOnClickListener((v) -> {
            AppAnalyticsTracker.trackAction("openBasketBottomPressed", getPageName());

            // Animates the rotation of the toggle arrow over the container.
            TransitionManager.beginDelayedTransition(container, new Rotate());
            // The angle is chosen from the state before toggling: 270 when the panel is about to
            // close, 90 when it is about to open.
            v.setRotation(basketBottomPanel.getVisibility() == View.VISIBLE ? 270 : 90);
            if (basketBottomPanel.getVisibility() == View.VISIBLE) {
                basketBottomPanel.setVisibility(View.GONE);
            } else {
                basketBottomPanel.setVisibility(View.VISIBLE);
                // Opening resets the scroll and refreshes the panel, because refreshBasketView
                // skips updateBottomPanel while the panel is hidden.
                basketBottomPanel.scrollTo(0, 0);
                updateBottomPanel();
            }
        });

        // Keeps the header's direct-sale flag in step with the check box; it also fires when
        // updateDirectSaleCheck changes the box from code.
        directSaleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Enabled first on every change; the branches below then set the final state.
                directSalesAmountButton.setEnabled(true);

                if (directSaleCheck.isChecked()) {
                    AppAnalyticsTracker.trackAction("chDirectSale checked", getPageName());

                    directSalesAmountButton.setEnabled(true);
                    // A check made from code by updateDirectSaleCheck also lands here, so the
                    // header is reset to (true, 0.0) only when it is not flagged yet, and a stored
                    // amount survives.
                    if (!BasketManager.getSalesHeader().realmGet$directSalesInvoice())
                        BasketManager.updateDirectSalesData(realm, true, 0.0);
                } else {
                    AppAnalyticsTracker.trackAction("chDirectSale unchecked", getPageName());

                    // Unchecking disables the amount button, clears its text and stores (false,
                    // 0.0).
                    directSalesAmountButton.setEnabled(false);
                    directSalesAmountButton.setText("");
                    BasketManager.updateDirectSalesData(realm, false, 0.0);

                }
            }

        });

        // Opens the amount dialog with a suggested value filled in.
        directSalesAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view can have only one parent, and the reused dialog may still be attached
                // from its last showing, so it is detached first.
                if (directPaymentDialog.getParent() != null) {
                    ((ViewGroup) directPaymentDialog.getParent()).removeView(directPaymentDialog);
                }

                // Prefills the stored amount when it is positive; a stored 0 or the -1 full-total
                // marker prefills the discounted gross total instead.
                if (BasketManager.getSalesHeader().realmGet$directSalesAmount() > 0) {

                    directAmountInput.setText(String.valueOf(BasketManager.getSalesHeader().realmGet$directSalesAmount()));
                } else {

                    // Discounted gross total: for gross 200 and discount 10, stuff = 200 - 200 *
                    // 10 / 100 = 180.
                    Double stuff = BasketManager.getSalesHeader().realmGet$grossAmount() - BasketManager.getSalesHeader().realmGet$grossAmount() * BasketManager.getSalesHeader().realmGet$discount() / 100;

                    directAmountInput.setText(String.valueOf(stuff));
                }

                dialogManager.showDialogWithKeyboard(directPaymentDialog);

            }
        });

        // Checks the entered amount against the discounted total and then stores it or rejects it.
        directPaymentDialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or non-numeric field does nothing and leaves the dialog open.
                if (parseAmount(directAmountInput.getText().toString()) != null) {
                    // The same discounted total as when the dialog opened, computed again from the
                    // header at the moment of confirming.
                    Double stuff = BasketManager.getSalesHeader().realmGet$grossAmount() - BasketManager.getSalesHeader().realmGet$grossAmount() * BasketManager.getSalesHeader().realmGet$discount() / 100;

                    // Above the total the amount is rejected: with stuff 180, an entry of 200
                    // gives a toast, resets the field to the stored amount or to 180, returns
                    // focus, and leaves the dialog open.
                    if (Double.parseDouble(directAmountInput.getText().toString()) > stuff) {

                        DialogManager.showToast(TranslationManager.translate("totalPriceExceeded"));

                        if (BasketManager.getSalesHeader().realmGet$directSalesAmount() > 0) {

                            directAmountInput.setText(String.valueOf(BasketManager.getSalesHeader().realmGet$directSalesAmount()));
                        } else {


                            directAmountInput.setText(String.valueOf(stuff));
                        }


                        directAmountInput.requestFocus();

                    } else {


                        // Accepted amounts close the dialog before they are stored.
                        dialogManager.dismissDialog();

                        // -1 marks the full discounted total
                        if (AppUtils.isAlmostEqual(Double.parseDouble(directAmountInput.getText().toString()),stuff))
                        {
                            // An entry equal to the total within AppUtils.isAlmostEqual is stored
                            // as -1, so updateDirectSaleCheck later shows whatever the discounted
                            // total is at that time.
                            BasketManager.updateDirectSalesData(realm, true, -1.0);
                        }
                        else {

                            // A smaller amount is stored as entered, e.g. 120 against a total of
                            // 180.
                            BasketManager.updateDirectSalesData(realm, true, Double.parseDouble(directAmountInput.getText().toString()));
                          }


                        // The button shows the entered number, never the -1 marker.
                        directSalesAmountButton.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(Double.parseDouble(directAmountInput.getText().toString()))));

                    }

                }
            }
        });
        directPaymentDialog.findViewById(R.id.btnCancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogManager.dismissDialog();
                    }
                });

        // Opens the reused discount dialog on the current header discount.
        discountPercentageButton.setOnClickListener((v2) -> {
            if (discountDialog.getParent() != null) {
                ((ViewGroup) discountDialog.getParent()).removeView(discountDialog);
            }
            // Passes the current discount, such as "10.0", to the input before the dialog is
            // shown.
            discountInput.setTextTranslationTag(BasketManager.getSalesHeader().realmGet$discount() + "");
            dialogManager.showDialogWithKeyboard(discountDialog);

        });

        discountDialog.findViewById(R.id.btnOk).setOnClickListener((v2) -> {
            // The dialog closes before parsing, so every entry is accepted in some form and
            // nothing is sent back for correction.
            dialogManager.dismissDialog();
            Double newDiscountPercentage;
            // Empty or non-numeric input means 0 %. Anything above 99 is capped at 99, so the
            // discount never reaches 100 %. Negative values are not clamped.
            if (parseAmount(discountInput.getText().toString()) != null)
                if (!(Double.parseDouble(discountInput.getText().toString()) > 99.0))
                    newDiscountPercentage = Double.parseDouble(discountInput.getText().toString());
                else
                    newDiscountPercentage = 99.0;
            else
                newDiscountPercentage = 0.0;
            // Examples: "150" becomes 99.0 and the button shows "99.0"; "abc" or an empty field
            // becomes 0.0.
            discountPercentageButton.setText(newDiscountPercentage + "");
            BasketManager.updateDiscountPercentage(realm, newDiscountPercentage);
            // updateDiscountViews runs before updateDirectSaleCheck because it may reset a stored
            // direct amount that now exceeds the discounted total.
            updateDiscountViews();
            updateDirectSaleCheck();
        });
        discountDialog.findViewById(R.id.btnCancel).setOnClickListener((v2) -> {
            dialogManager.dismissDialog();
        });


        return rootView;
    }

    /**
     * Sets up printing of the page loaded into the given WebView; on SDK levels below Lollipop it
     * only shows a toast.
     */
    private void configurePrintView(WebView webView) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Printing waits for onPageFinished, so the print adapter is built from the loaded
            // page rather than from an empty view.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("Document");

                    // With auto-print on, the document goes through PdfPrintJob into the given
                    // documents folder, and only when storage write permission is granted.
                    if (AppUtils.getUser().getAutoPrintStatus()) {
                        if (PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new PdfPrintJob("Vendora/Documents/PrintJobs", "orders").print(printAdapter);
                            DialogManager.showToast(TranslationManager.translate("MessagePleaseWait"));
                        } else {
                            // Without the permission this attempt only asks for it; nothing is
                            // printed, and the user has to print again afterwards.
                            PermissionsHelper.askPermissionsFor(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else {
                        // Create a print job with name and adapter instance
                        String jobName = "Vendora Print";
                        // Otherwise the system print flow starts under the given job name with
                        // default print attributes.
                        PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

                        printManager.getPrintJobs().add(printJob);
                    }
                }
            });
        } else {
            // Show a message. Printing is not available on this version of Android
            DialogManager.showToast("Not Supported For Current Android Version");
        }
    }

    /**
     * Only delegates to the superclass; listeners and dialogs need no extra cleanup here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Runs after onCreateView, so the bound fields exist; it wires the print buttons, attaches the
     * comment watcher and creates the list adapter.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button btnPrint = bottomPanel.findViewById(R.id.btnPrint);
        Button btnPrintWithPrice = bottomPanel.findViewById(R.id.btnPrintWithPrice);

        btnPrint.setText(TranslationManager.translate("Print"));
        // String.format fills %s with the translated word and the currency is appended inside the
        // parentheses, so for currency X the label reads "Print(X)" in the active language.
        btnPrintWithPrice.setText(String.format("%s(" + AppUtils.getAppSetting().applicationCurrency + ")", TranslationManager.translate("Print")));

        // The print icon simply replays a click on the plain print button, so both share the same
        // handler.
        rootView.findViewById(R.id.btnPrintIcon).setOnClickListener((v) -> btnPrint.performClick());

        btnPrint.setOnClickListener((v) -> {
            AppAnalyticsTracker.trackAction("printButtonPressed", getPageName());
            printOrder(false);
        });
        btnPrintWithPrice.setOnClickListener((v) -> {
            AppAnalyticsTracker.trackAction("printWithPriceButtonPressed", getPageName());
            printOrder(true);
        });

        // Attached only now; from here on any text put into commentEdit, including the header
        // comment loaded by updateBottomPanel, is written back to the header.
        commentEdit.addTextChangedListener(commentWatcher);
        // The adapter is created here, and refreshBasketView calls it, so refreshBasketView must
        // not run before this point; onResume comes later, so it is covered.
        prepareRecyclerView();
    }

    /**
     * Resumes the multi-step flows that went through other activities; a cancelled result ends the
     * flow at that step, and data is read without a null check otherwise.
     */
    @Override
    public void onInterceptActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        switch (requestCode) {

            // Signature capture from the signature image tap.
            case 3:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                loadSignatureImage();
                break;

            // Stores the chosen userId as the multi-user id and continues the send chain with the
            // order-type step.
            case 9:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                BasketManager.setMultiUserId(data.getStringExtra("userId"));
                selectOrderType();
                break;

            case 8:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                // The which extra defaults to ForSendingOrder when absent; the address code is
                // stored before either path, and any other value stops there.
                int presentedFor = data.getIntExtra("which", ShipmentAddressSelectionActivity.ForSendingOrder);
                BasketManager.setShipmentAddressCode(data.getStringExtra("addressCode"));
                switch (presentedFor) {
                    case ShipmentAddressSelectionActivity.ForSendingOrder:
                        sendOrder();
                        break;
                    case ShipmentAddressSelectionActivity.ForParkingOrder:
                        BasketManager.parkOrder();
                        break;
                    default:
                        return;
                }
                break;
            // Shows the returned response message the same way as a direct server send, then
            // continues into the default handling.
            case 13:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                showOrderResult(data.getStringExtra("responseMessage"));
                // falls through to the default handling
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Basket changes redraw the list and totals first, then sync the direct-sale box and the
     * discount views from the header.
     */
    @Override
    public void onReceivedBasketUpdated() {
        refreshBasketView();
        updateDirectSaleCheck();
        updateDiscountViews();
    }

    /**
     * Resuming repeats the basket-update refresh, so changes made in other screens appear on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshBasketView();
        updateDirectSaleCheck();
        updateDiscountViews();

    }

    /**
     * App type one moves on to customer selection and shows the result as a toast; other app types
     * show it in a message dialog titled Basket.
     */
    private void showOrderResult(@Nullable String msg) {
        if (AppUtils.isAppTypeOne()) {
            CustomerSelectionActivity.startChangeCustomer(getActivity(), null);
            DialogManager.showToast(msg);
        } else {
            dialogManager.showMessage(TranslationManager.translate("Basket"), msg);
        }
    }

    /**
     * Redraws the two-line title and the list, then shows or hides the bottom panel by line count.
     */
    private void refreshBasketView() {

        int pieCount = BasketManager.getSalesLines().size();
        // Two lines: total quantity then the translated Piece, and line count then the translated
        // Items; 5 units over 3 lines gives "5 Piece" above "3 Items".
        String basketTitleBuilder = BasketManager.getTotalQuantityOfBasket() +
                " " +
                TranslationManager

                        .translate("Piece") +
                "\n" +
                pieCount +
                " " +
                TranslationManager

                        .translate("Items");


        basketTitleView.setText(basketTitleBuilder);

        // A full data-set refresh; the adapter reloads every row rather than only the changed
        // ones.
        salesLinesAdapter.notifyDataSetChanged();

        // An empty basket hides the whole bottom panel, with its totals and send button.
        if (pieCount == 0) {
            bottomPanel.setVisibility(View.GONE);
        } else {
            bottomPanel.setVisibility(View.VISIBLE);
            // The net amount is always refreshed; VAT, total and options only while the
            // collapsible section is open.
            noTaxView.setText(AppUtils.formatPrice(BasketManager.getSalesHeader().realmGet$amount()));

            if (basketBottomPanel.getVisibility() == View.VISIBLE) {
                updateBottomPanel();
            }
        }
    }

    /**
     * Asks for the order type when the setting allows it; the list position picks the next step.
     */
    private void selectOrderType() {

        if (AppUtils.getAppSetting().orderDocumentTypeSelectionEnabled) {
            ArrayList<ListData> codes = new ArrayList<>();
            codes.add(new ListData(TranslationManager.translate("Transport"), "0"));
            codes.add(new ListData(TranslationManager.translate("SelfPickup"), "1"));

            // The showroom entry reuses code "0" and is always third, and position 2 sends it to
            // the barcode scanner instead of sending straight away.
            if (AppUtils.getAppSetting().showRoomEnabled)
                codes.add(new ListData(TranslationManager.translate("SendOrderShowroom"), "0"));

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogbox_listdata, null);
            ListView listView = dialogView.findViewById(R.id.listView);
            ListDataAdapter listDataAdapter = new ListDataAdapter(getContext(), codes);
            listView.setAdapter(listDataAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {

                ListData listData = listDataAdapter.getItem(position);

                // The session counter comes from the entry code: 0 for transport and showroom, 1
                // for self pickup.
                SessionState.getInstance().counter = Integer.parseInt(listData.code);

                dialogManager.dismissDialog();

                // Dispatch uses the position, not the code, so transport and showroom both carry
                // code 0 but lead to different steps.
                switch (position) {
                    case 0:
                        sendOrderWithType(0, false);
                        break;
                    case 1:
                        sendOrderWithType(1, false);
                        break;
                    case 2:
                        presentBarcodeScannerForShowroom();
                        break;
                }
            });

            dialogManager.showView(dialogView);
        } else {
            // With selection off the order is sent as type 0 and not as a showroom order.
            sendOrderWithType(0, false);
        }
    }

    /**
     * Stores the order type and the showroom flag on the header, then continues to address
     * selection or straight to sending.
     */
    public void sendOrderWithType(int type, boolean fromShowroom) {
        // Both header fields are written inside one transaction on the fragment's realm, so the
        // write must run on that realm's thread.
        realm.beginTransaction();
        BasketManager.getSalesHeader().quoteType = type;
        BasketManager.getSalesHeader().showroomOrder = fromShowroom;
        realm.commitTransaction();


        // 0 = send order
        if (AppUtils.getAppSetting().appType == 1 && AppUtils.getSelectedCustomer().shipToAdresses.size() > 0) {
            // For app type 1 with ship-to addresses, an address is chosen first; a result whose
            // which extra is ForSendingOrder then calls sendOrder.
            ShipmentAddressSelectionActivity.startFor(ShipmentAddressSelectionActivity.ForSendingOrder, getActivity());
        } else {
            sendOrder();
        }
    }

    /**
     * Last step of the send chain: online validation when required, otherwise a direct upload with
     * a progress dialog.
     */
    private void sendOrder() {

        // Showroom orders skip online validation even when the setting requires it; the validation
        // result returns under request code 13.
        if (AppUtils.getAppSetting().onlineOrderValidationRequired && !BasketManager.getSalesHeader().showroomOrder) {
            Intent intent = new Intent(getActivity(), OrderOnlineValidationActivity.class);
            getActivity().startActivityForResult(intent, 13);
        } else {
            this.dialogManager.showProgressMessage(TranslationManager.translate("SendingOrder"));

            // Both callbacks close the progress dialog before showing the result or the error; the
            // null argument and the session error listener pass straight to BasketManager.
            BasketManager.sendSalesHeaderToServer(BasketManager.getSalesHeader(), null, new BasketManagerCallback() {
                @Override
                public void onSuccess(@Nullable String s) {
                    dialogManager.dismissDialog();
                    showOrderResult(s);
                }

                @Override
                public void onError(@NotNull BasketManager.Error error) {
                    dialogManager.dismissDialog();
                    dialogManager.showError(error.getMessage());
                }
            }, getConSessionErrorListener());

        }
    }

    /**
     * Shows or hides a view of rootView by id; the Boolean is unboxed, so null would throw
     * NullPointerException, and a missing id would too.
     */
    private void setViewVisible(Boolean visible, int viewId) {
        View view = rootView.findViewById(viewId);
        if (visible) {

            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * First step of the send chain: on OK the header is validated, and only a valid header moves
     * on to user and order-type selection.
     */
    private void confirmSendOrder(View v) {

        AppAnalyticsTracker.trackAction("sendOrderButtonPressed", getPageName());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogbox_send_order_confirm, null);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        TranslationManager.applyTranslation(btnCancel);
        TranslationManager.applyTranslation(btnOk);

        btnOk.setOnClickListener((v3) -> {

            // A null result means the header passed; any returned text is shown as an error and
            // the chain stops there.
            String validationErr = BasketManager.validateSalesHeader();
            if (validationErr == null) {
                checkUserThenOrderType();
            } else {
                dialogManager.showError(validationErr);
            }

        });

        dialogManager.showView(dialogView);
    }

    /**
     * Vertical list backed by a SalesLinesAdapter that shares the fragment's realm and reports
     * back through this fragment as delegate.
     */
    private void prepareRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        salesLinesAdapter = new SalesLinesAdapter(getActivity(), realm);
        salesLinesAdapter.setDelegate(this);
        recyclerView.setAdapter(salesLinesAdapter);
    }

    /**
     * Chooses between user-code selection and the order-type step.
     */
    private void checkUserThenOrderType() {
        RealmResults<UserWithoutAccount> usersWithoutAccount = realm.where(UserWithoutAccount.class).findAll();

        // User selection is shown only for multi-user accounts with at least one stored
        // UserWithoutAccount; onInterceptActivityResult then continues with selectOrderType after
        // a userId comes back.
        if (AppUtils.getUser().isMultiUserAccount && usersWithoutAccount != null && usersWithoutAccount.size() > 0) {
            UserCodeSelectionActivity.startFor(getActivity());
        } else {
            selectOrderType();
        }
    }

    /**
     * Builds the pre-order HTML, with or without prices, and hands it to a fresh WebView for
     * printing.
     */
    private void printOrder(boolean withPrice) {

        // Called before the HTML is generated, so whatever it updates is already in the document.
        BasketManager.updateBasketWithHeader();

        String htmlString = BasketManager.getSalesHeader().generateHtmlForPreOrderDocument(getContext(), withPrice);
        // A null HTML string ends the print quietly, with no message.
        if (htmlString != null) {
            WebView webView = new WebView(getContext());
            // The asset base URL lets relative links in the HTML load files from the app assets.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
            configurePrintView(webView);
        }
    }

    /**
     * Loads the header's values into the panel widgets and attaches their change listeners, which
     * write straight back to the header.
     */
    private void updateBottomPanel() {
        taxView.setText(AppUtils.formatPrice(BasketManager.getSalesHeader().realmGet$vatAmount()));
        totalView.setText(AppUtils.formatPrice(BasketManager.getSalesHeader().realmGet$grossAmount()));

        // The send button carries the header as its tag.
        sendButton.setTag(BasketManager.getSalesHeader());

        loadSignatureImage();

        if (BasketManager.getSalesHeader().realmGet$requestedShipmentDate() != null) {
            shipmentDateButton.setText(DateFormat.format("dd MM yyy", BasketManager.getSalesHeader().realmGet$requestedShipmentDate()));
        } else {
            shipmentDateButton.setText(TranslationManager.translate(""));
        }

        priorityPicker.setValue(BasketManager.getSalesHeader().realmGet$dailyPriority());

        // Header type 2 is shown as a checked return box; any other type shows it unchecked.
        if (BasketManager.getSalesHeader().realmGet$type() == 2) {
            returnCheck.setChecked(true);
        } else {
            returnCheck.setChecked(false);
        }

        // Listeners are replaced on every call, so each widget holds one listener; checking sets
        // the header type to 2, unchecking to 1.
        returnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BasketManager.setTypeOfActiveSalesHeader(b ? 2 : 1);
            }
        });

        priorityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Stores the picker's current value as the header's daily priority on every
                // change.
                BasketManager.setDailyPriorityOfActiveSalesHeader(priorityPicker.getValue());
            }

        });

        directShipmentCheck.setChecked(BasketManager.getSalesHeader().realmGet$direcShipment());

        directShipmentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BasketManager.setDirectShipmentOfActiveSalesHeader(b);
            }
        });

        // Opens a date picker on today's date for the requested shipment date.
        shipmentDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The stored date comes from toDate, which reads the picker's year, month
                        // and day.
                        BasketManager.setRequestedShipmentDateOfActiveSalesHeader(toDate(view));
                        // The picker's month is zero-based, so day 5 with monthOfYear 2 shows "5
                        // 3" followed by the year.
                        shipmentDateButton.setText(dayOfMonth + " " + (monthOfYear + 1) + " " + year);
                    }

                }, mYear, mMonth, mDay);

                // The earliest pickable date is the current moment, so past dates can't be chosen.
                datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        // Setting the text also fires commentWatcher when it is attached, which writes the same
        // comment back to the header.
        commentEdit.setText(BasketManager.getSalesHeader().realmGet$comment());
    }

    /**
     * Returns null for any text Double.parseDouble rejects, such as an empty field, so callers can
     * tell bad input from a number.
     */
    @Nullable
    private static Double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only year, month and day are set on a calendar for now, so the result keeps the current time
     * of day.
     */
    private static Date toDate(DatePicker view) {
        int day = view.getDayOfMonth();
        int month = view.getMonth();
        int year = view.getYear();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Syncs the direct-sale box and amount label from the header. With a discounted total of 180,
     * a stored amount of 120 shows 120, 0 leaves the label empty, -1 shows 180, and anything above
     * 180 unchecks the box.
     */
    private void updateDirectSaleCheck() {
        Double stuff = BasketManager.getSalesHeader().realmGet$grossAmount() - BasketManager.getSalesHeader().realmGet$grossAmount() * BasketManager.getSalesHeader().realmGet$discount() / 100;

        if (BasketManager.getSalesHeader().realmGet$directSalesInvoice())
            if (BasketManager.getSalesHeader().realmGet$directSalesAmount() <= stuff) {
                directSaleCheck.setChecked(true);
                if (BasketManager.getSalesHeader().realmGet$directSalesAmount() > 0) {
                    // Reacting to setChecked above, the check listener leaves the stored amount
                    // alone because the header is already flagged.
                    directSalesAmountButton.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(BasketManager.getSalesHeader().realmGet$directSalesAmount())));
                } else if (BasketManager.getSalesHeader().realmGet$directSalesAmount() == 0) {
                    directSalesAmountButton.setText("");
                } else {
                    directSalesAmountButton.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(stuff)));
                }
            } else {
                directSaleCheck.setChecked(false);
            }
        else {
            directSaleCheck.setChecked(false);
        }

    }

    /**
     * Shows the discount row only for a positive discount and resets a direct-sale amount that the
     * new total no longer covers.
     */
    @SuppressLint("SetTextI18n")
    private void updateDiscountViews() {
        if (BasketManager.getSalesHeader().realmGet$discount() > 0) {

            discountPercentageButton.setText(BasketManager.getSalesHeader().realmGet$discount() + "");

            bottomPanel.findViewById(R.id.layoutDiscountAmount).setVisibility(View.VISIBLE);

            // Gross 200 at 10 % gives discounted = 180 and discountAmount = 20.
            Double discounted = BasketManager.getSalesHeader().realmGet$grossAmount() - BasketManager.getSalesHeader().realmGet$grossAmount() * BasketManager.getSalesHeader().realmGet$discount() / 100;
            Double discountAmount = BasketManager.getSalesHeader().realmGet$grossAmount() - discounted;

            netAmountView.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(BasketManager.getSalesHeader().realmGet$grossAmount())));
            discountedTotalView.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(discountAmount)));
            discountAmountView.setText(WHFormatter.moneyFormatDecimal(BigDecimal.valueOf(discounted)));

            // A stored direct amount above the new total is reset to 0: with gross 200 and a
            // stored 190, raising the discount to 10 % leaves 180, so the amount is cleared.
            if (BasketManager.getSalesHeader().realmGet$directSalesInvoice() &&
                    BasketManager.getSalesHeader().realmGet$directSalesAmount() > discounted) {
                BasketManager.updateDirectSalesData(realm, true, 0.0);
                updateDirectSaleCheck();
            }
        } else {
            bottomPanel.findViewById(R.id.layoutDiscountAmount).setVisibility(View.GONE);
        }

    }


    /**
     * Shows the saved signature for the current header when AppUtils returns an image path for its
     * id; otherwise the image is left as it was.
     */
    private void loadSignatureImage() {
        String filePath = AppUtils.getImagePath(BasketManager.getSalesHeader().realmGet$id());


        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 decodes at one eighth of the width and height, one sixty-fourth
            // of the pixels, which is enough for a thumbnail.
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            ImageView imageView = bottomPanel.findViewById(R.id.imgSignature);
            imageView.setImageBitmap(bitmap);
        }

    }

    /**
     * The newDesignEnabled setting picks the detail screen; the new screen gets only the line id,
     * under SalesLineId.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onSalesLineSelected(final @NotNull SalesLine orderLine) {
        if (!AppUtils.getAppSetting().newDesignEnabled) {
            SalesLineDetailActivity.launch(getContext(), orderLine);
        } else {
            Intent intent = new Intent(getActivity(), NewSalesLineDetailActivity.class);
            intent.putExtra("SalesLineId", orderLine.realmGet$id());
            startActivity(intent);
        }
    }

    /**
     * Passes the line to BasketManager.deleteLine with no callback.
     */
    @Override
    public void onSalesLineDeleteRequested(@NotNull SalesLine salesLine) {
        BasketManager.deleteLine(salesLine, null);
    }

    /**
     * Forwards the adapter's confirmation request to this fragment's dialog manager.
     */
    @Override
    public void showConfirmDialog(@Nullable String title, String message, @Nullable TextEntryView.NegativeButtonClickListener negative, @Nullable TextEntryView.PositiveButtonClickListener positive) {

        this.getDialogManager().showConfirmDialog(title, message, negative, positive);
    }

    /**
     * Writes the whole comment to the header on every text change, so the header always holds the
     * latest text; the other two callbacks are left empty.
     */
    TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int befour, int count) {
            BasketManager.setCommentOfActiveSalesHeader(String.valueOf(s));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


}
